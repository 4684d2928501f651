/*
 * Supplies extra client assets from classpath files under /gwd462/: 107 models, hand-built NPC and
 * object definitions for two fixed id ranges, replacement bytes for two cache resources, seventeen
 * animation sequences, and animation frames decoded from one frames.bin file. Every file read goes
 * through bytes(), which turns a missing or unreadable file into an unchecked
 * IllegalStateException. npc() and object() call models() before building a definition, so every
 * model id a definition names is registered before the caller can use it. The static flag models
 * and the table reference installed make the model and frame loads run once each. Because both are
 * set only at the end of a load, a failure part way leaves them unchanged and the next call
 * repeats the whole load.
 */
package com.bribevex;

import com.bribevex.cache.Resource;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * Holds only static members, and its two fields are shared by every caller in the process.
 * Definitions are built fresh on each lookup rather than cached, while models and frames are
 * loaded into tables owned by other classes.
 */
public final class GodwarsAssets348 {
	/**
	 * This flag is the only guard models() checks. npc() and object() reach it through models() on
	 * every lookup that passes their id range checks.
	 */
	private static boolean models;
	/**
	 * Holds the Frame.animationlist array that frames() last filled completely. frames() compares
	 * against it by reference, not by contents. So if anything assigns a new array to
	 * Frame.animationlist, even one with the same entries, the next frames() call in the custom
	 * group range reads frames.bin again.
	 */
	private static Frame[][] installed;

	/**
	 * Reads a whole classpath resource into a new byte array. IOException is checked, so any I/O
	 * failure, and a missing resource, leaves this method as an IllegalStateException whose
	 * message carries the file name. Callers such as models() and resource() therefore need no try
	 * blocks of their own.
	 */
	private static byte[] bytes(String name) {
		// The leading slash makes the path absolute from the classpath root instead of relative to
		// this class's package. try-with-resources closes the stream on every path out. When the
		// resource is missing the variable is null, and Java skips closing a null resource.
		try (InputStream in = GodwarsAssets348.class.getResourceAsStream("/gwd462/" + name)) {
			// getResourceAsStream signals a missing file by returning null, not by throwing.
			// Turning that into an IOException sends it through the same catch below, so a missing
			// and an unreadable file produce the same exception type.
			if (in == null)
				throw new IOException(name);

			// ByteArrayOutputStream grows as needed, so the file size does not have to be known
			// ahead of time.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			// read returns -1 only at end of stream. It may fill less than the 8192-byte buffer on
			// any pass, which is why each write uses the returned length and not buffer.length.
			// For example, a 20000-byte file takes at least three reads, such as 8192, 8192 and
			// 3616.
			while ((length = in.read(buffer)) != -1)
				out.write(buffer, 0, length);
			return out.toByteArray();
		} catch (IOException e) {
			// The original IOException is kept as the cause, so the stack trace still shows the
			// underlying read error.
			throw new IllegalStateException("God Wars assets " + name, e);
		}
	}

