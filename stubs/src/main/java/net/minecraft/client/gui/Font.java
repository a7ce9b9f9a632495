// Stand-in of net.minecraft.client.gui.Font for the mod's build and run; not the game's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;
import org.joml.Matrix4f;

/** Fixed-width font: 6 units per character, lines 9 high; drawing emits glyph quads, no pixels. */
public class Font {
    public final int f_92710_ = 9;
    private final Function<ResourceLocation, FontSet> fonts;
    private final boolean filterFishyGlyphs;
    private final StringSplitter splitter = new StringSplitter(FontSet.ADVANCE);
    /** Text runs drawn by this font so far; a text drawn with a shadow is two runs (GuiGraphics reads it). */
    int textRuns;

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
        this.filterFishyGlyphs = filterFishyGlyphs;
    }

    public FontSet m_92863_(ResourceLocation id) {
        return fonts.apply(id);
    }

    /**
     * Returns the text unchanged, where the game's Font reorders it for right-to-left scripts.
     */
    public String m_92801_(String text) {
        return text;
    }

    public StringSplitter m_92865_() {
        return splitter;
    }

    public int m_92895_(String text) {
        return (int) Math.ceil(splitter.m_92353_(text));
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] count = {0};
        text.m_13731_((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * FontSet.ADVANCE;
    }

    public String m_92834_(String text, int maxWidth) {
        return splitter.m_92410_(text, maxWidth, Style.f_131099_);
    }

    public Component m_92854_(Component text, int maxWidth) {
        String whole = text.getString();
        String head = splitter.m_92410_(whole, maxWidth, text.m_7383_());
        return head.equals(whole) ? text : Component.m_237113_(head).m_6270_(text.m_7383_());
    }

    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        // Every line gets the whole component's root style, where the game keeps each part's own
        // style.
        Style style = text.m_7383_();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitter.splitLines(text.getString(), maxWidth)) {
            lines.add(FormattedCharSequence.m_13714_(line, style));
        }
        return lines;
    }

    public int m_272078_(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight, boolean bidirectional) {
        String shown = bidirectional ? m_92801_(text) : text;
        FormattedCharSequence sequence = sink -> StringDecomposer.m_14346_(shown, Style.f_131099_, sink);
        return m_272191_(sequence, x, y, color, shadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    /**
     * backgroundColor is ignored here, where the game's Font fills a background behind the text
     * when it is not zero.
     */
    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (shadow) {
            int shadowColor = (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000;
            renderText(text, x + 1.0F, y + 1.0F, shadowColor, new Matrix4f(pose).translate(0.0F, 0.0F, 0.03F), buffers, mode, packedLight);
        }
        float end = renderText(text, x, y, argb, pose, buffers, mode, packedLight);
        return (int) end + (shadow ? 1 : 0);
    }

    /** Emits each glyph of the text and returns the x after the last one. */
    private float renderText(FormattedCharSequence text, float x, float y, int argb, Matrix4f pose,
                             MultiBufferSource buffers, DisplayMode mode, int packedLight) {
        float red = (argb >> 16 & 0xFF) / 255.0F, green = (argb >> 8 & 0xFF) / 255.0F, blue = (argb & 0xFF) / 255.0F;
        float alpha = (argb >>> 24) / 255.0F;
        textRuns++;
        // Every glyph comes from the default font set in the caller's color; unlike the game, the
        // style's font and formatting-code colors are not applied.
        FontSet set = m_92863_(Style.f_131100_);
        float[] cursor = {x};
        text.m_13731_((index, style, codePoint) -> {
            BakedGlyph glyph = set.m_95078_(codePoint);
            if (buffers != null && glyph.m_181387_(mode) != null) {
                VertexConsumer consumer = buffers.m_6299_(glyph.m_181387_(mode));
                glyph.m_5626_(false, cursor[0], y, pose, consumer, red, green, blue, alpha, packedLight);
            }
            cursor[0] += set.m_243128_(codePoint, filterFishyGlyphs).m_83827_(false);
            return true;
        });
        return cursor[0];
    }

    public enum DisplayMode { NORMAL }
}
