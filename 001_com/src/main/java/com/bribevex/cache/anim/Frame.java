package com.bribevex.cache.anim;

import com.bribevex.Cosmetics334;
import com.bribevex.GodwarsAssets348;
import com.bribevex.expansion.Novelty469;
import com.bribevex.expansion.NpcAssets443;
import com.bribevex.io.Buffer;
import com.bribevex.raids.ChambersAssets639;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One animation frame: per transform a FrameBase group index and x/y/z values. Frames live in
 * animationlist[group][index]; a frame id is group << 16 | index.
 */
public class Frame {
    public static Frame[][] animationlist;
    private static final Set<Integer> failedGroups = new HashSet<>();
    public FrameBase base;
    public int transformationCount;
    public int[] transformationIndices;
    public int[] transformX;
    public int[] transformY;
    public int[] transformZ;

    public Frame() {}

    /**
     * Loads a frame archive into animationlist[group]: a FrameBase, then u16 record count and per
     * record u16 frame index, u16 transform count, count × (u16 group index, s32 x, y, z); nothing
     * after. (The same layout the content archive readers parse.)
     */
    public static void load(int group, byte[] data) {
        try {
            Buffer buffer = new Buffer(data);
            FrameBase base = new FrameBase(buffer);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, buffer.currentPosition,
                    data.length - buffer.currentPosition));
            int records = in.readUnsignedShort();
            Frame[] frames = new Frame[1];
            for (int i = 0; i < records; i++) {
                int index = in.readUnsignedShort();
                int count = in.readUnsignedShort();
                if (index >= frames.length) frames = Arrays.copyOf(frames, index + 1);
                Frame frame = new Frame();
                frame.base = base;
                frame.transformationCount = count;
                frame.transformationIndices = new int[count];
                frame.transformX = new int[count];
                frame.transformY = new int[count];
                frame.transformZ = new int[count];
                for (int j = 0; j < count; j++) {
                    frame.transformationIndices[j] = in.readUnsignedShort();
                    frame.transformX[j] = in.readInt();
                    frame.transformY[j] = in.readInt();
                    frame.transformZ[j] = in.readInt();
                }
                frames[index] = frame;
            }
            if (in.available() != 0) throw new IOException("trailing frame data");
            if (animationlist == null) animationlist = new Frame[group + 1][];
            else if (animationlist.length <= group) animationlist = Arrays.copyOf(animationlist, group + 1);
            animationlist[group] = frames;
        } catch (IOException e) {
            throw new IllegalStateException("Frame archive " + group, e);
        }
    }

    /**
     * Frame lookup: the content loaders get the id first (each loads only its own groups), then
     * the table is read. A loader whose resource fails is reported once and its frames stay null.
     */
    public static Frame lookup(int id) {
        if (id == -1 || animationlist == null) return null;
        int group = id >>> 16, index = id & 0xffff;
        try {
            Cosmetics334.frame(id);
            GodwarsAssets348.frames(id);
            if (group >= animationlist.length || animationlist[group] == null) NpcAssets443.frames(id);
            Frame chambers = ChambersAssets639.frames(id);
            if (chambers != null) return chambers;
            Novelty469.frames(id);
        } catch (RuntimeException e) {
            if (failedGroups.add(group)) System.out.println("Frame group " + group + " unavailable: " + e);
            return null;
        }
        if (group >= animationlist.length) return null;
        Frame[] frames = animationlist[group];
        return frames == null || index >= frames.length ? null : frames[index];
    }
}
