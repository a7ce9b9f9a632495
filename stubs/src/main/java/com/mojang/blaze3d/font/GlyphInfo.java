// Stand-in of com.mojang.blaze3d.font.GlyphInfo for the mod's build and run; not the game's code.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float m_7403_();

    default float m_83827_(boolean bold) {
        return m_7403_() + (bold ? m_5619_() : 0.0F);
    }

    default float m_5619_() {
        return 1.0F;
    }
}
