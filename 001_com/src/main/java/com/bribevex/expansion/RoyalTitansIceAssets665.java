/*
 * Builds and caches scenery object definitions for a fixed, sorted list of object ids, loading the
 * model files each definition uses from classpath resources the first time they are needed. A
 * caller asks object(id): ids outside IDS get null, and an id inside it is built once by its
 * switch case through make. make first installs every referenced model through load and model,
 * then fills a fresh ObjectDefinition from the case's literal arguments. Model loading reads
 * "/royaltitans665/models/<id>.dat", widens Model's static modelHeader array by reflection when it
 * is too short, and hands the bytes to SceneryIsolation710.install. Two static collections keep
 * state between calls, and only code reached from the synchronized object method touches them;
 * Model's header array must already exist before the first build.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Royal Titans 665 b242 native ice-mountain scenery.
 */
public final class RoyalTitansIceAssets665 {

	/**
	 * Object ids this class answers for. handles looks them up with Arrays.binarySearch, so the
	 * array must stay in ascending order: an id inserted out of order can be reported missing even
	 * though it is listed. The shown code never writes to the array after initialisation. An id
	 * listed here but given no case in object's switch falls to the default branch and yields
	 * null.
	 */
	private static final int[] IDS = {
		85, 319, 320, 321, 375, 378, 652, 653, 654, 724, 745, 746, 849, 1102, 2741, 3702, 3703, 3704, 4603, 4604,
		4605, 6809, 6810, 6811, 8728, 8729, 10161, 10588, 10590, 10591, 10592, 10593, 10594, 10595, 10596, 10597,
		10599, 10602, 10603, 10604, 10605, 10606, 11190, 11191, 11192, 11378, 11379, 16430, 16431, 16432, 16449,
		16564, 16565, 16566, 17030, 17385, 21620, 22426, 25049, 25053, 25054, 25055, 25056, 25079, 25103, 25106,
		25108, 25109, 25110, 25111, 25112, 25113, 25114, 27122, 27889, 27890, 27891, 29979, 31778, 37491, 37565,
		37566, 37567, 37568, 37569, 37571, 37572, 37573, 37580, 40952, 41413, 41414, 41415, 42506, 42507, 46421,
		46944, 50707, 50709, 51437, 51438, 52583, 53228, 53250, 53251, 55901, 55902, 55903, 55904, 55906, 55908,
		55973, 55974, 55975, 55976, 55977, 55978, 55979, 55980, 55981, 55982, 55983, 55984, 55985, 55986, 55988,
		55989, 56004
	};
	/**
	 * Model ids, not object ids, whose resource bytes have already been passed to
	 * SceneryIsolation710.install. Several objects share a model, and the set makes each model
	 * install once per run. For example, 56013 is used by 55989, 55988, 53251 and others, but its
	 * file is read only for the first of them.
	 */
	private static final Set<Integer> LOADED = new HashSet<>();
	/**
	 * Finished definitions keyed by object id, filled by object after a successful build. Later
	 * calls return the same instance, so changes a caller makes to a returned definition are seen
	 * by every later caller. Failed builds and unknown ids are never stored.
	 */
	private static final Map<Integer, ObjectDefinition> DEFS = new HashMap<>();

	/**
	 * Private constructor: the class is used only through its static methods and is never
	 * instantiated.
	 */
	private RoyalTitansIceAssets665() {
	}

	/**
	 * Binary search over the sorted IDS array. A non-negative index means the id is listed, for
	 * example 85 at index 0. A missing id gives a negative insertion point, so the method returns
	 * false.
	 */
	public static boolean handles(int id) {
		return Arrays.binarySearch(IDS, id) >= 0;
	}

