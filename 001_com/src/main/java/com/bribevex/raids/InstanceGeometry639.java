/*
 * Maps an object's tile position inside an 8×8 chunk after the chunk is turned by rotation quarter
 * turns. It uses the object's footprint so the far edge stays inside the chunk, and an odd
 * objectRotation swaps sizeX and sizeY. Example: rotation 2, x 1 and width 2 give objectX = 8 - 1
 * - 2 = 5.
 */
package com.bribevex.raids;

/** Rotates object positions within an 8x8 instance chunk. */
public final class InstanceGeometry639 {
    private InstanceGeometry639() {}

    public static int objectX(int rotation, int sizeY, int x, int y, int sizeX, int objectRotation) {
        int width = (objectRotation & 1) == 0 ? sizeX : sizeY;
        int depth = (objectRotation & 1) == 0 ? sizeY : sizeX;
        switch (rotation & 3) {
            case 0:
                return x;
            case 1:
                return y;
            case 2:
                return 8 - x - width;
            default:
                return 8 - y - depth;
        }
    }

    /**
     * Takes its parameters in a different order from objectX, so each call must follow its own
     * method's signature.
     */
    public static int objectY(int y, int sizeY, int rotation, int sizeX, int x, int objectRotation) {
        int width = (objectRotation & 1) == 0 ? sizeX : sizeY;
        int depth = (objectRotation & 1) == 0 ? sizeY : sizeX;
        switch (rotation & 3) {
            case 0:
                return y;
            case 1:
                return 8 - x - width;
            case 2:
                return 8 - y - depth;
            default:
                return x;
        }
    }
}
