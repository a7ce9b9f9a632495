package dev.valnerio.client.theme;

/** Shared rounded-rectangle math used by both colored quads and clipped image quads. */
final class RoundedGeometry {
    /** Four corners times nine points gives an 8-segment arc per corner. */
    static final int POINTS = 36;

    private static final float[] COS = new float[POINTS];
    private static final float[] SIN = new float[POINTS];

    static {
        for (int i = 0; i < POINTS; i++) {
            // Index i runs corner by corner: i / 9 picks a quarter starting at -90 degrees, and i
            // % 9 steps 11.25 degrees within it, so i = 10 gives 0 + 11.25 = 11.25 degrees.
            double angle = Math.toRadians(-90 + (i / 9) * 90 + (i % 9) * 90.0 / 8.0);
            COS[i] = (float) Math.cos(angle);
            SIN[i] = (float) Math.sin(angle);
        }
    }

    private RoundedGeometry() {}

    static float radius(float width, float height, float requested) {
        // Clamps the radius into 0 to half the shorter side, so opposite arcs meet at most and
        // never overlap; a 20 by 8 box caps any radius at 4.
        return Math.max(0, Math.min(requested, Math.min(width, height) / 2f));
    }

    static float x(float width, float radius, int index) {
        // Corners 0 and 1 lie on the right edge, 2 and 3 on the left.
        return (index / 9 < 2 ? width - radius : radius) + COS[index] * radius;
    }

    static float y(float height, float radius, int index) {
        int corner = index / 9;
        // Corners 1 and 2 lie on the bottom edge, 0 and 3 on the top.
        return (corner == 1 || corner == 2 ? height - radius : radius) + SIN[index] * radius;
    }
}
