// Stand-in for the RuneLite API Point class (external, not available).
package net.runelite.api;

public final class Point {
    private final int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() { return x; }

    public int getY() { return y; }
}
