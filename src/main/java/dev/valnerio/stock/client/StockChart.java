/*
 * Draws a stock price chart into a rectangle and reports what the mouse is over. `aggregate` can
 * shrink a bar list by merging consecutive runs. `render` lays out a plot area with a right-hand
 * gutter for price markers, then takes the axis, grid, projected bars and price range from the
 * viewport. It draws gridlines, the reference line, the series, the crosshair, the endpoint and
 * the markers and time labels, and returns tooltip lines with the grid. Series geometry is built
 * by the viewport's `RenderCache` into a `Mesh` of coloured triangles and replayed each frame
 * through a `Painter`, which either records vertices or streams them to a triangle buffer.
 */
package dev.valnerio.stock.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.config.AppearancePreferences;
import dev.valnerio.stock.market.StockBar;
import dev.valnerio.stock.market.StockTradingDay;
import dev.valnerio.value.CurrencyFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

final class StockChart {
    private StockChart() {
    }

    /**
     * Returns `source` itself when it already fits. Otherwise `stride` is the ceiling of
     * size/maximum, and each run of `stride` bars is folded left to right with `merge`. For
     * example, 10 bars with maximum 4 give stride 3 and groups [0-2], [3-5], [6-8], [9], so 4
     * bars. Since stride ≥ size/maximum, the result never exceeds `maximum`. `maximum` must be
     * positive whenever `source` is non-empty.
     */
    static List<StockBar> aggregate(List<StockBar> source, int maximum) {
        if (source.size() <= maximum) {
            return source;
        }
        int stride = (source.size() + maximum - 1) / maximum;
        List<StockBar> bars = new ArrayList<>();
        for (int i = 0; i < source.size(); i += stride) {
            StockBar bar = source.get(i);
            for (int j = i + 1; j < Math.min(source.size(), i + stride); j++) {
                bar = bar.merge(source.get(j));
            }
            bars.add(bar);
        }
        return bars;
    }

    /**
     * `grid` is null only in the empty-history case.
     */
    record Result(List<Component> tooltip, StockTimeGrid grid) {
    }

