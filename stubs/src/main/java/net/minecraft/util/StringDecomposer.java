// Stand-in of net.minecraft.util.StringDecomposer for the mod's build and run; not the game's code.
package net.minecraft.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

public class StringDecomposer {
    /** Each code point of the text with the style; false when the sink stopped. */
    public static boolean m_14317_(String text, Style style, FormattedCharSink sink) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.m_6411_(i, style, cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }

    /** Like m_14317_, but "§x" formatting codes change the style (reset goes back to the given style) and are not fed. */
    public static boolean m_14346_(String text, Style base, FormattedCharSink sink) {
        Style style = base;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                if (i + 1 >= text.length()) break;
                ChatFormatting f = ChatFormatting.m_126645_(text.charAt(i + 1));
                if (f != null) style = f == ChatFormatting.RESET ? base : style.m_131157_(f);
                i += 2;
                continue;
            }
            int cp = text.codePointAt(i);
            if (!sink.m_6411_(i, style, cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }
}
