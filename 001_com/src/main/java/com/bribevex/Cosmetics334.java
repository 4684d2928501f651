/*
 * Supplies seven extra cosmetic items, their models, and a set of animation sequences to the
 * client outside its normal cache data. handles lists the item ids that callers route here.
 * definition builds each item from hard-coded values, registers its three model files from the
 * classpath, and caches the result. worn reshapes the worn model for two of the items. frame loads
 * frame groups 6000 to 6021 from resources into Frame.animationlist on demand, and animations
 * writes fixed sequences into Animation.animations. Constructors, a method and fields are reached
 * by name through reflection, so a renamed member fails only at run time, as an
 * IllegalStateException.
 */
package com.bribevex;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Cosmetics334 {
	/**
	 * Finished definitions keyed by item id. An entry is added only after all of its models have
	 * registered, and entries are never removed. Later calls return the same instance, so any
	 * change a caller makes to it persists.
	 */
	private static final Map<Integer, ItemDefinition> definitions = new HashMap<>();

	private Cosmetics334() {
	}

	/**
	 * Must accept exactly the ids that have a case in definition's switch. An id accepted here but
	 * missing there would make definition throw.
	 */
	public static boolean handles(int itemId) {
		return itemId == 25500 ||
				itemId == 26649 ||
				itemId == 27645 ||
				itemId == 27808 ||
				itemId == 27814 ||
				itemId == 27816 ||
				itemId == 27818;
	}

	/**
	 * Reads a whole classpath resource into memory. The leading slash in the paths built below
	 * makes them absolute from the classpath root. A missing resource yields null, which is turned
	 * into an IOException so that it, like a read error, surfaces as an unchecked
	 * IllegalStateException carrying the resource path.
	 */
	private static byte[] bytes(String resource) {
		try (InputStream in = Cosmetics334.class.getResourceAsStream(resource)) {
			if (in == null) throw new IOException(resource);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int count;
			while ((count = in.read(chunk)) != -1) out.write(chunk, 0, count);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(resource, e);
		}
	}

	/**
	 * Sets a numeric field by name. A byte field receives the value cast to byte, which keeps only
	 * the low 8 bits, so 200 would become -56. Every other type goes through setInt, which accepts
	 * int and the wider primitive types and throws IllegalArgumentException for anything else. A
	 * missing field throws NoSuchFieldException, which definition wraps.
	 */
	private static void field(ItemDefinition definition, String name, int value) throws Exception {
		Field field = ItemDefinition.class.getDeclaredField(name);
		field.setAccessible(true);
		if (field.getType() == byte.class) field.setByte(definition, (byte) value);
		else field.setInt(definition, value);
	}

	public static ItemDefinition definition(int itemId) {
		ItemDefinition cached = definitions.get(itemId);
		if (cached != null) return cached;
		try {
			// The instance comes from the no-arg constructor followed by setDefaults, both reached
			// by reflection, so every field starts from the client's defaults before the values
			// below overwrite some of them.
			Constructor<ItemDefinition> constructor = ItemDefinition.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ItemDefinition d = constructor.newInstance();
			Method defaults = ItemDefinition.class.getDeclaredMethod("setDefaults");
			defaults.setAccessible(true);
			defaults.invoke(d);
			// Settings shared by all seven items: a value of 0, no noted or unnoted link (-1), not
			// stackable, and a new actions array with Wield in slot 1 and Drop in slot 4. Because
			// the array is new for each item, 27808 can rename slot 1 without touching the others.
			d.id = itemId;
			d.value = 0;
			d.unnoted_item_id = -1;
			d.noted_item_id = -1;
			d.stackable = false;
			d.actions = new String[] {null, "Wield", null, null, "Drop"};
			// Each case sets the name, one inventory model and the male and female worn models,
			// the display values, and the two translation fields. The default case rejects any id
			// that handles does not accept, and the catch below rewraps that throw.
			switch (itemId) {
				case 25500:
					d.name = "Cursed banana";
					d.inventory_model = 98502;
					d.equipped_model_male_1 = 98500;
					d.equipped_model_female_1 = 98501;
					d.modelZoom = 822;
					d.rotation_x = 1944;
					d.rotation_y = 355;
					d.rotation_z = 0;
					d.translate_x = 8;
					d.translate_yz = -1;
					field(d, "equipped_model_male_translation_y", 0);
					field(d, "equipped_model_female_translation_y", 0);
					break;
				case 26649:
					d.name = "Skis";
					d.inventory_model = 98505;
					d.equipped_model_male_1 = 98503;
					d.equipped_model_female_1 = 98504;
					d.modelZoom = 2204;
					d.rotation_x = 189;
					d.rotation_y = 263;
					d.rotation_z = 0;
					d.translate_x = 3;
					d.translate_yz = 5;
					field(d, "equipped_model_male_translation_y", 0);
					field(d, "equipped_model_female_translation_y", 0);
					break;
				case 27645:
					d.name = "Mystic cards";
					d.inventory_model = 98507;
					// Both worn slots use model 98506, so the registration loop below registers
					// that file twice.
					d.equipped_model_male_1 = 98506;
					d.equipped_model_female_1 = 98506;
					d.modelZoom = 625;
					d.rotation_x = 1872;
					d.rotation_y = 506;
					d.rotation_z = 20;
					d.translate_x = 2;
					d.translate_yz = 2;
					field(d, "equipped_model_male_translation_y", 0);
					// This is the only item with a nonzero female y translation.
					field(d, "equipped_model_female_translation_y", 6);
					break;
				case 27808:
					d.name = "Jad slippers";
					d.inventory_model = 98516;
					d.equipped_model_male_1 = 98508;
					d.equipped_model_female_1 = 98509;
					d.modelZoom = 848;
					d.rotation_x = 126;
					d.rotation_y = 168;
					d.rotation_z = 0;
					d.translate_x = 4;
					d.translate_yz = -12;
					field(d, "equipped_model_male_translation_y", 0);
					field(d, "equipped_model_female_translation_y", 0);
					// Replaces the shared Wield label in slot 1 with Wear for this item only.
					d.actions[1] = "Wear";
					break;
				case 27814:
					d.name = "Jad plush";
					d.inventory_model = 98517;
					d.equipped_model_male_1 = 98511;
					d.equipped_model_female_1 = 98515;
					d.modelZoom = 888;
					d.rotation_x = 1811;
					d.rotation_y = 121;
					d.rotation_z = 0;
					d.translate_x = -5;
					d.translate_yz = -10;
					field(d, "equipped_model_male_translation_y", 0);
					field(d, "equipped_model_female_translation_y", 0);
					break;
				case 27816:
					d.name = "Stray dog plush";
					d.inventory_model = 98518;
					d.equipped_model_male_1 = 98510;
					d.equipped_model_female_1 = 98514;
					d.modelZoom = 888;
					d.rotation_x = 1811;
					d.rotation_y = 121;
					d.rotation_z = 0;
					d.translate_x = -2;
					d.translate_yz = -9;
					field(d, "equipped_model_male_translation_y", 0);
					field(d, "equipped_model_female_translation_y", 0);
					break;
				case 27818:
					d.name = "Gnome child plush";
					d.inventory_model = 98519;
					d.equipped_model_male_1 = 98512;
					d.equipped_model_female_1 = 98513;
					d.modelZoom = 888;
					d.rotation_x = 1885;
					d.rotation_y = 162;
					d.rotation_z = 2027;
					d.translate_x = 1;
					d.translate_yz = -4;
					field(d, "equipped_model_male_translation_y", 0);
					field(d, "equipped_model_female_translation_y", 0);
					break;
				default:
					throw new IllegalArgumentException("Unknown cosmetic " + itemId);
			}
			// Registers the inventory model and both worn models from
			// /cosmetics334/models/<id>.dat; for example, the Cursed banana's inventory model is
			// read from 98502.dat. This runs before the cache put, so a missing file leaves
			// nothing cached and the next call repeats the whole build.
			for (int model : new int[] {d.inventory_model, d.equipped_model_male_1, d.equipped_model_female_1}) {
				Model.register(bytes("/cosmetics334/models/" + model + ".dat"), model);
			}
			definitions.put(itemId, d);
			return d;
		} catch (Exception e) {
			throw new IllegalStateException("Cosmetic " + itemId, e);
		}
	}

	/**
	 * Changes the given model in place and returns the same object. A null model, or any id other
	 * than the two below, passes through unchanged. Calling it twice on one model applies the
	 * shift twice.
	 */
	public static Model worn(Model model, int itemId) {
		if (model == null) return null;
		// Moves every vertex of the Jad slippers model by -10 on y.
		if (itemId == 27808) model.translate(0, -10, 0);
		if (itemId == 26649) {
			// Shift vertices below y = -30 by up to 7 units, ramping in between -30 and -10
			for (int i = 0; i < model.numVertices; i++) {
				int y = model.vertexY[i];
				// Only vertices with y above -30 change. Those at -10 or higher are reduced by 7,
				// and those in between use 7*(y+30)/20 with integer division. For example, y=-20
				// gives 70/20=3, y=-29 gives 0, and y=-11 gives 133/20=6, so the change rises from
				// 0 to 7 across the band.
				if (y > -30) model.vertexY[i] -= y >= -10 ? 7 : 7 * (y + 30) / 20;
			}
		}
		return model;
	}

	/**
	 * Takes a frame id and loads the resource group held in its upper bits, if that group is not
	 * already present. Ids whose group falls outside 6000 to 6021 return without doing anything,
	 * so callers can pass any frame id. An id whose upper 16 bits are 6010 reads
	 * /cosmetics334/frames/6010.dat.
	 */
	public static void frame(int animationId) {
		// Frame group is held in the upper 16 bits
		int group = animationId >>> 16;
		if (group < 6000 || group > 6021) return;
		// When the table is absent it is created with 31000 slots. When it is too short to index
		// the group, copyOf grows it to 31000, keeping existing entries and padding with null.
		// Since the group is at most 6021 here, a table of 6022 or more slots is left unchanged.
		if (Frame.animationlist == null) Frame.animationlist = new Frame[31000][];
		else if (Frame.animationlist.length <= group) Frame.animationlist = Arrays.copyOf(Frame.animationlist, 31000);
		// Loading is skipped when the group's slot is already filled, so repeated calls for frames
		// of one group do not read the resource again.
		if (Frame.animationlist[group] == null) Frame.load(group, bytes("/cosmetics334/frames/" + group + ".dat"));
	}

	/**
	 * Writes fixed sequences into Animation.animations at set indices, replacing whatever is
	 * stored there. Each sequence is built the same way: a fresh Animation from the no-arg
	 * constructor; a frameCount with primaryFrames and durations of that length, paired by index;
	 * secondaryFrames filled with -1; then an optional interleaveOrder, forcedPriority and
	 * replayMode; and finally the precedence fallbacks.
	 */
	public static void animations() {
		try {
			// Grows the table to 10000 slots so the highest index used, 9853, fits. copyOf keeps
			// existing entries and pads with null, and a table that is already long enough is left
			// untouched.
			if (Animation.animations.length < 10000) Animation.animations = Arrays.copyOf(Animation.animations, 10000);
			// The constructor is looked up once and reused for every sequence below.
			Constructor<Animation> empty = Animation.class.getDeclaredConstructor();
			empty.setAccessible(true);

			Animation a = empty.newInstance();
			a.frameCount = 16;
			a.primaryFrames = new int[] {394592257,394592265,394592261,394592266,394592259,394592267,394592262,394592268,394592258,394592269,394592263,394592270,394592260,394592271,394592264,394592272};
			a.durations = new int[] {4, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
			// secondaryFrames must have frameCount entries; here all 16 are set to -1.
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.forcedPriority = 4;
			// These two fallbacks come last so they see whether interleaveOrder was set. They
			// replace only a -1 left by the constructor, choosing 0 when there is no interleave
			// list and 2 when there is one. 4646 sets no list, so a -1 becomes 0 provided the
			// constructor left interleaveOrder null; 6278 below gets 2.
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[4646] = a;

			a = empty.newInstance();
			a.frameCount = 14;
			a.primaryFrames = new int[] {393543681,393543693,393543687,393543682,393543688,393543685,393543689,393543683,393543690,393543694,393543684,393543691,393543686,393543692};
			a.durations = new int[] {3, 3, 5, 5, 5, 5, 4, 4, 4, 4, 5, 5, 5, 3};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.forcedPriority = 5;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[4682] = a;

			a = empty.newInstance();
			a.frameCount = 8;
			a.primaryFrames = new int[] {393281537,393281541,393281539,393281542,393281538,393281543,393281540,393281544};
			a.durations = new int[] {4, 3, 3, 4, 4, 3, 5, 4};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.forcedPriority = 5;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[6268] = a;

			a = empty.newInstance();
			a.frameCount = 8;
			a.primaryFrames = new int[] {393478145,393478146,393478147,393478148,393478149,393478150,393478151,393478152};
			a.durations = new int[] {4, 3, 3, 4, 4, 3, 5, 4};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.forcedPriority = 5;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[6275] = a;

			a = empty.newInstance();
			a.frameCount = 14;
			// Plays 4682's frames and durations in exactly reverse order.
			a.primaryFrames = new int[] {393543692,393543686,393543691,393543684,393543694,393543690,393543683,393543689,393543685,393543688,393543682,393543687,393543693,393543681};
			a.durations = new int[] {3, 5, 5, 5, 4, 4, 4, 4, 5, 5, 5, 5, 3, 3};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.forcedPriority = 5;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[6276] = a;

			a = empty.newInstance();
			a.frameCount = 12;
			a.primaryFrames = new int[] {393347084,393347073,393347079,393347076,393347080,393347077,393347081,393347078,393347082,393347074,393347083,393347075};
			a.durations = new int[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.forcedPriority = 5;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[6277] = a;

			a = empty.newInstance();
			a.frameCount = 15;
			a.primaryFrames = new int[] {393412609,393412617,393412615,393412618,393412610,393412619,393412616,393412620,393412611,393412621,393412612,393412613,393412623,393412614,393412622};
			a.durations = new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			// This interleave list is repeated unchanged for 9347, 9348 and 9848. With a list set,
			// the fallbacks below give 2.
			a.interleaveOrder = new int[] {1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
			a.forcedPriority = 6;
			// replayMode is set only here and on 9347. Every other sequence keeps the
			// constructor's value.
			a.replayMode = 1;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[6278] = a;

			a = empty.newInstance();
			a.frameCount = 10;
			a.primaryFrames = new int[] {393216001,393216003,393216005,393216006,393216009,393216007,393216010,393216002,393216008,393216004};
			a.durations = new int[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			// 6279 uses its own, shorter interleave list instead of the one shared by 6278.
			a.interleaveOrder = new int[] {134, 136, 137, 160, 162, 163, 165, 166, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 194, 195, 201, 202, 205, 206, 210, 9999999};
			a.forcedPriority = 4;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[6279] = a;

			a = empty.newInstance();
			a.frameCount = 8;
			a.primaryFrames = new int[] {394067969,394067970,394067971,394067972,394067973,394067974,394067975,394067976};
			a.durations = new int[] {7, 8, 8, 8, 8, 7, 7, 7};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.forcedPriority = 4;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9341] = a;

			a = empty.newInstance();
			a.frameCount = 20;
			a.primaryFrames = new int[] {393936897,393936898,393936899,393936900,393936901,393936902,393936903,393936904,393936905,393936906,393936907,393936908,393936909,393936910,393936911,393936912,393936913,393936914,393936915,393936916};
			a.durations = new int[] {5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			// Sequences from here on that set no forcedPriority keep the constructor's value; of
			// these, only 9347 and 9348 set one.
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9342] = a;

			a = empty.newInstance();
			a.frameCount = 10;
			// The frames here count down by one, while 9344 counts up and mirrors these durations
			// within each half.
			a.primaryFrames = new int[] {393609226,393609225,393609224,393609223,393609222,393609221,393609220,393609219,393609218,393609217};
			a.durations = new int[] {5, 5, 6, 7, 7, 5, 5, 6, 7, 7};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9343] = a;

			a = empty.newInstance();
			a.frameCount = 10;
			a.primaryFrames = new int[] {393674753,393674754,393674755,393674756,393674757,393674758,393674759,393674760,393674761,393674762};
			a.durations = new int[] {7, 7, 6, 5, 5, 7, 7, 6, 5, 5};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9344] = a;

			a = empty.newInstance();
			a.frameCount = 20;
			a.primaryFrames = new int[] {393805825,393805826,393805827,393805828,393805829,393805830,393805831,393805832,393805833,393805834,393805835,393805836,393805837,393805838,393805839,393805840,393805841,393805842,393805843,393805844};
			a.durations = new int[] {5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9345] = a;

			a = empty.newInstance();
			a.frameCount = 70;
			a.primaryFrames = new int[] {393871361,393871362,393871363,393871364,393871365,393871366,393871367,393871368,393871369,393871370,393871371,393871372,393871373,393871374,393871375,393871376,393871377,393871378,393871379,393871380,393871381,393871382,393871383,393871384,393871385,393871386,393871387,393871388,393871389,393871390,393871391,393871392,393871393,393871394,393871395,393871396,393871397,393871398,393871399,393871400,393871401,393871402,393871403,393871404,393871405,393871406,393871407,393871408,393871409,393871410,393871411,393871412,393871413,393871414,393871415,393871416,393871417,393871418,393871419,393871420,393871421,393871422,393871423,393871424,393871425,393871426,393871427,393871428,393871429,393871430};
			// One duration per frame, all 70 of them: 6 for the first four frames, 5 for the next
			// twelve, and 4 for the rest.
			a.durations = new int[] {6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9346] = a;

			a = empty.newInstance();
			a.frameCount = 12;
			a.primaryFrames = new int[] {394002440,394002441,394002433,394002439,394002443,394002434,394002442,394002435,394002437,394002436,394002438,394002444};
			a.durations = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.interleaveOrder = new int[] {1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
			a.forcedPriority = 6;
			a.replayMode = 1;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9347] = a;

			a = empty.newInstance();
			a.frameCount = 14;
			a.primaryFrames = new int[] {393740296,393740291,393740295,393740290,393740298,393740299,393740297,393740300,393740292,393740289,393740293,393740302,393740301,393740294};
			a.durations = new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.interleaveOrder = new int[] {1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
			a.forcedPriority = 4;
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9348] = a;

			a = empty.newInstance();
			a.frameCount = 15;
			a.primaryFrames = new int[] {394395649,394395657,394395653,394395658,394395651,394395659,394395654,394395660,394395650,394395661,394395655,394395662,394395652,394395663,394395666};
			a.durations = new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9847] = a;

			a = empty.newInstance();
			a.frameCount = 32;
			a.primaryFrames = new int[] {394264577,394264585,394264580,394264589,394264587,394264578,394264599,394264588,394264601,394264609,394264593,394264594,394264607,394264595,394264608,394264596,394264600,394264602,394264597,394264603,394264598,394264582,394264605,394264604,394264606,394264584,394264592,394264590,394264586,394264591,394264581,394264579};
			// Durations vary per frame, down to 1; the fifth frame, at index 4, lasts 1.
			a.durations = new int[] {3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 4, 4, 3, 3, 3, 3, 5, 5, 5, 5, 6, 5, 4, 3, 2, 1, 2, 2, 3, 2, 3, 5};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			a.interleaveOrder = new int[] {1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9848] = a;

			a = empty.newInstance();
			a.frameCount = 8;
			a.primaryFrames = new int[] {394199041,394199042,394199043,394199044,394199045,394199046,394199047,394199048};
			a.durations = new int[] {6, 6, 6, 6, 6, 6, 6, 6};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9849] = a;

			a = empty.newInstance();
			a.frameCount = 8;
			a.primaryFrames = new int[] {394330113,394330114,394330115,394330116,394330117,394330118,394330119,394330120};
			a.durations = new int[] {5, 4, 4, 4, 5, 4, 4, 4};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9850] = a;

			a = empty.newInstance();
			a.frameCount = 4;
			a.primaryFrames = new int[] {394461185,394461186,394461187,394461188};
			a.durations = new int[] {6, 6, 6, 6};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9851] = a;

			a = empty.newInstance();
			a.frameCount = 4;
			a.primaryFrames = new int[] {394526721,394526722,394526723,394526724};
			a.durations = new int[] {6, 6, 6, 6};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9852] = a;

			a = empty.newInstance();
			a.frameCount = 20;
			a.primaryFrames = new int[] {394133505,394133506,394133507,394133508,394133509,394133510,394133511,394133512,394133513,394133514,394133515,394133516,394133517,394133518,394133519,394133520,394133521,394133522,394133523,394133524};
			a.durations = new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
			a.secondaryFrames = new int[a.frameCount];
			java.util.Arrays.fill(a.secondaryFrames, -1);
			if (a.animatingPrecedence == -1) a.animatingPrecedence = a.interleaveOrder == null ? 0 : 2;
			if (a.priority == -1) a.priority = a.interleaveOrder == null ? 0 : 2;
			Animation.animations[9853] = a;
		} catch (Exception e) {
			throw new IllegalStateException("Cosmetic animations", e);
		}
	}
}