    /**
     * The tooltip is chosen in this order: a time label under the mouse, then the latest-price
     * marker, then the reference marker, then the bar nearest the mouse. `animationTime` drives
     * only the live pulse.
     */
    static Result render(GuiGraphics g, Font font, StockLayout.Rect bounds, List<StockBar> source,
                         StockChartViewport viewport, int company, int rangeDays,
                         List<StockTradingDay> tradingDays, boolean candles, boolean live,
                         long marketTime, int lineColor, long referencePrice,
                         Component referenceLabel, int mx, int my, long animationTime) {
        String latestLabel = Component.m_237115_("stock.ui.latest_price").getString();
        // The gutter fits the widest of a sample price, the compact form of the largest long, the
        // reference label and the latest label, plus 12 px, clamped to 70..100. A widest text of
        // 50 px gives 62, so the gutter is 70.
        int priceWidth = Math.max(font.m_92895_("$999.99M"), font.m_92895_(CurrencyFormat.compact(Long.MAX_VALUE)));
        int gutter = Math.max(70, Math.min(100, Math.max(priceWidth, Math.max(
                font.m_92852_(referenceLabel), font.m_92895_(latestLabel))) + 12));
        int x = bounds.x() + 4;
        int y = bounds.y() + 4;
        // The plot is inset 4 px and leaves the gutter plus 12 px on the right and 21 px below for
        // time labels, and is never smaller than 12×12.
        int w = Math.max(12, bounds.width() - gutter - 12);
        int h = Math.max(12, bounds.height() - 21);
        // With no bars, the wrapped "no history" message is centred, showing only as many lines as
        // fit the bounds height (at least one), and no grid is returned.
        if (source.isEmpty()) {
            List<FormattedCharSequence> lines = font.m_92923_(Component.m_237115_("stock.ui.no_history"), Math.max(20, bounds.width() - 16));
            int count = Math.min(Math.max(1, bounds.height() / (font.f_92710_ + 1)), lines.size());
            for (int i = 0; i < count; i++) {
                FormattedCharSequence sequence = lines.get(i);
                int lineX = bounds.x() + (bounds.width() - font.m_92724_(lines.get(i))) / 2;
                // The block's top is the same on every pass, so the whole block is centred
                // vertically and each line is offset from it.
                int lineY = bounds.y() + (bounds.height() - count * (font.f_92710_ + 1)) / 2;
                g.m_280649_(font, sequence, lineX, lineY + i * (font.f_92710_ + 1), UiText.secondary(), false);
            }
            return new Result(List.of(), null);
        }

        StockChartViewport.Axis axis = viewport.prepare(company, rangeDays, marketTime, source, referencePrice, tradingDays);
        StockTimeGrid grid = viewport.grid(w);
        // The bar budget is about one bar per 5 px, at least 2. The last argument is true only for
        // a one-day line chart.
        List<StockChartViewport.PlotBar> bars = viewport.project(source, Math.max(2, w / 5), rangeDays == 1 && !candles);
        double low = viewport.low();
        double high = viewport.high();
        long lastPrice = source.get(source.size() - 1).close();
        int referenceY = (int) Math.round(priceY(referencePrice, low, high, y, h));
        int latestY = (int) Math.round(priceY(lastPrice, low, high, y, h));
        int markerHeight = font.f_92710_ * 2 + 4;
        int markerX = x + w + 8;
        int markerWidth = bounds.right() - 4 - markerX;
        // With a reference price, both marker tops come from `markerTops` so the boxes don't
        // overlap. Otherwise the reference top is -1 and the latest box is centred on its price,
        // clamped between the bounds top and 4 px below the plot.
        MarkerTops markers = referencePrice > 0
                ? markerTops(referenceY, latestY, bounds.y(), y + h + 4, markerHeight)
                : new MarkerTops(-1, clamp(latestY - markerHeight / 2, bounds.y(), y + h + 4 - markerHeight));

        // Five horizontal gridlines sit at quarters of the height, with i=0 at `high` and i=4 at
        // `low`. For h=100, they fall at y, y+25, y+50, y+75 and y+100. A price label is skipped
        // when its text row would touch a marker box.
        for (int i = 0; i <= 4; i++) {
            int gy = y + h * i / 4;
            g.m_280509_(x, gy, x + w, gy + 1, UiTheme.color(0xFF1C3543));
            String price = CurrencyFormat.compact((long) (high - (high - low) * i / 4.0));
            if (!overlapsMarker(gy - font.f_92710_ / 2, font.f_92710_, markers.latest(), markerHeight)
                    && (referencePrice <= 0 || !overlapsMarker(gy - font.f_92710_ / 2, font.f_92710_, markers.reference(), markerHeight))) {
                g.m_280056_(font, price, markerX + 4, gy - font.f_92710_ / 2, UiText.secondary(), false);
            }
        }
        // The clip extends a pixel or two past the plot so lines on its edges stay visible.
        g.m_280588_(x, y - 1, x + w + 1, y + h + 2);
        for (StockTimeGrid.Tick tick : grid.ticks()) {
            // Each tick becomes a dotted vertical line of 2 px dashes every 6 px at its fractional
            // position across the width.
            int dx = (int) Math.round(x + tick.position() * w);
            for (int dy = y; dy < y + h; dy += 6) {
                g.m_280509_(dx, dy, dx + 1, Math.min(y + h, dy + 2), UiTheme.color(0x66304753));
            }
        }
        if (referencePrice > 0) {
            // The reference line is dashed, with 3 px dashes every 7 px.
            for (int gx = x; gx < x + w; gx += 7) {
                g.m_280509_(gx, referenceY, Math.min(x + w, gx + 3), referenceY + 1, UiTheme.color(0x807F929C));
            }
        }
        RenderCache cache = viewport.renderCache;
        // The cache rebuilds geometry only when an input differs from the previous call.
        cache.prepare(bars, axis, x, y, w, h, low, high, candles, lineColor, UiTheme.current().stockColors());
        // The last projected bar gives the endpoint used for the dashed price line and the
        // endpoint disc.
        double lastX = cache.positions[cache.positions.length - 1];
        double lastY = cache.closes[cache.closes.length - 1];
        int hovered = -1;
        double hoverDistance = Double.POSITIVE_INFINITY;
        boolean inside = mx >= x && mx <= x + w && my >= y && my <= y + h;
        // Hover picks the bar whose x is nearest the mouse, ignoring the mouse y. Because the
        // comparison is strict, ties keep the earlier bar.
        if (inside) {
            for (int i = 0; i < cache.positions.length; i++) {
                double distance = Math.abs(mx - cache.positions[i]);
                if (distance < hoverDistance) {
                    hovered = i;
                    hoverDistance = distance;
                }
            }
        }
        g.m_280262_();
        Painter painter = new Painter(g);
        painter.mesh(cache.mesh);
        // This keeps the line colour's RGB and forces alpha to 0x80.
        int priceColor = (lineColor & 0xFFFFFF) | 0x80000000;
        // A dashed line at the last close height, with 2 px dashes every 5 px and 0.65 px thick.
        for (int gx = x; gx < x + w; gx += 5) {
            painter.rectangle(gx, lastY, Math.min(x + w, gx + 2), lastY + 0.65, priceColor);
        }
        painter.end();
        if (inside) {
            g.m_280509_(mx, y, mx + 1, y + h, UiTheme.color(0x777B9BAC));
            g.m_280509_(x, my, x + w, my + 1, UiTheme.color(0x777B9BAC));
        }
        g.m_280618_();
        // The endpoint is drawn only for line charts. Its clip widens to the whole bounds so the
        // pulse ring isn't cut at the plot edge.
        if (!candles) {
            g.m_280588_(bounds.x(), bounds.y(), bounds.right(), bounds.bottom());
            g.m_280262_();
            Painter endpoint = new Painter(g);
            if (live) {
                // The fading pulse ring goes under the solid dot, with alpha from `pulse` packed
                // into the top byte.
                Pulse pulse = pulse(animationTime);
                endpoint.disc(lastX, lastY, pulse.radius(), 1.5, (lineColor & 0xFFFFFF) | (pulse.alpha() << 24));
            }
            endpoint.disc(lastX, lastY, 1.8, 0.7, lineColor);
            endpoint.end();
            g.m_280618_();
        }
        // Both boxes share the gutter column. The reference box is built even when unused, with
        // top -1.
        StockLayout.Rect latestBounds = new StockLayout.Rect(markerX, markers.latest(), markerWidth, markerHeight);
        StockLayout.Rect referenceBounds = new StockLayout.Rect(markerX, markers.reference(), markerWidth, markerHeight);
        if (referencePrice > 0) {
            marker(g, font, referenceBounds, referenceY, referenceLabel.getString(), referencePrice,
                    0xFF8CA6B2, UiText.secondary());
        }
        marker(g, font, latestBounds, latestY, latestLabel, lastPrice, lineColor, lineColor);
        List<Component> timeTip = drawTimeLabels(g, font, axis, grid, x, y + h + 6, w, mx, my);
        if (!timeTip.isEmpty()) {
            return new Result(timeTip, grid);
        }
        if (latestBounds.contains(mx, my)) {
            return new Result(List.of(Component.m_237113_(latestLabel + ": " + CurrencyFormat.exact(lastPrice))), grid);
        }
        if (referencePrice > 0 && referenceBounds.contains(mx, my)) {
            return new Result(List.of(Component.m_237113_(referenceLabel.getString() + ": " + CurrencyFormat.exact(referencePrice))), grid);
        }
        if (inside && hovered >= 0) {
            StockBar bar = bars.get(hovered).bar();
            // A one-day line chart shows only time and price. Any other chart shows open, high,
            // low and close.
            if (rangeDays == 1 && !candles) {
                return new Result(List.of(
                        Component.m_237113_(StockScreen.date(bar.endTime(), true)),
                        Component.m_237113_(Component.m_237115_("stock.ui.price").getString()
                                + ": " + CurrencyFormat.exact(bar.close()))
                ), grid);
            }
            return new Result(List.of(
                    Component.m_237113_(StockScreen.date(bar.endTime(), true)),
                    Component.m_237110_("stock.ui.ohlc.open_high",
                            CurrencyFormat.exact(bar.open()), CurrencyFormat.exact(bar.high())),
                    Component.m_237110_("stock.ui.ohlc.low_close",
                            CurrencyFormat.exact(bar.low()), CurrencyFormat.exact(bar.close()))
            ), grid);
        }
        return new Result(List.of(), grid);
    }

