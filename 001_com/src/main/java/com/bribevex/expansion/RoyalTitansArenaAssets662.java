/*
 * Supplies object definitions for a fixed set of scenery ids and loads their meshes from bundled
 * resources on demand. object() rejects ids that handles() does not accept, returns a cached
 * definition if there is one, and otherwise builds it with make(). make() loads each mesh through
 * model() and then fills a fresh definition with that id's parameters. model() grows Model's
 * private header array by reflection so the id fits, then installs the resource bytes through
 * SceneryIsolation710 under the "royaltitans662" namespace. Loaded ids and built definitions sit
 * in static collections shared by all calls.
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

public final class RoyalTitansArenaAssets662 {
    // Kept sorted for the binary search in handles().
    private static final int[] IDS = new int[]{
            54676, 55904, 55906, 55908, 55975, 56005, 56006, 56007, 56008, 56009, 56010, 56011,
            56012, 56013, 56014, 56015, 56016, 56017, 56018, 56019, 56020, 56021, 56022, 56023,
            56024, 56025, 56035, 56036
    };
    /**
     * Holds ids whose mesh was installed, so each resource is read at most once.
     */
    private static final Set<Integer> LOADED = new HashSet<Integer>();
    /**
     * Caches built definitions by object id. A failed build throws before it can be stored.
     */
    private static final Map<Integer, ObjectDefinition> DEFS = new HashMap<Integer, ObjectDefinition>();

    private RoyalTitansArenaAssets662() {
    }

    public static boolean handles(int id) {
        // Arrays.binarySearch returns a non-negative index only when the id is present.
        // handles(56005) is true, while handles(56004) returns a negative insertion point and is
        // false.
        return Arrays.binarySearch(IDS, id) >= 0;
    }

    /**
     * Reads the whole resource into memory and throws IOException when it is absent.
     * try-with-resources closes the stream on both paths.
     */
    private static byte[] bytes(String path) throws IOException {
        try (InputStream in = RoyalTitansArenaAssets662.class.getResourceAsStream("/royaltitans662/" + path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in == null) {
                throw new IOException("Missing RT arena resource " + path);
            }
            byte[] buf = new byte[4096];
            // Copies the stream in 4 KB chunks until read returns -1.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void model(int id) throws Exception {
        if (LOADED.contains(id)) {
            return;
        }

        Field fieldModelHeaders = Model.class.getDeclaredField("modelHeader");
        fieldModelHeaders.setAccessible(true);
        Object[] modelHeaders = (Object[]) fieldModelHeaders.get(null);
        // A null array means Model's headers do not exist yet, so installing a mesh now would have
        // nowhere to go.
        if (modelHeaders == null) {
            throw new IllegalStateException("Model system not initialized");
        }
        // Grows the array to max(id+1, length*2). A length of 50000 with id 56012 grows to 100000.
        // A length of 40000 with id 10366 is left as is.
        if (modelHeaders.length <= id) {
            fieldModelHeaders.set(null, Arrays.copyOf(modelHeaders, Math.max(id + 1, modelHeaders.length * 2)));
        }

        SceneryIsolation710.install(bytes("models/" + id + ".dat"), id, "royaltitans662");
        // The id is recorded only after install returns, so a failed read or install is retried on
        // the next request.
        LOADED.add(id);
    }

    private static void load(int[] ids) throws Exception {
        // A null list loads nothing and is not an error.
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            model(id);
        }
    }

    /**
     * solid 0 gives a non-solid object and any other value a solid one. Only solid 2 together with
     * impenetrableWhenSolid sets impenetrable. interactive, shadow and offsetMap set
     * contouredGround, delayShading and inverted, and contrast and intensity set ambientLighting
     * and lightDiffusion.
     */
    private static ObjectDefinition make(int id, int[] modelIds, int[] modelTypes, int sx, int sy, int solid,
                                         boolean impenetrableWhenSolid, int animationId, int sX, int sY, int sZ, int xOff, int yOff, int zOff, int[][] colorRemap, boolean interactive, boolean shadow,
                                         boolean offsetMap, int contrast, int intensity, boolean castsShadow) {
        try {
            // Meshes are installed first, so if any mesh fails, no definition is built.
            load(modelIds);
            ObjectDefinition def = new ObjectDefinition();
            // reset() runs before the field assignments, so every value set below replaces its
            // reset value.
            def.reset();
            def.type = SceneryIsolation710.privateType(id);
            def.name = "Royal Titans arena scenery";
            def.description = "Royal Titans arena scenery.";
            // The mesh ids are mapped through the same namespace that model() used to install
            // them.
            def.modelIds = SceneryIsolation710.aliases(modelIds, "royaltitans662");
            def.modelTypes = modelTypes;
            def.objectSizeX = sx;
            def.objectSizeY = sy;
            def.solid = solid != 0;
            // solid=2 with true gives impenetrable, while solid=1 with true does not.
            def.impenetrable = solid == 2 && impenetrableWhenSolid;
            // Every id gets no interaction options, whatever its other parameters are.
            def.isInteractive = false;
            def.interactions = null;
            def.contouredGround = interactive;
            def.delayShading = shadow;
            def.inverted = offsetMap;
            def.animation = animationId;
            def.scaleX = sX;
            def.scaleY = sY;
            def.scaleZ = sZ;
            def.translateX = xOff;
            def.translateY = yOff;
            def.translateZ = zOff;
            // The contrast values passed below, 0 to 25, fit in a byte unchanged.
            def.ambientLighting = (byte) contrast;
            def.lightDiffusion = intensity;
            def.castsShadow = castsShadow;
            def.minimapFunction = -1;
            def.mapscene = -1;
            // Each pair puts [i][0] into modifiedModelColors and [i][1] into originalModelColors.
            // A null or empty table leaves both arrays as reset() set them.
            if (colorRemap != null && colorRemap.length > 0) {
                def.modifiedModelColors = new int[colorRemap.length];
                def.originalModelColors = new int[colorRemap.length];
                for (int i = 0; i < colorRemap.length; i++) {
                    def.modifiedModelColors[i] = colorRemap[i][0];
                    def.originalModelColors[i] = colorRemap[i][1];
                }
            }
            return def;
        } catch (Exception ex) {
            throw new IllegalStateException("Royal Titans arena object " + id, ex);
        }
    }

    /**
     * Synchronized, so LOADED and DEFS are changed by one thread at a time when reached through
     * this method. Ids outside the set give null.
     */
    public static synchronized ObjectDefinition object(int id) {
        if (!handles(id)) return null;
        ObjectDefinition cached = DEFS.get(id);
        if (cached != null) return cached;
        ObjectDefinition def = null;
        // Every id in IDS has a case here, and make() either returns a definition or throws.
        switch (id) {
            // This is the only non-solid object besides 56013, and it has a color remap and no
            // model types.
            case 54676:
                def = make(id, new int[]{10366}, null, 1, 1, 0, false, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{40410, 36178}, {39137, 37214}, {38119, 37089}},
                        true, false, false, 20, 750, false);
                break;
            // Three meshes with model types 0, 1 and 9. The others use a single mesh.
            case 55904:
                def = make(id, new int[]{15954, 15955, 15956}, new int[]{0, 1, 9}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{21530, 6930}, {21534, 6806}, {21539, 6682}, {21543, 6558}, {21547, 6558}},
                        true, true, false, 15, 375, true);
                break;
            case 55906:
                def = make(id, new int[]{834}, null, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{6689, 6930}},
                        true, true, false, 15, 375, true);
                break;
            case 55908:
                def = make(id, new int[]{56014}, null, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{21530, 6930}},
                        true, true, false, 15, 375, true);
                break;
            // Like 55904 but with one mesh and with offsetMap set, which turns on inverted.
            case 55975:
                def = make(id, new int[]{56012}, new int[]{0}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{21530, 6930}, {21534, 6806}, {21539, 6682}, {21543, 6558}, {21547, 6558}},
                        true, true, true, 15, 375, true);
                break;
            case 56005:
                def = make(id, new int[]{55991}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            case 56006:
                def = make(id, new int[]{55990}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            case 56007:
                def = make(id, new int[]{55994}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            case 56008:
                def = make(id, new int[]{56002}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            case 56009:
                def = make(id, new int[]{55988}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            case 56010:
                def = make(id, new int[]{56000}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            case 56011:
                def = make(id, new int[]{55992}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            case 56012:
                def = make(id, new int[]{55997}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        null,
                        true, false, false, 20, 750, true);
                break;
            // This is the only animated object (animation 5745), and it is non-solid with no
            // shadow casting.
            case 56013:
                def = make(id, new int[]{55963}, null, 1, 1, 0, false, 5745,
                        128, 128, 128, 0, 0, 0,
                        null,
                        false, false, false, 25, 625, false);
                break;
            case 56014:
                def = make(id, new int[]{56001}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            case 56015:
                def = make(id, new int[]{55999}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            case 56016:
                def = make(id, new int[]{55993}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            case 56017:
                def = make(id, new int[]{55995}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            case 56018:
                def = make(id, new int[]{55996}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            case 56019:
                def = make(id, new int[]{55989}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            case 56020:
                def = make(id, new int[]{56003}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            case 56021:
                def = make(id, new int[]{55998}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{36058, 38011}},
                        true, false, false, 20, 750, true);
                break;
            // Ids 56022 to 56025 share a remap table, contrast 10 and no shadow casting, and
            // differ only in their mesh.
            case 56022:
                def = make(id, new int[]{42664}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{2954, 32891}, {1969, 33228}},
                        true, false, false, 10, 500, false);
                break;
            case 56023:
                def = make(id, new int[]{42657}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{2954, 32891}, {1969, 33228}},
                        true, false, false, 10, 500, false);
                break;
            case 56024:
                def = make(id, new int[]{42661}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{2954, 32891}, {1969, 33228}},
                        true, false, false, 10, 500, false);
                break;
            case 56025:
                def = make(id, new int[]{42663}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, 0, 0,
                        new int[][]{{2954, 32891}, {1969, 33228}},
                        true, false, false, 10, 500, false);
                break;
            // These two use a Y offset of -1, map both colors to 8, and differ in mesh and
            // contrast.
            case 56035:
                def = make(id, new int[]{55980}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, -1, 0,
                        new int[][]{{2954, 8}, {1969, 8}},
                        true, false, false, 0, 500, false);
                break;
            case 56036:
                def = make(id, new int[]{55985}, new int[]{22}, 1, 1, 2, true, -1,
                        128, 128, 128, 0, -1, 0,
                        new int[][]{{2954, 8}, {1969, 8}},
                        true, false, false, 10, 500, false);
                break;
        }
        // Only a non-null definition is cached, so a later call rebuilds anything missing.
        if (def != null) DEFS.put(id, def);
        return def;
    }
}
