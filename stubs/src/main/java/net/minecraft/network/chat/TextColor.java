// Stand-in of net.minecraft.network.chat.TextColor for the mod's build and run; not the game's code.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); }

    public static TextColor m_131270_(ChatFormatting formatting) {
        return formatting.m_126664_() ? new TextColor(formatting.m_126665_()) : null;
    }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * This prints hex even for colors made from formatting codes, which the game prints by name.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
