/*
 * Builds five casino villager NPCs, ids 15394 to 15398. load registers seven embedded model
 * resources under 299100 to 299106 once. npc builds and caches one definition per id, and raw
 * merges body parts into one lit model per id and caches it. model copies that body, applies the
 * animation frames and, for 15394 only, adds equipment layers through one shared Player. 15394 is
 * dressed from other expansion classes' items; the others use the seven parts, recoloured.
 */
package com.bribevex.expansion;

import com.bribevex.CapeCollision312;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.CapeDepthBuffer;
import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Casino villager NPCs 15394-15398: definitions, body models and chat heads. */
public final class Casino473 {

    private Casino473() {}

    /**
     * Resource SOURCE[i] is registered as PARTS[i]; the loop walks SOURCE and indexes PARTS, so
     * both arrays must stay the same length.
     */
    private static final int[] SOURCE = {230, 249, 292, 151, 176, 254, 181};
    private static final int[] PARTS = {299100, 299101, 299102, 299103, 299104, 299105, 299106};
    private static final Map<Integer, NpcDefinition> definitions = new HashMap<Integer, NpcDefinition>();
    private static final Map<Integer, Model> bodies = new HashMap<Integer, Model>();
    /**
     * One shared Player holds the 15394 outfit; its state persists between calls, so model resets
     * slot 5 each time.
     */
    private static final Player smoker = new Player();
    /**
     * Set only after all seven resources register, so a failed load is tried again on the next
     * call.
     */
    private static boolean loaded;

    public static boolean supported(int id) { return id >= 15394 && id <= 15398; }

    private static void load() {
        if (loaded) return;
        try {
            ItemDefinition.lookup(Novelty469.BLUNT);
            for (int i = 0; i < SOURCE.length; i++) {
                try (InputStream in = Casino473.class.getResourceAsStream("/casino473/" + SOURCE[i] + ".dat");
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    if (in == null) throw new FileNotFoundException("Casino model " + SOURCE[i]);
                    byte[] block = new byte[4096];
                    for (int n; (n = in.read(block)) != -1;) out.write(block, 0, n);
                    Model.register(out.toByteArray(), PARTS[i]);
                }
            }
            loaded = true;
        } catch (Exception e) { throw new IllegalStateException("Casino villager assets", e); }
    }

    public static NpcDefinition npc(int id) {
        if (!supported(id)) return null;
        load();
        NpcDefinition d = definitions.get(id);
        if (d == null) {
            d = new NpcDefinition(); d.id = id; d.interfaceType = id;
            // Indexed by offset from 15394; for example, 15397 gives index 3.
            d.name = new String[]{"Stoner Steve", "Lucky Lennie", "Karamja wanderer", "Pier regular", "Casino bartender"}[id - 15394];
            d.description = (id == 15394 ? "A shady fellow enjoying some Karamja Kush." : "A regular around the casino village.").getBytes();
            if (id == 15394) {
                // Their results are discarded.
                Rasta487.item(); RastaRobe490.item();
                d.modelId = new int[]{299131, 299133, 299141, 299104, 299106, 299101};
                d.additionalModels = new int[]{299131, 299133, 299101};
            } else { d.modelId = PARTS.clone(); d.additionalModels = new int[]{299100, 299101, 299102}; }
            d.standAnim = 808; d.walkAnim = 819; d.turn180AnimIndex = 820; d.turn90CWAnimIndex = 821; d.turn90CCWAnimIndex = 822;
            d.actions = id == 15398 ? new String[]{"Trade", null, "Ask about getting crossfaded", null, null}
                    : new String[]{"Talk-to", null, null, null, null};
            d.combatLevel = 0; d.clickable = true; d.size = 1; definitions.put(id, d);
        }
        return d;
    }

    private static Model raw(int id) {
        load();
        Model cached = bodies.get(id);
        if (cached != null) return cached;
        List<Model> parts = new ArrayList<Model>();
        if (id == 15394) {
            // Slots 0, 4 and 5 are filled before fit and part, which receive this equipment array.
            smoker.equipment[0] = 31757;
            smoker.equipment[4] = 31758;
            smoker.equipment[5] = 31752;
            parts.add(Rasta487.fit(ItemDefinition.lookup(Rasta487.ID).getEquippedModel(0), smoker.equipment));
            parts.add(CapeCollision312.part(ItemDefinition.lookup(RastaRobe490.ID).getEquippedModel(0), smoker.equipment, 4));
            for (int part : new int[]{299101, 299104, 299106}) parts.add(Model.getModel(part));
            parts.add(ItemDefinition.lookup(Novelty469.BLUNT).getEquippedModel(0));
        } else for (int part : PARTS) parts.add(Model.getModel(part));
        Model body = new Model(parts.size(), parts.toArray(new Model[0]));
        if (id == 15394) CapeDepthBuffer.tag(body, smoker.equipment);
        // Indexed by id offset, so index 0 is never used because 15394 skips recolouring; 15395
        // gets 7830 in place of both 25238 and 8741.
        int[] fallback = {4550, 7830, 12590, 10780, 127};
        if (id != 15394) {
            body.recolor(25238, fallback[id - 15394]);
            body.recolor(8741, fallback[id - 15394]);
        }
        // Lit once here and cached; model works on a fresh copy each call.
        body.skin(); body.light(64, 850, -30, -50, -30, true); bodies.put(id, body); return body;
    }

    public static Model model(NpcDefinition d, int secondary, int primary, int[] interleave) {
        if (d == null || !supported(d.id)) return null;
        Model raw = raw(d.id);
        Model m = new Model(false, true, false, raw);
        // The copy takes raw's skin groups and lit face colours directly.
        m.vertexGroups = raw.vertexGroups; m.faceHslA = raw.faceHslA; m.faceHslB = raw.faceHslB; m.faceHslC = raw.faceHslC;
        // With both a movement and a primary frame, the interleave mask blends them. Otherwise a
        // single frame is applied.
        if (primary != -1 && secondary != -1) m.applyAnimationFrames(interleave, secondary, primary);
        else if (primary != -1) m.applyTransform(primary); else if (secondary != -1) m.applyTransform(secondary);
        if (d.id == 15394) {
            smoker.name = "Stoner Steve";
            smoker.equipment[5] = 31752;
            smoker.currentHealth = smoker.maxHealth = 10; smoker.emoteAnimation = -1;
            // Bounds are recomputed after layering, before smoke, and again at the end.
            Novelty469.capture(m, raw); m = Novelty469.layer(m, smoker); m.calculateDistances();
            m = Novelty469.smoke(m, smoker);
        }
        m.calculateDistances(); m.fits_on_single_square = true; return m;
    }

    public static Model head(NpcDefinition d) {
        if (d == null || !supported(d.id)) return null; load();
        Model[] parts = d.id == 15394
                ? new Model[]{ItemDefinition.lookup(Rasta487.ID).getChatEquipModel(0), Model.getModel(299101)}
                : new Model[]{Model.getModel(299100), Model.getModel(299101), Model.getModel(299102)};
        // Raised by 180 on Y.
        Model head = new Model(parts.length, parts); head.translate(0, 180, 0); return head;
    }

}
