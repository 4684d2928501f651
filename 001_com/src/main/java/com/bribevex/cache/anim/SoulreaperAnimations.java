/*
 * Builds seven animation definitions in code and stores them at fixed indices of
 * Animation.animations, then loads their frame data from classpath resources into
 * Frame.animationlist. install creates each Animation through a reflective no-argument
 * constructor, sets durations and frame ids, derives frameCount and the secondary frame list, and
 * fills default priorities. Frames are loaded at the end of install only if Frame.animationlist
 * already exists; otherwise installFrames must be called once that table is present. Each archive
 * is a header read by FrameBase followed by counted frame records, and any read or format error is
 * rethrown as an IllegalStateException.
 */
package com.bribevex.cache.anim;

import com.bribevex.io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

public final class SoulreaperAnimations {
    /**
     * Each archive id names a resource file and is also the slot in Frame.animationlist where its
     * frames go.
     */
    private static final int[] ARCHIVES = {30010, 30011, 30012, 30013, 30014, 30015, 30016};

    public static void install() {
        try {
            // Growing to 11171 entries makes index 11170 valid; the slots 10168 to 10173 used
            // below fall inside the same bound, and new slots are null.
            if (Animation.animations.length <= 11170) Animation.animations = Arrays.copyOf(Animation.animations, 11171);
            // The constructor is looked up once and reused for all seven animations; setAccessible
            // lets it be called from this class whatever its access.
            Constructor<Animation> constructor = Animation.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Animation animation = constructor.newInstance();
            animation.forcedPriority = 6;
            animation.stretches = true;
            // Fifteen durations match the fifteen primary frames; the two arrays are read side by
            // side, so their lengths must agree.
            animation.durations = new int[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
            animation.primaryFrames = new int[]{1966735361, 1966735362, 1966735363, 1966735364, 1966735365, 1966735366, 1966735367, 1966735368, 1966735369, 1966735370, 1966735371, 1966735372, 1966735373, 1966735374, 1966735375};
            // frameCount is taken from the frame array rather than written out, and each frame
            // gets a secondary entry of -1.
            animation.frameCount = animation.primaryFrames.length;
            animation.secondaryFrames = new int[animation.frameCount];
            java.util.Arrays.fill(animation.secondaryFrames, -1);
            // Defaults are applied only if the fields are still -1 after construction: with no
            // interleaveOrder the value is 0, otherwise 2.
            if (animation.animatingPrecedence == -1) animation.animatingPrecedence = animation.interleaveOrder == null ? 0 : 2;
            if (animation.priority == -1) animation.priority = animation.interleaveOrder == null ? 0 : 2;
            Animation.animations[10168] = animation;

            // Same steps as above, with twelve frames of duration 21 and forced priority 4.
            Animation vengeanceGround = constructor.newInstance();
            vengeanceGround.forcedPriority = 4;
            vengeanceGround.durations = new int[]{21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21};
            vengeanceGround.primaryFrames = new int[]{1967128577, 1967128578, 1967128579, 1967128580, 1967128581, 1967128582, 1967128583, 1967128584, 1967128585, 1967128586, 1967128587, 1967128588};
            vengeanceGround.frameCount = vengeanceGround.primaryFrames.length;
            vengeanceGround.secondaryFrames = new int[vengeanceGround.frameCount];
            java.util.Arrays.fill(vengeanceGround.secondaryFrames, -1);
            if (vengeanceGround.animatingPrecedence == -1) vengeanceGround.animatingPrecedence = vengeanceGround.interleaveOrder == null ? 0 : 2;
            if (vengeanceGround.priority == -1) vengeanceGround.priority = vengeanceGround.interleaveOrder == null ? 0 : 2;
            Animation.animations[10169] = vengeanceGround;

            // No forced priority, stretch flag or interleave order is set here, so those fields
            // keep whatever the constructor gives them.
            Animation ultHitEffect = constructor.newInstance();
            ultHitEffect.durations = new int[]{6, 6, 6, 6, 6, 6, 6, 6};
            ultHitEffect.primaryFrames = new int[]{1966931969, 1966931970, 1966931971, 1966931972, 1966931973, 1966931974, 1966931975, 1966931976};
            ultHitEffect.frameCount = ultHitEffect.primaryFrames.length;
            ultHitEffect.secondaryFrames = new int[ultHitEffect.frameCount];
            java.util.Arrays.fill(ultHitEffect.secondaryFrames, -1);
            if (ultHitEffect.animatingPrecedence == -1) ultHitEffect.animatingPrecedence = ultHitEffect.interleaveOrder == null ? 0 : 2;
            if (ultHitEffect.priority == -1) ultHitEffect.priority = ultHitEffect.interleaveOrder == null ? 0 : 2;
            Animation.animations[10170] = ultHitEffect;

            Animation cutterFireballStartup = constructor.newInstance();
            cutterFireballStartup.forcedPriority = 6;
            // The same interleave list is given to three animations, each as its own array, so
            // changing one does not change the others.
            cutterFireballStartup.interleaveOrder = new int[]{1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
            cutterFireballStartup.replayMode = 1;
            // Nine uneven durations pair with nine frames; because interleaveOrder is set, both
            // defaulted priorities become 2 if they were still -1.
            cutterFireballStartup.durations = new int[]{4, 2, 6, 2, 2, 2, 2, 2, 4};
            cutterFireballStartup.primaryFrames = new int[]{1966866433, 1966866434, 1966866435, 1966866436, 1966866437, 1966866438, 1966866439, 1966866440, 1966866441};
            cutterFireballStartup.frameCount = cutterFireballStartup.primaryFrames.length;
            cutterFireballStartup.secondaryFrames = new int[cutterFireballStartup.frameCount];
            java.util.Arrays.fill(cutterFireballStartup.secondaryFrames, -1);
            if (cutterFireballStartup.animatingPrecedence == -1) cutterFireballStartup.animatingPrecedence = cutterFireballStartup.interleaveOrder == null ? 0 : 2;
            if (cutterFireballStartup.priority == -1) cutterFireballStartup.priority = cutterFireballStartup.interleaveOrder == null ? 0 : 2;
            Animation.animations[10171] = cutterFireballStartup;

            Animation ultimateStartup = constructor.newInstance();
            ultimateStartup.forcedPriority = 6;
            ultimateStartup.interleaveOrder = new int[]{1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
            ultimateStartup.replayMode = 1;
            // Ten durations pair with ten frames here.
            ultimateStartup.durations = new int[]{2, 2, 3, 7, 3, 2, 1, 5, 2, 2};
            ultimateStartup.primaryFrames = new int[]{1966997505, 1966997506, 1966997507, 1966997508, 1966997509, 1966997510, 1966997511, 1966997512, 1966997513, 1966997514};
            ultimateStartup.frameCount = ultimateStartup.primaryFrames.length;
            ultimateStartup.secondaryFrames = new int[ultimateStartup.frameCount];
            java.util.Arrays.fill(ultimateStartup.secondaryFrames, -1);
            if (ultimateStartup.animatingPrecedence == -1) ultimateStartup.animatingPrecedence = ultimateStartup.interleaveOrder == null ? 0 : 2;
            if (ultimateStartup.priority == -1) ultimateStartup.priority = ultimateStartup.interleaveOrder == null ? 0 : 2;
            Animation.animations[10172] = ultimateStartup;

            Animation ultimateFinish = constructor.newInstance();
            ultimateFinish.forcedPriority = 6;
            ultimateFinish.interleaveOrder = new int[]{1, 2, 9, 11, 13, 15, 17, 19, 37, 39, 41, 43, 45, 168, 169, 171, 172, 174, 175, 177, 178, 180, 181, 183, 184, 186, 188, 189, 191, 192, 197, 198, 199, 205, 207, 208, 219, 220, 221, 222, 9999999};
            ultimateFinish.stretches = true;
            ultimateFinish.durations = new int[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
            ultimateFinish.primaryFrames = new int[]{1967063041, 1967063042, 1967063043, 1967063044, 1967063045, 1967063046, 1967063047, 1967063048, 1967063049, 1967063050, 1967063051, 1967063052, 1967063053, 1967063054, 1967063055};
            ultimateFinish.frameCount = ultimateFinish.primaryFrames.length;
            ultimateFinish.secondaryFrames = new int[ultimateFinish.frameCount];
            java.util.Arrays.fill(ultimateFinish.secondaryFrames, -1);
            if (ultimateFinish.animatingPrecedence == -1) ultimateFinish.animatingPrecedence = ultimateFinish.interleaveOrder == null ? 0 : 2;
            if (ultimateFinish.priority == -1) ultimateFinish.priority = ultimateFinish.interleaveOrder == null ? 0 : 2;
            Animation.animations[10173] = ultimateFinish;

            Animation impact = constructor.newInstance();
            // Durations differ per frame but still number eight, one per primary frame.
            impact.durations = new int[]{5, 4, 4, 4, 5, 4, 4, 4};
            impact.primaryFrames = new int[]{1966800897, 1966800898, 1966800899, 1966800900, 1966800901, 1966800902, 1966800903, 1966800904};
            impact.frameCount = impact.primaryFrames.length;
            impact.secondaryFrames = new int[impact.frameCount];
            java.util.Arrays.fill(impact.secondaryFrames, -1);
            if (impact.animatingPrecedence == -1) impact.animatingPrecedence = impact.interleaveOrder == null ? 0 : 2;
            if (impact.priority == -1) impact.priority = impact.interleaveOrder == null ? 0 : 2;
            // This is the slot that required the resize at the top of install.
            Animation.animations[11170] = impact;

            // When the frame table does not exist yet, frame loading is skipped and installFrames
            // must be run later.
            if (Frame.animationlist != null) installFrames();
        } catch (Exception e) { throw new IllegalStateException("Soulreaper animations could not load", e); }
    }

    /**
     * Returns without doing anything until Frame.animationlist exists, then grows it to 30017
     * entries so archive 30016 fits and loads the archives in array order; an error in one stops
     * the rest.
     */
    public static void installFrames() {
        if (Frame.animationlist == null) return;
        if (Frame.animationlist.length <= 30016) Frame.animationlist = Arrays.copyOf(Frame.animationlist, 30017);
        for (int archive : ARCHIVES) load(archive);
    }

    private static void load(int archive) {
        // try-with-resources closes the resource stream whether parsing succeeds or throws.
        try (InputStream raw = SoulreaperAnimations.class.getResourceAsStream("/soulreaper/frames-" + archive + ".bin")) {
            if (raw == null) throw new IOException("Missing frame archive " + archive);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads the whole resource into memory in 8192-byte chunks, since both the header
            // parser and the record stream need the full byte array.
            for (int read; (read = raw.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
            byte[] data = buffer.toByteArray();
            // FrameBase reads the header from this buffer, and the buffer's currentPosition
            // afterwards marks where the frame records begin.
            Buffer header = new Buffer(data);
            FrameBase base = new FrameBase(header);
            // The record stream covers only the bytes after the header, so it starts exactly at
            // the first record.
            DataInputStream records = new DataInputStream(new ByteArrayInputStream(data, header.currentPosition, data.length - header.currentPosition));
            int count = records.readUnsignedShort();
            // Starts with max(3, count*3) slots, for example 15 for a count of 5; an id of 20 then
            // grows the array to 21, and slots that no record fills stay null.
            Frame[] frames = new Frame[Math.max(3, count * 3)];
            for (int index = 0; index < count; index++) {
                // Each record is an unsigned id, an unsigned transform count, then per transform
                // an unsigned index and three signed shorts for X, Y and Z.
                int id = records.readUnsignedShort();
                int length = records.readUnsignedShort();
                if (id >= frames.length) frames = Arrays.copyOf(frames, id + 1);
                Frame frame = new Frame();
                frame.base = base;
                frame.transformationCount = length;
                frame.transformationIndices = new int[length];
                frame.transformX = new int[length];
                frame.transformY = new int[length];
                frame.transformZ = new int[length];
                for (int transform = 0; transform < length; transform++) {
                    frame.transformationIndices[transform] = records.readUnsignedShort();
                    frame.transformX[transform] = records.readShort();
                    frame.transformY[transform] = records.readShort();
                    frame.transformZ[transform] = records.readShort();
                }
                // A repeated id replaces the frame stored earlier under it.
                frames[id] = frame;
            }
            // Any bytes left after the counted records mean the archive is malformed, so its
            // length must match the records exactly.
            if (records.available() != 0) throw new IOException("Trailing frame data");
            // The frames are stored only after the whole archive parses, so a failed archive
            // leaves its slot unchanged.
            Frame.animationlist[archive] = frames;
        } catch (IOException e) { throw new IllegalStateException("Soulreaper frames could not load", e); }
    }
}
