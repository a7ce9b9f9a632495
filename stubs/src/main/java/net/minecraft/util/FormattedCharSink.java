// Stand-in of net.minecraft.util.FormattedCharSink for the mod's build and run; not the game's code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** One character (code point) at a position with its style; false stops the iteration. */
    boolean m_6411_(int index, Style style, int codePoint);
}
