/*
 * Times the open and close animation of the terminal view and turns its progress into shapes: a
 * centred shell that widens and then grows taller, a reveal area, content opacity and glow
 * strength. The shape helpers map progress onto the 480 ms opening timeline, so closing plays the
 * same phases backwards.
 */
package dev.valnerio.client.screen;

final class TerminalTransition {
    static final long OPEN_MILLIS = 480;
    static final long CLOSE_MILLIS = 300;

    private boolean initialized;
    private boolean sampled;
    private long started;
    private long duration = OPEN_MILLIS;
    private double from;
    private double to = 1.0;
    private boolean finished;

    void init(boolean animated) {
        // A repeated init, or any unanimated one, jumps to the end; only the first animated init
        // leaves the opening to start at the next sample.
        if (initialized || !animated) {
            finish();
        }
        initialized = true;
    }

    double sample(long now) {
        if (!sampled) {
            sampled = true;
            started = now;
        }
        double value = progress(now);
        if (value == to) {
            finished = true;
        }
        return value;
    }

    void close(long now, boolean animated) {
        if (to == 0.0) {
            return;
        }
        // Without a prior sample the close starts from 0, so its duration is 0 and it finishes at
        // once.
        from = sampled ? sample(now) : 0.0;
        to = 0.0;
        // Close time scales with openness: from 0.5 gives round(300 × 0.5) = 150 ms.
        duration = animated ? Math.round(CLOSE_MILLIS * from) : 0;
        started = now;
        sampled = true;
        finished = duration == 0;
    }

    boolean closing() {
        return to == 0.0;
    }

    boolean active(long now) {
        return !finished && (!sampled || progress(now) != to);
    }

    boolean blocksInput(long now) {
        return closing() || active(now);
    }

    boolean finishedClosing(long now) {
        return closing() && !active(now);
    }

    void finish() {
        finished = true;
    }

    private double progress(long now) {
        if (finished || duration == 0) {
            return to;
        }
        // Before the start time progress holds at from.
        if (now <= started) {
            return from;
        }
        double completed = Math.min(1.0, (double) (now - started) / duration);
        return completed == 1.0 ? to : from + (to - from) * completed;
    }

    static double contentOpacity(double progress) {
        return phase(progress, 210, 370);
    }

    /**
     * sin² of π·progress: 0 at both ends, 0.5 at 0.25 and 1 at 0.5.
     */
    static double glow(double progress) {
        progress = Math.max(0.0, Math.min(1.0, progress));
        if (progress == 0.0 || progress == 1.0) {
            return 0.0;
        }
        double angle = Math.PI * progress;
        double sine = Math.sin(angle);
        return sine * sine;
    }

    /**
     * Width grows from at most 16 during 0–170 ms of the timeline and height from at most 2 during
     * 60–300 ms, both staying centred in bounds.
     */
    static Rect shell(TradeScreenLayout.Rect bounds, double progress) {
        int initialWidth = Math.min(16, bounds.width());
        int initialHeight = Math.min(2, bounds.height());
        int width = initialWidth
                + (int) Math.round((bounds.width() - initialWidth) * phase(progress, 0, 170));
        int height = initialHeight
                + (int) Math.round((bounds.height() - initialHeight) * phase(progress, 60, 300));
        return centered(bounds, width, height);
    }

    static Rect reveal(TradeScreenLayout.Rect bounds, double progress) {
        Rect shell = shell(bounds, progress);
        // The reveal grows during 210–430 ms but never exceeds the shell height.
        int height = Math.min(shell.height(),
                (int) Math.round(bounds.height() * phase(progress, 210, 430)));
        return centered(bounds, shell.width(), height);
    }

    private static Rect centered(TradeScreenLayout.Rect bounds, int width, int height) {
        // Integer halving puts an odd leftover pixel on the right or bottom side.
        return new Rect(bounds.x() + (bounds.width() - width) / 2,
                bounds.y() + (bounds.height() - height) / 2, width, height);
    }

    /**
     * Converts progress to milliseconds on the opening timeline, normalises it to the window and
     * applies smoothstep. Progress 0.25 is 120 ms, giving 120/170 ≈ 0.706 and 0.706² × (3 − 1.412)
     * ≈ 0.79 for the 0–170 window.
     */
    private static double phase(double progress, int startMillis, int endMillis) {
        double value = Math.max(0.0, Math.min(1.0,
                (progress * OPEN_MILLIS - startMillis) / (endMillis - startMillis)));
        return value * value * (3.0 - 2.0 * value);
    }

    record Rect(int x, int y, int width, int height) {
        Rect {
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Animation rectangles cannot have negative dimensions");
            }
        }

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }
    }
}