	/**
	 * Registers models 61000..61106 with Model.register, each read from model-<id>.dat. The flag
	 * is set only after all 107 succeed. A missing file therefore aborts with
	 * IllegalStateException, and the next call starts again from 61000, registering the earlier
	 * ones a second time. Model ids used by npc and object must stay within this range.
	 */
	public static void models() {
		if (!models) {
			Model.register(bytes("model-61000.dat"), 61000);
			Model.register(bytes("model-61001.dat"), 61001);
			Model.register(bytes("model-61002.dat"), 61002);
			Model.register(bytes("model-61003.dat"), 61003);
			Model.register(bytes("model-61004.dat"), 61004);
			Model.register(bytes("model-61005.dat"), 61005);
			Model.register(bytes("model-61006.dat"), 61006);
			Model.register(bytes("model-61007.dat"), 61007);
			Model.register(bytes("model-61008.dat"), 61008);
			Model.register(bytes("model-61009.dat"), 61009);
			Model.register(bytes("model-61010.dat"), 61010);
			Model.register(bytes("model-61011.dat"), 61011);
			Model.register(bytes("model-61012.dat"), 61012);
			Model.register(bytes("model-61013.dat"), 61013);
			Model.register(bytes("model-61014.dat"), 61014);
			Model.register(bytes("model-61015.dat"), 61015);
			Model.register(bytes("model-61016.dat"), 61016);
			Model.register(bytes("model-61017.dat"), 61017);
			Model.register(bytes("model-61018.dat"), 61018);
			Model.register(bytes("model-61019.dat"), 61019);
			Model.register(bytes("model-61020.dat"), 61020);
			Model.register(bytes("model-61021.dat"), 61021);
			Model.register(bytes("model-61022.dat"), 61022);
			Model.register(bytes("model-61023.dat"), 61023);
			Model.register(bytes("model-61024.dat"), 61024);
			Model.register(bytes("model-61025.dat"), 61025);
			Model.register(bytes("model-61026.dat"), 61026);
			Model.register(bytes("model-61027.dat"), 61027);
			Model.register(bytes("model-61028.dat"), 61028);
			Model.register(bytes("model-61029.dat"), 61029);
			Model.register(bytes("model-61030.dat"), 61030);
			Model.register(bytes("model-61031.dat"), 61031);
			Model.register(bytes("model-61032.dat"), 61032);
			Model.register(bytes("model-61033.dat"), 61033);
			Model.register(bytes("model-61034.dat"), 61034);
			Model.register(bytes("model-61035.dat"), 61035);
			Model.register(bytes("model-61036.dat"), 61036);
			Model.register(bytes("model-61037.dat"), 61037);
			Model.register(bytes("model-61038.dat"), 61038);
			Model.register(bytes("model-61039.dat"), 61039);
			Model.register(bytes("model-61040.dat"), 61040);
			Model.register(bytes("model-61041.dat"), 61041);
			Model.register(bytes("model-61042.dat"), 61042);
			Model.register(bytes("model-61043.dat"), 61043);
			Model.register(bytes("model-61044.dat"), 61044);
			Model.register(bytes("model-61045.dat"), 61045);
			Model.register(bytes("model-61046.dat"), 61046);
			Model.register(bytes("model-61047.dat"), 61047);
			Model.register(bytes("model-61048.dat"), 61048);
			Model.register(bytes("model-61049.dat"), 61049);
			Model.register(bytes("model-61050.dat"), 61050);
			Model.register(bytes("model-61051.dat"), 61051);
			Model.register(bytes("model-61052.dat"), 61052);
			Model.register(bytes("model-61053.dat"), 61053);
			Model.register(bytes("model-61054.dat"), 61054);
			Model.register(bytes("model-61055.dat"), 61055);
			Model.register(bytes("model-61056.dat"), 61056);
			Model.register(bytes("model-61057.dat"), 61057);
			Model.register(bytes("model-61058.dat"), 61058);
			Model.register(bytes("model-61059.dat"), 61059);
			Model.register(bytes("model-61060.dat"), 61060);
			Model.register(bytes("model-61061.dat"), 61061);
			Model.register(bytes("model-61062.dat"), 61062);
			Model.register(bytes("model-61063.dat"), 61063);
			Model.register(bytes("model-61064.dat"), 61064);
			Model.register(bytes("model-61065.dat"), 61065);
			Model.register(bytes("model-61066.dat"), 61066);
			Model.register(bytes("model-61067.dat"), 61067);
			Model.register(bytes("model-61068.dat"), 61068);
			Model.register(bytes("model-61069.dat"), 61069);
			Model.register(bytes("model-61070.dat"), 61070);
			Model.register(bytes("model-61071.dat"), 61071);
			Model.register(bytes("model-61072.dat"), 61072);
			Model.register(bytes("model-61073.dat"), 61073);
			Model.register(bytes("model-61074.dat"), 61074);
			Model.register(bytes("model-61075.dat"), 61075);
			Model.register(bytes("model-61076.dat"), 61076);
			Model.register(bytes("model-61077.dat"), 61077);
			Model.register(bytes("model-61078.dat"), 61078);
			Model.register(bytes("model-61079.dat"), 61079);
			Model.register(bytes("model-61080.dat"), 61080);
			Model.register(bytes("model-61081.dat"), 61081);
			Model.register(bytes("model-61082.dat"), 61082);
			Model.register(bytes("model-61083.dat"), 61083);
			Model.register(bytes("model-61084.dat"), 61084);
			Model.register(bytes("model-61085.dat"), 61085);
			Model.register(bytes("model-61086.dat"), 61086);
			Model.register(bytes("model-61087.dat"), 61087);
			Model.register(bytes("model-61088.dat"), 61088);
			Model.register(bytes("model-61089.dat"), 61089);
			Model.register(bytes("model-61090.dat"), 61090);
			Model.register(bytes("model-61091.dat"), 61091);
			Model.register(bytes("model-61092.dat"), 61092);
			Model.register(bytes("model-61093.dat"), 61093);
			Model.register(bytes("model-61094.dat"), 61094);
			Model.register(bytes("model-61095.dat"), 61095);
			Model.register(bytes("model-61096.dat"), 61096);
			Model.register(bytes("model-61097.dat"), 61097);
			Model.register(bytes("model-61098.dat"), 61098);
			Model.register(bytes("model-61099.dat"), 61099);
			Model.register(bytes("model-61100.dat"), 61100);
			Model.register(bytes("model-61101.dat"), 61101);
			Model.register(bytes("model-61102.dat"), 61102);
			Model.register(bytes("model-61103.dat"), 61103);
			Model.register(bytes("model-61104.dat"), 61104);
			Model.register(bytes("model-61105.dat"), 61105);
			Model.register(bytes("model-61106.dat"), 61106);
			models = true;
		}
	}

