/*
 * Builds the drawn model of a player from its appearance. updateAppearance reads the appearance
 * block and computes a cache key. appearanceModel builds the unanimated body from the 12 equipment
 * slots, or takes it from a shared least-recently-used cache; the body is merged, recoloured,
 * depth-fixed, skinned and lit. getRotatedModel copies that base, applies the emote and movement
 * frames and runs a fixed chain of pose and attach hooks. When npcDefinition is set, the NPC
 * definition's animated model is drawn instead and the body is skipped.
 */
package com.bribevex.entity;

import com.bribevex.ArmorFit413;
import com.bribevex.ArmourDepthCompatibility;
import com.bribevex.Banana386;
import com.bribevex.BarrowsHeadFit313;
import com.bribevex.Client;
import com.bribevex.LowerBodyFit424;
import com.bribevex.PegLeg331;
import com.bribevex.SkillCapeEmblems379;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.cards.CardSeats618;
import com.bribevex.entity.model.IdentityKit;
import com.bribevex.entity.model.Model;
import com.bribevex.expansion.Joint602;
import com.bribevex.expansion.Novelty469;
import com.bribevex.expansion.RobeFabric491;
import com.bribevex.expansion.SkatePants538;
import com.bribevex.expansion.SkatePants541Rig;
import com.bribevex.expansion.SkateShoeShade541;
import com.bribevex.expansion.SkateShoes539;
import com.bribevex.expansion.Skateboard529;
import com.bribevex.expansion.Skatewear532;
import com.bribevex.io.Buffer;
import com.bribevex.raids.Teleport652;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A player. equipment holds 12 slots (0 head, 1 cape, 2 amulet, 3 weapon, 4 torso, 5 shield,
 * 6 arms, 7 legs, 8 hair, 9 hands, 10 feet, 11 jaw): 0 = nothing, 256..511 = identity kit + 256,
 * 512 and up = item id + 512. The merged appearance model is cached under appearanceOffset.
 */
