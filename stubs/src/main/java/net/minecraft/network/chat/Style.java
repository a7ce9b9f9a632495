// Stand-in of net.minecraft.network.chat.Style for the mod's build and run; not the game's code.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

import java.util.Objects;

/** Immutable text style; unset (null) parts are taken from the parent style. */
public class Style {
    public static final ResourceLocation f_131100_ = new ResourceLocation("minecraft", "default");
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null);

    /**
     * Unlike the game's Style, this one has no click event, hover event or insertion parts, so
     * those never take part in merging or equality.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    public boolean m_131179_() { return this.equals(f_131099_); }

    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, font); }
    public Style m_131140_(ChatFormatting f) { return m_131148_(f == null ? null : TextColor.m_131270_(f)); }
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
    public Style m_131136_(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, font); }
    public Style m_131155_(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, font); }
    public Style m_131162_(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, font); }
    public Style m_178522_(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, font); }
    public Style m_178524_(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, font); }

    /** This style with one formatting code applied (RESET clears it). */
    public Style m_131157_(ChatFormatting f) {
        switch (f) {
            case OBFUSCATED: return m_178524_(true);
            case BOLD: return m_131136_(true);
            case STRIKETHROUGH: return m_178522_(true);
            case UNDERLINE: return m_131162_(true);
            case ITALIC: return m_131155_(true);
            case RESET: return f_131099_;
            default: return m_131140_(f);
        }
    }

    /** This style over a parent: this style's set parts win. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        // This compares the raw fields, so an unset part and an explicit false, or an unset font
        // and the default font, count as different here. The game's Style compares the resolved
        // values and counts them equal.
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, font); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", font=" + font + "}";
    }
}
