// Stand-in of net.minecraft.core.Direction for the mod's build and run; not the game's code.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public enum Direction {
    DOWN(1, -1, Axis.Y, 0, -1, 0),
    UP(0, -1, Axis.Y, 0, 1, 0),
    NORTH(3, 2, Axis.Z, 0, 0, -1),
    SOUTH(2, 0, Axis.Z, 0, 0, 1),
    WEST(5, 1, Axis.X, -1, 0, 0),
    EAST(4, 3, Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int opposite;
    private final int data2d;
    private final Axis axis;
    private final int stepX, stepY, stepZ;

    Direction(int opposite, int data2d, Axis axis, int stepX, int stepY, int stepZ) {
        this.opposite = opposite;
        this.data2d = data2d;
        this.axis = axis;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public Direction m_122424_() { return values()[opposite]; }
    public int m_122416_() { return data2d; }
    public Axis m_122434_() { return axis; }
    public int m_122429_() { return stepX; }
    public int m_122430_() { return stepY; }
    public int m_122431_() { return stepZ; }

    /** The horizontal direction an entity with this yaw (degrees) faces. */
    public static Direction m_122364_(double yRot) { return BY_2D[(int) Math.floor(yRot / 90.0 + 0.5) & 3]; }

    @Override
    public String toString() { return name().toLowerCase(Locale.ROOT); }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }

    public enum Axis {
        X, Y, Z;

        public boolean m_122478_() { return this != Y; }
    }
}
