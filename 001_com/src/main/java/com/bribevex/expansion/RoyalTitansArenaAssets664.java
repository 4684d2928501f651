/*
 * Supplies object definitions for a fixed list of arena scenery ids, building each one on first
 * request from model files packed as classpath resources. A caller checks handles and then calls
 * object. object looks in the DEFS cache, or else picks the id's hard-coded parameters in a switch
 * and passes them to make. make first loads every model it names through load and model. These
 * read the bytes with bytes, widen the Model class's modelHeader array by reflection when needed,
 * and pass the data to SceneryIsolation710.install, recording each model id in LOADED so it is
 * installed at most once. LOADED and DEFS are touched only from code reached through the
 * synchronized object method.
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

/** Builds Royal Titans arena object definitions from bundled b242 models. */
public final class RoyalTitansArenaAssets664 {
    /**
     * Must stay sorted ascending because handles uses binary search on it. A new id must be
     * inserted in order and also given a case in object, since object returns null for any id
     * missing here before it reaches the switch.
     */
    private static final int[] IDS = {731, 732, 3609, 10588, 10593, 10594, 10597, 14497, 14498, 14499, 25106, 25108, 32735, 32736, 32737, 32738, 32739, 32740, 32741, 32742, 32743, 32744, 32745, 37491, 37552, 37553, 37554, 37555, 37556, 37557, 37559, 37560, 37561, 37563, 37564, 37566, 37568, 37569, 37571, 42265, 42494, 42495, 42496, 42497, 44766, 47157, 47158, 49387, 54676, 55904, 55906, 55908, 55975, 55993, 55994, 55995, 55996, 55997, 55998, 55999, 56000, 56001, 56002, 56003, 56005, 56006, 56007, 56008, 56009, 56010, 56011, 56012, 56013, 56014, 56015, 56016, 56017, 56018, 56019, 56020, 56021, 56022, 56023, 56024, 56025, 56035, 56036};
    /**
     * Holds model ids, not object ids, that have already gone through install. A model shared by
     * several objects, such as 834, is read and installed only once.
     */
    private static final Set<Integer> LOADED = new HashSet<>();
    /**
     * Holds finished definitions keyed by object id. An id is stored only after make returns, so a
     * failed build is tried again on the next request.
     */
    private static final Map<Integer, ObjectDefinition> DEFS = new HashMap<>();

    /**
     * Private constructor with no body; every member is static.
     */
    private RoyalTitansArenaAssets664() { }

    /**
     * Answers membership without building anything. The result is non-negative only for an exact
     * match: 10588 finds its index, while 56004 yields a negative insertion point.
     */
    public static boolean handles(int id){ return Arrays.binarySearch(IDS, id)>=0; }

    /**
     * Reads a whole resource from the royaltitans664 directory at the classpath root into memory
     * and returns its bytes.
     */
    private static byte[] bytes(String name) throws IOException {
        // Both streams are closed on every exit. A null input is allowed here because
        // try-with-resources skips closing null resources, so the check below can report the
        // missing name.
        try (InputStream input = RoyalTitansArenaAssets664.class.getResourceAsStream("/royaltitans664/"+name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input==null) throw new IOException("Missing Royal Titans b242 resource "+name);
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream. Each write uses
            // only the count actually read, since the last chunk is usually shorter.
            for (int read; (read=input.read(buffer))!=-1;) output.write(buffer,0,read);
            return output.toByteArray();
        }
    }

    /**
     * Makes one bundled model available by its model id, and does nothing for an id already in
     * LOADED.
     */
    private static void model(int id) throws Exception {
        if (LOADED.contains(id)) return;
        // modelHeader is reached by reflection and read as a static field through get with a null
        // target. The field must therefore be static, and its array must already exist, which is
        // why a null array is reported as an uninitialised model system.
        Field field = Model.class.getDeclaredField("modelHeader"); field.setAccessible(true);
        Object[] headers = (Object[])field.get(null);
        if (headers==null) throw new IllegalStateException("Model system not initialized");
        // Grows the array so that index id exists, at least doubling it. With length 40000 and id
        // 55953 the new length is max(55954, 80000) = 80000. With length 30000 and id 70000 it is
        // 70001. Existing entries are copied, and the new slots are null.
        if (headers.length<=id) field.set(null, Arrays.copyOf(headers, Math.max(id+1, headers.length*2)));
        // The file name is the model id plus .dat. The same royaltitans664 tag passed to install
        // is passed later to aliases in make.
        SceneryIsolation710.install(bytes("models/"+id+".dat"), id, "royaltitans664");
        // Recorded only after install returns, so a model whose read or install throws is not
        // marked and is tried again on a later request.
        LOADED.add(id);
    }

