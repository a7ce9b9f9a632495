/*
 * Tracks progress from 0 to 1 while the settings view opens and back to 0 while it closes, timing
 * from the first sample after open. Starts idle at 1, and also supplies the eased curve and wipe
 * radius.
 */
package dev.valnerio.client.screen;

final class SettingsTransition {
    static final long OPEN_MILLIS = 500;
    static final long CLOSE_MILLIS = 360;

    private long started;
    private long duration;
    private double from;
    private double target = 1.0;
    private boolean sampled;
    private boolean finished = true;

    void open(boolean animated) {
        from = 0.0;
        target = 1.0;
        duration = animated ? OPEN_MILLIS : 0L;
        sampled = false;
        finished = duration == 0L;
    }

    double sample(long now) {
        if (!sampled) {
            sampled = true;
            started = now;
        }
        double progress = progress(now);
        if (progress == target) {
            finished = true;
        }
        return progress;
    }

    void close(long now, boolean animated) {
        if (closing()) {
            return;
        }
        from = sample(now);
        target = 0.0;
        // Closing time scales with how open the view was: from 0.5 gives round(360 × 0.5) = 180
        // ms.
        duration = animated ? Math.round(CLOSE_MILLIS * from) : 0L;
        started = now;
        finished = duration == 0L;
    }

    boolean closing() {
        return target == 0.0;
    }

    boolean active(long now) {
        return !finished && (!sampled || progress(now) != target);
    }

    boolean finishedClosing(long now) {
        return closing() && !active(now);
    }

    void finish() {
        finished = true;
    }

    private double progress(long now) {
        if (finished || duration == 0L) {
            return target;
        }
        double completed = Math.max(0.0, Math.min(1.0, (double) (now - started) / duration));
        return completed == 1.0 ? target : from + (target - from) * completed;
    }

    /**
     * Smootherstep 6t⁵ − 15t⁴ + 10t³ on clamped input: 0.5 maps to 0.5, and the slope is zero at
     * both ends.
     */
    static double eased(double progress) {
        double clamped = Math.max(0.0, Math.min(1.0, progress));
        return clamped * clamped * clamped * (clamped * (clamped * 6.0 - 15.0) + 10.0);
    }

    static final double FEATHER = 0.008;

    static double radius(double progress) {
        // √2 lets the quarter ellipse reach the far corner of the bounds, and the added feather
        // lets its faded band clear it too.
        return (Math.sqrt(2.0) + FEATHER) * eased(progress);
    }
}
