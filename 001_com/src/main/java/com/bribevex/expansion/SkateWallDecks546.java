/*
 * Builds object definitions and models for wall decorations of object types 32580 to 32589, each
 * backed by a mesh read from a classpath resource. object() copies every instance field of
 * definition 4501 into a new ObjectDefinition, then makes it a 1x1 non-blocking decoration with
 * its own name. model() lights that mesh, rotates it and returns it. Both paths go through load(),
 * which registers the mesh once. The definitions and models arrays cache the results per index.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class SkateWallDecks546 {
    /**
     * Both caches are indexed by type minus 32580, so slot 0 is type 32580 and slot 9 is type
     * 32589; a null slot means it is not built yet.
     */
    private static final ObjectDefinition[] definitions = new ObjectDefinition[10];
    private static final Model[] models = new Model[10];

    private SkateWallDecks546() {}

    public static boolean handles(int type) {
        return type >= 32580 && type <= 32589;
    }

    /**
     * Synchronized so two callers can't both register the same mesh; repeat calls return the
     * cached Model.
     */
    private static synchronized Model load(int index) throws Exception {
        if (models[index] != null)
            return models[index];
        Field header = Model.class.getDeclaredField("modelHeader");
        header.setAccessible(true);
        Object[] headers = (Object[]) header.get(null);
        // Widens Model's private static modelHeader array to 300000 slots when it is shorter,
        // since the ids registered here lie just below that size.
        if (headers.length < 300000)
            header.set(null, Arrays.copyOf(headers, 300000));
        // Indexes 0 to 7 get their own mesh, while 8 and 9 reuse index 6's: index 9 gives 299630 +
        // 6 = 299636.
        int id = 299630 + (index < 8 ? index : 6);
        try (InputStream input = SkateWallDecks546.class.getResourceAsStream("/skatewalls546/" + id + ".dat");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null)
                throw new IOException("Missing wall deck " + id);
            byte[] bytes = new byte[8192];
            for (int read; (read = input.read(bytes)) != -1; )
                output.write(bytes, 0, read);
            Model.register(output.toByteArray(), id);
        }
        return models[index] = Model.getModel(id);
    }

    public static ObjectDefinition object(int type) {
        if (!handles(type))
            return null;
        int index = type - 32580;
        if (definitions[index] != null)
            return definitions[index];
        try {
            load(index);
            ObjectDefinition object = new ObjectDefinition();
            ObjectDefinition wall = ObjectDefinition.lookup(4501);
            // Clones the template field by field through reflection; int arrays are cloned so that
            // changing them in place on the copy leaves definition 4501 untouched.
            for (Field field : ObjectDefinition.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                Object value = field.get(wall);
                if (value instanceof int[])
                    value = ((int[]) value).clone();
                field.set(object, value);
            }
            object.type = type;
            object.name = new String[] {
                    "Dragon skeleton deck display", "Hater deck display",
                    "Creature deck display", "Blind deck display", "Element deck display",
                    "Girl deck display", "Skate shop wall shelves", "Original Trickster deck display",
                    "Skate shop wall shelves", "Skate shop wall shelves"
            }[index];
            // Indexes 6, 8 and 9 are the shelf units, matching the names above; the others are
            // deck graphics.
            object.description = index == 6 || index >= 8
                    ? "Shelves stocked with skate parts and folded clothing."
                    : "A skateboard deck graphic displayed on the interior wall.";
            // Drops the template's model data and interactions, and makes the piece 1x1,
            // walk-through, non-interactive and unanimated.
            object.modelIds = null;
            object.modelTypes = null;
            object.objectSizeY = 1;
            object.objectSizeX = 1;
            object.isInteractive = false;
            object.impenetrable = false;
            object.solid = false;
            object.interactions = null;
            object.animation = -1;
            object.delayShading = false;
            object.contouredGround = false;
            return definitions[index] = object;
        } catch (Exception exception) {
            throw new IllegalStateException("Skate wall deck", exception);
        }
    }

    /**
     * Returns null for any placement type other than 4 or 10. The definition's type is turned back
     * into a models index, so it must come from object(); a type outside the range fails inside
     * the try and surfaces as IllegalStateException.
     */
    public static Model model(ObjectDefinition definition, int type, int rotation) {
        if (type != 4 && type != 10)
            return null;
        try {
            Model sign = new Model(false, true, false, load(definition.type - 32580));
            sign.light(84, 850, -30, -50, -30, true);
            // Types 32586, 32588 and 32589 are the shelves and get three item inventory models
            // merged in; each merge wraps the growing model in a new combined Model.
            if (definition.type == 32586 || definition.type >= 32588) {
                int[] ids = {31283, 31285, 31288};
                for (int index = 0; index < ids.length; ++index) {
                    ItemDefinition item = ItemDefinition.lookup(ids[index]);
                    Model mount = new Model(false, true, false,
                            Model.getModel(item.inventory_model));
                    mount.scale(55, 55, 55);
                    mount.rotate90Degrees();
                    // Finds the mount's highest Y so that the translate below puts that vertex at
                    // exactly -153; the Z offset (index-1)*35 spaces the items at -35, 0 and 35.
                    int top = Integer.MIN_VALUE;
                    for (int vertex : mount.vertexY)
                        top = Math.max(top, vertex);
                    mount.translate(81, -153 - top, (index - 1) * 35);
                    mount.light(84, 850, -30, -50, -30, true);
                    sign = new Model(new Model[] {sign, mount});
                }
            }
            // Only the low two bits count, so rotation 5 gives one quarter-turn and rotation 4
            // gives none.
            for (int turn = 0; turn < (rotation & 3); ++turn)
                sign.rotate90Degrees();
            // Runs after every merge and rotation, so it works on the final geometry before the
            // depth-buffer and tag helpers receive it.
            sign.calculateDistances();
            CapeDepthBuffer.enableForNeitiznot(sign);
            return SkateDisplayDepth550.tag(sign);
        } catch (Exception exception) {
            throw new IllegalStateException("Deck sign model", exception);
        }
    }
}
