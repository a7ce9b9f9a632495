// Stand-in of net.minecraft.network.chat.Component for the mod's build and run; not the game's code.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

import java.util.List;
import java.util.Optional;

public interface Component extends com.mojang.brigadier.Message, FormattedText {
    default String getString() { return FormattedText.super.getString(); }

    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    default MutableComponent m_6879_() { return MutableComponent.m_237204_(m_214077_()); }

    /**
     * This copies each sibling as well, while the game's copy shares the sibling components and
     * copies only the list.
     */
    default MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    default <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        Optional<T> r = m_214077_().m_5655_(consumer);
        if (r.isPresent()) return r;
        for (Component sibling : m_7360_()) {
            r = sibling.m_5651_(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        Optional<T> r = m_214077_().m_7451_(consumer, style);
        if (r.isPresent()) return r;
        for (Component sibling : m_7360_()) {
            r = sibling.m_7451_(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** The text as styled characters, formatting codes applied. */
    default FormattedCharSequence m_7532_() {
        return sink -> m_7451_((style, text) ->
                StringDecomposer.m_14346_(text, style, sink) ? Optional.empty() : Optional.of(Boolean.FALSE),
                Style.f_131099_).isEmpty();
    }

    static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }

    static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, new Object[0])); }

    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, args)); }

    static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.f_237124_); }
}