    /**
     * Draws each label from `StockTimeLabels.layout` along one row. If the mouse is inside a
     * label's box, its full date becomes the tooltip; when several match, the last one wins.
     * Returns an empty list when none is hovered.
     */
    private static List<Component> drawTimeLabels(GuiGraphics g, Font font, StockChartViewport.Axis axis,
                                                  StockTimeGrid grid, int x, int y, int width, int mx, int my) {
        int color = UiText.secondary();
        List<Component> tooltip = List.of();
        for (StockTimeLabels.Label label : StockTimeLabels.layout(axis, grid, width, font::m_92852_)) {
            int left = x + label.x();
            g.m_280614_(font, label.text(), left, y, color, false);
            if (mx >= left && mx < left + label.width() && my >= y && my < y + font.f_92710_) {
                tooltip = List.of(Component.m_237113_(StockScreen.date(label.time(), true)));
            }
        }
        return tooltip;
    }

    /**
     * Maps a price linearly so `high` lands at `y` and `low` at `y + height`. With low 100, high
     * 200, y 10 and height 100, a price of 150 gives 10 + 50×100/100 = 60.
     */
    private static double priceY(long price, double low, double high, int y, int height) {
        return y + (high - price) * height / (high - low);
    }

    record Pulse(double radius, int alpha) {
    }