	/**
	 * Returns a new NpcDefinition for ids 11276, 11278 and 11283 to 11286, and null for any other
	 * id. A new object is built on every call, so changes a caller makes to a returned definition
	 * are not seen by later lookups.
	 */
	public static NpcDefinition npc(int id) {
		// The range check comes before models(), so a lookup for an unrelated id returns null
		// without loading any model file. The check admits exactly the six ids that have a case
		// below. For example, 11277 and 11282 fail it and return null here.
		if (id != 11276 && id != 11278 && (id < 11283 || id > 11286))
			return null;

		// Registers all 107 models on the first lookup that passes the check, or does nothing once
		// the flag is set. Either way the models named in modelId below are registered before the
		// definition is returned.
		models();
		NpcDefinition def;
		// Each case sets interfaceType to the same number as id, widened to long. Each case also
		// sets action slot 1 to "Attack" in a five-element array before any other change.
		switch (id) {
		case 11276:
			def = new NpcDefinition();
			def.id = 11276;
			def.interfaceType = 11276L;
			def.actions = new String[5];
			def.size = 3;
			// 21400 and 21402 are sequence ids that sequences() registers, so that method has to
			// run before these NPCs animate from these fields.
			def.walkAnim = 21400;
			def.standAnim = 21402;
			def.actions[1] = "Attack";
			def.combatLevel = 1001;
			def.name = "Nexling";
			// The same single model 61091 backs both 11276 and 11278. The two differ only in the
			// fields assigned after this point.
			def.modelId = new int[] { 61091 };

			// These assignments overwrite values set just above. For 11276 the result is size 1,
			// combat level 0, scaleXZ and scaleY of 48, and the action array below, not the size
			// 3, level 1001 and Attack slot set earlier.
			def.size = 1;
			def.scaleXZ = 48;
			def.scaleY = 48;
			def.combatLevel = 0;
			// Replaces the earlier array, and with it the "Attack" entry. The result has options
			// in slots 0 and 2 and nulls in the other three.
			def.actions = new String[] { "Talk-to", null, "Pick-up", null, null };
			return def;

		case 11278:
			def = new NpcDefinition();
			def.id = 11278;
			def.interfaceType = 11278L;
			def.actions = new String[5];
			def.size = 3;
			def.walkAnim = 21400;
			def.standAnim = 21402;
			def.actions[1] = "Attack";
			def.combatLevel = 1001;
			// 11278 keeps every value set above it, ending with size 3 and combat level 1001. It
			// carries no scale or override fields.
			def.name = "Nex";
			def.modelId = new int[] { 61091 };
			return def;

		case 11283:
			def = new NpcDefinition();
			def.id = 11283;
			def.interfaceType = 11283L;
			def.actions = new String[5];
			// 819 and 808 lie outside the 21400 to 21416 range that sequences() registers, so they
			// are not defined by this class.
			def.walkAnim = 819;
			def.standAnim = 808;
			def.combatLevel = 285;
			def.actions[1] = "Attack";
			// recolourOriginal and recolourTarget are paired by index and both have six entries.
			// For example, slot 0 pairs 49329 with 70. Keep the two arrays the same length when
			// editing either one.
			def.recolourOriginal = new int[] { 49329, 47258, 12, 4506, 5268, 16 };
			def.recolourTarget = new int[] { 70, 37, 20, 24, 37, 24 };
			def.name = "Fumus";
			// Six model ids form the body of this NPC. 11285 reuses this list except for its
			// fourth entry.
			def.modelId = new int[] { 61092, 61093, 61094, 61095, 61096, 61097 };
			return def;

		case 11284:
			def = new NpcDefinition();
			def.id = 11284;
			def.interfaceType = 11284L;
			def.actions = new String[5];
			def.walkAnim = 819;
			def.standAnim = 808;
			def.combatLevel = 285;
			def.actions[1] = "Attack";
			def.name = "Umbra";
			// This case sets no recolour arrays, so those fields keep whatever a new NpcDefinition
			// starts with.
			def.modelId = new int[] { 61098, 61099, 61100, 61101, 61102, 61103 };
			return def;

		case 11285:
			def = new NpcDefinition();
			def.id = 11285;
			def.interfaceType = 11285L;
			def.actions = new String[5];
			def.walkAnim = 819;
			def.standAnim = 808;
			def.combatLevel = 285;
			def.actions[1] = "Attack";
			// The same six source colours as 11283, with a different set of targets.
			def.recolourOriginal = new int[] { 49329, 47258, 12, 4506, 5268, 16 };
			def.recolourTarget = new int[] { 559, 1944, 272, 1936, 532, 278 };
			def.name = "Cruor";
			// The list matches 11283 except at index 3, where 61104 replaces 61095. The other five
			// models are shared between the two definitions.
			def.modelId = new int[] { 61092, 61093, 61094, 61104, 61096, 61097 };
			return def;

		case 11286:
			def = new NpcDefinition();
			def.id = 11286;
			def.interfaceType = 11286L;
			def.actions = new String[5];
			def.walkAnim = 819;
			def.standAnim = 808;
			def.combatLevel = 285;
			def.actions[1] = "Attack";
			def.recolourOriginal = new int[] { 49329, 47258, 12, 4506, 5268, 16 };
			def.recolourTarget = new int[] { 37966, 38044, 36238, 38160, 32937, 36118 };
			def.name = "Glacies";
			// The list matches 11284 except at index 3, where 61105 replaces 61101. 11286 also
			// adds a recolour set that 11284 does not have.
			def.modelId = new int[] { 61098, 61099, 61100, 61105, 61102, 61103 };
			return def;

		// Kept so the switch returns on every path. The guard above already returns null for any
		// id that would reach this branch.
		default:
			return null;
		}
	}

