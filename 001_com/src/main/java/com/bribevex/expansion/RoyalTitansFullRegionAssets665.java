/*
 * Builds client-side object definitions for a fixed set of 31 object ids, loading the models each
 * one needs from bundled resources on first use. A caller asks handles whether an id belongs here,
 * then calls object, which returns a cached definition or builds one through make. make first
 * loads every listed model through model. model reads the bytes with bytes, widens Model's header
 * array by reflection when the id falls outside it, and hands the data to SceneryIsolation710.
 * make then fills a fresh ObjectDefinition. Loaded model ids and built definitions are kept in
 * static collections shared by all callers.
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

public final class RoyalTitansFullRegionAssets665
{
    /**
     * Must stay in ascending order, because handles looks ids up with a binary search; an id added
     * out of order could be reported as absent. Each id here has a matching case in object.
     */
    private static final int[] IDS = {320, 724, 3703, 3704, 4604, 4605, 4606, 10592, 10599, 10602,
            10603, 10604, 25079, 25102, 25109, 25110, 37567, 37572, 37580, 41413, 41415, 44765,
            44767, 44769, 44771, 50707, 54675, 54677, 55973, 55974, 55987};
    /**
     * Model ids already installed, so a model shared by several objects, such as 26503 for 25109
     * and 41415, is read and installed only once. An id is added only after install returns.
     */
    private static final Set<Integer> LOADED = new HashSet<>();
    /**
     * Built definitions keyed by object id; object fills it and returns the stored entry on later
     * calls.
     */
    private static final Map<Integer, ObjectDefinition> DEFS = new HashMap<>();

    private RoyalTitansFullRegionAssets665()
    {
    }

    /**
     * True only for ids in IDS, found by binary search; a negative search result means the id is
     * not listed.
     */
    public static boolean handles(int id)
    {
        return Arrays.binarySearch(IDS, id) >= 0;
    }

    /**
     * Reads a whole resource from the royaltitans665 folder on the class path into memory in
     * 4096-byte chunks. A missing resource raises IOException rather than returning null, and the
     * try block closes both streams.
     */
    private static byte[] bytes(String name) throws IOException
    {
        try (InputStream in = RoyalTitansFullRegionAssets665.class.getResourceAsStream("/royaltitans665/" + name);
             ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            if (in == null)
                throw new IOException("Missing Royal Titans v665 resource " + name);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    /**
     * Installs one model from models/<id>.dat unless it is already in LOADED. Model.modelHeader is
     * a static array reached by reflection. A null array means the model system has not been set
     * up yet, and that is reported as an error rather than the array being created here.
     */
    private static void model(int id) throws Exception
    {
        if (LOADED.contains(id)) return;
        Field field = Model.class.getDeclaredField("modelHeader");
        field.setAccessible(true);
        Object[] headers = (Object[]) field.get(null);
        if (headers == null) throw new IllegalStateException("Model system not initialized");
        // Grows the header array so index id exists, to id + 1 or to double the old length,
        // whichever is larger. With 40000 entries and id 56012, the new length is max(56013,
        // 80000) = 80000; existing entries keep their positions.
        if (headers.length <= id)
            field.set(null, Arrays.copyOf(headers, Math.max(id + 1, headers.length * 2)));
        SceneryIsolation710.install(bytes("models/" + id + ".dat"), id, "royaltitans665");
        LOADED.add(id);
    }

    private static void load(int[] ids) throws Exception
    {
        if (ids != null)
            for (int id : ids) model(id);
    }

    /**
     * Loads the listed models, then returns a new definition with the given models, shape types,
     * footprint, scale, offset, lighting and recolours. Every object built here is
     * non-interactive, with no actions, no minimap function and no map scene, and all share one
     * name and description.
     */
    private static ObjectDefinition make(int id, int[] models, int[] types, int sx, int sy,
                                         boolean solid, boolean impenetrable, int animation,
                                         int scaleX, int scaleY, int scaleZ, int translateX,
                                         int translateY, int translateZ, int[][] colors,
                                         boolean contour, boolean invertContour, int ambient,
                                         int diffusion, boolean shadow)
    {
        try
        {
            load(models);
            ObjectDefinition object = new ObjectDefinition();
            object.reset();
            object.type = SceneryIsolation710.privateType(id);
            object.name = "Royal Titans arena scenery";
            object.description = "Royal Titans arena scenery.";
            object.modelIds = SceneryIsolation710.aliases(models, "royaltitans665");
            object.modelTypes = types;
            object.objectSizeX = sx;
            object.objectSizeY = sy;
            object.solid = solid;
            // An object can only be impenetrable if it is also solid; the impenetrable argument is
            // ignored when solid is false.
            object.impenetrable = solid && impenetrable;
            object.isInteractive = false;
            object.interactions = null;
            object.contouredGround = contour;
            object.delayShading = false;
            object.inverted = invertContour;
            object.animation = animation;
            object.scaleX = scaleX;
            object.scaleY = scaleY;
            object.scaleZ = scaleZ;
            object.translateX = translateX;
            object.translateY = translateY;
            object.translateZ = translateZ;
            // The ambient value is narrowed to a byte; the values passed from object are 0 to 20,
            // which fit.
            object.ambientLighting = (byte) ambient;
            object.lightDiffusion = diffusion;
            object.castsShadow = shadow;
            object.minimapFunction = -1;
            object.mapscene = -1;
            // Each colours row is a pair: the first number goes to modifiedModelColors and the
            // second to originalModelColors at the same index. A null or empty array leaves both
            // fields as they were after reset.
            if (colors != null && colors.length > 0)
            {
                object.modifiedModelColors = new int[colors.length];
                object.originalModelColors = new int[colors.length];
                for (int i = 0; i < colors.length; i++)
                {
                    object.modifiedModelColors[i] = colors[i][0];
                    object.originalModelColors[i] = colors[i][1];
                }
            }
            return object;
        }
        catch (Exception exception)
        {
            // Any failure while loading models or filling the definition is rethrown with the
            // object id attached. Because object stores nothing when this happens, a later call
            // for the same id tries again. Models installed before the failure stay in LOADED and
            // are skipped on the retry.
            throw new IllegalStateException("Royal Titans full-region object " + id, exception);
        }
    }

    /**
     * Synchronized so that the DEFS and LOADED lookups and updates, and the header array growth in
     * model, happen for one id at a time. Ids not in IDS return null without touching the cache.
     */
    public static synchronized ObjectDefinition object(int id)
    {
        if (!handles(id)) return null;
        ObjectDefinition object = DEFS.get(id);
        if (object != null) return object;
        // Each case passes, in order: id, model ids, model types (null when none), footprint width
        // and length, solid, impenetrable, animation (-1 for none), scale on x, y and z, offset on
        // x, y and z, colour pairs, contour, inverted contour, ambient, diffusion and shadow.
        object = switch (id)
        {
            case 320 -> make(320, new int[]{1139}, new int[]{22}, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{4892, 6697}, {5921, 6573}, {4899, 6573}}, true, false,
                    10, 750, true);
            case 724 -> make(724, new int[]{2288}, null, 1, 1, true, true, 473, 128, 128, 128, 0,
                    0, 0, null, false, false, 0, 0, true);
            case 3703 -> make(3703, new int[]{1139}, new int[]{22}, 1, 1, true, true, -1, 128, 128,
                    128, 0, 0, 0, new int[][]{{4892, 7335}, {4899, 10396}, {5921, 7331}}, true,
                    false, 0, 0, true);
            case 3704 -> make(3704, new int[]{1032}, new int[]{22}, 1, 1, true, true, -1, 128, 128,
                    128, 0, 0, 0, new int[][]{{4892, 7335}, {4899, 10396}, {5921, 7331}}, true,
                    false, 0, 0, true);
            case 4604 -> make(4604, new int[]{819}, null, 2, 2, true, false, -1, 128, 128, 128, 0,
                    0, 0, new int[][]{{6689, 7331}}, true, false, 10, 500, true);
            case 4605 -> make(4605, new int[]{820}, null, 2, 2, true, false, -1, 128, 128, 128, 0,
                    0, 0, new int[][]{{6689, 7331}}, true, false, 10, 500, false);
            case 4606 -> make(4606, new int[]{821}, null, 2, 2, true, false, -1, 128, 128, 128, 0,
                    0, 0, new int[][]{{6689, 7331}}, true, false, 10, 500, false);
            case 10592 -> make(10592, new int[]{1124}, new int[]{22}, 1, 1, true, true, -1, 128, 128,
                    128, 0, 0, 0, new int[][]{{4899, 39137}, {5921, 38119}, {4892, 32883}}, true,
                    false, 15, 375, true);
            case 10599 -> make(10599, new int[]{787}, null, 1, 1, true, true, -1, 128, 128, 128, 0,
                    0, 0, new int[][]{{6689, 32883}}, true, false, 15, 375, true);
            case 10602 -> make(10602, new int[]{10367}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, null, true, false, 20, 750, false);
            case 10603 -> make(10603, new int[]{10366}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, null, true, false, 20, 750, false);
            case 10604 -> make(10604, new int[]{10365}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, null, true, false, 20, 750, false);
            case 25079 -> make(25079, new int[]{12042}, new int[]{22}, 1, 1, true, true, -1, 128,
                    128, 128, 0, 0, 0, new int[][]{{9098, 7054}, {8846, 6930}, {8722, 6806},
                    {8598, 6682}, {8602, 6558}, {8478, 6563}}, true, false, 20, 0, true);
            case 25102 -> make(25102, new int[]{26499}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{9098, 7054}, {8846, 6930}, {8722, 6806}, {8598, 6682},
                    {8602, 6558}, {8478, 6563}}, true, false, 20, 375, true);
            case 25109 -> make(25109, new int[]{26503}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{9098, 7054}, {8846, 6930}, {8722, 6806}, {8598, 6682},
                    {8602, 6558}, {8478, 6563}}, true, false, 20, 375, true);
            case 25110 -> make(25110, new int[]{26504}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{9098, 7054}, {8846, 6930}, {8722, 6806}, {8598, 6682},
                    {8602, 6558}, {8478, 6563}}, true, false, 20, 375, true);
            case 37567 -> make(37567, new int[]{56012}, new int[]{0}, 1, 1, true, true, -1, 128,
                    128, 128, 0, 0, 0, new int[][]{{21530, 32883}, {21534, 37099}, {21539, 38119},
                    {21543, 39137}, {21547, 39137}}, true, true, 15, 375, true);
            case 37572 -> make(37572, new int[]{20627}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{6689, 7322}}, true, false, 15, 375, true);
            case 37580 -> make(37580, new int[]{26500}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{9098, 7442}, {8846, 7322}, {8722, 7331}, {8598, 7335},
                    {8602, 7341}, {8478, 7343}}, true, false, 15, 375, true);
            case 41413 -> make(41413, new int[]{26501}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{9098, 7442}, {8846, 7322}, {8722, 7331}, {8598, 7335},
                    {8602, 7341}, {8478, 7343}}, true, false, 15, 375, true);
            case 41415 -> make(41415, new int[]{26503}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{9098, 7442}, {8846, 7322}, {8722, 7331}, {8598, 7335},
                    {8602, 7341}, {8478, 7343}}, true, false, 15, 375, true);
            // The four 3 by 3 objects use scale 384, three times the 128 used by every other
            // object here.
            case 44765 -> make(44765, new int[]{42664}, null, 3, 3, true, true, -1, 384, 384, 384,
                    0, 0, 0, null, true, false, 10, 500, false);
            case 44767 -> make(44767, new int[]{42657}, null, 3, 3, true, true, -1, 384, 384, 384,
                    0, 0, 0, null, true, false, 10, 500, false);
            case 44769 -> make(44769, new int[]{42661}, null, 3, 3, true, true, -1, 384, 384, 384,
                    0, 0, 0, null, true, false, 10, 500, false);
            case 44771 -> make(44771, new int[]{42663}, null, 3, 3, true, true, -1, 384, 384, 384,
                    0, 0, 0, null, true, false, 10, 500, false);
            case 50707 -> make(50707, new int[]{26504}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{9098, 7442}, {8846, 7322}, {8722, 7331}, {8598, 7335},
                    {8602, 7341}, {8478, 7343}}, true, false, 15, 375, true);
            case 54675 -> make(54675, new int[]{10367}, null, 1, 1, true, false, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{40410, 36178}, {39137, 37214}, {38119, 37089}}, true,
                    false, 20, 750, false);
            case 54677 -> make(54677, new int[]{10365}, null, 1, 1, true, true, -1, 128, 128, 128, 0,
                    0, 0, new int[][]{{40410, 36178}, {39137, 37214}, {38119, 37089}}, true, false,
                    20, 750, true);
            case 55973 -> make(55973, new int[]{20627}, null, 1, 1, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{6689, 6930}}, true, false, 15, 375, true);
            case 55974 -> make(55974, new int[]{56012}, new int[]{0}, 1, 1, true, true, -1, 128,
                    128, 128, 0, 0, 0, new int[][]{{21530, 6930}, {21534, 6806}, {21539, 6682},
                    {21543, 6558}, {21547, 6558}}, true, false, 15, 375, true);
            case 55987 -> make(55987, new int[]{56013}, null, 1, 3, true, true, -1, 128, 128, 128,
                    0, 0, 0, new int[][]{{21530, 7322}, {21534, 7331}, {21539, 7335}, {21543, 7341},
                    {21547, 7343}, {21553, 7331}, {21563, 7322}, {21572, 7442}, {21596, 7690},
                    {21629, 0}}, true, false, 15, 375, true);
            // Not reached from object, since handles has already rejected any id without a case.
            default -> null;
        };
        DEFS.put(id, object);
        return object;
    }
}
