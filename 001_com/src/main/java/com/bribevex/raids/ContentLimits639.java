/*
 * Keeps three pieces of shared client state. The first is a per-scene mapping from object ids to
 * dense alias numbers, which examine tags carry and objectFromTag reverses. The second is an NPC
 * type bit width that a matching network message raises from 14 to 16 until resetNetwork. The
 * third is a set of growth helpers for the model, animation and graphic lookup arrays. The alias
 * methods are synchronized on the class, while the NPC width is a volatile field read without
 * locking.
 */
package com.bribevex.raids;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Scene object aliases, negotiated NPC type sizing and content array growth. */
public final class ContentLimits639 {
    /**
     * Upper bound for ensureModels; the model lookup array never grows past MAX_MODEL_ID + 1
     * entries.
     */
    public static final int MAX_MODEL_ID = 0xFFFFF;
    public static final int CAPABILITY_COMPONENT = 1900639;
    public static final String CAPABILITY_MESSAGE = "PP_CONTENT:1:NPC16";

    /**
     * Maps object id to alias. The alias is the map size at insertion, so aliases run 0, 1, 2 and
     * on without gaps until resetScene.
     */
    private static final Map<Integer, Integer> aliases = new HashMap<>();
    /**
     * Reverse table from alias to object id; its 32768 slots match the 15-bit identifier field
     * that objectFromTag extracts.
     */
    private static final int[] objects = new int[1 << 15];
    private static volatile int npcBits = 14;
    /**
     * Static array field of Model reached by reflection; if the field cannot be found, class
     * initialisation fails with ExceptionInInitializerError.
     */
    private static final Field modelHeaders;

    static {
        try {
            modelHeaders =
                    Model.class.getDeclaredField("modelHeader");
            modelHeaders.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ContentLimits639() {}

    public static synchronized void resetScene() {
        // Only the map is cleared. Stale entries in objects remain, but they are ignored because
        // objectFromTag checks identifiers against the map size.
        aliases.clear();
    }

    public static synchronized int sceneAlias(int objectId) {
        if (objectId < 0 || objectId > 65534) {
            throw new IllegalArgumentException("Object id: " + objectId);
        }
        Integer existing = aliases.get(objectId);
        if (existing != null) {
            return existing;
        }
        // Duplicate requests were returned above, so a new alias is issued only for an unseen id.
        int alias = aliases.size();
        if (alias == objects.length) {
            throw new IllegalStateException("Scene object type capacity exceeded");
        }
        objects[alias] = objectId;
        aliases.put(objectId, alias);
        return alias;
    }

    public static synchronized int objectFromTag(int tag) {
        // Bits 14 to 28 hold the identifier and bits 29 and 30 the kind. Only kind 2 with a known
        // alias is translated back; anything else returns the raw identifier.
        int identifier = (tag >>> 14) & 0x7fff;
        return ((tag >>> 29) & 3) == 2 && identifier < aliases.size()
                ? objects[identifier]
                : identifier;
    }

    /** Creates an examine tag carrying the object's scene alias. */
    public static int examineTag(int objectId) {
        // 0x40000000 sets the kind bits to 2, so objectFromTag(examineTag(id)) returns id. For
        // example, alias 3 gives tag 0x4000C000, whose identifier 3 maps back.
        return 0x40000000 | (sceneAlias(objectId) << 14);
    }

    public static synchronized int sceneAliasCount() {
        return aliases.size();
    }

    public static void resetNetwork() {
        npcBits = 14;
    }

    public static int npcTypeBits() {
        return npcBits;
    }

    public static boolean receive(String message, int component) {
        if (component == CAPABILITY_COMPONENT
                && CAPABILITY_MESSAGE.equals(message)) {
            // Only the exact component and message pair widens the NPC type field; any other
            // message leaves the width unchanged.
            npcBits = 16;
            return true;
        }
        return false;
    }

    public static synchronized void ensureModels(int highestModelId) {
        if (highestModelId < 0 || highestModelId > MAX_MODEL_ID) {
            throw new IllegalArgumentException("Model id: " + highestModelId);
        }
        try {
            Object current = modelHeaders.get(null);
            int currentLength = current == null ? 0 : Array.getLength(current);
            if (currentLength > highestModelId) {
                return;
            }
            // Grows to at least 100000 slots and at least doubles, capped at MAX_MODEL_ID + 1.
            // With 150000 current slots and id 150000 requested, the new length is max(150001,
            // 300000) = 300000.
            int newLength = Math.min(MAX_MODEL_ID + 1,
                    Math.max(highestModelId + 1, Math.max(100_000, currentLength * 2)));
            Object replacement = Array.newInstance(
                    modelHeaders.getType().getComponentType(), newLength);
            if (current != null) {
                System.arraycopy(current, 0, replacement, 0, currentLength);
            }
            // Existing headers are copied into the new array before the static field is swapped,
            // so loaded entries keep their indices.
            modelHeaders.set(null, replacement);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void ensureAnimation(int highestAnimationId) {
        if (highestAnimationId < 0 || highestAnimationId > 0xFFFE) {
            throw new IllegalArgumentException("Animation id: "
                    + highestAnimationId);
        }
        // The animation and graphic arrays grow to exactly the requested id + 1 rather than
        // doubling, and these two helpers are not synchronized.
        if (Animation.animations == null) {
            Animation.animations = new Animation[highestAnimationId + 1];
        } else if (Animation.animations.length <= highestAnimationId) {
            Animation.animations = Arrays.copyOf(Animation.animations, highestAnimationId + 1);
        }
    }

    public static void ensureGraphic(int highestGraphicId) {
        if (highestGraphicId < 0 || highestGraphicId > 0xFFFE) {
            throw new IllegalArgumentException("Graphic id: "
                    + highestGraphicId);
        }
        if (Graphic.cache == null) {
            Graphic.cache = new Graphic[highestGraphicId + 1];
        } else if (Graphic.cache.length <= highestGraphicId) {
            Graphic.cache = Arrays.copyOf(Graphic.cache, highestGraphicId + 1);
        }
    }
}