    /**
     * Runs an 800 ms cycle, and `floorMod` keeps negative times in range. `breath` rises from 0 to
     * 1 and back by cosine, so the radius spans 3.5..6.5 and alpha 48..144. At t=400, phase is 0.5
     * and breath is 1, giving radius 6.5 and alpha 144.
     */
    static Pulse pulse(long timeMillis) {
        double phase = Math.floorMod(timeMillis, 800) / 800.0;
        double breath = (1 - Math.cos(phase * Math.PI * 2)) / 2;
        return new Pulse(3.5 + breath * 3.0, 48 + (int) Math.round(breath * 96));
    }

    record MarkerTops(int reference, int latest) {
    }

    /**
     * Each box is centred on its price y and clamped to [top, bottom-height]. If the two tops
     * would be closer than height+4, they are stacked around the midpoint of the two price ys
     * instead, 4 px apart, and the one higher on screen goes on top. Take height 22, referenceY
     * 50, latestY 60, top 0 and bottom 200: the tops 39 and 49 differ by 10 < 26. The upper top
     * becomes clamp(55-24) = 31 and the lower 57, so reference gets 31 and latest 57.
     */
    static MarkerTops markerTops(int referenceY, int latestY, int top, int bottom, int height) {
        int reference = clamp(referenceY - height / 2, top, bottom - height);
        int latest = clamp(latestY - height / 2, top, bottom - height);
        if (Math.abs(reference - latest) < height + 4) {
            int upper = clamp((referenceY + latestY) / 2 - height - 2, top, bottom - height * 2 - 4);
            int lower = upper + height + 4;
            reference = referenceY <= latestY ? upper : lower;
            latest = referenceY <= latestY ? lower : upper;
        }
        return new MarkerTops(reference, latest);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * True when the vertical span [y, y+height) meets the marker box grown by 2 px above and
     * below.
     */
    private static boolean overlapsMarker(int y, int height, int markerTop, int markerHeight) {
        return y < markerTop + markerHeight + 2 && y + height > markerTop - 2;
    }

    /**
     * Draws a connector from the price level into the box's mid-height: a stub, a vertical jog,
     * then a stub into the box. Then it draws the box, either as a rounded frame or as a fill with
     * an outline. The label and the compact price go on two rows, clipped to the box interior.
     */
    private static void marker(GuiGraphics g, Font font, StockLayout.Rect box, int priceY,
                               String label, long price, int color, int textColor) {
        int middle = box.y() + box.height() / 2;
        int edge = UiTheme.color(color);
        g.m_280509_(box.x() - 8, priceY, box.x() - 2, priceY + 1, edge);
        g.m_280509_(box.x() - 2, Math.min(priceY, middle), box.x() - 1, Math.max(priceY, middle) + 1, edge);
        g.m_280509_(box.x() - 2, middle, box.x(), middle + 1, edge);
        if (UiTheme.rounded()) {
            UiTheme.frame(g, box.x(), box.y(), box.width(), box.height(), color, 0xF00A1D28, 4);
        } else {
            g.m_280509_(box.x(), box.y(), box.right(), box.bottom(), UiTheme.color(0xF00A1D28));
            g.m_280637_(box.x(), box.y(), box.width(), box.height(), edge);
        }
        g.m_280588_(box.x() + 4, box.y() + 1, box.right() - 4, box.bottom() - 1);
        // A label wider than the box minus padding is cut to leave room for the ellipsis. The
        // width is floored at 0 so a very narrow box still yields just "…".
        String shown = font.m_92895_(label) <= box.width() - 8 ? label
                : font.m_92834_(label, Math.max(0, box.width() - 8 - font.m_92895_("…"))) + "…";
        g.m_280056_(font, shown, box.x() + 4, box.y() + 2, textColor, false);
        String compactPrice = CurrencyFormat.compact(price);
        g.m_280056_(font, compactPrice, box.x() + 4, box.y() + font.f_92710_ + 2, textColor, false);
        g.m_280618_();
    }

    /**
     * Keeps the inputs of the last build and what was derived from them. `positions` and `closes`
     * hold each bar's x and close y, and `mesh` holds the recorded triangles that `render` replays
     * every frame.
     */
    static final class RenderCache {
        private List<StockChartViewport.PlotBar> bars;
        private StockChartViewport.Axis axis;
        private int x;
        private int y;
        private int width;
        private int height;
        private int color;
        private double low;
        private double high;
        private boolean candles;
        private AppearancePreferences.StockColors stockColors;
        private float[] positions = new float[0];
        private float[] closes = new float[0];
        private Mesh mesh;

        void prepare(List<StockChartViewport.PlotBar> next, StockChartViewport.Axis nextAxis,
                     int left, int top, int w, int h, double lower, double upper,
                     boolean candleStyle, int lineColor, AppearancePreferences.StockColors colors) {
            // `bars`, `axis` and `stockColors` are compared by reference. A new list with equal
            // contents therefore forces a rebuild, while in-place changes to the same list do not.
            if (bars == next && axis == nextAxis && x == left && y == top && width == w
                    && height == h && low == lower && high == upper && candles == candleStyle
                    && color == lineColor && stockColors == colors) {
                return;
            }
            bars = next;
            axis = nextAxis;
            x = left;
            y = top;
            width = w;
            height = h;
            low = lower;
            high = upper;
            candles = candleStyle;
            color = lineColor;
            stockColors = colors;
            positions = new float[bars.size()];
            closes = new float[bars.size()];
            Painter geometry = new Painter(null);
            for (int i = 0; i < bars.size(); i++) {
                StockBar bar = bars.get(i).bar();
                // A bar's x is its centre in slot units scaled to the width. With width 200, 50
                // slots and centre 10.5, it sits 42 px from the left.
                double bx = x + width * bars.get(i).center() / axis.slots();
                double closeY = priceY(bar.close(), low, high, y, height);
                positions[i] = (float) bx;
                closes[i] = (float) closeY;
                if (candles) {
                    // Gaps are pixel distances to the neighbouring centres and are infinite at
                    // either end, so only the inner side limits the candle width. A lone bar uses
                    // one slot's width, at least 1.
                    double leftGap = i == 0 ? Double.POSITIVE_INFINITY
                            : width * (bars.get(i).center() - bars.get(i - 1).center()) / axis.slots();
                    double rightGap = i == bars.size() - 1 ? Double.POSITIVE_INFINITY
                            : width * (bars.get(i + 1).center() - bars.get(i).center()) / axis.slots();
                    if (bars.size() == 1) {
                        leftGap = rightGap = Math.max(1, width / axis.slots());
                    }
                    double candleWidth = StockChartViewport.candleWidth(leftGap, rightGap);
                    // Colour follows the sign of close minus open.
                    int candleColor = StockPalette.color(stockColors, Long.compare(bar.close(), bar.open()));
                    double openY = priceY(bar.open(), low, high, y, height);
                    // The wick is at most 0.85 px thick. The body is at least 0.9 px tall so a
                    // flat candle still shows.
                    geometry.line(bx, priceY(bar.high(), low, high, y, height), bx,
                            priceY(bar.low(), low, high, y, height), Math.min(0.85, candleWidth), 0.35, candleColor);
                    geometry.rectangle(bx - candleWidth / 2.0, Math.min(openY, closeY),
                            bx + candleWidth / 2.0, Math.max(Math.min(openY, closeY) + 0.9, Math.max(openY, closeY)), candleColor);
                } else {
                    // In line mode, each bar after the first adds a segment from the previous
                    // close, and a small disc at every close rounds the joins.
                    if (i > 0) {
                        geometry.line(positions[i - 1], closes[i - 1], bx, closeY, 1.15, 0.65, lineColor);
                    }
                    geometry.disc(bx, closeY, 0.575, 0.65, lineColor);
                }
            }
            mesh = geometry.recording;
        }

        /**
         * A new `Mesh` is made on every rebuild, so this identity changes exactly when `prepare`
         * rebuilds.
         */
        Object geometryIdentity() {
            return mesh;
        }
    }

    /**
     * Parallel growable arrays hold two floats and one colour per vertex, with room for 1024
     * vertices at first. Both arrays double together when `size` reaches capacity.
     */
    private static final class Mesh {
        private float[] xy = new float[2048];
        private int[] colors = new int[1024];
        private int size;

        void add(float x, float y, int color) {
            if (size == colors.length) {
                colors = Arrays.copyOf(colors, colors.length * 2);
                xy = Arrays.copyOf(xy, xy.length * 2);
            }
            xy[size * 2] = x;
            xy[size * 2 + 1] = y;
            colors[size++] = color;
        }
    }

    /**
     * A `Painter` built without graphics only records into `recording`. Built with graphics, it
     * streams triangles into a buffer that `end` must upload. `end` is only valid in the streaming
     * mode.
     */
    private static final class Painter {
        private final BufferBuilder buffer;
        private final Matrix4f pose;
        private final Mesh recording;
        private static final int SEGMENTS = 24;
        /**
         * Unit-circle tables hold 25 points, with the last equal to the first so the 24 wedges
         * close. They are filled once in the static block.
         */
        private static final double[] CIRCLE_X = new double[SEGMENTS + 1];
        private static final double[] CIRCLE_Y = new double[SEGMENTS + 1];

        static {
            for (int i = 0; i <= SEGMENTS; i++) {
                CIRCLE_X[i] = Math.cos(i * Math.PI * 2 / SEGMENTS);
                CIRCLE_Y[i] = Math.sin(i * Math.PI * 2 / SEGMENTS);
            }
        }

        Painter(GuiGraphics g) {
            // Without graphics, vertices are recorded into a mesh for later replay.
            if (g == null) {
                recording = new Mesh();
                pose = null;
                buffer = null;
                return;
            }
            recording = null;
            // Vertices are transformed by the pose captured here, so any pose change after
            // construction does not affect this batch.
            pose = g.m_280168_().m_85850_().m_252922_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // With culling off, triangles show regardless of winding.
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        /**
         * Re-emits recorded vertices through `vertex`, so they are streamed, or copied again when
         * this painter is itself recording.
         */
        void mesh(Mesh mesh) {
            for (int i = 0; i < mesh.size; i++) {
                vertex(mesh.xy[i * 2], mesh.xy[i * 2 + 1], mesh.colors[i]);
            }
        }

        void end() {
            BufferUploader.m_231202_(buffer.m_231175_());
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        void rectangle(double left, double top, double right, double bottom, int color) {
            quad(left, top, right, top, right, bottom, left, bottom, color, color, color, color);
        }

        /**
         * (nx, ny) is the unit normal. A solid core of `thickness` is drawn, plus a feather strip
         * on each side that fades to zero alpha. For a horizontal segment with thickness 1.15 and
         * feather 0.65, the core spans ±0.575 and fades out at ±1.225. Near-zero-length segments
         * are skipped.
         */
        void line(double x0, double y0, double x1, double y1, double thickness, double feather, int color) {
            double length = Math.hypot(x1 - x0, y1 - y0);
            if (length < 0.0001) {
                return;
            }
            double nx = -(y1 - y0) / length;
            double ny = (x1 - x0) / length;
            double inner = thickness / 2.0;
            double outer = inner + feather;
            int transparent = color & 0xFFFFFF;
            quad(x0 + nx * inner, y0 + ny * inner, x1 + nx * inner, y1 + ny * inner,
                    x1 - nx * inner, y1 - ny * inner, x0 - nx * inner, y0 - ny * inner,
                    color, color, color, color);
            for (int side = -1; side <= 1; side += 2) {
                quad(x0 + nx * inner * side, y0 + ny * inner * side,
                        x1 + nx * inner * side, y1 + ny * inner * side,
                        x1 + nx * outer * side, y1 + ny * outer * side,
                        x0 + nx * outer * side, y0 + ny * outer * side,
                        color, color, transparent, transparent);
            }
        }

        /**
         * Each of the 24 wedges is a solid triangle from the centre plus a feather quad outward,
         * with the same colour at the rim and fully transparent at radius+feather.
         */
        void disc(double x, double y, double radius, double feather, int color) {
            int transparent = color & 0xFFFFFF;
            for (int i = 0; i < SEGMENTS; i++) {
                double ax = CIRCLE_X[i];
                double ay = CIRCLE_Y[i];
                double bx = CIRCLE_X[i + 1];
                double by = CIRCLE_Y[i + 1];
                vertex(x, y, color);
                vertex(x + ax * radius, y + ay * radius, color);
                vertex(x + bx * radius, y + by * radius, color);
                quad(x + ax * radius, y + ay * radius, x + bx * radius, y + by * radius,
                        x + bx * (radius + feather), y + by * (radius + feather),
                        x + ax * (radius + feather), y + ay * (radius + feather),
                        color, color, transparent, transparent);
            }
        }

        /**
         * Splits the quad into triangles (0,1,2) and (0,2,3), so the corners must be given in
         * order around the edge.
         */
        private void quad(double x0, double y0, double x1, double y1, double x2, double y2,
                          double x3, double y3, int c0, int c1, int c2, int c3) {
            vertex(x0, y0, c0);
            vertex(x1, y1, c1);
            vertex(x2, y2, c2);
            vertex(x0, y0, c0);
            vertex(x2, y2, c2);
            vertex(x3, y3, c3);
        }

        private void vertex(double x, double y, int color) {
            if (recording != null) {
                recording.add((float) x, (float) y, color);
                return;
            }
            // Colour is unpacked as ARGB, and the unsigned shift keeps alpha in 0..255.
            buffer.m_252986_(pose, (float) x, (float) y, 0.0F).m_6122_(
                    (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, color >>> 24).m_5752_();
        }
    }
}