    /**
     * A null list counts as nothing to load. Models are installed in array order, and the first
     * failure stops the loop, leaving earlier ones already recorded in LOADED.
     */
    private static void load(int[] modelIds) throws Exception { if (modelIds!=null) for (int id : modelIds) model(id); }

    /**
     * Builds one definition from positional arguments. models and types go into the definition,
     * and types may be null. sx and sy set the footprint, and the scale and translate values are
     * copied unchanged. recolor is a list of two-element pairs, and ambient, contrast and shadow
     * set the lighting fields.
     */
    private static ObjectDefinition make(int id, int[] models, int[] types, int sx, int sy, boolean solid, boolean impenetrable, int animation, int scaleX, int scaleY, int scaleZ, int translateX, int translateY, int translateZ, int[][] recolor, boolean contours, boolean inverted, int ambient, int contrast, boolean shadow) {
        try {
            // Models are installed before the definition is created, so a missing or failing model
            // aborts the build without returning a partly filled definition.
            load(models);
            ObjectDefinition d = new ObjectDefinition();
            // reset runs first so it cannot overwrite the assignments below; any field this method
            // does not set keeps whatever reset gives it.
            d.reset();
            // The type comes from SceneryIsolation710.privateType(id), not from the requested id
            // itself.
            d.type = SceneryIsolation710.privateType(id);
            d.name = "Royal Titans arena scenery";
            d.description = "Royal Titans arena scenery.";
            // The stored model ids come from aliases, using the same royaltitans664 tag given to
            // install, not from the raw models array.
            d.modelIds = SceneryIsolation710.aliases(models, "royaltitans664");
            d.modelTypes = types;
            d.objectSizeX = sx;
            d.objectSizeY = sy;
            d.solid = solid;
            // A non-solid object is never impenetrable. 32735 passes solid true and impenetrable
            // false and gets false. 10588 passes both true and gets true. 731 passes both false
            // and gets false.
            d.impenetrable = solid && impenetrable;
            d.isInteractive = false;
            d.interactions = null;
            d.contouredGround = contours;
            d.delayShading = false;
            d.inverted = inverted;
            d.animation = animation;
            d.scaleX = scaleX;
            d.scaleY = scaleY;
            d.scaleZ = scaleZ;
            d.translateX = translateX;
            d.translateY = translateY;
            d.translateZ = translateZ;
            // The byte cast leaves values in -128..127 unchanged, and every ambient passed by
            // object, from -25 to 50, lies in that range.
            d.ambientLighting = (byte)ambient;
            d.lightDiffusion = contrast;
            d.castsShadow = shadow;
            d.minimapFunction = -1;
            d.mapscene = -1;
            // A null or empty recolor leaves both colour arrays as reset set them. Otherwise each
            // array gets one slot per pair.
            if (recolor != null && recolor.length > 0) {
                d.modifiedModelColors = new int[recolor.length];
                d.originalModelColors = new int[recolor.length];
                for (int i = 0; i < recolor.length; i++) {
                    // The first element of each pair goes to modifiedModelColors and the second to
                    // originalModelColors, so {4892, 12} stores 4892 and 12 at the same index. A
                    // pair with fewer than two elements throws, and the catch below wraps the
                    // error.
                    d.modifiedModelColors[i] = recolor[i][0];
                    d.originalModelColors[i] = recolor[i][1];
                }
            }
            return d;
        } catch (Exception ex) {
            // Any failure, including a missing resource or a reflection error, is rethrown
            // unchecked with the object id in the message and the original exception as its cause.
            throw new IllegalStateException("Royal Titans b242 object "+id, ex);
        }
    }

