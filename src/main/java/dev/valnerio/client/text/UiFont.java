package dev.valnerio.client.text;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Font used for UI text. It wraps another font's glyph sets, draws the theme's own drop shadow,
 * and shifts square-script glyphs (CJK and similar) vertically so their ink centre lines up with
 * Latin text.
 */
@Mod.EventBusSubscriber(modid = "valnerio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UiFont extends Font {
    private static UiFont current;

    private final Resolver resolver;
    // The same face drawn without the theme shadow pass.
    private final Font ink;

    private UiFont(final Resolver resolver) {
        super(resolver::get, false);
        this.resolver = resolver;
        // Shares the same resolver, so ink and shadowed text use the same aligned glyph sets.
        this.ink = new Font(resolver::get, false);
    }

    /**
     * The Ui face wrapping the given font. A font that already is a Ui face is returned as is; the
     * wrapper is reused while the source font stays the same.
     */
    public static Font of(final Font font) {
        // Passing a Ui face in again never wraps it a second time.
        if (font instanceof UiFont) return font;
        // Only one wrapper is held, so switching between two source fonts rebuilds it each time
        // and drops its cached sets.
        if (current == null || current.resolver.source != font) {
            current = new UiFont(new Resolver(font));
        }
        return current;
    }

    /**
     * The shadow-free variant of a Ui face; any other font is returned unchanged.
     */
    public static Font ink(final Font font) {
        return font instanceof UiFont ui ? ui.ink : font;
    }

    public int m_272078_(
            final String text,
            final float x,
            final float y,
            final int color,
            final boolean callerShadow,
            final Matrix4f pose,
            final MultiBufferSource buffers,
            final Font.DisplayMode mode,
            final int backgroundColor,
            final int packedLightCoords,
            final boolean bidirectional
    ) {
        // Route plain strings through the sequence path so they get the same shadow handling.
        final String shown = bidirectional ? m_92801_(text) : text;
        // Style.f_131099_ is the starting style for the decomposed string; bidi reordering runs
        // first when requested.
        final FormattedCharSequence sequence = sink -> StringDecomposer.m_14346_(shown, Style.f_131099_, sink);
        return m_272191_(sequence, x, y, color, callerShadow, pose, buffers, mode, backgroundColor, packedLightCoords);
    }

    @Override
    public int m_272191_(
            final net.minecraft.util.FormattedCharSequence text,
            final float x,
            final float y,
            final int color,
            final boolean callerShadow,
            final Matrix4f pose,
            final MultiBufferSource buffers,
            final Font.DisplayMode mode,
            final int backgroundColor,
            final int packedLightCoords
    ) {
        // The theme shadow replaces vanilla's: every glyph is redrawn with its style colour
        // cleared, offset by one pixel, before the foreground.
        Matrix4f foreground = pose;
        if (UiText.shadow()) {
            // Clearing the style colour to 0 makes every glyph take the shadow colour passed
            // below, rather than its own styled colour.
            final net.minecraft.util.FormattedCharSequence opaqueShadow = sink -> text.m_13731_((i, style, codePoint) ->
                    sink.m_6411_(i, style.m_178520_(0), codePoint));
            // The shadow pass draws with no background colour, so a background is only drawn once,
            // by the foreground pass.
            super.m_272191_(
                    opaqueShadow, x + UiText.SHADOW_OFFSET, y + UiText.SHADOW_OFFSET,
                    UiText.shadowColor(color), false, pose, buffers, mode, 0, packedLightCoords);
            // Lift the foreground slightly in Z so it draws above the shadow.
            foreground = new Matrix4f(pose).translate(0.0F, 0.0F, 0.03F);
        }

        // Vanilla's shadow is always turned off here, whatever the caller asked for, because the
        // theme shadow replaces it.
        final int advance = super.m_272191_(
                text, x, y, color, false, foreground, buffers, mode, backgroundColor, packedLightCoords);
        // Adds one pixel when the caller asked for a shadow, so the returned advance matches what
        // a shadowed draw would report.
        return advance + (callerShadow ? 1 : 0);
    }

    /** Drops the cached aligned glyph sets. */
    public static void clear() {
        if (current != null) {
            current.resolver.sets.clear();
        }
    }

    @SubscribeEvent
    public static void reload(final RegisterClientReloadListenersEvent event) {
        // Every resource reload drops the aligned sets, so each set recalibrates against the new
        // glyphs.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
    }

    /** Maps each requested id to an aligned set wrapping the font currently serving that id. */
    private static final class Resolver {
        final Font source;
        final Map<ResourceLocation, AlignedSet> sets = new HashMap<>();

        Resolver(final Font source) {
            this.source = source;
        }

        FontSet get(final ResourceLocation id) {
            final FontSet delegate = source.m_92863_(id);
            final AlignedSet cached = sets.get(id);
            // The delegate is compared by identity, so a new FontSet from the source font replaces
            // the cached wrapper and its calibration.
            if (cached == null || cached.delegate != delegate) {
                sets.put(id, new AlignedSet(id, delegate));
            }
            return sets.get(id);
        }
    }

    /**
     * A FontSet that forwards to its delegate, except that square-script glyphs are wrapped so
     * they render shifted by the calibrated offset.
     */
    private static final class AlignedSet extends FontSet {
        final FontSet delegate;
        final Map<Integer, BakedGlyph> shifted = new HashMap<>();
        /** Square-script offset in GUI units; calibrated on the first square-script glyph. */
        Float offset;

        AlignedSet(final ResourceLocation id, final FontSet delegate) {
            // The parent gets a null texture manager because glyph lookups here all go to the
            // delegate.
            super(null, id);
            this.delegate = delegate;
        }

        @Override
        public GlyphInfo m_243128_(final int codePoint, final boolean uniform) {
            return delegate.m_243128_(codePoint, uniform);
        }

        @Override
        public BakedGlyph m_95067_(final GlyphInfo glyph) {
            return delegate.m_95067_(glyph);
        }

        @Override
        public BakedGlyph m_95064_() {
            return delegate.m_95064_();
        }

        @Override
        public BakedGlyph m_95078_(final int codePoint) {
            if (!UiFont.squareScript(codePoint)) return delegate.m_95078_(codePoint);
            // Calibrated lazily and only once per set, on the first square-script glyph requested.
            if (offset == null) offset = calibrate(delegate);
            // A zero offset returns the delegate's glyphs directly and skips the shifted cache.
            if (offset == 0.0F) return delegate.m_95078_(codePoint);
            return shifted.computeIfAbsent(codePoint, cp -> {
                final BakedGlyph glyph = delegate.m_95078_(cp);
                // Empty glyphs draw nothing, so there is nothing to shift.
                return glyph instanceof EmptyGlyph ? glyph : new ShiftedGlyph(glyph, offset);
            });
        }
    }

    /**
     * Whether the code point belongs to a script whose glyphs render in square cells: Han,
     * Hiragana, Katakana, Hangul, Bopomofo, CJK symbols and punctuation, and the fullwidth forms.
     */
    static boolean squareScript(final int codePoint) {
        return switch (Character.UnicodeScript.of(codePoint)) {
            case HAN, HIRAGANA, KATAKANA, HANGUL, BOPOMOFO -> true;
            default -> {
                var block = Character.UnicodeBlock.of(codePoint);
                yield block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                        || codePoint >= 0xFF01 && codePoint <= 0xFF60;
            }
        };
    }

    /** Vertical ink-centre offset, in GUI units, of the set's square-script glyphs against its Latin glyphs. */
    private static float calibrate(final FontSet delegate) {
        // If U+56FD resolves to the same glyph as an unassigned code point, the set has no
        // square-script glyphs and needs no offset.
        if (delegate.m_95078_(0x56FD) == delegate.m_95078_(0x10FFFF)) return 0.0F;
        final Font raw = new Font(id -> delegate, false);
        final String[] probes = {"H0123456789", "\u56FD\u7530\u76EE"};
        final int scale = 4;
        final int pad = 12;
        // The Latin line is drawn at y pad and the square-script line at pad + row, so each sits
        // in its own half of the capture.
        final int row = 32; // tall enough that neither line can clip its neighbour
        final int width = (Math.max(raw.m_92895_(probes[0]), raw.m_92895_(probes[1])) + pad * 2) * scale;
        final List<FontRaster.Line> lines = List.of(
                new FontRaster.Line(FormattedCharSequence.m_13714_(probes[0], Style.f_131099_), pad, pad),
                new FontRaster.Line(FormattedCharSequence.m_13714_(probes[1], Style.f_131099_), pad, pad + row));
        try (NativeImage nativeImage = FontRaster.capture(raw, lines, scale, width, row * 2 * scale)) {
            // The row height is passed in capture pixels, so the bottom half starts at row *
            // scale.
            return scriptOffset(width, row * scale, scale, nativeImage::m_84985_);
        }
    }

    /**
     * Ink centre of the Latin row minus that of the square-script row of a two-row capture, in GUI
     * units; 0 when either row has no ink.
     */
    static float scriptOffset(
            final int width,
            final int rowHeight,
            final int scale,
            final IntBinaryOperator pixel
    ) {
        final float latin = center(width, rowHeight, 0, pixel);
        final float cjk = center(width, rowHeight, rowHeight, pixel);
        // Worked example: centres at capture rows 60 and 56 with scale 4 give an offset of (60 -
        // 56) / 4 = 1 GUI unit, moving square-script glyphs down.
        return Float.isFinite(latin) && Float.isFinite(cjk) ? (latin - cjk) / scale : 0.0F;
    }

    private static float center(
            final int width,
            final int rowHeight,
            final int yOffset,
            final IntBinaryOperator pixel
    ) {
        int top = rowHeight;
        int bottom = 0;
        for (int y = 0; y < rowHeight; y++) {
            for (int x = 0; x < width; x++) {
                // Only the low byte is tested, as in CenteredLabel, with 128 as the ink threshold.
                if ((pixel.applyAsInt(x, y + yOffset) & 0xFF) >= 128) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        return bottom == 0 ? Float.NaN : (top + bottom) / 2.0F;
    }

    /** Renders the delegate glyph shifted vertically by {@code offset} GUI units. */
    static final class ShiftedGlyph extends BakedGlyph {
        final BakedGlyph delegate;
        final float offset;

        ShiftedGlyph(final BakedGlyph delegate, final float offset) {
            // All geometry is zero because drawing is passed on to the delegate with only y moved.
            super(null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            this.delegate = delegate;
            this.offset = offset;
        }

        @Override
        public void m_5626_(
                final boolean embolden,
                final float x,
                final float y,
                final Matrix4f pose,
                final VertexConsumer consumer,
                final float red,
                final float green,
                final float blue,
                final float opacity,
                final int packedLightCoords
        ) {
            delegate.m_5626_(embolden, x, y + offset, pose, consumer, red, green, blue, opacity, packedLightCoords);
        }

        @Override
        public RenderType m_181387_(final Font.DisplayMode mode) {
            return delegate.m_181387_(mode);
        }

        @Override
        public void m_95220_(
                final BakedGlyph.Effect effect,
                final Matrix4f pose,
                final VertexConsumer consumer,
                final int packedLightCoords
        ) {
            // Effects such as underline are passed through unshifted.
            delegate.m_95220_(effect, pose, consumer, packedLightCoords);
        }
    }
}
