/*
 * Renders header text into textures, keeping one per Slot and rebuilding it only when the font,
 * text, step or wrap width changes. capture draws the text through FontRaster at twice the size,
 * averages each 2×2 block into a white pixel's alpha, measures the inked area and wraps the image
 * in a DynamicTexture. A texture is closed when its slot is replaced, and every texture is closed
 * and dropped whenever client resources reload, through a listener registered on the mod event
 * bus.
 */
package dev.valnerio.stock.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.valnerio.client.text.FontRaster;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "valnerio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StockHeaderRaster {
    enum Slot {
        TIME,
        CASH_LABEL,
        CASH_VALUE,
        BACK,
        FUNDS,
        OPENING,
        OPENING_TITLE,
        OPENING_COST,
        OPENING_WALLET,
        OPENING_ACTION,
        EQUITY_LABEL,
        EQUITY_VALUE,
        AVAILABLE_LABEL,
        AVAILABLE_VALUE,
        POSITIONS_LABEL,
        POSITIONS_VALUE,
        PROFIT_LABEL,
        PROFIT_VALUE,
        REALIZED_LABEL,
        REALIZED_VALUE,
        UNREALIZED_LABEL,
        UNREALIZED_VALUE
    }

    /**
     * One entry per slot; each entry owns its layer's texture until replaced or cleared.
     */
    private static final EnumMap<Slot, Cached> CACHE = new EnumMap<>(Slot.class);

    /**
     * Holds the inputs a layer was built from; the font is matched by identity and the text by
     * equals.
     */
    private record Cached(Font font, Component text, int step, int wrapWidth, Layer layer) {
    }

    /**
     * Width and height are texture pixels, and ink bounds the pixels whose alpha is at least 128.
     */
    record Layer(DynamicTexture texture, int width, int height, Bounds ink) {
    }

    record Bounds(float left, float top, float right, float bottom) {
        float centerX() {
            return (left + right) / 2f;
        }

        float centerY() {
            return (top + bottom) / 2f;
        }
    }

    private StockHeaderRaster() {
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resources -> clear());
    }

    static void clear() {
        // Textures are closed before their entries are dropped.
        CACHE.values().forEach(value -> value.layer.texture.close());
        CACHE.clear();
    }

    static Layer get(Slot slot, GuiGraphics graphics, Font font, Component text, int step) {
        return get(slot, graphics, font, text, step, 0);
    }

    /**
     * A wrapWidth of 0 renders the text as one unwrapped line.
     */
    static Layer get(Slot slot, GuiGraphics graphics, Font font, Component text, int step, int wrapWidth) {
        Cached old = CACHE.get(slot);
        if (old != null && old.font == font && old.step == step && old.wrapWidth == wrapWidth
                && old.text.equals(text)) {
            return old.layer;
        }
        Layer layer = capture(graphics, font, text, step, wrapWidth);
        CACHE.put(slot, new Cached(font, text.m_6881_(), step, wrapWidth, layer));
        // The old texture is closed only after the new layer is built and stored, so a failing
        // capture leaves the previous entry untouched.
        if (old != null) {
            old.layer.texture.close();
        }
        return layer;
    }

    static int paragraphHeight(int lines, int lineHeight) {
        // Lines after the first add 3 pixels of spacing, e.g. three lines of height 9 give 9 + 2 ×
        // 12 = 33, and zero or one line gives just the line height.
        return lineHeight + Math.max(0, lines - 1) * (lineHeight + 3);
    }

    private static Layer capture(GuiGraphics graphics, Font font, Component text, int step, int wrapWidth) {
        graphics.m_280262_();
        // Padding is twice font.f_92710_ on every side of the content.
        int pad = font.f_92710_ * 2;
        List<FormattedCharSequence> paragraph =
                wrapWidth > 0 ? font.m_92923_(text, wrapWidth) : List.of();
        int contentWidth = wrapWidth > 0 ? wrapWidth : font.m_92852_(text);
        int contentHeight = paragraphHeight(paragraph.size(), font.f_92710_);
        // For example, content 50 wide with a pad of 18 gives (50 + 36 + 1) × step pixels.
        int width = (contentWidth + pad * 2 + 1) * step;
        int height = (contentHeight + pad * 2) * step;
        List<FontRaster.Line> lines = new ArrayList<>();
        if (paragraph.isEmpty()) {
            lines.add(new FontRaster.Line(text.m_7532_(), pad, pad));
        } else {
            for (int i = 0; i < paragraph.size(); i++) {
                FormattedCharSequence sequence = paragraph.get(i);
                // Each wrapped line is centered within the wrap width.
                float offsetX = pad + (contentWidth - font.m_92724_(paragraph.get(i))) / 2f;
                lines.add(new FontRaster.Line(sequence, offsetX, pad + i * (font.f_92710_ + 3)));
            }
        }
        // Text is rendered at double resolution and downsampled for smoother edges.
        try (NativeImage pixels = FontRaster.capture(font, lines, step * 2, width * 2, height * 2)) {
            // This image is closed here if anything fails; otherwise it passes to the
            // DynamicTexture returned in the layer.
            NativeImage reduced = new NativeImage(width, height, false);
            try {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        reduced.m_84988_(x, y, reduceCoverage(x, y, pixels::m_84985_));
                    }
                }
                Bounds ink = scan(width, height, reduced::m_84985_);
                // When no pixel reaches the alpha threshold, the padded content box scaled by step
                // is used as the ink area.
                if (ink == null) {
                    ink = new Bounds(pad * step, pad * step, (pad + contentWidth) * step,
                            (pad + contentHeight) * step);
                }
                DynamicTexture texture = new DynamicTexture(reduced);
                texture.m_117960_(false, false);
                return new Layer(texture, width, height, ink);
            } catch (RuntimeException | Error failure) {
                reduced.close();
                throw failure;
            }
        }
    }

    static int reduceCoverage(int x, int y, IntBinaryOperator rgba) {
        // Sums the lowest 8 bits of the four source pixels and rounds their average into the alpha
        // of a white pixel, e.g. 255, 255, 0 and 0 give (510 + 2) / 4 = 128.
        int sum = 0;
        for (int dy = 0; dy < 2; dy++) {
            for (int dx = 0; dx < 2; dx++) {
                sum += rgba.applyAsInt(x * 2 + dx, y * 2 + dy) & 0xff;
            }
        }
        return ((sum + 2) / 4) << 24 | 0xffffff;
    }

    static Bounds scan(int width, int height, IntBinaryOperator rgba) {
        // A pixel counts as ink at alpha 128 or above.
        return scan(width, height, rgba, 128);
    }

    private static Bounds scan(int width, int height, IntBinaryOperator rgba, int minimumAlpha) {
        // Right and bottom are exclusive, so any hit makes right at least 1; right still at 0
        // therefore means no ink and yields null.
        int left = width, top = height, right = 0, bottom = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((rgba.applyAsInt(x, y) >>> 24) >= minimumAlpha) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        return right == 0 ? null : new Bounds(left, top, right, bottom);
    }
}
