package dev.valnerio.stock.client;

import dev.valnerio.client.theme.UiTheme;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Animates the opening and closing of the stock screen: the parent's frame
 * grows to fill the window while the parent fades under a cover, then the
 * stock screen's regions are revealed one after another. Closing runs the
 * same path backwards, over a shorter time.
 */
public final class StockTransition {
    public static final long OPEN_MILLIS = 300;
    public static final long CLOSE_MILLIS = 220;

    /** Progress below which the parent shows, and from which the stock screen shows. */
    private static final double PARENT_END = 0.18;
    private static final double STOCK_START = 0.52;

    private long started;
    private long duration;
    // A close starts from wherever the progress currently is, so closing
    // mid-open never jumps.
    private double from = 1;
    private double to = 1;

    /** Starts at 0 and runs to 1. */
    public void open(long now) {
        from = 0;
        to = 1;
        started = now;
        duration = OPEN_MILLIS;
    }

    /** Starts at the current value and runs to 0, with the time scaled to the distance left. */
    public void close(long now) {
        // A repeated close would restart the timer from the current value and slow the close down.
        if (closing()) return;
        from = progress(now);
        to = 0;
        started = now;
        // The close time scales with the distance left. Example: closing at progress 0.5 takes 110
        // ms; at 0 it takes none, and progress returns 0 at once.
        duration = Math.round(CLOSE_MILLIS * from);
    }

    public boolean closing() {
        return to == 0;
    }

    public boolean active(long now) {
        // Once from equals to, nothing is animating, whatever the timer says.
        return from != to && elapsed(now) < duration;
    }

    /** Whether a close has fully finished and the screen should actually close. */
    public boolean finishedClosing(long now) {
        return closing() && !active(now);
    }

    public void finish() {
        to = 1;
        from = 1;
        duration = 0;
    }

    double progress(long now) {
        // Zero duration returns the target directly, which also keeps the division below from
        // dividing by zero.
        if (duration == 0 || elapsed(now) >= duration) return to;
        return from + (to - from) * elapsed(now) / duration;
    }

    private long elapsed(long now) {
        // A clock earlier than the start counts as no time elapsed, so progress never runs
        // backwards past from.
        return now <= started ? 0 : now - started;
    }

    /** The morphing frame: the parent rect grows to fill the screen. */
    static StockLayout.Rect frame(StockLayout.Rect source, int screenWidth, int screenHeight,
                                  double progress) {
        // The frame grows over progress 0.04 to 0.52, so it is full size exactly when the stock
        // screen first shows.
        double eased = ease(segment(progress, 0.04, STOCK_START));
        int left = clamp((int) Math.round(source.x() * (1 - eased)), 0, screenWidth);
        int top = clamp((int) Math.round(source.y() * (1 - eased)), 0, screenHeight);
        // Right and bottom are clamped to at least left and top, so the width and height are never
        // negative.
        int right = clamp((int) Math.round(source.right() + (screenWidth - source.right()) * eased), left,
                screenWidth);
        int bottom = clamp((int) Math.round(source.bottom() + (screenHeight - source.bottom()) * eased), top,
                screenHeight);
        return new StockLayout.Rect(left, top, right - left, bottom - top);
    }

    /**
     * Draws the transition and returns whether it drew anything; when no
     * animation is running and the screen is not closing it draws nothing.
     */
    public boolean render(GuiGraphics graphics, StockLayout.Rect source, int width, int height,
                          StockLayout layout, long now, Runnable renderParent, Runnable renderStock) {
        // A finished close keeps drawing the cover, so nothing flashes before the screen closes.
        if (!active(now) && !closing()) return false;
        double progress = progress(now);

        // Flush the pending draws so the parent and the covers layer in order.
        graphics.m_280262_();
        graphics.m_280246_(1, 1, 1, 1);
        StockLayout.Rect rect = frame(source, width, height, progress);
        if (showsParent(progress)) {
            renderParent.run();
            // Flush the parent's draws before the cover goes over them.
            graphics.m_280262_();
            // The cover fades in over 0 to 0.18 and is fully opaque when the parent stops showing.
            cover(graphics, rect, ease(segment(progress, 0, PARENT_END)));
        } else if (!showsStock(progress)) {
            // Between the two phases neither screen shows: dim the window and
            // cover the frame.
            graphics.m_280509_(0, 0, width, height, 0xA0101010);
            cover(graphics, rect, 1);
        } else {
            renderStock.run();
            graphics.m_280262_();
            // Covers fade out region by region, each a little later than the
            // last, revealing the stock screen behind them.
            int body = layout.body().y();
            // Each region's delay grows by 0.04; the last region starts at 0.64 and is fully shown
            // at 1.0.
            cover(graphics, new StockLayout.Rect(0, 0, width, body), 1 - reveal(progress, 0));
            if (layout.wide()) {
                int listEnd = layout.chart().x();
                int chartEnd = layout.ticket().x();
                cover(graphics, new StockLayout.Rect(0, body, listEnd, height - body),
                        1 - reveal(progress, 0.04));
                cover(graphics, new StockLayout.Rect(listEnd, body, chartEnd - listEnd, height - body),
                        1 - reveal(progress, 0.08));
                cover(graphics, new StockLayout.Rect(chartEnd, body, width - chartEnd, height - body),
                        1 - reveal(progress, 0.12));
            } else {
                cover(graphics, new StockLayout.Rect(0, body, width, height - body),
                        1 - reveal(progress, 0.08));
            }
        }
        edge(graphics, rect, progress);
        // Reset the shader colour so tinting does not leak into later draws.
        graphics.m_280246_(1, 1, 1, 1);
        graphics.m_280262_();
        return true;
    }

