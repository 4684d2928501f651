/*
 * Loads a bundled set of raid assets from the classpath, or from the directory named by a system
 * property, and turns them into the client's definitions, models, animations and frames. A
 * gzip-compressed JSON manifest is parsed once and cached, and every loader reads its rows through
 * small helpers that supply defaults for absent keys. The models, sequences, graphics and floors
 * loaders write straight into the client's global tables, and graphics reads Animation.animations,
 * so sequences should be loaded first for that link to be set. NPC and object definitions are
 * built in bulk on first lookup, and frame groups are decoded and cached one group at a time.
 */
package com.bribevex.raids;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.cache.def.FloorDefinition;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class ChambersAssets639 {
    /**
     * Keyed by definition id and filled all at once by npc(); an empty map means the manifest rows
     * have not been built yet.
     */
    private static final Map<Integer, NpcDefinition> npcs = new HashMap<>();
    private static final Map<Integer, ObjectDefinition> objects = new HashMap<>();
    /**
     * Keyed by group number, the upper 16 bits of a frame id; each array is indexed by the frame
     * number within the group, with null gaps.
     */
    private static final Map<Integer, Frame[]> frameGroups = new HashMap<>();
    /**
     * Set lazily by the synchronized manifest() method and never reloaded afterwards.
     */
    private static JsonObject manifest;
    private ChambersAssets639() {}

    /**
     * Gets the model as usual, then relights it for ids 40000–40999 whose definition has
     * delayShading, adding the definition's values to base levels; for example ambient 10 and
     * lightDiffusion 50 give light(95, 818, ...).
     */
    public static Model runtimeModel(ObjectDefinition definition, int type, int face, int interpolation, int rotX, int rotY, int tint, int id) {
        Model model = definition.modelAt(type, face, interpolation, rotX, rotY, tint, id);
        if (model != null && definition.type >= 40000 && definition.type < 41000 && definition.delayShading) {
            model.light(85 + definition.ambientLighting, 768 + definition.lightDiffusion, -50, -10, -50, true);
        }
        return model;
    }

    /**
     * Mutates the passed definition in place for two ids; a null definition is returned unchanged.
     */
    public static ItemDefinition item(ItemDefinition definition, int id) {
        if ((id == 20885 || id == 20799) && definition != null) definition.stackable = true;
        return definition;
    }

    /**
     * With no property set, the name is resolved under /chambers639/ on the classpath, where a
     * missing resource yields null rather than an exception, hence the explicit check below. Any
     * IOException is rethrown unchecked with the asset name.
     */
    private static byte[] read(String name, boolean compressed) {
        String root = System.getProperty("dravatra.chambersAssets");
        try (InputStream raw = root == null
                    ? ChambersAssets639.class.getResourceAsStream("/chambers639/" + name)
                    : Files.newInputStream(Paths.get(root, name))) {
            if (raw == null) throw new FileNotFoundException(name);
            // The nested try closes the gzip wrapper, while the outer one closes the raw stream.
            try (InputStream input = compressed ? new GZIPInputStream(raw) : raw) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                return output.toByteArray();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Chambers asset " + name, e);
        }
    }
    /**
     * Synchronized so concurrent first calls parse the manifest only once.
     */
    private static synchronized JsonObject manifest() {
        if (manifest == null) manifest = new JsonParser().parse(new String(read("manifest.json.gz", true), StandardCharsets.UTF_8)).getAsJsonObject();
        return manifest;
    }
    private static JsonArray rows(String name) { return manifest().getAsJsonArray(name); }
    private static int num(JsonObject row, String name, int fallback) { return row.has(name) ? row.get(name).getAsInt() : fallback; }
    private static boolean flag(JsonObject row, String name) { return row.has(name) && row.get(name).getAsBoolean(); }
    private static String str(JsonObject row, String name, String fallback) { return row.has(name) ? row.get(name).getAsString() : fallback; }
    private static int[] ints(JsonObject row, String name) {
        // Both an absent key and an explicit JSON null give null, so callers can tell "no list"
        // apart from an empty one.
        if (!row.has(name) || row.get(name).isJsonNull()) return null;
        JsonArray values = row.getAsJsonArray(name);
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i).getAsInt();
        return out;
    }
    /**
     * Keys are slot indexes as strings; for example {"0":"Enter","2":"Hidden"} gives ["Enter",
     * null, null, null, null]. A key outside 0–4 throws an index exception, and a non-numeric key
     * throws NumberFormatException.
     */
    private static String[] actions(JsonObject row) {
        if (!row.has("actions")) return null;
        String[] out = new String[5];
        for (Map.Entry<String, JsonElement> entry : row.getAsJsonObject("actions").entrySet()) {
            String value = entry.getValue().getAsString();
            out[Integer.parseInt(entry.getKey())] = value.equalsIgnoreCase("hidden") ? null : value;
        }
        return out;
    }
    /**
     * Each recolors entry is a two-element array; side 0 takes the first element of each pair and
     * side 1 the second, so [[a,b],[c,d]] gives [a,c] for side 0.
     */
    private static int[] colors(JsonObject row, int side) {
        if (!row.has("recolors")) return null;
        JsonArray values = row.getAsJsonArray("recolors");
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i).getAsJsonArray().get(side).getAsInt();
        return out;
    }
    /**
     * Uses the declared no-argument constructor even when it is not public; any reflective failure
     * is rethrown unchecked.
     */
    private static <T> T construct(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField searches only the runtime class itself, so an inherited field is not found
     * and the failure is rethrown with the field name.
     */
    private static void field(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /**
     * Covers the 30 file ids from 60060 to 60089 inclusive.
     */
    public static boolean mapFile(int fileId) {
        return fileId >= 60060 && fileId <= 60089;
    }

    /**
     * The .gz map file is read with compressed set to false, so its bytes are returned as stored
     * rather than inflated here.
     */
    public static byte[] packed(int fileId) {
        return mapFile(fileId) ? read("maps/" + fileId + ".gz", false) : null;
    }

    /**
     * Joins the two bytes into one id, for example high 2 and low 5 give 517, then scans the maps
     * rows in order for a matching "virtual" value. Kind 0 picks the terrain entry and any other
     * kind picks locations; -1 is returned when no row matches or the chosen key is absent.
     */
    public static int resolve(int kind, int low, int high) {
        int id = high << 8 | low;
        for (JsonElement element : rows("maps")) {
            JsonObject row = element.getAsJsonObject();
            if (num(row, "virtual", -1) == id) return num(row, kind == 0 ? "terrain" : "locations", -1);
        }
        return -1;
    }

    /**
     * Only the id values of the models map are used, not its keys; the table is grown to cover
     * each id before that model's bytes are registered.
     */
    public static void models() {
        for (Map.Entry<String, JsonElement> entry : manifest().getAsJsonObject("id_maps").getAsJsonObject("models").entrySet()) {
            int id = entry.getValue().getAsInt();
            ContentLimits639.ensureModels(id);
            Model.register(read("models/" + id + ".dat", false), id);
        }
    }

    public static void sequences() {
        // Grows the animation table first so that any row id up to 65534 can be stored directly.
        ContentLimits639.ensureAnimation(65534);
        for (JsonElement element : rows("sequences")) {
            JsonObject row = element.getAsJsonObject();
            Animation animation = construct(Animation.class);
            // Every row needs a frames array, because its length sets frameCount on the next line.
            animation.primaryFrames = ints(row, "frames");
            animation.durations = ints(row, "durations");
            animation.frameCount = animation.primaryFrames.length;
            // One secondary frame slot per primary frame, each set to -1.
            animation.secondaryFrames = new int[animation.frameCount];
            Arrays.fill(animation.secondaryFrames, -1);
            animation.loopOffset = num(row, "loop_offset", -1);
            animation.interleaveOrder = ints(row, "interleave");
            if (animation.interleaveOrder != null) {
                int length = animation.interleaveOrder.length;
                // Appends 9999999 after the last interleave entry, so [1, 2] becomes [1, 2,
                // 9999999].
                animation.interleaveOrder = Arrays.copyOf(animation.interleaveOrder, length + 1);
                animation.interleaveOrder[length] = 9999999;
            }
            animation.stretches = flag(row, "stretches");
            animation.forcedPriority = num(row, "priority", 5);
            animation.playerOffhand = num(row, "left_hand", -1);
            animation.playerMainhand = num(row, "right_hand", -1);
            animation.maximumLoops = num(row, "max_loops", 99);
            // Without interleave data both precedence defaults are 0; with it they are 2.
            animation.animatingPrecedence = num(row, "precedence", animation.interleaveOrder == null ? 0 : 2);
            animation.priority = num(row, "walking_priority", animation.interleaveOrder == null ? 0 : 2);
            animation.replayMode = num(row, "reply_mode", 1);
            // A row without an id indexes -1 and throws, so every row needs an id.
            Animation.animations[num(row, "id", -1)] = animation;
        }
    }

    public static void graphics() {
        ContentLimits639.ensureGraphic(65534);
        for (JsonElement element : rows("spots")) {
            JsonObject row = element.getAsJsonObject();
            Graphic graphic = construct(Graphic.class);
            int id = num(row, "id", -1);
            int animation = num(row, "animation", -1);
            // These fields are set by name through reflection rather than by direct assignment.
            field(graphic, "anInt404", id);
            field(graphic, "modelId", num(row, "model", -1));
            field(graphic, "animationId", animation);
            // Looks up an animation that sequences() should already have loaded; a negative id
            // leaves no sequence.
            graphic.animationSequence = animation < 0 ? null : Animation.animations[animation];
            graphic.resizeXY = num(row, "scale_xz", 128);
            graphic.resizeZ = num(row, "scale_y", 128);
            graphic.rotation = num(row, "rotation", 0);
            graphic.modelBrightness = num(row, "ambient", 0);
            graphic.modelShadow = num(row, "contrast", 0);
            field(graphic, "originalModelColours", colors(row, 0));
            field(graphic, "modifiedModelColours", colors(row, 1));
            Graphic.cache[id] = graphic;
        }
    }

    public static void floors() {
        try {
            // The private HSL routine is invoked on each floor only after its colours and texture
            // are set, so the derived values come from this row.
            Method hsl = FloorDefinition.class.getDeclaredMethod("generateHsl");
            hsl.setAccessible(true);
            for (JsonElement element : rows("floors")) {
                JsonObject row = element.getAsJsonObject();
                FloorDefinition floor = construct(FloorDefinition.class);
                int id = num(row, "id", -1);
                floor.rgb = num(row, "rgb", 0);
                floor.anotherRgb = num(row, "secondary_rgb", -1);
                floor.texture = num(row, "texture", -1);
                // Floors occlude unless the row sets no_hide_underlay.
                floor.occlude = !flag(row, "no_hide_underlay");
                hsl.invoke(floor);
                // Only kind "underlay" goes to the underlay table; any other kind, or a missing
                // one, is stored as an overlay.
                if (str(row, "kind", "").equals("underlay")) {
                    // Grows the table just enough for the id while keeping existing entries; for
                    // example a length of 100 and id 150 give length 151.
                    if (FloorDefinition.underlays.length <= id) FloorDefinition.underlays = Arrays.copyOf(FloorDefinition.underlays, id + 1);
                    FloorDefinition.underlays[id] = floor;
                } else {
                    if (FloorDefinition.overlays.length <= id) FloorDefinition.overlays = Arrays.copyOf(FloorDefinition.overlays, id + 1);
                    FloorDefinition.overlays[id] = floor;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first call builds every NPC row and later calls only look up, returning null for ids not
     * in the manifest. Synchronized so concurrent first calls do not build twice.
     */
    public static synchronized NpcDefinition npc(int id) {
        if (npcs.isEmpty()) {
            for (JsonElement element : rows("npcs")) {
                JsonObject row = element.getAsJsonObject();
                NpcDefinition npc = construct(NpcDefinition.class);
                npc.id = num(row, "id", -1);
                npc.interfaceType = npc.id;
                npc.name = str(row, "name", "null");
                npc.description = npc.name.getBytes(StandardCharsets.UTF_8);
                npc.modelId = ints(row, "models");
                // An absent models list becomes an empty array rather than null.
                if (npc.modelId == null) npc.modelId = new int[0];
                npc.additionalModels = ints(row, "head_models");
                npc.actions = actions(row);
                npc.size = (byte)num(row, "size", 1);
                npc.combatLevel = num(row, "combat", -1);
                npc.standAnim = num(row, "idle", -1);
                npc.walkAnim = num(row, "walk", -1);
                npc.turn180AnimIndex = num(row, "walk_180", -1);
                npc.turn90CWAnimIndex = num(row, "walk_right", -1);
                npc.turn90CCWAnimIndex = num(row, "walk_left", -1);
                npc.scaleXZ = num(row, "scale_xz", 128);
                npc.scaleY = num(row, "scale_y", 128);
                npc.lightModifier = num(row, "ambient", 0);
                // Contrast is scaled by 5, so contrast 3 gives 15.
                npc.shadowModifier = num(row, "contrast", 0) * 5;
                // no_rotation forces 0 whatever rotation holds; otherwise the default is 32.
                npc.degreesToTurn = flag(row, "no_rotation") ? 0 : num(row, "rotation", 32);
                npc.drawMinimapDot = !flag(row, "no_minimap");
                npc.clickable = !flag(row, "not_interactable");
                npc.priorityRender = flag(row, "priority_render");
                npc.recolourOriginal = colors(row, 0);
                npc.recolourTarget = colors(row, 1);
                npc.childrenIDs = ints(row, "transforms");
                npc.varBitID = num(row, "varbit", -1);
                npc.settingId = num(row, "varp", -1);
                npcs.put(npc.id, npc);
            }
        }
        return npcs.get(id);
    }

    public static synchronized ObjectDefinition object(int id) {
        // Ids outside 40000–40339 return null before the manifest is touched.
        if (id < 40000 || id > 40339) return null;
        if (objects.isEmpty()) {
            for (JsonElement element : rows("objects")) {
                JsonObject row = element.getAsJsonObject();
                ObjectDefinition object = new ObjectDefinition();
                object.reset();
                object.type = num(row, "id", -1);
                object.name = str(row, "name", "null");
                object.modelIds = ints(row, "models");
                object.modelTypes = ints(row, "types");
                object.objectSizeX = num(row, "size_x", 1);
                object.objectSizeY = num(row, "size_y", 1);
                object.interactions = actions(row);
                // Solid unless either no_collision or hollow is set, and impenetrable also
                // requires solid.
                object.solid = !flag(row, "no_collision") && !flag(row, "hollow");
                object.impenetrable = object.solid && !flag(row, "no_projectile_collision");
                object.removeClipping = flag(row, "hollow");
                // An explicit interactable value wins. Otherwise the object is interactive when it
                // has models and either no types or a first type of 10, or when it has any
                // actions; for example models with types [22] and no actions give false.
                object.isInteractive = num(row, "interactable", object.modelIds != null && (object.modelTypes == null || object.modelTypes[0] == 10) || object.interactions != null ? 1 : 0) != 0;
                object.contouredGround = flag(row, "contoured") || row.has("contour_scale");
                // This is the flag runtimeModel checks; it needs merge_normals, no animation and
                // no transforms.
                object.delayShading = flag(row, "merge_normals") && num(row, "animation", -1) < 0 && !row.has("transforms");
                object.occludes = flag(row, "model_clipped");
                object.inverted = flag(row, "rotated");
                object.castsShadow = !flag(row, "no_shadow");
                object.obstructsGround = flag(row, "obstructs_ground");
                object.animation = num(row, "animation", -1);
                object.decorDisplacement = num(row, "decor_displacement", 16);
                object.ambientLighting = (byte)num(row, "ambient", 0);
                // Contrast is scaled by 25, so contrast 2 gives 50.
                object.lightDiffusion = num(row, "contrast", 0) * 25;
                object.scaleX = num(row, "scale_x", 128);
                object.scaleY = num(row, "scale_y", 128);
                object.scaleZ = num(row, "scale_z", 128);
                object.translateX = (short)num(row, "offset_x", 0);
                object.translateY = (short)num(row, "offset_y", 0);
                object.translateZ = (short)num(row, "offset_z", 0);
                object.mapscene = num(row, "mapscene", -1);
                object.minimapFunction = num(row, "maparea", -1);
                // Keeps only the low four bits, so a mask of 18 becomes 2.
                object.surroundings = num(row, "blocking_mask", 0) & 15;
                // When supports_items is absent, it follows solid.
                object.supportItems = num(row, "supports_items", object.solid ? 1 : 0);
                // Side 0 of each recolor pair goes to modifiedModelColors and side 1 to
                // originalModelColors.
                object.modifiedModelColors = colors(row, 0);
                object.originalModelColors = colors(row, 1);
                object.childrenIDs = ints(row, "transforms");
                object.varbit = num(row, "varbit", -1);
                object.varp = num(row, "varp", -1);
                objects.put(object.type, object);
            }
        }
        return objects.get(id);
    }

    /**
     * Splits the id into a group in the upper 16 bits and a frame number in the lower 16; for
     * example 0x4E200005 gives group 20000 and frame 5. A group is decoded whole on first use and
     * cached only after a complete read, and any format error is rethrown unchecked.
     */
    public static synchronized Frame frames(int id) {
        int group = id >>> 16;
        if (group < 20000 || group > 20380) return null;
        Frame[] frames = frameGroups.get(group);
        if (frames == null) {
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(read("frames/" + group + ".gz", true)))) {
                // file magic "CFX1"
                if (input.readInt() != 0x43465831) throw new IOException("Frame format");
                Map<Integer, FrameBase> bases = new HashMap<>();
                // Each base's counts and values are repacked as big-endian shorts (count, then
                // count values, then count sizes, then the values each size announces) into the
                // buffer handed to FrameBase.
                int baseCount = input.readUnsignedShort();
                for (int i = 0; i < baseCount; i++) {
                    int baseId = input.readUnsignedShort();
                    int transformCount = input.readUnsignedShort();
                    ByteArrayOutputStream packed = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(packed);
                    output.writeShort(transformCount);
                    for (int j = 0; j < transformCount; j++) output.writeShort(input.readUnsignedShort());
                    // The sizes are kept so the loop below knows how many shorts follow for each
                    // transform.
                    int[] sizes = new int[transformCount];
                    for (int j = 0; j < sizes.length; j++) {
                        sizes[j] = input.readUnsignedShort();
                        output.writeShort(sizes[j]);
                    }
                    for (int size : sizes) {
                        for (int j = 0; j < size; j++) output.writeShort(input.readUnsignedShort());
                    }
                    bases.put(baseId, new FrameBase(new Buffer(packed.toByteArray())));
                }
                int frameCount = input.readUnsignedShort();
                // Starts empty and grows to the highest frame number plus one, so unused numbers
                // stay null.
                frames = new Frame[0];
                for (int i = 0; i < frameCount; i++) {
                    int frameId = input.readUnsignedShort();
                    Frame frame = new Frame();
                    frame.base = bases.get(input.readUnsignedShort());
                    // A frame must name a base defined earlier in the same file.
                    if (frame.base == null) throw new IOException("Missing frame base");
                    int transformCount = frame.transformationCount = input.readUnsignedShort();
                    frame.transformationIndices = new int[transformCount];
                    frame.transformX = new int[transformCount];
                    frame.transformY = new int[transformCount];
                    frame.transformZ = new int[transformCount];
                    for (int j = 0; j < transformCount; j++) {
                        frame.transformationIndices[j] = input.readUnsignedShort();
                        frame.transformX[j] = input.readInt();
                        frame.transformY[j] = input.readInt();
                        frame.transformZ[j] = input.readInt();
                    }
                    if (frames.length <= frameId) frames = Arrays.copyOf(frames, frameId + 1);
                    frames[frameId] = frame;
                }
                // The file must end exactly after the last frame, otherwise the group is rejected.
                if (input.read() != -1) throw new IOException("Trailing frame bytes");
                frameGroups.put(group, frames);
            } catch (IOException e) {
                throw new IllegalStateException("Chambers frame group " + group, e);
            }
        }
        int frame = id & 65535;
        // A frame number past the decoded range yields null rather than an exception.
        return frame < frames.length ? frames[frame] : null;
    }

}
