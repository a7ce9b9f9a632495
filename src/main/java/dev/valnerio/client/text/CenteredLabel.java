package dev.valnerio.client.text;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Vertically centres a label on its rendered ink rather than on the font's nominal line box.
 * The ink centre is measured once per (Ui FontSet, label) pair and cached until either changes.
 */
public final class CenteredLabel {
    private FontSet measuredFontSet;
    private String measuredLabel;
    private float measuredInkCenter;

    /**
     * The y of the label inside a box of the given height such that the label's ink sits on the
     * box's vertical centre. An empty label falls back to centring the nominal line height.
     */
    public float y(Font source, String displayed, float height) {
        Font font = UiFont.of(source);
        if (displayed.isEmpty()) {
            // 9 is the nominal line height, so a 20-high box puts an empty label at y 5.5.
            return (height - 9.0f) / 2.0f;
        }
        // A reload swaps the FontSet instance, which forces a remeasure.
        FontSet fontSet = font.m_92863_(Style.f_131100_);
        // The FontSet is compared by identity, so only a new instance after a reload or a
        // different label text triggers a fresh capture.
        if (fontSet != measuredFontSet || !displayed.equals(measuredLabel)) {
            int scale = 4; // supersample for sub-pixel ink bounds
            int pad = 9 * 2; // twice the line height
            // Worked example: a 40-pixel-wide label gives (40 + 36 + 1) * 4 = 308 capture pixels
            // across and (9 + 36) * 4 = 180 down.
            int captureWidth = (font.m_92895_(displayed) + pad * 2 + 1) * scale;
            int captureHeight = (9 + pad * 2) * scale;
            FontRaster.Line line = new FontRaster.Line(
                    FormattedCharSequence.m_13714_(displayed, Style.f_131099_), pad, pad);
            try (NativeImage pixels = FontRaster.capture(
                    font, List.of(line), scale, captureWidth, captureHeight)) {
                // With no ink found this gives the nominal mid-line, 18 + 4.5 = 22.5 GUI units, or
                // 90 capture pixels.
                float fallback = (pad + 9.0f / 2.0f) * scale;
                // Divides by scale to return to GUI units, then subtracts pad so the centre is
                // relative to the label's own y.
                measuredInkCenter = scanInkCenter(captureWidth, captureHeight, fallback, pixels::m_84985_) / scale - pad;
            }
            measuredFontSet = fontSet;
            measuredLabel = displayed;
        }
        return height / 2.0f - measuredInkCenter;
    }

    /**
     * The vertical centre (in pixels) of a capture's ink: the midpoint between the top-most and
     * bottom-most rows holding a pixel whose low byte is at least 128. Returns {@code fallback}
     * for a capture with no such pixel.
     */
    static float scanInkCenter(int width, int height, float fallback, IntBinaryOperator pixels) {
        // Starts inverted so that any inked row pulls top down and bottom up; bottom staying 0
        // means no ink was found.
        int top = height;
        int bottom = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels.applyAsInt(x, y) & 0xff) >= 128) {
                    top = Math.min(top, y);
                    // Bottom is exclusive, so a single inked row 10 gives a centre of 10.5.
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        return bottom == 0 ? fallback : (top + bottom) / 2.0f;
    }
}
