// Stand-in of net.minecraft.network.chat.MutableComponent for the mod's build and run; not the game's code.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.f_131099_);
    }

    public ComponentContents m_214077_() { return contents; }
    public List<Component> m_7360_() { return siblings; }
    public Style m_7383_() { return style; }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    public MutableComponent m_130938_(UnaryOperator<Style> change) { return m_6270_(change.apply(style)); }

    public MutableComponent m_130940_(ChatFormatting formatting) { return m_6270_(style.m_131157_(formatting)); }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() { return (contents.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(contents.toString());
        if (!style.m_131179_()) b.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) b.append("[siblings=").append(siblings).append(']');
        return b.toString();
    }
}
