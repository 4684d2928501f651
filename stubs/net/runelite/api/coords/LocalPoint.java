// Stand-in for the RuneLite API LocalPoint class (external, not available): scene position in 1/128 tile units.
package net.runelite.api.coords;

public final class LocalPoint {
    private final int x, y;

    public LocalPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The centre of a scene tile: tile 10 gives 10 * 128 + 64 = 1344. */
    public static LocalPoint fromScene(int sceneX, int sceneY) {
        return new LocalPoint((sceneX << 7) + 64, (sceneY << 7) + 64);
    }

    public int getX() { return x; }

    public int getY() { return y; }
}
