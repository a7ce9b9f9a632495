// Stand-in of net.minecraft.util.FormattedCharSequence for the mod's build and run; not the game's code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** Feeds every character to the sink; false when the sink stopped it. */
    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence m_13714_(String text, Style style) {
        return text.isEmpty() ? f_13691_ : sink -> StringDecomposer.m_14317_(text, style, sink);
    }
}
