// Stand-in of net.minecraft.network.chat.contents.LiteralContents for the mod's build and run; not the game's code.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

public record LiteralContents(String text) implements ComponentContents {
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) { return consumer.m_7164_(style, text); }

    public <T> Optional<T> m_5655_(FormattedText.ContentConsumer<T> consumer) { return consumer.m_130809_(text); }

    @Override
    public String toString() { return "literal{" + text + "}"; }
}