	/**
	 * Returns a new ObjectDefinition for ids 32650 to 32734 inclusive, and null below or above
	 * that range. Like npc(), it builds a new instance on every call. The model ids used here come
	 * from 61000 to 61090 plus 61106, while the NPCs use 61091 to 61105.
	 */
	public static ObjectDefinition object(int id) {
		// The bounds are inclusive on both ends, so the range covers 85 ids. For example, 32650
		// and 32734 pass and 32735 returns null without touching the models.
		if (id < 32650 || id > 32734)
			return null;

		// Called after the range check, for the same reason as in npc(): ids outside the range
		// never trigger the 107 model reads.
		models();
		ObjectDefinition def;
		switch (id) {
		case 32650:
			def = new ObjectDefinition();
			// reset() runs before any field is set in every case. Each assignment after it
			// therefore overrides whatever reset() leaves, and fields a case does not assign keep
			// those reset values.
			def.reset();
			def.type = 32650;
			// Every case starts from an empty five-element interactions array. Cases that offer an
			// option fill slot 0 or 1 afterwards. The rest leave all five entries null.
			def.interactions = new String[5];
			def.castsShadow = false;
			// modelIds and modelTypes are parallel arrays paired by index. Here 61000 goes with
			// type 0 and 61006 with type 22, so both arrays must keep the same length. 32704 and
			// 32734 reuse exactly this pair of arrays.
			def.modelIds = new int[] { 61000, 61001, 61002, 61003, 61004, 61005, 61006 };
			def.modelTypes = new int[] { 0, 1, 2, 3, 4, 9, 22 };
			return def;
		case 32651:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32651;
			def.interactions = new String[5];
			// 32651, 32652 and 32653 are identical apart from their type number. All three use
			// model 61007 with type 22 and obstructsGround set.
			def.obstructsGround = true;
			def.modelIds = new int[] { 61007 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32652:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32652;
			def.interactions = new String[5];
			def.obstructsGround = true;
			def.modelIds = new int[] { 61007 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32653:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32653;
			def.interactions = new String[5];
			def.obstructsGround = true;
			def.modelIds = new int[] { 61007 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32654:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32654;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.solid = false;
			def.impenetrable = false;
			def.modelIds = new int[] { 61008, 61009, 61010, 61011, 61012 };
			def.modelTypes = new int[] { 0, 1, 2, 3, 9 };
			return def;
		case 32655:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32655;
			def.interactions = new String[5];
			// Uses the same model and type as 32651 to 32653 but leaves obstructsGround at its
			// reset value. 32707 is the same again.
			def.modelIds = new int[] { 61007 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32656:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32656;
			def.interactions = new String[5];
			def.contouredGround = true;
			def.name = "Chain";
			def.modelIds = new int[] { 61013 };
			// A null modelTypes marks a definition that gives model ids without a paired type
			// list. Every case here that sets it null has exactly one model id.
			def.modelTypes = null;
			return def;
		case 32657:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32657;
			def.interactions = new String[5];
			// Only the sizes a case assigns change. The other dimension keeps its reset value, as
			// objectSizeY does here.
			def.objectSizeX = 2;
			def.contouredGround = true;
			def.name = "Ladder";
			def.modelIds = new int[] { 61014 };
			def.modelTypes = null;
			return def;
		case 32658:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32658;
			def.interactions = new String[5];
			def.contouredGround = true;
			def.name = "Crane";
			def.modelIds = new int[] { 61015 };
			def.modelTypes = null;
			return def;
		case 32659:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32659;
			def.interactions = new String[5];
			def.objectSizeX = 2;
			def.delayShading = true;
			def.isInteractive = false;
			def.solid = false;
			def.impenetrable = false;
			def.modelIds = new int[] { 61016 };
			def.modelTypes = null;
			return def;
		case 32660:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32660;
			def.interactions = new String[5];
			def.objectSizeX = 2;
			def.delayShading = true;
			def.isInteractive = false;
			def.solid = false;
			def.impenetrable = false;
			def.modelIds = new int[] { 61017 };
			def.modelTypes = null;
			return def;
		case 32661:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32661;
			def.interactions = new String[5];
			def.objectSizeX = 2;
			def.delayShading = true;
			def.isInteractive = false;
			def.solid = false;
			def.impenetrable = false;
			def.modelIds = new int[] { 61018 };
			def.modelTypes = null;
			return def;
		case 32662:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32662;
			def.interactions = new String[5];
			def.objectSizeX = 2;
			def.delayShading = true;
			def.isInteractive = false;
			def.modelIds = new int[] { 61019 };
			def.modelTypes = null;
			return def;
		case 32663:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32663;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.modelIds = new int[] { 61020 };
			def.modelTypes = null;
			return def;
		case 32664:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32664;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.modelIds = new int[] { 61021 };
			def.modelTypes = null;
			return def;
		case 32665:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32665;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61022 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32666:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32666;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61023 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32667:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32667;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61024 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32668:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32668;
			def.interactions = new String[5];
			def.contouredGround = true;
			// The colour arrays pair by index like the model arrays. Here the single original
			// colour 34927 maps to 127, and 32669 and 32670 use the same pair with different
			// models.
			def.modifiedModelColors = new int[] { 127 };
			def.originalModelColors = new int[] { 34927 };
			def.modelIds = new int[] { 61025 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32669:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32669;
			def.interactions = new String[5];
			def.contouredGround = true;
			def.modifiedModelColors = new int[] { 127 };
			def.originalModelColors = new int[] { 34927 };
			def.modelIds = new int[] { 61026 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32670:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32670;
			def.interactions = new String[5];
			def.contouredGround = true;
			def.modifiedModelColors = new int[] { 127 };
			def.originalModelColors = new int[] { 34927 };
			def.modelIds = new int[] { 61027 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32671:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32671;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			// Three models paired with types 0, 1 and 9. 32675 follows the same three-type
			// pattern, and 32673 and 32678 use only types 0 and 9.
			def.modelIds = new int[] { 61028, 61029, 61030 };
			def.modelTypes = new int[] { 0, 1, 9 };
			return def;
		case 32672:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32672;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61031 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32673:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32673;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61032, 61033 };
			def.modelTypes = new int[] { 0, 9 };
			return def;
		case 32674:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32674;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61034 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32675:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32675;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61035, 61036, 61037 };
			def.modelTypes = new int[] { 0, 1, 9 };
			return def;
		case 32676:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32676;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61038 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32677:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32677;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61039 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32678:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32678;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61040, 61041 };
			def.modelTypes = new int[] { 0, 9 };
			return def;
		case 32679:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32679;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61042 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32680:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32680;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61043, 61044 };
			def.modelTypes = new int[] { 0, 9 };
			return def;
		case 32681:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32681;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61045 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32682:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32682;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61046 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32683:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32683;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61047 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32684:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32684;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61048 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32685:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32685;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			// Differs from 32684 only by impenetrable being false and by using a different model.
			def.impenetrable = false;
			def.modelIds = new int[] { 61049 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32686:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32686;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61050 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32687:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32687;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61051 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32688:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32688;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61052 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32689:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32689;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61053 };
			def.modelTypes = null;
			return def;
		case 32690:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32690;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61054 };
			def.modelTypes = null;
			return def;
		case 32691:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32691;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.modelIds = new int[] { 61055 };
			def.modelTypes = null;
			return def;
		case 32692:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32692;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61056 };
			def.modelTypes = null;
			return def;
		case 32693:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32693;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.impenetrable = false;
			def.modelIds = new int[] { 61057 };
			def.modelTypes = null;
			return def;
		case 32694:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32694;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.impenetrable = false;
			def.modelIds = new int[] { 61058 };
			def.modelTypes = null;
			return def;
		case 32695:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32695;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.impenetrable = false;
			def.modelIds = new int[] { 61059 };
			def.modelTypes = null;
			return def;
		case 32696:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32696;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61060 };
			def.modelTypes = null;
			return def;
		case 32697:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32697;
			def.interactions = new String[5];
			def.solid = false;
			def.impenetrable = false;
			// The only scale change in this case is scaleY, set to 256. The other scale fields
			// keep their reset values.
			def.scaleY = 256;
			def.name = "Snowfall";
			def.modelIds = new int[] { 61061 };
			def.modelTypes = null;
			return def;
		case 32698:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32698;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.objectSizeY = 3;
			def.solid = false;
			def.impenetrable = false;
			def.delayShading = true;
			def.modelIds = new int[] { 61062 };
			def.modelTypes = null;
			return def;
		case 32699:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32699;
			def.interactions = new String[5];
			def.isInteractive = false;
			// 32699 is 32698 with inverted set, drawing the same model 61062. 32701 and 32703
			// likewise pair with 32700 and 32702, and those two also clear impenetrable.
			def.inverted = true;
			def.objectSizeY = 3;
			def.solid = false;
			def.impenetrable = false;
			def.delayShading = true;
			def.modelIds = new int[] { 61062 };
			def.modelTypes = null;
			return def;
		case 32700:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32700;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.modelIds = new int[] { 61063 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32701:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32701;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.inverted = true;
			def.delayShading = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61063 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32702:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32702;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.modelIds = new int[] { 61064 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32703:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32703;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.inverted = true;
			def.delayShading = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61064 };
			def.modelTypes = new int[] { 0 };
			return def;
		case 32704:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32704;
			def.interactions = new String[5];
			// Sets scaleX and scaleY to 1 and scaleZ to 0 on the same seven-model set used by
			// 32650 and 32734. The case also clears solid and impenetrable.
			def.scaleX = 1;
			def.scaleY = 1;
			def.scaleZ = 0;
			def.solid = false;
			def.impenetrable = false;
			def.isInteractive = true;
			// An explicit empty name, unlike cases that never assign name and so keep the reset
			// value.
			def.name = "";
			def.modelIds = new int[] { 61000, 61001, 61002, 61003, 61004, 61005, 61006 };
			def.modelTypes = new int[] { 0, 1, 2, 3, 4, 9, 22 };
			return def;
		case 32705:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32705;
			def.interactions = new String[5];
			def.isInteractive = true;
			// The option goes in slot 0 of the array created just above. The array length of 5
			// bounds the slots that can be filled.
			def.interactions[0] = "Smith";
			def.isInteractive = true;
			def.impenetrable = false;
			def.name = "Anvil";
			def.modelIds = new int[] { 61065 };
			def.modelTypes = null;
			return def;
		case 32706:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32706;
			def.interactions = new String[5];
			def.delayShading = true;
			def.contouredGround = true;
			def.isInteractive = false;
			def.modifiedModelColors = new int[] { 6689 };
			// Maps original colour 0 to 6689, using the same one-entry pairing as 32668.
			def.originalModelColors = new int[] { 0 };
			def.modelIds = new int[] { 61066 };
			def.modelTypes = null;
			return def;
		case 32707:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32707;
			def.interactions = new String[5];
			def.modelIds = new int[] { 61007 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32708:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32708;
			def.interactions = new String[5];
			def.delayShading = true;
			def.isInteractive = false;
			def.solid = false;
			def.impenetrable = false;
			// Reuses model 61018 from 32661 with the same flags except objectSizeX, which keeps
			// its reset value here.
			def.modelIds = new int[] { 61018 };
			def.modelTypes = null;
			return def;
		case 32709:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32709;
			def.interactions = new String[5];
			def.isInteractive = true;
			def.interactions[0] = "Bank";
			def.isInteractive = true;
			def.name = "Bank chest";
			def.modelIds = new int[] { 61067 };
			def.modelTypes = null;
			return def;
		case 32710:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32710;
			def.interactions = new String[5];
			def.interactions[0] = "Open";
			def.isInteractive = true;
			def.delayShading = true;
			def.isInteractive = true;
			def.name = "Door";
			def.modelIds = new int[] { 61068 };
			def.modelTypes = null;
			return def;
		case 32711:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32711;
			def.interactions = new String[5];
			def.interactions[0] = "Read";
			def.isInteractive = true;
			def.isInteractive = true;
			def.delayShading = true;
			def.contouredGround = true;
			def.objectSizeX = 3;
			def.name = "Ancient Plaque";
			def.modelIds = new int[] { 61069 };
			def.modelTypes = null;
			return def;
		case 32712:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32712;
			def.interactions = new String[5];
			def.interactions[0] = "Read";
			def.isInteractive = true;
			def.isInteractive = true;
			def.delayShading = true;
			def.contouredGround = true;
			def.objectSizeX = 3;
			def.name = "Scoreboard";
			def.modelIds = new int[] { 61070 };
			def.modelTypes = null;
			return def;
		case 32713:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32713;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.contouredGround = true;
			def.castsShadow = false;
			def.modelIds = new int[] { 61071 };
			def.modelTypes = null;
			return def;
		case 32714:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32714;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61072 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32715:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32715;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61073 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32716:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32716;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61074 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32717:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32717;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61075 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32718:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32718;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61076 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32719:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32719;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61077 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32720:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32720;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61078 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32721:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32721;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61079 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32722:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32722;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61080 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32723:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32723;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61081 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32724:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32724;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61082 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32725:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32725;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61083 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32726:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32726;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.castsShadow = false;
			def.contouredGround = true;
			def.modelIds = new int[] { 61084 };
			def.modelTypes = new int[] { 22 };
			return def;
		case 32727:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32727;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.objectSizeY = 2;
			def.delayShading = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61085 };
			def.modelTypes = null;
			return def;
		case 32728:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32728;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.objectSizeX = 3;
			def.objectSizeY = 2;
			def.delayShading = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61086 };
			def.modelTypes = null;
			return def;
		case 32729:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32729;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.delayShading = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61087 };
			def.modelTypes = null;
			return def;
		case 32730:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32730;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.objectSizeX = 2;
			def.objectSizeY = 2;
			def.delayShading = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61088 };
			def.modelTypes = null;
			return def;
		case 32731:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32731;
			def.interactions = new String[5];
			def.isInteractive = false;
			def.objectSizeX = 2;
			def.delayShading = true;
			def.impenetrable = false;
			def.modelIds = new int[] { 61089 };
			def.modelTypes = null;
			return def;
		case 32732:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32732;
			def.interactions = new String[5];
			def.objectSizeX = 3;
			def.objectSizeY = 3;
			// Two options, "Pray" in slot 0 and "Teleport" in slot 1, on a 3 by 3 object.
			def.interactions[0] = "Pray";
			def.isInteractive = true;
			def.interactions[1] = "Teleport";
			def.isInteractive = true;
			def.name = "Altar";
			def.modelIds = new int[] { 61090 };
			def.modelTypes = null;
			return def;
		case 32733:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32733;
			def.interactions = new String[5];
			def.isInteractive = true;
			def.contouredGround = true;
			def.objectSizeX = 3;
			def.modelIds = new int[] { 61106 };
			def.modelTypes = null;
			def.name = "Nex";
			// Replaces the array created a few lines above, so the five-element array with only
			// slot 0 filled is what callers see.
			def.interactions = new String[] { "Enter to fight", null, null, null, null };
			def.isInteractive = true;
			return def;
		case 32734:
			def = new ObjectDefinition();
			def.reset();
			def.type = 32734;
			def.interactions = new String[5];
			def.modelIds = new int[] { 61000, 61001, 61002, 61003, 61004, 61005, 61006 };
			def.modelTypes = new int[] { 0, 1, 2, 3, 4, 9, 22 };
			return def;
		// Returns null like the range check above. Ids that pass the check are handled by the
		// cases.
		default:
			return null;
		}
	}

	/**
	 * Changes the given definition in place and returns the same instance. For ids 26457 and 26458
	 * it replaces the whole interactions array with "Open" in slot 0 and marks the object
	 * interactive. Any other id returns def untouched, even when def is null. For the two listed
	 * ids a null def throws NullPointerException at the field assignment.
	 */
	public static ObjectDefinition actions(ObjectDefinition def, int id) {
		if (id == 26457 || id == 26458) {
			def.interactions = new String[] { "Open", null, null, null, null };
			def.isInteractive = true;
		}
		return def;
	}

	public static Resource resource(Resource resource) {
		// Only resources whose dataType is 3 are candidates. A null resource, or any other data
		// type, is returned unchanged, so this can be called on every resource without a separate
		// check.
		if (resource != null && resource.dataType == 3) {
			// Within data type 3, only ids 1854 and 1855 have their buffer replaced by a bundled
			// file. Every other id passes through unchanged. A missing bundled file throws
			// IllegalStateException from bytes() rather than leaving the old buffer in place.
			if (resource.ID == 1854)
				resource.buffer = bytes("terrain1854.dat");
			else if (resource.ID == 1855)
				resource.buffer = bytes("objects1855.dat");
		}
		// The same object is returned whether or not its buffer was replaced, so callers can use
		// the return value or the argument interchangeably.
		return resource;
	}

	/**
	 * Builds one Animation and stores it at Animation.animations[id], replacing any entry already
	 * there. frameCount comes from frames alone, and nothing here checks that delays has the same
	 * length. Keep the two lists paired entry for entry when editing a call in sequences().
	 */
	private static void sequence(int id, int[] frames, int[] delays, int loopOffset) {
		try {
			// Reflection reaches the no-argument constructor through getDeclaredConstructor, so it
			// works whatever that constructor's access level is. setAccessible lifts the access
			// check for this Constructor object before newInstance is called.
			Constructor<Animation> constructor = Animation.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			Animation animation = constructor.newInstance();
			animation.frameCount = frames.length;
			// The frames array is stored by reference, not copied, so the caller's literal array
			// becomes the animation's frame list.
			animation.primaryFrames = frames;
			animation.secondaryFrames = new int[frames.length];
			// Each frame gets a secondary entry of -1, one per primary frame, so secondaryFrames
			// always has the same length as primaryFrames.
			Arrays.fill(animation.secondaryFrames, -1);
			// delays is also stored by reference. durations holds one entry per frame, in the same
			// order as primaryFrames.
			animation.durations = delays;
			animation.loopOffset = loopOffset;
			// Every sequence built here gets forcedPriority 5 and replayMode 1. Only the frames,
			// delays and loopOffset differ from call to call.
			animation.forcedPriority = 5;
			animation.replayMode = 1;
			// The animations array must already exist and be longer than id. A null array or too
			// small an array raises an exception that the catch below rethrows.
			Animation.animations[id] = animation;
		} catch (Exception e) {
			// catch (Exception) also takes in runtime exceptions such as an out-of-range index or
			// a null array. Every failure therefore leaves as IllegalStateException with the
			// original as its cause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Registers the 17 sequences 21400 to 21416 in order, each through sequence(). Nothing here
	 * guards against a second call, so calling it again rebuilds and replaces all 17 entries.
	 */
	public static void sequences() {
		// 21400 is the walkAnim given to 11276 and 11278 in npc(). It has 24 frames and 24 delays.
		sequence(21400, new int[]{2044723201, 2044723212, 2044723210, 2044723213, 2044723206, 2044723223, 2044723222, 2044723214, 2044723204, 2044723215, 2044723207, 2044723216, 2044723203, 2044723217, 2044723211, 2044723218, 2044723208, 2044723224, 2044723219, 2044723225, 2044723205, 2044723220, 2044723209, 2044723221}, new int[]{2, 3, 3, 3, 2, 2, 2, 3, 3, 3, 2, 2, 2, 3, 3, 3, 2, 2, 2, 3, 3, 3, 2, 2}, -1);
		// Uses the same 24 frames as 21400, with every delay one lower. For example, the first two
		// delays become 1 and 2 instead of 2 and 3.
		sequence(21401, new int[]{2044723201, 2044723212, 2044723210, 2044723213, 2044723206, 2044723223, 2044723222, 2044723214, 2044723204, 2044723215, 2044723207, 2044723216, 2044723203, 2044723217, 2044723211, 2044723218, 2044723208, 2044723224, 2044723219, 2044723225, 2044723205, 2044723220, 2044723209, 2044723221}, new int[]{1, 2, 2, 2, 1, 1, 1, 2, 2, 2, 1, 1, 1, 2, 2, 2, 1, 1, 1, 2, 2, 2, 1, 1}, -1);
		// 21402 is the standAnim given to 11276 and 11278.
		sequence(21402, new int[]{2044788738, 2044788746, 2044788742, 2044788747, 2044788739, 2044788748, 2044788743, 2044788749, 2044788737, 2044788750, 2044788744, 2044788751, 2044788740, 2044788752, 2044788745, 2044788753}, new int[]{6, 6, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6}, -1);
		// The only sequence here with a loopOffset other than -1. Its value is 1.
		sequence(21403, new int[]{2044854274, 2044854296, 2044854295, 2044854292, 2044854301, 2044854293, 2044854302, 2044854282, 2044854304, 2044854303, 2044854305, 2044854283, 2044854285, 2044854284, 2044854298, 2044854294, 2044854299, 2044854286, 2044854312, 2044854311, 2044854320, 2044854287, 2044854321, 2044854309, 2044854319, 2044854322, 2044854288, 2044854313, 2044854310, 2044854314, 2044854297, 2044854315, 2044854307, 2044854316, 2044854308, 2044854317, 2044854289, 2044854318, 2044854306, 2044854290, 2044854291, 2044854290, 2044854291, 2044854290, 2044854291, 2044854290, 2044854291, 2044854290, 2044854291, 2044854290, 2044854291, 2044854290, 2044854291, 2044854290, 2044854291, 2044854290, 2044854291, 2044854279, 2044854280, 2044854276, 2044854281, 2044854278, 2044854300}, new int[]{2, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 3, 3, 3, 2, 2, 3, 3, 4, 4, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 7, 3, 2, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 6, 6, 5, 3, 3, 2}, 1);
		sequence(21404, new int[]{2044919809, 2044919821, 2044919812, 2044919828, 2044919815, 2044919829, 2044919813, 2044919823, 2044919819, 2044919810, 2044919842, 2044919830, 2044919818, 2044919824, 2044919816, 2044919825, 2044919820, 2044919826, 2044919814, 2044919827, 2044919822, 2044919817, 2044919845, 2044919834, 2044919846, 2044919811, 2044919847, 2044919841, 2044919848, 2044919840, 2044919849, 2044919837, 2044919843, 2044919836, 2044919844, 2044919835, 2044919832, 2044919831, 2044919838, 2044919839, 2044919833}, new int[]{1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1}, -1);
		sequence(21405, new int[]{2044985345, 2044985368, 2044985358, 2044985347, 2044985356, 2044985352, 2044985354, 2044985355, 2044985350, 2044985372, 2044985357, 2044985359, 2044985348, 2044985360, 2044985349, 2044985362, 2044985363, 2044985353, 2044985361, 2044985371, 2044985364, 2044985351, 2044985366, 2044985367, 2044985365, 2044985370, 2044985369}, new int[]{1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 2, 1, 1, 2, 2, 3}, -1);
		// 21406 repeats 21405 exactly, with the same frames and the same delays, under a second
		// id.
		sequence(21406, new int[]{2044985345, 2044985368, 2044985358, 2044985347, 2044985356, 2044985352, 2044985354, 2044985355, 2044985350, 2044985372, 2044985357, 2044985359, 2044985348, 2044985360, 2044985349, 2044985362, 2044985363, 2044985353, 2044985361, 2044985371, 2044985364, 2044985351, 2044985366, 2044985367, 2044985365, 2044985370, 2044985369}, new int[]{1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 2, 1, 1, 2, 2, 3}, -1);
		sequence(21407, new int[]{2045050881, 2045050883, 2045050901, 2045050893, 2045050908, 2045050907, 2045050902, 2045050897, 2045050890, 2045050884, 2045050889, 2045050885, 2045050891, 2045050909, 2045050886, 2045050912, 2045050910, 2045050913, 2045050898, 2045050892, 2045050911, 2045050899, 2045050903, 2045050904, 2045050896, 2045050887, 2045050914, 2045050882, 2045050916, 2045050894, 2045050895, 2045050888, 2045050915, 2045050900, 2045050905, 2045050906}, new int[]{2, 3, 2, 2, 1, 2, 2, 3, 3, 3, 3, 3, 4, 4, 2, 2, 2, 2, 2, 3, 2, 1, 1, 1, 2, 2, 1, 2, 2, 3, 6, 5, 3, 1, 1, 1}, -1);
		// Several frames repeat in a four-frame cycle, each held for 12 on both sides of the
		// repeated run.
		sequence(21408, new int[]{2045116417, 2045116423, 2045116422, 2045116424, 2045116425, 2045116418, 2045116419, 2045116420, 2045116421, 2045116418, 2045116419, 2045116420, 2045116421, 2045116418, 2045116419, 2045116420, 2045116421, 2045116418, 2045116419, 2045116420, 2045116421, 2045116418, 2045116419, 2045116420, 2045116429, 2045116430, 2045116427, 2045116426, 2045116428}, new int[]{5, 5, 6, 3, 3, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 3, 3, 4, 5, 8}, -1);
		sequence(21409, new int[]{2045181953, 2045181981, 2045181958, 2045181982, 2045181978, 2045181975, 2045181976, 2045181979, 2045181959, 2045181960, 2045182001, 2045181999, 2045182002, 2045181977, 2045182003, 2045182000, 2045182004, 2045181998, 2045181957, 2045181996, 2045181993, 2045181997, 2045181970, 2045181985, 2045181980, 2045181994, 2045181988, 2045181995, 2045181986, 2045181989, 2045181990, 2045181991, 2045181972, 2045181992, 2045182013, 2045182011, 2045182014, 2045182010, 2045182015, 2045182012, 2045182016, 2045181987, 2045181984, 2045181983, 2045181971, 2045181969, 2045181962, 2045181973, 2045181961, 2045182006, 2045182005, 2045182007, 2045181963, 2045181974, 2045181964, 2045181965, 2045181966, 2045181967, 2045181968, 2045182017, 2045182008, 2045182018, 2045181955, 2045181956, 2045182009}, new int[]{4, 4, 3, 3, 4, 6, 5, 5, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 4, 4, 8, 6, 5, 1, 1, 1, 1, 3, 3, 3, 3, 3, 5, 6, 6, 6, 6, 36, 22, 22}, -1);
		sequence(21410, new int[]{2045247489, 2045247504, 2045247493, 2045247494, 2045247491, 2045247495, 2045247498, 2045247501, 2045247512, 2045247497, 2045247521, 2045247513, 2045247520, 2045247503, 2045247514, 2045247500, 2045247515, 2045247496, 2045247516, 2045247492, 2045247517, 2045247499, 2045247518, 2045247502, 2045247519}, new int[]{2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2}, -1);
		sequence(21411, new int[]{2045313025, 2045313036, 2045313035, 2045313028, 2045313038, 2045313037, 2045313029, 2045313034, 2045313031, 2045313030, 2045313027, 2045313032, 2045313033, 2045313039, 2045313040, 2045313042, 2045313043, 2045313044, 2045313045, 2045313046, 2045313047, 2045313041, 2045313048, 2045313049, 2045313050}, new int[]{3, 5, 5, 5, 4, 4, 3, 3, 3, 3, 5, 6, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, -1);
		sequence(21412, new int[]{2045378561, 2045378562, 2045378567, 2045378568, 2045378566, 2045378563, 2045378565, 2045378564, 2045378569}, new int[]{3, 3, 2, 3, 4, 4, 4, 4, 3}, -1);
		sequence(21413, new int[]{2045444097, 2045444110, 2045444101, 2045444103, 2045444109, 2045444113, 2045444128, 2045444099, 2045444129, 2045444104, 2045444100, 2045444102, 2045444098, 2045444118, 2045444114, 2045444119, 2045444108, 2045444120, 2045444115, 2045444121, 2045444111, 2045444122, 2045444116, 2045444123, 2045444105, 2045444124, 2045444117, 2045444125, 2045444112, 2045444126, 2045444106, 2045444107, 2045444130}, new int[]{4, 4, 8, 4, 4, 4, 4, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 2, 2}, -1);
		sequence(21414, new int[]{2045509633, 2045509650, 2045509644, 2045509645, 2045509660, 2045509638, 2045509653, 2045509655, 2045509654, 2045509634, 2045509656, 2045509648, 2045509657, 2045509635, 2045509639, 2045509636, 2045509641, 2045509637, 2045509640, 2045509646, 2045509642, 2045509643, 2045509649, 2045509647, 2045509651, 2045509652, 2045509658, 2045509659}, new int[]{2, 6, 6, 5, 2, 3, 4, 4, 4, 4, 4, 2, 2, 3, 3, 2, 2, 3, 2, 4, 4, 3, 3, 3, 3, 2, 3, 2}, -1);
		// After the first six frames, the same seven frames repeat in order, each with a delay of
		// 6.
		sequence(21415, new int[]{2045575169, 2045575170, 2045575171, 2045575172, 2045575173, 2045575174, 2045575179, 2045575175, 2045575180, 2045575176, 2045575181, 2045575178, 2045575177, 2045575174, 2045575179, 2045575175, 2045575180, 2045575176, 2045575181, 2045575178, 2045575177, 2045575174, 2045575179, 2045575175, 2045575180, 2045575176, 2045575181, 2045575178, 2045575177, 2045575174, 2045575179, 2045575175, 2045575180, 2045575176, 2045575181, 2045575178, 2045575177, 2045575174, 2045575179, 2045575175, 2045575180, 2045575176, 2045575181, 2045575178, 2045575177}, new int[]{5, 5, 6, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, -1);
		// The first frame also appears as the last one, held for 13 at the end against 16 at the
		// start.
		sequence(21416, new int[]{2045640705, 2045640706, 2045640707, 2045640708, 2045640709, 2045640710, 2045640711, 2045640712, 2045640713, 2045640714, 2045640715, 2045640716, 2045640717, 2045640718, 2045640719, 2045640720, 2045640721, 2045640722, 2045640732, 2045640733, 2045640734, 2045640735, 2045640723, 2045640724, 2045640725, 2045640726, 2045640727, 2045640728, 2045640729, 2045640730, 2045640731, 2045640705}, new int[]{16, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 13}, -1);
	}

	/**
	 * Loads the frames from frames.bin into Frame.animationlist when asked for a frame in groups
	 * 31200 to 31299. It does nothing for other ids, and nothing when the table is already the one
	 * it filled last. A frame id holds its group in the top 16 bits and its index within the group
	 * in the low 16 bits.
	 */
	public static void frames(int id) {
		// The unsigned shift keeps the top 16 bits and zero-fills from the left. For example,
		// 31200 × 65536 + 5 gives group 31200, so it falls in the range, while 31300 × 65536 gives
		// 31300 and is ignored.
		int group = id >>> 16;
		// Loads all custom frames once; reloads if the frame table was replaced since
		if (group >= 31200 && group < 31300 && Frame.animationlist != installed) {
			try {
				// The table has to reach at least 31300 groups before any frame is stored, so that
				// group 31299 is a valid slot. Arrays.copyOf keeps the existing groups and pads
				// the new slots with null. It also makes a new array, which is the one recorded in
				// installed at the end.
				if (Frame.animationlist == null)
					Frame.animationlist = new Frame[31300][];
				else if (Frame.animationlist.length < 31300)
					Frame.animationlist = Arrays.copyOf(Frame.animationlist, 31300);

				// The whole file is read into memory before parsing. DataInputStream reads its
				// integers and shorts big-endian, so the file must be written in that order.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes("frames.bin")));
				// A leading four-byte record count drives the loop. A count larger than the
				// records actually present ends in EOFException, which the catch below reports.
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// Each record header is a four-byte frame id, then a two-byte base length and
					// a two-byte transform count. Both lengths are unsigned, so each can range
					// from 0 to 65535.
					int frameId = in.readInt();
					int baseLength = in.readUnsignedShort();
					int transformCount = in.readUnsignedShort();
					byte[] base = new byte[baseLength];
					// readFully either fills all baseLength bytes or throws EOFException. A short
					// file therefore never yields a partial base.
					in.readFully(base);

					Frame frame = new Frame();
					// Each frame parses its own copy of the base bytes. Two frames with identical
					// bases still get separate FrameBase objects.
					frame.base = new FrameBase(new Buffer(base));
					frame.transformationCount = transformCount;
					frame.transformationIndices = new int[transformCount];
					frame.transformX = new int[transformCount];
					frame.transformY = new int[transformCount];
					frame.transformZ = new int[transformCount];
					// Each transform takes eight bytes: an unsigned two-byte index, then signed
					// two-byte x, y and z values. This lets offsets run from -32768 to 32767.
					for (int j = 0; j < transformCount; j++) {
						frame.transformationIndices[j] = in.readUnsignedShort();
						frame.transformX[j] = in.readShort();
						frame.transformY[j] = in.readShort();
						frame.transformZ[j] = in.readShort();
					}

					// This split uses the same rule as the group check at the top. The group comes
					// from the file, not from the id argument, so it can fall outside 31200 to
					// 31299. It must still be below the table length, or storing the frame throws
					// ArrayIndexOutOfBoundsException, which the catch below does not handle.
					int fileGroup = frameId >>> 16;
					int index = frameId & 0xffff;
					// A group array is created or grown only to index + 1, and copyOf keeps
					// entries already stored. For example, index 5 into an empty group makes
					// length 6, index 3 then fits, and index 9 grows it to length 10.
					if (Frame.animationlist[fileGroup] == null
							|| Frame.animationlist[fileGroup].length <= index)
						Frame.animationlist[fileGroup] = Frame.animationlist[fileGroup] == null
								? new Frame[index + 1]
								: Arrays.copyOf(Frame.animationlist[fileGroup], index + 1);
					// A later record with the same group and index replaces an earlier one, so the
					// last occurrence in the file wins.
					Frame.animationlist[fileGroup][index] = frame;
				}
				// installed is recorded only after every record has loaded. If the load fails, the
				// frames already stored stay in the table, installed still differs from the table,
				// and the next call in range reads the whole file again.
				installed = Frame.animationlist;
			} catch (IOException e) {
				// Only IOException is converted here. A missing frames.bin already arrives as
				// IllegalStateException from bytes(), and index errors propagate unchanged.
				throw new IllegalStateException(e);
			}
		}
	}
}