    /**
     * Returns the definition for a handled id, or null for any other id. Later calls return the
     * same instance, so a change one caller makes to it is seen by every later caller. The method
     * is synchronized so that the cache check, the model loading and the cache insert for one id
     * happen as a unit, and so LOADED, DEFS and the reflected array are changed by one thread at a
     * time.
     */
    public static synchronized ObjectDefinition object(int id) {
        // Checked before the cache, so unknown ids never touch DEFS.
        if (!handles(id)) return null;
        ObjectDefinition cached = DEFS.get(id);
        if (cached != null) return cached;
        ObjectDefinition result;
        // Each case fixes the model list, footprint, flags, animation, scale, offset, recolor and
        // lighting for one id. Every case whose animation is not -1 calls
        // RoyalTitansDevAssets959.prepareArenaSequences first. Any assignment after make overrides
        // the value make set.
        switch (id) {
            case 731: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(731, new int[]{2297}, null, 1, 1, false, false, 14750, 128, 128, 128, 0, 0, 0, null, false, false, 50, 625, false); break;
            case 732: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(732, new int[]{2298}, null, 1, 1, false, false, 14751, 128, 128, 128, 0, 0, 0, null, false, false, 50, 625, false); break;
            // Uses the same model and animation as 731, but with a 2 by 2 footprint and the scale
            // doubled from 128 to 256 on each axis. It gets its own cache entry.
            case 3609: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(3609, new int[]{2297}, null, 2, 2, false, false, 14750, 256, 256, 256, 0, 0, 0, null, false, false, 50, 625, false); break;
            // Three models with three model types, matched by position.
            case 10588: result = make(10588, new int[]{15954, 15955, 15956}, new int[]{0, 1, 9}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{21530, 32883}, {21534, 37099}, {21539, 38119}, {21543, 39137}, {21547, 39137}}, true, false, 15, 375, false); break;
            case 10593: result = make(10593, new int[]{1139}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{4899, 39137}, {5921, 38119}, {4892, 32883}}, true, false, 15, 375, true); break;
            case 10594: result = make(10594, new int[]{1032}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{4899, 39137}, {5921, 38119}, {4892, 32883}}, true, false, 15, 375, true); break;
            case 10597: result = make(10597, new int[]{834}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{6689, 32883}}, true, false, 15, 375, true); break;
            case 14497: result = make(14497, new int[]{1124}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{4892, 12}, {4899, 12}, {5921, 12}}, true, false, 0, 0, true); break;
            case 14498: result = make(14498, new int[]{1139}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{4892, 12}, {4899, 12}, {5921, 12}}, true, false, 0, 0, true); break;
            case 14499: result = make(14499, new int[]{1032}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{4892, 12}, {4899, 12}, {5921, 12}}, true, false, 0, 0, true); break;
            case 25106: result = make(25106, new int[]{26500}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{9098, 7054}, {8846, 6930}, {8722, 6806}, {8598, 6682}, {8602, 6558}, {8478, 6563}}, true, false, 20, 375, true); break;
            case 25108: result = make(25108, new int[]{26502}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{9098, 7054}, {8846, 6930}, {8722, 6806}, {8598, 6682}, {8602, 6558}, {8478, 6563}}, true, false, 20, 375, true); break;
            // Cases 32735 to 32745 pass the same arguments and make the same later assignments as
            // 55993 to 56003, in order, apart from the id, so editing one range alone makes the
            // pairs differ. These objects are solid but not impenetrable, and translateY is -1.
            case 32735: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32735, new int[]{55953}, null, 1, 3, true, false, 11967, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 32736: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32736, new int[]{55954}, null, 1, 3, true, false, 11968, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 32737: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32737, new int[]{55953}, null, 1, 3, true, false, 11993, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 32738: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32738, new int[]{55954}, null, 1, 3, true, false, 11994, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 32739: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32739, new int[]{55939}, null, 1, 3, true, false, 11964, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            case 32740: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32740, new int[]{55936}, null, 1, 3, true, false, 11965, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            case 32741: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32741, new int[]{55939}, null, 1, 3, true, false, 11988, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            case 32742: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32742, new int[]{55936}, null, 1, 3, true, false, 11989, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            // The name and isInteractive are set after make, replacing the generic name and the
            // false value make assigns, while interactions stays null.
            case 32743: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32743, new int[]{55961}, null, 1, 1, true, false, 12005, 128, 128, 128, 0, -2, 0, null, false, false, 30, 2500, true); result.name = "Fire"; result.isInteractive = true; break;
            case 32744: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32744, new int[]{55942}, null, 1, 1, true, false, 12010, 128, 128, 128, 0, -2, 0, null, false, false, 20, 1500, true); result.delayShading = false; result.name = "Icicles"; result.isInteractive = true; break;
            // make is passed shadow true, but castsShadow is then set to false, so this object
            // casts no shadow. It keeps the generic name.
            case 32745: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(32745, new int[]{55978}, null, 1, 1, false, false, 12015, 128, 128, 128, 0, -2, 0, null, false, false, 30, 2500, true); result.delayShading = false; result.castsShadow = false; break;
            // translateY is 1 here, the only positive vertical offset in the switch.
            case 37491: result = make(37491, new int[]{834}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 1, 0, new int[][]{{6689, 0}}, true, false, 0, 0, true); break;
            case 37552: result = make(37552, new int[]{55984}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37553: result = make(37553, new int[]{55983}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37554: result = make(37554, new int[]{55980}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37555: result = make(37555, new int[]{55981}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37556: result = make(37556, new int[]{55979}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37557: result = make(37557, new int[]{55987}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37559: result = make(37559, new int[]{55986}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37560: result = make(37560, new int[]{55982}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37561: result = make(37561, new int[]{55985}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, null, true, false, 10, 500, false); break;
            case 37563: result = make(37563, new int[]{56009}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{4892, 12}, {4899, 12}, {5921, 12}}, true, false, 0, 750, true); break;
            case 37564: result = make(37564, new int[]{56008}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{4892, 12}, {4899, 12}, {5921, 12}}, true, false, 0, 750, true); break;
            case 37566: result = make(37566, new int[]{56012}, new int[]{0}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{21530, 32883}, {21534, 37099}, {21539, 38119}, {21543, 39137}, {21547, 39137}}, true, false, 15, 375, true); break;
            case 37568: result = make(37568, new int[]{15954, 15955, 15956}, new int[]{0, 1, 9}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{21530, 7322}, {21534, 7331}, {21539, 7335}, {21543, 7341}, {21547, 7343}}, true, false, 15, 375, true); break;
            case 37569: result = make(37569, new int[]{834}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{6689, 7322}}, true, false, 15, 375, true); break;
            case 37571: result = make(37571, new int[]{56014}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{21530, 32883}}, true, false, 15, 375, true); break;
            // Neither solid nor impenetrable, and contrast is 0.
            case 42265: result = make(42265, new int[]{12042}, new int[]{22}, 1, 1, false, false, -1, 128, 128, 128, 0, 0, 0, new int[][]{{9098, 8}, {8846, 12}, {8722, 16}, {8598, 18}, {8602, 22}, {8478, 22}}, true, false, 20, 0, true); break;
            case 42494: result = make(42494, new int[]{42664}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 10, 500, false); break;
            case 42495: result = make(42495, new int[]{42657}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 10, 500, false); break;
            case 42496: result = make(42496, new int[]{42661}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 10, 500, false); break;
            case 42497: result = make(42497, new int[]{42663}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 10, 500, false); break;
            // Reuses model 42657 from 42495 with a 2 by 2 footprint and scale 256, without model
            // types or recolor.
            case 44766: result = make(44766, new int[]{42657}, null, 2, 2, true, true, -1, 256, 256, 256, 0, 0, 0, null, true, false, 10, 500, false); break;
            case 47157: result = make(47157, new int[]{34136}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, -25, 1000, true); break;
            case 47158: result = make(47158, new int[]{34132}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, -25, 1000, true); break;
            case 49387: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(49387, new int[]{49440}, null, 2, 2, false, false, 14752, 128, 128, 128, 0, 0, 0, null, false, false, 25, 625, false); break;
            case 54676: result = make(54676, new int[]{10366}, null, 1, 1, false, false, -1, 128, 128, 128, 0, 0, 0, new int[][]{{40410, 36178}, {39137, 37214}, {38119, 37089}}, true, false, 20, 750, false); break;
            case 55904: result = make(55904, new int[]{15954, 15955, 15956}, new int[]{0, 1, 9}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{21530, 6930}, {21534, 6806}, {21539, 6682}, {21543, 6558}, {21547, 6558}}, true, false, 15, 375, true); break;
            case 55906: result = make(55906, new int[]{834}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{6689, 6930}}, true, false, 15, 375, true); break;
            case 55908: result = make(55908, new int[]{56014}, null, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{21530, 6930}}, true, false, 15, 375, true); break;
            case 55975: result = make(55975, new int[]{56012}, new int[]{0}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{21530, 6930}, {21534, 6806}, {21539, 6682}, {21543, 6558}, {21547, 6558}}, true, true, 15, 375, true); break;
            case 55993: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(55993, new int[]{55953}, null, 1, 3, true, false, 11967, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 55994: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(55994, new int[]{55954}, null, 1, 3, true, false, 11968, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 55995: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(55995, new int[]{55953}, null, 1, 3, true, false, 11993, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 55996: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(55996, new int[]{55954}, null, 1, 3, true, false, 11994, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Lava"; break;
            case 55997: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(55997, new int[]{55939}, null, 1, 3, true, false, 11964, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            case 55998: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(55998, new int[]{55936}, null, 1, 3, true, false, 11965, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            case 55999: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(55999, new int[]{55939}, null, 1, 3, true, false, 11988, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            case 56000: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(56000, new int[]{55936}, null, 1, 3, true, false, 11989, 128, 128, 128, 0, -1, 0, null, false, false, 0, 0, false); result.name = "Ice"; break;
            case 56001: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(56001, new int[]{55961}, null, 1, 1, true, false, 12005, 128, 128, 128, 0, -2, 0, null, false, false, 30, 2500, true); result.name = "Fire"; result.isInteractive = true; break;
            case 56002: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(56002, new int[]{55942}, null, 1, 1, true, false, 12010, 128, 128, 128, 0, -2, 0, null, false, false, 20, 1500, true); result.delayShading = false; result.name = "Icicles"; result.isInteractive = true; break;
            case 56003: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(56003, new int[]{55978}, null, 1, 1, false, false, 12015, 128, 128, 128, 0, -2, 0, null, false, false, 30, 2500, true); result.delayShading = false; result.castsShadow = false; break;
            case 56005: result = make(56005, new int[]{55991}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            case 56006: result = make(56006, new int[]{55990}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            case 56007: result = make(56007, new int[]{55994}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            case 56008: result = make(56008, new int[]{56002}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            case 56009: result = make(56009, new int[]{55988}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            case 56010: result = make(56010, new int[]{56000}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            case 56011: result = make(56011, new int[]{55992}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            case 56012: result = make(56012, new int[]{55997}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, null, true, false, 20, 750, true); break;
            // Same animation and lighting as 49387, but with model 55963 and a 1 by 1 footprint.
            case 56013: RoyalTitansDevAssets959.prepareArenaSequences(); result = make(56013, new int[]{55963}, null, 1, 1, false, false, 14752, 128, 128, 128, 0, 0, 0, null, false, false, 25, 625, false); break;
            case 56014: result = make(56014, new int[]{56001}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56015: result = make(56015, new int[]{55999}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56016: result = make(56016, new int[]{55993}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56017: result = make(56017, new int[]{55995}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56018: result = make(56018, new int[]{55996}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56019: result = make(56019, new int[]{55989}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56020: result = make(56020, new int[]{56003}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56021: result = make(56021, new int[]{55998}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{36058, 38011}}, true, false, 20, 750, true); break;
            case 56022: result = make(56022, new int[]{42664}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{2954, 32891}, {1969, 33228}}, true, false, 10, 500, false); break;
            case 56023: result = make(56023, new int[]{42657}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{2954, 32891}, {1969, 33228}}, true, false, 10, 500, false); break;
            case 56024: result = make(56024, new int[]{42661}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{2954, 32891}, {1969, 33228}}, true, false, 10, 500, false); break;
            case 56025: result = make(56025, new int[]{42663}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, 0, 0, new int[][]{{2954, 32891}, {1969, 33228}}, true, false, 10, 500, false); break;
            // Differs from 56036 in model and also in ambient, 0 instead of 10.
            case 56035: result = make(56035, new int[]{55980}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, new int[][]{{2954, 8}, {1969, 8}}, true, false, 0, 500, false); break;
            case 56036: result = make(56036, new int[]{55985}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128, 0, -1, 0, new int[][]{{2954, 8}, {1969, 8}}, true, false, 10, 500, false); break;
            // Never reached for an id in IDS, since every listed id has a case. It returns without
            // caching, so an id added to IDS without a case makes object return null on every
            // call.
            default: return null;
        }
        // Reached only when make returned normally, so only complete definitions are cached.
        DEFS.put(id, result);
        return result;
    }
}