	/**
	 * Reads one resource under the "/royaltitans665/" classpath prefix fully into memory, for
	 * example "models/56007.dat". Both streams are closed by try-with-resources. A null stream is
	 * allowed there and is simply not closed, which is why the null check can sit inside the
	 * block.
	 */
	private static byte[] bytes(String path) throws IOException {
		try (InputStream in = RoyalTitansIceAssets665.class.getResourceAsStream("/royaltitans665/" + path);
		     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// getResourceAsStream returns null rather than throwing when the resource does not
			// exist, so the absence is turned into an IOException naming the path. make later
			// wraps that exception with the object id.
			if (in == null) {
				throw new IOException("Missing b242 ice resource " + path);
			}
			// Copies in 4096-byte chunks until read returns -1 at end of stream. Only the count
			// actually read is written each pass, so a short final chunk adds no stale bytes from
			// the buffer.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Installs a single model id at most once. It reads Model's private static modelHeader array
	 * by reflection and grows it so index id is in range. It then passes the model's resource
	 * bytes, the id and the "royaltitans665" namespace string to SceneryIsolation710.install. Any
	 * failure propagates to make, which wraps it.
	 */
	private static void model(int id) throws Exception {
		// Early exit for models that an earlier object already installed, so shared model files
		// are not read again.
		if (LOADED.contains(id)) {
			return;
		}
		// modelHeader is a private static field, so it is fetched with getDeclaredField and made
		// accessible. get(null) is valid only because the field is static. A rename of that field
		// in Model would surface here as NoSuchFieldException.
		Field headerField = Model.class.getDeclaredField("modelHeader");
		headerField.setAccessible(true);
		Object[] headers = (Object[]) headerField.get(null);
		// A null header array means Model has not set up its storage yet. Object definitions
		// therefore must not be requested before that initialisation has run.
		if (headers == null) {
			throw new IllegalStateException("Model system not initialized");
		}
		// Grows the array when id is past its end, to whichever is larger: id + 1 or double the
		// current length. With 60000 headers and id 56007 nothing changes. With 50000 headers and
		// id 56007 the new length is max(56008, 100000) = 100000. With 20000 headers it is
		// max(56008, 40000) = 56008. The copy keeps the existing entries and replaces the static
		// field.
		if (headers.length <= id) {
			headerField.set(null, Arrays.copyOf(headers, Math.max(id + 1, headers.length * 2)));
		}
		// The resource name is built from the numeric model id, so model 56007 reads
		// "models/56007.dat".
		SceneryIsolation710.install(bytes("models/" + id + ".dat"), id, "royaltitans665");
		// The id is marked loaded only after install returns. A missing resource or a failing
		// install leaves it unmarked, so the next request for any object using that model tries
		// again.
		LOADED.add(id);
	}

	/**
	 * Installs each model id of one definition in array order. A null array is skipped without
	 * error, and duplicate ids within the array are absorbed by the LOADED check in model.
	 */
	private static void load(int[] models) throws Exception {
		if (models != null) {
			for (int id : models) {
				model(id);
			}
		}
	}

	/**
	 * Builds one definition from literal settings. Models are installed first, so a missing model
	 * resource aborts the build before any definition exists. The flags and numbers are copied
	 * onto the new ObjectDefinition: mirror becomes inverted, interaction becomes
	 * decorDisplacement, elevation becomes surroundings, stacked becomes obstructsGround and
	 * decoration becomes occludes. Every definition gets the same fixed name and description, no
	 * interactions, and -1 for minimapFunction and mapscene. types is stored as given, and in each
	 * case shown it has one entry per model id or is null.
	 */
	private static ObjectDefinition make(int id, int[] models, int[] types, int sizeX, int sizeY, boolean solid, boolean blocks,
			int animation, int scaleX, int scaleY, int scaleZ, int offsetX, int offsetY, int offsetZ, int[][] colors,
			boolean contour, boolean mirror, int ambience, int diffuse, boolean shadow, int interaction, int elevation,
			boolean stacked, boolean decoration) {
		// Every checked exception from loading or reflection, and any runtime failure while
		// filling fields, is rethrown as an IllegalStateException that names the object id. object
		// therefore either returns a definition or throws unchecked.
		try {
			load(models);
			ObjectDefinition result = new ObjectDefinition();
			// reset() runs before any field is assigned, so every field not set below keeps
			// whatever value reset gives it. This includes the colour arrays when colors is null.
			result.reset();
			// type comes from SceneryIsolation710.privateType(id), not the raw id. modelIds
			// likewise come from aliases(models, "royaltitans665"), not the raw model numbers
			// passed in.
			result.type = SceneryIsolation710.privateType(id);
			result.name = "Royal Titans ice mountain scenery";
			result.description = "Royal Titans ice mountain scenery.";
			result.modelIds = SceneryIsolation710.aliases(models, "royaltitans665");
			result.modelTypes = types;
			result.objectSizeX = sizeX;
			result.objectSizeY = sizeY;
			result.solid = solid;
			// Impenetrable only when both solid and blocks are true. Object 55976 passes
			// solid=true, blocks=false and so ends up solid but not impenetrable. Object 46944
			// passes false for both and is neither.
			result.impenetrable = solid && blocks;
			result.isInteractive = false;
			result.interactions = null;
			result.contouredGround = contour;
			result.delayShading = false;
			result.inverted = mirror;
			result.animation = animation;
			result.scaleX = scaleX;
			result.scaleY = scaleY;
			result.scaleZ = scaleZ;
			result.translateX = offsetX;
			result.translateY = offsetY;
			result.translateZ = offsetZ;
			// The byte cast keeps only the low 8 bits, so a value above 127 would wrap negative.
			// The ambience values passed in the switch range from 0 to 75 and fit unchanged.
			result.ambientLighting = (byte) ambience;
			result.lightDiffusion = diffuse;
			result.castsShadow = shadow;
			result.decorDisplacement = interaction;
			result.surroundings = elevation;
			result.obstructsGround = stacked;
			result.occludes = decoration;
			result.minimapFunction = -1;
			result.mapscene = -1;
			// Each colors row is a pair. Element 0 goes into modifiedModelColors and element 1
			// into originalModelColors at the same index, so the two arrays always have equal
			// length. For example, {{6689,6930}} gives modifiedModelColors = [6689] and
			// originalModelColors = [6930]. A row with fewer than two entries would throw
			// ArrayIndexOutOfBoundsException, and the catch below reports it against the object
			// id.
			if (colors != null) {
				result.modifiedModelColors = new int[colors.length];
				result.originalModelColors = new int[colors.length];
				for (int i = 0; i < colors.length; i++) {
					result.modifiedModelColors[i] = colors[i][0];
					result.originalModelColors[i] = colors[i][1];
				}
			}
			return result;
		} catch (Exception e) {
			throw new IllegalStateException("Royal Titans b242 ice object " + id, e);
		}
	}

	/**
	 * Synchronized on the class, so every read and write of the static DEFS map and LOADED set
	 * happens under one lock. Two threads asking for the same id build it once, and the second
	 * thread gets the cached instance. An unlisted id returns null, a cached id returns its stored
	 * definition, and otherwise the matching case builds one.
	 */
	public static synchronized ObjectDefinition object(int id) {
		// Unlisted ids return null at once, without touching the cache or loading anything.
		if (!handles(id)) {
			return null;
		}
		// A cache hit returns the stored instance and skips model loading entirely.
		ObjectDefinition result = DEFS.get(id);
		if (result != null) {
			return result;
		}
		// One case per object id, each a single make call with positional literal arguments in
		// make's parameter order. Several neighbouring ids differ in only one argument. For
		// example, 55974 and 55975, 55902 and 55903, 37566 and 37567, and 25112 and 25113 match
		// except for the mirror flag. 55979, 55980 and 55981 are the same 6x6 footprint with
		// different models, and only 55979 uses ambience 30 instead of 40.
		switch (id) {
		// Traced example: model 56007 is installed, no types are given, and the footprint is 3 by
		// 1. solid and blocks are both true, so the object is impenetrable. There is no animation
		// (-1), scale is 128 on each axis with no offset, and there are no colour pairs.
		// Contouring and shadow are on, ambience is 20, diffusion 500, interaction 16 and
		// elevation 27. It is one of the few cases with a non-zero elevation; 378 and 375 pass 30.
		case 56004: result = make(id, new int[]{56007}, null, 3,1,true,true,-1,128,128,128,0,0,0,null,true,false,20,500,true,16,27,false,false); break;
		case 55986: result = make(id, new int[]{56011}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137},{21553,39124},{21563,39116},{21572,39099},{21596,39083},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 55989: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137},{21553,39124},{21563,39116},{21572,39099},{21596,39083},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 55988: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6558},{21553,6806},{21563,6930},{21572,7054},{21596,7050},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 55984: result = make(id, new int[]{55966}, null, 1,1,true,true,-1,24,24,24,0,0,0,null,false,false,40,500,false,16,0,false,false); break;
		case 55985: result = make(id, new int[]{55964}, null, 1,1,true,true,-1,24,24,24,0,0,0,null,false,false,40,500,false,16,0,false,false); break;
		case 55982: result = make(id, new int[]{55966}, null, 3,3,true,true,-1,64,64,64,0,0,0,null,false,false,40,500,false,16,0,false,false); break;
		case 55983: result = make(id, new int[]{55964}, null, 3,3,true,true,-1,64,64,64,0,0,0,null,false,false,40,500,false,16,0,false,false); break;
		case 55979: result = make(id, new int[]{55965}, null, 6,6,true,true,-1,128,128,128,0,0,0,null,false,false,30,500,false,16,0,false,false); break;
		case 55980: result = make(id, new int[]{55966}, null, 6,6,true,true,-1,128,128,128,0,0,0,null,false,false,40,500,false,16,0,false,false); break;
		case 55981: result = make(id, new int[]{55964}, null, 6,6,true,true,-1,128,128,128,0,0,0,null,false,false,40,500,false,16,0,false,false); break;
		// Three objects, 55976, 55977 and 55978, share one colour table but use different models
		// and a Y scale of 80, 172 or 112. Only 55978 sets blocks, so it alone is impenetrable.
		case 55976: result = make(id, new int[]{17319}, null, 1,1,true,false,-1,128,80,128,0,0,0,new int[][]{{7960,6930},{7836,6806},{7841,6682},{7717,6558},{7721,6930},{7597,6806}}, true,false,15,375,true,16,0,false,false); break;
		case 55977: result = make(id, new int[]{17320}, null, 1,1,true,false,-1,128,172,128,0,0,0,new int[][]{{7960,6930},{7836,6806},{7841,6682},{7717,6558},{7721,6930},{7597,6806}}, true,false,15,375,true,16,0,false,false); break;
		case 55978: result = make(id, new int[]{17321}, null, 1,1,true,true,-1,128,112,128,0,0,0,new int[][]{{7960,6930},{7836,6806},{7841,6682},{7717,6558},{7721,6930},{7597,6806}}, true,false,15,375,true,16,0,false,false); break;
		case 55974: result = make(id, new int[]{56012}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6558}}, true,false,15,375,true,16,0,false,false); break;
		case 55975: result = make(id, new int[]{56012}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6558}}, true,true,15,375,true,16,0,false,false); break;
		case 55973: result = make(id, new int[]{20627}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6689,6930}}, true,false,15,375,true,16,0,false,false); break;
		case 55906: result = make(id, new int[]{834}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6689,6930}}, true,false,15,375,true,16,0,false,false); break;
		case 55908: result = make(id, new int[]{56014}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930}}, true,false,15,375,true,16,0,false,false); break;
		// A multi-model definition: three model ids paired with three type entries in the same
		// order. All three models are installed by load before the definition is built.
		case 55904: result = make(id, new int[]{15954,15955,15956}, new int[]{0,1,9}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6558}}, true,false,15,375,true,16,0,false,false); break;
		case 55902: result = make(id, new int[]{56010}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,15,375,true,16,0,false,false); break;
		case 55903: result = make(id, new int[]{56010}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,null, true,true,15,375,true,16,0,false,false); break;
		case 55901: result = make(id, new int[]{56024}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9096,7690},{9098,7442},{8846,7322},{8722,7331},{8598,7335}},true,false,15,375,true,16,0,false,false); break;
		case 53251: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137},{21553,39124},{21563,39116},{21572,39099},{21596,39083},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 53250: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6558},{21553,6806},{21563,6930},{21572,7054},{21596,7050},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 53228: result = make(id, new int[]{26496}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7442},{8846,7322},{8722,7331},{8598,7335},{8602,7341},{8478,7343}}, true,true,15,375,true,16,0,false,false); break;
		case 52583: result = make(id, new int[]{13877,13903}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4506,6932},{5656,6932}}, false,false,0,0,true,16,0,false,false); break;
		case 51438: result = make(id, new int[]{52448}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{65302,14872},{65426,14868},{912,15120}}, true,false,0,500,true,16,0,false,false); break;
		case 51437: result = make(id, new int[]{52434}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{65302,14872},{65426,14868},{912,15120}}, true,false,0,500,true,16,0,false,false); break;
		case 50709: result = make(id, new int[]{26496}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7442},{8846,7322},{8722,7331},{8598,7335},{8602,7341},{8478,7343}}, true,false,15,375,true,16,0,false,false); break;
		case 50707: result = make(id, new int[]{26504}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7442},{8846,7322},{8722,7331},{8598,7335},{8602,7341},{8478,7343}}, true,false,15,375,true,16,0,false,false); break;
		// The only case here passing animation 4217. 21620 (475) and 724 (473) are the other cases
		// with an animation id other than -1.
		case 46944: result = make(id, new int[]{15524}, null, 1,1,false,false,4217,192,192,192,0,0,0,null, false,false,0,0,false,16,0,false,false); break;
		case 46421: result = make(id, new int[]{5438}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,10,0,true,16,0,true,false); break;
		case 42507: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137},{21553,39124},{21563,39116},{21572,39099},{21596,39083},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 42506: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,7322},{21534,7331},{21539,7335},{21543,7341},{21547,7343},{21553,7331},{21563,7322},{21572,7442},{21596,7690},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 41415: result = make(id, new int[]{26503}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7442},{8846,7322},{8722,7331},{8598,7335},{8602,7341},{8478,7343}}, true,false,15,375,true,16,0,false,false); break;
		case 41414: result = make(id, new int[]{26502}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7442},{8846,7322},{8722,7331},{8598,7335},{8602,7341},{8478,7343}}, true,false,15,375,true,16,0,false,false); break;
		case 41413: result = make(id, new int[]{26501}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7442},{8846,7322},{8722,7331},{8598,7335},{8602,7341},{8478,7343}}, true,false,15,375,true,16,0,false,false); break;
		case 40952: result = make(id, new int[]{2172}, null, 1,1,true,false,-1,128,128,128,0,0,0,new int[][]{{6028,5388}}, false,false,0,0,true,16,0,false,false); break;
		case 37580: result = make(id, new int[]{26500}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7442},{8846,7322},{8722,7331},{8598,7335},{8602,7341},{8478,7343}}, true,false,15,375,true,16,0,false,false); break;
		case 37573: result = make(id, new int[]{19294}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6930,7322},{6806,7326},{6682,7331},{6558,7335},{6558,7341},{6563,7339},{6443,7343},{6451,7349}}, true,false,30,375,true,16,0,false,false); break;
		case 37572: result = make(id, new int[]{20627}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6689,7322}}, true,false,15,375,true,16,0,false,false); break;
		case 37571: result = make(id, new int[]{56014}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883}}, true,false,15,375,true,16,0,false,false); break;
		case 37569: result = make(id, new int[]{834}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6689,7322}}, true,false,15,375,true,16,0,false,false); break;
		case 37568: result = make(id, new int[]{15954,15955,15956}, new int[]{0,1,9}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,7322},{21534,7331},{21539,7335},{21543,7341},{21547,7343}}, true,false,15,375,true,16,0,false,false); break;
		case 37567: result = make(id, new int[]{56012}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137}}, true,true,15,375,true,16,0,false,false); break;
		case 37566: result = make(id, new int[]{56012}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137}}, true,false,15,375,true,16,0,false,false); break;
		// The only case with a non-zero Y offset of 256. solid and blocks are false, so it is
		// neither solid nor impenetrable. It uses a 3x3 footprint with scale 32, 64, 32 and the
		// highest diffusion in the table, 2500.
		case 37565: result = make(id, new int[]{47228}, null, 3,3,false,false,-1,32,64,32,0,256,0,null, true,false,50,2500,false,16,0,false,false); break;
		case 37491: result = make(id, new int[]{834}, null, 1,1,true,true,-1,128,128,128,0,1,0,new int[][]{{6689,0}}, true,false,0,0,true,16,0,false,false); break;
		case 31778: result = make(id, new int[]{4402}, new int[]{22}, 1,1,true,true,-1,128,220,128,0,0,0,new int[][]{{82,8094},{61,6042},{41,4884}}, true,false,20,0,true,16,0,false,false); break;
		case 29979: result = make(id, new int[]{32619}, null, 1,1,false,false,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 27891: result = make(id, new int[]{30690}, new int[]{22}, 1,1,false,false,-1,128,128,128,0,0,0,null, true,false,0,0,true,16,0,false,false); break;
		case 27890: result = make(id, new int[]{30692}, new int[]{22}, 1,1,false,false,-1,128,128,128,0,0,0,null, true,false,10,250,true,16,0,false,false); break;
		case 27889: result = make(id, new int[]{30682}, new int[]{22}, 1,1,false,false,-1,128,128,128,0,0,0,null, true,false,10,250,true,16,0,false,false); break;
		// Seven model ids with seven types. The scale arguments are 1, 1 and 0, unlike the same
		// model list in 10606 and 85, which pass 128 on each axis.
		case 27122: result = make(id, new int[]{2214,46749,4873,46750,16239,2215,16238}, new int[]{0,1,2,3,4,9,22}, 1,1,false,false,-1,1,1,0,0,0,0,null,false,false,0,0,true,16,0,false,false); break;
		case 25114: result = make(id, new int[]{26480}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25113: result = make(id, new int[]{26496}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,true,20,375,true,16,0,false,false); break;
		case 25112: result = make(id, new int[]{26496}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25111: result = make(id, new int[]{26497}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25110: result = make(id, new int[]{26504}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25109: result = make(id, new int[]{26503}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25108: result = make(id, new int[]{26502}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25106: result = make(id, new int[]{26500}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25103: result = make(id, new int[]{26505}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,375,true,16,0,false,false); break;
		case 25079: result = make(id, new int[]{12042}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{9098,7054},{8846,6930},{8722,6806},{8598,6682},{8602,6558},{8478,6563}}, true,false,20,0,true,16,0,false,false); break;
		case 25056: result = make(id, new int[]{19293}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,30,0,true,16,0,false,false); break;
		case 25055: result = make(id, new int[]{19294}, new int[]{0}, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,30,0,true,16,0,false,false); break;
		case 25054: result = make(id, new int[]{15952,15953}, new int[]{0,9}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6563}}, true,false,30,0,true,16,0,false,false); break;
		case 25053: result = make(id, new int[]{15948,15949}, new int[]{0,9}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6563}}, true,false,30,0,true,16,0,false,false); break;
		case 25049: result = make(id, new int[]{15954,15955,15956}, new int[]{0,1,9}, 1,1,true,true,-1,128,128,128,0,1,0,new int[][]{{21530,6930},{21534,6806},{21539,6682},{21543,6558},{21547,6563}}, true,false,30,0,true,16,0,false,false); break;
		case 22426: result = make(id, new int[]{5256}, null, 1,1,true,false,-1,128,128,128,0,0,0,new int[][]{{5417,5541},{5413,5784},{5537,5904},{5532,5665},{5656,5660},{5652,5541}}, false,false,10,0,true,16,0,false,false); break;
		case 21620: result = make(id, new int[]{3818}, null, 1,1,true,false,475,128,128,128,0,0,0,null, false,false,75,1875,true,16,0,false,false); break;
		case 17385: result = make(id, new int[]{1208}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 17030: result = make(id, new int[]{1105}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,true,false); break;
		case 16566: result = make(id, new int[]{8232}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{5541,5904},{5665,6806},{5660,6930},{5784,6806}}, false,false,0,0,true,16,0,false,false); break;
		case 16565: result = make(id, new int[]{7700}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6443,6684},{6439,6682},{6563,6684},{6558,6806}}, false,false,0,0,true,16,0,false,false); break;
		case 16564: result = make(id, new int[]{7685}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6443,4510},{6439,4515},{6563,6930},{6558,4391},{6682,6930},{6806,6930}}, false,false,0,0,true,16,0,false,false); break;
		case 16449: result = make(id, new int[]{1105}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 16432: result = make(id, new int[]{1105}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 16431: result = make(id, new int[]{1105}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 16430: result = make(id, new int[]{1105}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 11379: result = make(id, new int[]{1391}, null, 1,1,true,false,-1,128,128,128,0,0,0,new int[][]{{24,39869}}, true,false,10,500,true,16,0,false,false); break;
		case 11378: result = make(id, new int[]{1390}, null, 1,1,true,false,-1,128,128,128,0,0,0,new int[][]{{24,39869}}, true,false,10,500,true,16,0,false,false); break;
		case 11192: result = make(id, new int[]{820}, null, 2,2,true,false,-1,128,128,128,0,0,0,null, true,false,15,500,false,16,0,false,false); break;
		case 11191: result = make(id, new int[]{819}, null, 2,2,true,false,-1,128,128,128,0,0,0,null, true,false,15,500,false,16,0,false,false); break;
		case 11190: result = make(id, new int[]{818}, null, 2,2,true,false,-1,128,128,128,0,0,0,null, true,false,15,500,false,16,0,false,false); break;
		case 10606: result = make(id, new int[]{2214,46749,4873,46750,16239,2215,16238}, new int[]{0,1,2,3,4,9,22}, 1,1,false,false,-1,128,128,128,0,0,0,null,false,false,0,0,false,16,0,false,false); break;
		case 10605: result = make(id, new int[]{7686}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{5425,80},{5545,76},{5541,72},{5665,5186},{5660,5181}}, false,false,15,0,true,16,0,false,false); break;
		case 10604: result = make(id, new int[]{10365}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,20,750,false,16,0,false,false); break;
		case 10603: result = make(id, new int[]{10366}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,20,750,false,16,0,false,false); break;
		case 10602: result = make(id, new int[]{10367}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,20,750,false,16,0,false,false); break;
		case 10599: result = make(id, new int[]{787}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6689,32883}}, true,false,15,375,true,16,0,false,false); break;
		case 10597: result = make(id, new int[]{834}, null, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{6689,32883}}, true,false,15,375,true,16,0,false,false); break;
		case 10596: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137},{21553,39124},{21563,39116},{21572,39099},{21596,39083},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 10595: result = make(id, new int[]{56013}, null, 1,3,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137},{21553,39124},{21563,39116},{21572,39099},{21596,39083},{21629,0}}, true,false,15,375,true,16,0,false,false); break;
		case 10594: result = make(id, new int[]{1032}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4899,39137},{5921,38119},{4892,32883}}, true,false,15,375,true,16,0,false,false); break;
		case 10593: result = make(id, new int[]{1139}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4899,39137},{5921,38119},{4892,32883}}, true,false,15,375,true,16,0,false,false); break;
		case 10592: result = make(id, new int[]{1124}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4899,39137},{5921,38119},{4892,32883}}, true,false,15,375,true,16,0,false,false); break;
		case 10591: result = make(id, new int[]{3722}, null, 2,2,true,false,-1,256,256,256,0,0,0,new int[][]{{7335,39137},{5281,32883},{10396,34927},{5276,38119}}, true,false,20,750,false,16,0,false,false); break;
		case 10590: result = make(id, new int[]{3722}, null, 1,1,true,false,-1,128,128,128,0,0,0,new int[][]{{7335,39137},{5281,32883},{10396,34927},{5276,38119}}, true,false,20,750,false,16,0,false,false); break;
		case 10588: result = make(id, new int[]{15954,15955,15956}, new int[]{0,1,9}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{21530,32883},{21534,37099},{21539,38119},{21543,39137},{21547,39137}}, true,false,15,375,false,16,0,false,false); break;
		case 10161: result = make(id, new int[]{5283}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,10,1000,true,16,0,false,false); break;
		case 8729: result = make(id, new int[]{7766}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 8728: result = make(id, new int[]{21604}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,15,375,true,16,0,false,false); break;
		case 6811: result = make(id, new int[]{18200}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,20,375,true,16,0,false,false); break;
		case 6810: result = make(id, new int[]{18199}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,20,375,true,16,0,false,false); break;
		case 6809: result = make(id, new int[]{18198}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,20,375,true,16,0,false,false); break;
		case 4605: result = make(id, new int[]{820}, null, 2,2,true,false,-1,128,128,128,0,0,0,new int[][]{{6689,7331}}, true,false,10,500,false,16,0,false,false); break;
		case 4604: result = make(id, new int[]{819}, null, 2,2,true,false,-1,128,128,128,0,0,0,new int[][]{{6689,7331}}, true,false,10,500,true,16,0,false,false); break;
		case 4603: result = make(id, new int[]{818}, null, 2,2,true,false,-1,128,128,128,0,0,0,new int[][]{{6689,7331}}, true,false,10,500,true,16,0,false,false); break;
		case 3704: result = make(id, new int[]{1032}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4892,7335},{4899,10396},{5921,7331}}, true,false,0,0,true,16,0,false,false); break;
		case 3703: result = make(id, new int[]{1139}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4892,7335},{4899,10396},{5921,7331}}, true,false,0,0,true,16,0,false,false); break;
		case 3702: result = make(id, new int[]{1124}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4892,7335},{4899,10396},{5921,7331}}, true,false,0,0,true,16,0,false,false); break;
		case 2741: result = make(id, new int[]{1105}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,true,16,0,true,false); break;
		case 1102: result = make(id, new int[]{1258}, null, 1,1,true,false,-1,128,128,128,0,0,0,null, false,false,15,500,true,16,0,false,false); break;
		case 849: result = make(id, new int[]{642}, null, 1,1,true,false,-1,128,128,128,0,0,0,null, true,false,0,0,true,16,0,false,false); break;
		// 746 and 745 pass a Y offset of -1, while 37491 and 25049 pass +1. These are the only
		// shown offsets besides 37565's 256.
		case 746: result = make(id, new int[]{1047}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,-1,0,null, false,false,0,0,true,16,0,false,false); break;
		case 745: result = make(id, new int[]{1026}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,-1,0,null, false,false,0,0,true,16,0,false,false); break;
		case 724: result = make(id, new int[]{2288}, null, 1,1,true,true,473,128,128,128,0,0,0,null, false,false,0,0,true,16,0,false,false); break;
		case 654: result = make(id, new int[]{61583,1097}, new int[]{10,22}, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,0,0,true,16,0,false,false); break;
		case 653: result = make(id, new int[]{61582,1070}, new int[]{10,22}, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,0,0,true,16,0,false,false); break;
		case 652: result = make(id, new int[]{61581,1048}, new int[]{10,22}, 1,1,true,true,-1,128,128,128,0,0,0,null, true,false,0,0,true,16,0,false,false); break;
		case 378: result = make(id, new int[]{1226}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,15,500,true,16,30,false,false); break;
		case 375: result = make(id, new int[]{1249}, null, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,15,500,true,16,30,false,false); break;
		case 321: result = make(id, new int[]{1032}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4892,6697},{5921,6573},{4899,6573}}, true,false,10,750,true,16,0,false,false); break;
		case 320: result = make(id, new int[]{1139}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4892,6697},{5921,6573},{4899,6573}}, true,false,10,750,true,16,0,false,false); break;
		case 319: result = make(id, new int[]{1124}, new int[]{22}, 1,1,true,true,-1,128,128,128,0,0,0,new int[][]{{4892,6697},{5921,6573},{4899,6573}}, true,false,10,750,true,16,0,false,false); break;
		// 85 uses the same seven models and types as 10606 but with solid and blocks true. 85 is
		// the lowest entry in IDS.
		case 85: result = make(id, new int[]{2214,46749,4873,46750,16239,2215,16238}, new int[]{0,1,2,3,4,9,22}, 1,1,true,true,-1,128,128,128,0,0,0,null, false,false,0,0,false,16,0,false,false); break;
		// An id that passed handles but has no case returns null here. It is not stored in DEFS,
		// so every later request reaches this branch again.
		default: return null;
		}
		// Only definitions that make returned successfully are cached. An exception from make
		// leaves DEFS untouched, so a later call retries the full build.
		DEFS.put(id, result);
		return result;
	}
}
