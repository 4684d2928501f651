package com.bribevex.cache.anim;

import com.bribevex.io.Buffer;

/**
 * A frame skeleton: per group a transformation type (0 origin, 1 translate, 2 rotate, 3 scale,
 * 5 alpha) and the vertex labels (or, for alpha, face labels) it moves. Bytes, big-endian as the
 * content writers build them: u16 count, count × u16 type, count × u16 label count, then each
 * group's labels as u16. Reading starts at buffer.currentPosition and leaves it after the base.
 */
public class FrameBase {
    public int[] transformationType;
    public int[][] skinList;

    public FrameBase(Buffer buffer) {
        int count = u16(buffer);
        transformationType = new int[count];
        skinList = new int[count][];
        for (int i = 0; i < count; i++) transformationType[i] = u16(buffer);
        for (int i = 0; i < count; i++) skinList[i] = new int[u16(buffer)];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < skinList[i].length; j++) skinList[i][j] = u16(buffer);
    }

    private static int u16(Buffer buffer) {
        byte[] data = buffer.payload;
        int position = buffer.currentPosition;
        if (position + 2 > data.length) throw new IllegalArgumentException("Frame base truncated at " + position);
        buffer.currentPosition = position + 2;
        return (data[position] & 255) << 8 | data[position + 1] & 255;
    }
}
