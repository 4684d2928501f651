// Stand-in for the RuneLite API Angle class (external, not available): an orientation in 2048 steps per turn.
package net.runelite.api.coords;

public final class Angle {
    private final int angle;

    public Angle(int angle) {
        this.angle = angle;
    }

    public int getAngle() { return angle; }
}