    static boolean showsParent(double progress) {
        return progress < PARENT_END;
    }

    /** The boundary is inclusive. */
    static boolean showsStock(double progress) {
        return progress >= STOCK_START;
    }

    /** The frame's corner radius shrinks from 8 to square as the frame grows. */
    static float cornerRadius(double progress) {
        return (float) (8.0 * (1 - ease(segment(progress, 0.04, STOCK_START))));
    }

    /** Content dissolve: a fixed slice of the span, delayed per region, eased. */
    private static double reveal(double progress, double delay) {
        double start = STOCK_START + delay;
        return ease(segment(progress, start, 0.88 + delay));
    }

    private static void cover(GuiGraphics graphics, StockLayout.Rect rect, double opacity) {
        // Opacity is clamped to 0..1 first, so eased values just outside the range cannot wrap the
        // alpha bits.
        int alpha = (int) Math.round(255 * Math.max(0, Math.min(1, opacity)));
        // A fully clear cover is skipped and costs nothing.
        if (alpha == 0) return;
        graphics.m_280168_().m_85836_();
        try {
            // Lift the cover to z 400 so it draws over the screen content underneath.
            graphics.m_280168_().m_252880_(0, 0, 400);
            int color = (UiTheme.color(0xFF081822) & 0xFFFFFF) | (alpha << 24);
            graphics.m_280509_(rect.x(), rect.y(), rect.right(), rect.bottom(), color);
            graphics.m_280262_();
        } finally {
            // Pop in finally, so the pose stack stays balanced even if drawing throws.
            graphics.m_280168_().m_85849_();
        }
    }

    private static void edge(GuiGraphics graphics, StockLayout.Rect rect, double progress) {
        double emphasis = Math.max(0, Math.min(1, progress));
        // The outline is brightest halfway through (alpha 180 at 0.5) and invisible at 0 and 1.
        int alpha = (int) Math.round(180 * Math.sin(Math.PI * emphasis));
        if (alpha == 0) return;
        float radius = UiTheme.rounded() ? cornerRadius(emphasis) : 0;
        if (UiTheme.rounded()) {
            UiTheme.outline(graphics, rect.x(), rect.y(), rect.width(), rect.height(),
                    (alpha << 24) | 0x4EDDEB, radius);
        } else {
            int color = UiTheme.color((alpha << 24) | 0x4EDDEB);
            graphics.m_280509_(rect.x(), rect.y(), rect.right(), rect.y() + 1, color);
            graphics.m_280509_(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), color);
            graphics.m_280509_(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), color);
            graphics.m_280509_(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), color);
        }
        int length = Math.max(8, rect.width() / 5);
        // The highlight runs from fully left of the frame at 0 to fully right at 1; left and right
        // clip it to the frame.
        int travel = rect.x() - length + (int) Math.round((rect.width() + length) * emphasis);
        int left = Math.max(rect.x(), travel);
        int right = Math.min(rect.right(), travel + length);
        if (UiTheme.rounded()) {
            // Sweep along the top and bottom edges only, kept clear of the
            // rounded corners.
            int inset = (int) Math.ceil(radius);
            left = Math.max(rect.x() + inset, left);
            right = Math.min(rect.right() - inset, right);
            if (right > left) {
                // The sweep is 50 alpha brighter than the outline, capped at 255.
                int color = (Math.min(255, alpha + 50) << 24) | 0x4EDDEB;
                UiTheme.fill(graphics, left, rect.y(), right - left, 2, color, 1);
                // The bottom sweep mirrors the top, so it runs the opposite way around the frame.
                UiTheme.fill(graphics, rect.x() + rect.right() - right, rect.bottom() - 2,
                        right - left, 2, color, 1);
            }
            return;
        }
        int color = UiTheme.color((Math.min(255, alpha + 50) << 24) | 0x4EDDEB);
        graphics.m_280509_(left, rect.y(), right, rect.y() + 2, color);
        graphics.m_280509_(rect.x() + rect.right() - right, rect.bottom() - 2,
                rect.x() + rect.right() - left, rect.bottom(), color);
    }

    private static double segment(double value, double start, double end) {
        // Maps the progress onto 0..1 within the window; outside it, the value holds at 0 or 1.
        return Math.max(0, Math.min(1, (value - start) / (end - start)));
    }

    private static double ease(double value) {
        // Smoothstep: 0 and 1 stay fixed, with zero slope at both ends. Example: 0.25 gives
        // 0.15625.
        return value * value * (3 - 2 * value);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
