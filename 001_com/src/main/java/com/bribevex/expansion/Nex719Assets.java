/*
 * Supplies client-side NPC definitions and models from bundled resources for four guardian ids and
 * one ice prison id, plus a screen-darkening pass. npc is the entry point: guardian ids trigger a
 * one-time load of a binary manifest that registers each listed model with Model and fills a
 * shared map. The ice prison id builds one cached definition after that load. shade reads Client's
 * private settings array by reflection and scales every pixel in Rasterizer2D's buffer.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Bundled model and definition data for the Nex guardians and the ice prison.
 */
public final class Nex719Assets {
    /**
     * Built on the first request for id 15400 and reused after that; it stays null if building
     * fails.
     */
    private static NpcDefinition ice;
    /**
     * Reflection handle on Client's private settings array, looked up once and cached.
     */
    private static Field settings;
    /**
     * Guardian definitions keyed by id; null means not yet loaded or the last load failed.
     */
    private static Map<Integer, NpcDefinition> guards;

    /**
     * Darkens the raster buffer by the shade level held in client setting 1191 (clamped to 0-180).
     * @param client the active client.
     */
    public static void shade(Client client) {
        // Any exception here is swallowed, so a shading failure never reaches the caller.
        try {
            if (settings == null) {
                settings = Client.class.getDeclaredField("settings");
                settings.setAccessible(true);
            }
            int[] values = (int[]) settings.get(client);
            // A missing array, or one too short for index 1191, counts as zero, and the value is
            // clamped, so 250 becomes 180 and -5 becomes 0.
            int alpha = values == null || values.length <= 1191 ? 0 : Math.max(0, Math.min(180, values[1191]));
            if (alpha == 0) {
                return;
            }
            int beta = 256 - alpha;
            int[] pixels = Rasterizer2D.pixels;
            if (pixels == null) {
                return;
            }
            for (int i = 0; i < pixels.length; i++) {
                int rgb = pixels[i];
                // Red and blue share one mask because their 8-bit fields are 16 bits apart, so
                // scaling by at most 256 cannot carry from blue into red; green is scaled alone.
                // With alpha 64, beta is 192 and a channel of 0x80 becomes 0x80*192>>8 = 0x60. The
                // top byte is cleared.
                pixels[i] = ((rgb & 0xff00ff) * beta >> 8 & 0xff00ff)
                        | ((rgb & 0xff00) * beta >> 8 & 0xff00);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A count of 0 yields an empty array.
     */
    private static int[][] pairs(DataInputStream in) throws IOException {
        int[][] data = new int[in.readUnsignedShort()][2];
        for (int[] pair : data) {
            pair[0] = in.readUnsignedShort();
            pair[1] = in.readUnsignedShort();
        }
        return data;
    }

    private static void guards() {
        if (guards != null) {
            return;
        }
        // Assigned before loading so the early return above fires on later calls; the catch resets
        // it to null so the next call retries.
        guards = new HashMap<>();
        try {
            Field modelHeader = Model.class.getDeclaredField("modelHeader");
            modelHeader.setAccessible(true);
            Object[] headers = (Object[]) modelHeader.get(null);
            // Grows Model's static header array to 300000 slots before any bundled model is
            // registered; a larger array is left as it is.
            if (headers.length < 300000) {
                modelHeader.set(null, Arrays.copyOf(headers, 300000));
            }
            DataInputStream in = new DataInputStream(Nex719Assets.class.getResourceAsStream("/nex719/guards.bin"));
            // A wrong leading tag fails the whole load.
            if (in.readInt() != 1314404145) {
                throw new IOException("Nex guardian manifest");
            }
            // Each record holds an unsigned short id, a UTF name, an unsigned short model count
            // with that many int model ids, five int animation values and two pair tables, in that
            // order.
            for (int i = in.readInt(); i > 0; i--) {
                NpcDefinition npc = new NpcDefinition();
                npc.id = in.readUnsignedShort();
                npc.interfaceType = npc.id;
                npc.name = in.readUTF();
                npc.description = ("A mage empowering Nex with " + npc.name + "'s ancient magic.")
                        .getBytes("UTF-8");
                npc.modelId = new int[in.readUnsignedShort()];
                for (int m = 0; m < npc.modelId.length; m++) {
                    int id = in.readInt();
                    npc.modelId[m] = id;
                    // Each model id names its own resource file, read fully and registered under
                    // that same id.
                    InputStream stream = Nex719Assets.class.getResourceAsStream("/nex719/" + id + ".dat");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int r; (r = stream.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, r);
                    }
                    stream.close();
                    Model.register(bytes.toByteArray(), id);
                }
                npc.standAnim = in.readInt();
                npc.walkAnim = in.readInt();
                npc.turn180AnimIndex = in.readInt();
                npc.turn90CWAnimIndex = in.readInt();
                npc.turn90CCWAnimIndex = in.readInt();
                int[][] recolours = pairs(in);
                // the second pair table is read past and not used
                pairs(in);
                npc.recolourOriginal = new int[recolours.length];
                npc.recolourTarget = new int[recolours.length];
                for (int r = 0; r < recolours.length; r++) {
                    npc.recolourOriginal[r] = recolours[r][0];
                    npc.recolourTarget[r] = recolours[r][1];
                }
                npc.actions = new String[]{null, "Attack", null, null, null};
                npc.size = 1;
                npc.combatLevel = 285;
                npc.headIcon = -1;
                npc.clickable = true;
                npc.scaleY = 128;
                npc.scaleXZ = 128;
                guards.put(npc.id, npc);
            }
            in.close();
        } catch (Exception exception) {
            guards = null;
            // npc passes this unchecked exception on to its caller.
            throw new IllegalStateException("Sailing Nex guardians", exception);
        }
    }

    /**
     * Resolves a bundled NPC definition for the Nex guardians (11283-11286) or the ice prison (15400).
     * @param id the definition identifier.
     * @return the bundled definition, otherwise null.
     */
    public static NpcDefinition npc(int id) {
        if (id >= 11283 && id <= 11286) {
            guards();
            // Null if the manifest had no record for this id.
            return guards.get(id);
        }
        if (id != 15400) {
            return null;
        }
        if (ice == null) {
            try {
                // Runs the guardian load first, which also grows Model's header array before model
                // 221710 is registered.
                guards();
                InputStream in = Nex719Assets.class.getResourceAsStream("/nex719/221710.dat");
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int length; (length = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, length);
                }
                in.close();
                Model.register(data.toByteArray(), 221710);
                ice = new NpcDefinition();
                ice.id = id;
                ice.interfaceType = id;
                ice.name = "Ice prison";
                ice.description = "Break the ice with stab or crush to free your ally.".getBytes("UTF-8");
                ice.modelId = new int[]{221710};
                ice.actions = new String[]{null, "Attack", null, null, null};
                ice.size = 1;
                ice.standAnim = -1;
                ice.walkAnim = -1;
                ice.clickable = true;
                ice.scaleXZ = 104;
                ice.scaleY = 104;
            } catch (Exception exception) {
                throw new IllegalStateException("Nex ice prison", exception);
            }
        }
        return ice;
    }
}
