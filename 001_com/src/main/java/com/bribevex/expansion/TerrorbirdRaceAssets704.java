/*
 * Supplies six NPC definitions, ids 16450 to 16455, each with its own mesh, model ids 63946 to
 * 63951, read from the classpath. npc() first makes sure the mesh is registered in Model's static
 * header table, growing the table if needed and refusing a slot taken by another model. It then
 * clones definition 2067 after checking its name, size and animations, and overrides id, name,
 * size, scale and actions. All of it runs under the class lock, and definitions are cached per
 * index.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class TerrorbirdRaceAssets704 {
    /**
     * NPC id and model id move together: NPC 16452 is index 2, model 63948 and the colour Green.
     */
    public static final int FIRST_NPC = 16450;
    public static final int LAST_NPC = 16455;
    public static final int FIRST_MODEL = 63946;

    private static final NpcDefinition[] defs = new NpcDefinition[6];
    /**
     * Holds the header entry seen right after each registration, so later calls can tell this
     * class's mesh from another occupant of the same slot.
     */
    private static final Object[] installed = new Object[6];
    private static final String[] COLORS = {
            "Red", "Blue", "Green", "Yellow", "Purple", "Orange"
    };

    private TerrorbirdRaceAssets704() {}

    public static synchronized NpcDefinition npc(int id) {
        if (id < FIRST_NPC || id > LAST_NPC)
            return null;
        int index = id - FIRST_NPC;
        int modelId = FIRST_MODEL + index;
        try {
            Field header = Model.class.getDeclaredField("modelHeader");
            header.setAccessible(true);
            Object[] headers = (Object[]) header.get(null);
            if (headers == null)
                throw new IllegalStateException("Model system not initialized");
            // Grows to the larger of modelId+1 and double the length; a 40000-slot table becomes
            // 80000.
            if (headers.length <= modelId) {
                headers = Arrays.copyOf(headers,
                        Math.max(modelId + 1, headers.length * 2));
                header.set(null, headers);
            }
            // This slot check runs before the cached definition is returned, so every call
            // confirms that the slot still holds the entry recorded in installed.
            if (headers[modelId] == null) {
                try (InputStream input = TerrorbirdRaceAssets704.class
                        .getResourceAsStream("/race704/models/" + modelId + ".dat");
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    if (input == null)
                        throw new IOException("Missing native racer model " + modelId);
                    byte[] chunk = new byte[4096];
                    int read;
                    while ((read = input.read(chunk)) != -1)
                        bytes.write(chunk, 0, read);
                    Model.register(bytes.toByteArray(), modelId);
                }
                installed[index] = headers[modelId];
                if (installed[index] == null)
                    throw new IllegalStateException("Racer mesh missing");
            } else if (headers[modelId] != installed[index]) {
                throw new IllegalStateException("Occupied racer model " + modelId);
            }
            NpcDefinition cached = defs[index];
            if (cached != null)
                return cached;

            NpcDefinition template = NpcDefinition.lookup(2067);
            // Any mismatch in name, size or animations ends in IllegalStateException instead of
            // cloning that definition.
            if (template == null || !"Mounted terrorbird gnome".equals(template.name)
                    || template.size != 2 || template.standAnim != 6793
                    || template.walkAnim != 6796) {
                throw new IllegalStateException("Wrong native racer definition");
            }
            NpcDefinition def = new NpcDefinition();
            for (Field field : NpcDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                Object value = field.get(template);
                // Every array field is copied one level deep, so editing the new definition's
                // arrays leaves the template alone; arrays nested inside would still be shared.
                if (value != null && value.getClass().isArray()) {
                    int length = Array.getLength(value);
                    Object copy = Array.newInstance(
                            value.getClass().getComponentType(), length);
                    System.arraycopy(value, 0, copy, 0, length);
                    value = copy;
                }
                field.set(def, value);
            }
            def.id = id;
            def.interfaceType = id;
            // Keeps the template's animations but swaps in the racer mesh, shrinks the size to 1,
            // sets scale 64 on both axes and leaves only a Bet action.
            def.modelId = new int[] {modelId};
            def.name = COLORS[index] + " hat racer";
            def.size = 1;
            def.scaleY = 64;
            def.scaleXZ = 64;
            def.description = "A mounted terrorbird racing gnome.".getBytes("UTF-8");
            def.actions = new String[] {"Bet", null, null, null, null};
            def.combatLevel = 0;
            def.clickable = true;
            def.drawMinimapDot = true;
            defs[index] = def;
            return def;
        } catch (Exception exception) {
            throw new IllegalStateException("Native racer definition " + id, exception);
        }
    }
}
