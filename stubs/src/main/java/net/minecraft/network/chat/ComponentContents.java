// Stand-in of net.minecraft.network.chat.ComponentContents for the mod's build and run; not the game's code.
package net.minecraft.network.chat;

import java.util.Optional;

/** The own content of a component (its siblings and style are the component's). */
public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {
        @Override public String toString() { return "empty"; }
    };

    default <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }

    default <T> Optional<T> m_5655_(FormattedText.ContentConsumer<T> consumer) { return Optional.empty(); }
}
