/*
 * Builds the fixed outlines for the three sort icons (ADDED, PRICE, TRADES) as lists of Shapes in
 * polar form: a center, an optional hole radius around it, and rays given as a unit direction plus
 * a distance from that center. Circles and the tag are sampled at 96 evenly spaced angles. Rounded
 * rectangles trace each corner arc and turn every outline point back into direction and distance.
 * Capsules and the tag are then moved by rotate, which turns both the center and every ray
 * direction while keeping ray lengths. color picks the tint through ThemePalette and lowers its
 * alpha when disabled.
 */
package dev.valnerio.client.widget;

import dev.valnerio.client.theme.ThemePalette;

import java.util.ArrayList;
import java.util.List;

final class SortIconGeometry {
    /**
     * Number of evenly spaced rays for the circle and the tag outline, one ray every 3.75 degrees.
     */
    private static final int POINTS = 96;
    /**
     * A ring of outer radius 5.8 with a 4.15 hole, plus two rounded strokes from the center, one
     * to (0, -2.75) and one to (2.2, 1.2).
     */
    static final List<Shape> ADDED = List.of(
            circle(0, 0, 5.8F, 4.15F),
            capsule(0, 0, 0, -2.75F, 1.4F),
            capsule(0, 0, 2.2F, 1.2F, 1.4F));
    static final List<Shape> PRICE = List.of(tag());
    /**
     * Three bars 2.6 wide whose lower edges line up: y plus half the height is 3 + 2.1, 1.5 + 3.6
     * and 0 + 5.1, all 5.1.
     */
    static final List<Shape> TRADES = List.of(
            rectangle(-3.9F, 3, 2.6F, 4.2F, .55F),
            rectangle(0, 1.5F, 2.6F, 7.2F, .55F),
            rectangle(3.9F, 0, 2.6F, 10.2F, .55F));

    private SortIconGeometry() {
    }

    static int color(int accent, boolean enabled) {
        // Only the RGB part of the mapped color is kept so the alpha can be replaced below; 0x66
        // is 102 of 255 for the disabled case.
        int rgb = ThemePalette.map(0xFF16C8E5, accent, 100) & 0xFFFFFF;
        return (enabled ? 0xFF000000 : 0x66000000) | rgb;
    }

    private static Shape circle(float x, float y, float outerRadius, float innerRadius) {
        var points = new ArrayList<Point>(POINTS);
        for (int index = 0; index < POINTS; index++) {
            // Every ray has the same length, so the outline is a circle of outerRadius and
            // innerRadius becomes the hole.
            double angle = Math.PI * 2 * index / POINTS;
            points.add(new Point((float) Math.cos(angle), (float) Math.sin(angle), outerRadius));
        }
        return new Shape(x, y, innerRadius, List.copyOf(points));
    }

    private static Shape capsule(float startX, float startY, float endX, float endY, float thickness) {
        // A fully rounded bar along the x axis covers the segment plus half the thickness at each
        // end, then is turned by the segment's angle and centered on its midpoint; for (0, 0) to
        // (0, -2.75) with 1.4 that is a 4.15 by 1.4 bar, angle -pi/2, center (0, -1.375).
        float length = (float) Math.hypot(endX - startX, endY - startY);
        double angle = Math.atan2(endY - startY, endX - startX);
        return rotate(rectangle(0, 0, length + thickness, thickness, thickness / 2),
                angle, (startX + endX) / 2, (startY + endY) / 2);
    }

    private static Shape rectangle(float x, float y, float width, float height, float radius) {
        var points = new ArrayList<Point>();
        for (int corner = 0; corner < 4; corner++) {
            // Corners 0 to 3 go around as (+,+), (-,+), (-,-), (+,-), and corner k sweeps its arc
            // from k times 90 degrees, so the points form one continuous loop.
            float centerX = (corner == 0 || corner == 3 ? 1 : -1) * (width / 2 - radius);
            float centerY = (corner < 2 ? 1 : -1) * (height / 2 - radius);
            // Thirteen samples per corner, both ends included, give 52 points.
            for (int step = 0; step <= 12; step++) {
                double angle = Math.PI / 2 * (corner + step / 12.0);
                float pointX = centerX + radius * (float) Math.cos(angle);
                float pointY = centerY + radius * (float) Math.sin(angle);
                // Each outline point is stored as its unit direction from the center and its
                // distance.
                float outerRadius = (float) Math.hypot(pointX, pointY);
                points.add(new Point(pointX / outerRadius, pointY / outerRadius, outerRadius));
            }
        }
        return new Shape(x, y, 0, List.copyOf(points));
    }

    /**
     * The five-point outline is sampled from (cutX, 0) inside it: for each of the 96 directions
     * the ray is tested against every edge and the closest hit becomes the ray's length.
     */
    private static Shape tag() {
        float cutX = 2.1F;
        float[][] points = {{-5.5F, -3.3F}, {2.2F, -3.3F}, {5.5F, 0}, {2.2F, 3.3F}, {-5.5F, 3.3F}};
        var rays = new ArrayList<Point>(POINTS);
        for (int index = 0; index < POINTS; index++) {
            double angle = Math.PI * 2 * index / POINTS;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float nearest = Float.POSITIVE_INFINITY;
            for (int edge = 0; edge < points.length; edge++) {
                float[] start = points[edge];
                float[] end = points[(edge + 1) % points.length];
                float edgeX = end[0] - start[0], edgeY = end[1] - start[1];
                // Solves origin + ray * direction = start + position * edge by Cramer's rule; a
                // near-zero determinant means the ray runs parallel to the edge, which is skipped.
                float determinant = cos * edgeY - sin * edgeX;
                if (Math.abs(determinant) < 1.0e-5F) continue;
                float ray = ((start[0] - cutX) * edgeY - start[1] * edgeX) / determinant;
                float position = ((start[0] - cutX) * sin - start[1] * cos) / determinant;
                // A hit counts only in front of the origin and between the edge's endpoints.
                if (ray > 0 && position >= 0 && position <= 1) nearest = Math.min(nearest, ray);
            }
            rays.add(new Point(cos, sin, nearest));
        }
        // The 0.8 hole sits at the sampling point; rotating by -pi/4 takes the center (2.1, 0) to
        // about (1.485, -1.485), and the shift puts it near (2.635, -2.635).
        return rotate(new Shape(cutX, 0, 0.8F, List.copyOf(rays)), -Math.PI / 4, 1.15F, -1.15F);
    }

    private static Shape rotate(Shape source, double radians, float dx, float dy) {
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        // The offset is added after the center is rotated, and each ray direction is turned by the
        // same angle while its length is kept.
        return new Shape(dx + source.x * cos - source.y * sin,
                dy + source.x * sin + source.y * cos, source.hole,
                source.points.stream().map(point -> new Point(
                        point.cos * cos - point.sin * sin,
                        point.cos * sin + point.sin * cos,
                        point.radius)).toList());
    }

    record Point(float cos, float sin, float radius) {
    }

    record Shape(float x, float y, float hole, List<Point> points) {
    }
}