public class Player extends Mob {
    /**
     * With access order on, the least recently read entry is eldest, and it is dropped once the
     * map holds more than 260 entries. The map is static and shared by all players, so every read
     * and write locks on it.
     */
    private static final Map<Long, CachedAppearance> appearanceCache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CachedAppearance> eldest) {
            return size() > 260;
        }
    };

    /** A cached model with the appearance it was built from, so two appearances sharing a key never share a model. */
    private record CachedAppearance(int gender, int[] equipment, int[] colours, Model model) {
        /**
         * appearanceKey is a hash and can collide, so an entry is used only when gender, all 12
         * slots and all 5 colours equal the player's current values. The stored arrays are clones
         * taken at put time, so later changes to a player's arrays never alter a cached entry.
         */
        boolean matches(Player player) {
            return gender == player.gender && Arrays.equals(equipment, player.equipment)
                    && Arrays.equals(colours, player.appearanceColors);
        }
    }

    /** Appearance cache key; 0 = derived from the appearance itself. */
    private long appearanceOffset;
    public int[] equipment = new int[12];
    public int[] appearanceColors = new int[5];
    public int gender;
    public String name;
    public int combatLevel;
    public int headIcon = -1;
    public boolean visible;
    public boolean aBoolean1699;
    /** When set, the player is drawn as this NPC. */
    public NpcDefinition npcDefinition;
    /** A model the player is shown as instead of its body (object transform); null = none. */
    public Object playerModel;

    public Player() {
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Appearance block (player update): u8 gender; signed byte head icon (Client.headIcons index, -1 none); 12 x u16 slot values (0 nothing, kit + 256,
     * item + 512); 5 x u8 colours; u16 stand animation, u16 walk animation (65535 = none);
     * string name; u8 combat level.
     */
    public void updateAppearance(Buffer buffer) {
        gender = buffer.readUnsignedByte();
        // The byte is read signed, so 255 on the wire becomes -1, meaning no icon.
        headIcon = buffer.readSignedByte();
        for (int slot = 0; slot < 12; slot++) {
            equipment[slot] = buffer.readUShort();
        }
        for (int i = 0; i < 5; i++) {
            appearanceColors[i] = buffer.readUnsignedByte();
        }
        // A value of 65535 in either field becomes -1 through anim.
        idleAnimation = anim(buffer.readUShort());
        walkAnimation = anim(buffer.readUShort());
        name = buffer.readString();
        combatLevel = buffer.readUnsignedByte();
        visible = true;
        // The key is kept so appearanceModel need not rehash on every draw. It changes only when a
        // new appearance block arrives.
        appearanceOffset = appearanceKey();
        // A player with no movement sequence yet, or with no path left, switches to the new stand
        // sequence.
        if (movementAnimation == -1 || remainingPath == 0) {
            movementAnimation = idleAnimation;
        }
    }

    private static int anim(int value) {
        return value == 65535 ? -1 : value;
    }

    /**
     * The key folds gender + 1, then the 12 slot values, then the 5 colours, each as key * 31 +
     * value, with long overflow wrapping. Gender 0 with everything else 0 starts at 1 and becomes
     * 31^17, wrapped. A result of 0 is turned into 1, because 0 in appearanceOffset means the key
     * must be derived.
     */
    private long appearanceKey() {
        long key = gender + 1;
        for (int value : equipment) {
            key = key * 31 + value;
        }
        for (int colour : appearanceColors) {
            key = key * 31 + colour;
        }
        return key == 0 ? 1 : key;
    }

    /** The unanimated appearance: every worn part through its fit hooks, merged, recoloured, depth-fixed, skinned and lit. */
    Model appearanceModel() {
        // appearanceOffset is still 0 before the first appearance block, so the key is computed
        // from the current arrays.
        long key = appearanceOffset != 0 ? appearanceOffset : appearanceKey();
        // The lock is held only for the lookup and the put. Building happens outside it, so two
        // threads can build the same appearance, and the later put replaces the earlier entry.
        synchronized (appearanceCache) {
            CachedAppearance cached = appearanceCache.get(key);
            if (cached != null && cached.matches(this)) {
                return cached.model;
            }
        }
        Model[] parts = new Model[12];
        int count = 0;
        for (int slot = 0; slot < 12; slot++) {
            Model part = part(slot);
            if (part != null) {
                parts[count++] = part;
            }
        }
        // With every slot empty or unresolvable, nothing is cached and null is returned.
        // getRotatedModel then returns null as well.
        if (count == 0) {
            return null;
        }
        PegLeg331.parts(parts, count, equipment);
        Model model = new Model(count, parts);
        int[][] palettes = Client.PLAYER_BODY_RECOLOURS;
        // For body colour i, palette entry 0 is the colour found in the merged model and entry
        // appearanceColors[i] is its replacement. For example, appearanceColors[1] = 3 recolours
        // palettes[1][0] to palettes[1][3]. A colour of 0, or one past the palette's end, leaves
        // that part unchanged.
        for (int i = 0; palettes != null && i < 5 && i < palettes.length; i++) {
            if (palettes[i] != null && appearanceColors[i] > 0 && appearanceColors[i] < palettes[i].length) {
                model.recolor(palettes[i][0], palettes[i][appearanceColors[i]]);
            }
        }
        model = ArmourDepthCompatibility.apply(model, equipment);
        // Skinning builds the label groups that later frame transforms on copies need. Normals are
        // computed next, and seedNormals writes into them before applyLighting. applyLighting
        // keeps normals it finds, so the seeds affect the lit colours.
        model.skin();
        model.calculateVertexNormals();
        seedNormals(model);
        // The arguments are ambient 64, contrast 850 and light direction (-30, -50, -30).
        model.applyLighting(64, 850, -30, -50, -30);
        model.calculateDistances();
        synchronized (appearanceCache) {
            appearanceCache.put(key, new CachedAppearance(gender, equipment.clone(), appearanceColors.clone(), model));
        }
        return model;
    }

    private Model part(int slot) {
        int value = equipment[slot];
        // Slot values are read as follows: 512 and up is an item, 256 to 511 is an identity kit,
        // and anything below 256 gives no part.
        if (value >= 512) {
            ItemDefinition item = ItemDefinition.lookup(value - 512);
            Model model = item == null ? null : item.getEquippedModel(gender);
            // The skill-cape hook sees every item slot. The other hooks run only for head (0),
            // torso (4) and feet (10).
            model = SkillCapeEmblems379.fit(model, equipment, slot, gender);
            if (slot == 0) {
                model = BarrowsHeadFit313.fit(model, equipment, slot, gender);
            } else if (slot == 4) {
                model = Skatewear532.top(model, equipment);
            } else if (slot == 10) {
                model = LowerBodyFit424.wearable(model, equipment, slot, gender);
            }
            return model;
        }
        if (value >= 256) {
            int kit = value - 256;
            IdentityKit[] kits = IdentityKit.kits;
            // A kit index past the table or an empty entry gives a null model, which is still
            // passed to ArmorFit413.kit.
            Model model = kits != null && kit < kits.length && kits[kit] != null ? kits[kit].bodyModel() : null;
            return ArmorFit413.kit(model, equipment, slot);
        }
        return null;
    }

    /** Lighting seeds of the skate shoes and rigged pants, written into the vertex normals before colours are lit. */
    private int seedNormals(Model model) {
        // Each slot value minus 512 is passed as the item id. For a kit or empty slot, that
        // argument is negative.
        return SkateShoeShade541.seed(model, equipment[10] - 512, gender)
                + SkatePants541Rig.seed(model, equipment[7] - 512, gender);
    }

    @Override
    public Model getRotatedModel() {
        if (!visible) {
            return null;
        }
        // The NPC-transform path neither caches nor runs the pose hooks, and it does not set
        // fits_on_single_square.
        if (npcDefinition != null) {
            int emote = frame(emoteAnimation, displayedEmoteFrames, animationDelay == 0);
            int move = frame(movementAnimation, displayedMovementFrames, true);
            Model model = emote != -1
                    ? npcDefinition.getAnimatedModel(movementAnimation != idleAnimation ? move : -1, emote, interleave())
                    : npcDefinition.getAnimatedModel(-1, move, null);
            if (model != null) {
                height = model.modelBaseY;
            }
            return model;
        }
        Model base = appearanceModel();
        if (base == null) {
            return null;
        }
        height = base.modelBaseY;
        int emote = frame(emoteAnimation, displayedEmoteFrames, animationDelay == 0);
        int move = frame(movementAnimation, displayedMovementFrames, true);
        // The copy shares colours and alpha with the base but owns its vertices. Frames and hooks
        // therefore move only the copy, and the cached base stays unposed. Faces, labels and
        // groups are still shared.
        Model model = new Model(true, true, false, base);
        Novelty469.capture(model, base);
        RobeFabric491.before(model);
        // Interleaving happens only when both frames exist, the player is moving and the emote has
        // an interleave order. The movement frame then moves the groups not listed and the emote
        // moves the listed ones. Otherwise the emote alone wins over movement.
        if (emote != -1 && move != -1 && movementAnimation != idleAnimation && interleave() != null) {
            model.applyAnimationFrames(interleave(), move, emote);
        } else if (emote != -1) {
            model.applyTransform(emote);
        } else if (move != -1) {
            model.applyTransform(move);
        }
        // Bounds are recomputed after the frames moved the vertices and before the hooks that
        // follow.
        model.calculateDistances();
        RobeFabric491.after(model);
        model = SkillCapeEmblems379.animated(model);
        model = Banana386.align(model, this);
        Skateboard529.pose(model, this);
        Joint602.pose(model, base, this);
        if (CardSeats618.active(this)) {
            CardSeats618.pose(model);
        }
        SkateShoes539.conform(model, base, equipment[10] - 512, gender);
        SkatePants538.deform(model, base, equipment[7] - 512, gender);
        SkatePants541Rig.deform(model, base, equipment[7] - 512, gender);
        model = Novelty469.layer(model, this);
        model = Novelty469.smoke(model, this);
        model = Skateboard529.attach(model, this);
        model = Joint602.attach(model, this);
        // Cleared only after the pose hooks above, which read them or apply frames.
        model.faceGroups = null;
        model.vertexGroups = null;
        // The Teleport652 merge runs only while a graphic is set and Client.tick has reached
        // graphicDelay.
        if (graphic != -1 && Client.tick >= graphicDelay) {
            model = Teleport652.merge(model, this);
        }
        model.fits_on_single_square = true;
        return model;
    }

    /**
     * The result is -1 when the sequence has not started, is missing, has no primary frames, or
     * the index falls outside them. Index 5 of a four-frame sequence gives -1.
     */
    private static int frame(int animation, int frame, boolean started) {
        Animation a = started ? animation(animation) : null;
        return a == null || a.primaryFrames == null || frame < 0 || frame >= a.primaryFrames.length ? -1 : a.primaryFrames[frame];
    }

    private int[] interleave() {
        Animation a = animation(emoteAnimation);
        return a == null ? null : a.interleaveOrder;
    }
}
