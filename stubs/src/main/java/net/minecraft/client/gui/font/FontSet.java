// Stand-in of net.minecraft.client.gui.font.FontSet for the mod's build and run; not the game's code.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphInfo;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * The stand-in's one font face: every character is 6 units wide (5 of ink and 1 of spacing) and 8 high,
 * and all printable characters share one glyph shape; blanks get the empty glyph.
 */
public class FontSet implements AutoCloseable {
    public static final int ADVANCE = 6;
    private static final GlyphInfo INFO = () -> ADVANCE;
    private static final BakedGlyph GLYPH = new BakedGlyph(RenderType.text(), 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, ADVANCE - 1.0F, 0.0F, 8.0F);
    private static final BakedGlyph EMPTY = new EmptyGlyph();

    private final TextureManager textureManager;
    private final ResourceLocation name;

    public FontSet(TextureManager textureManager, ResourceLocation name) {
        this.textureManager = textureManager;
        this.name = name;
    }

    /**
     * Every code point gets advance 6 here; the game looks up each glyph's own width.
     */
    public GlyphInfo m_243128_(int codePoint, boolean filterFishyGlyphs) {
        return INFO;
    }

    public BakedGlyph m_95078_(int codePoint) {
        return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) ? EMPTY : GLYPH;
    }

    public BakedGlyph m_95067_(GlyphInfo glyph) {
        return GLYPH;
    }

    public BakedGlyph m_95064_() {
        return GLYPH;
    }

    @Override
    public void close() {
    }
}
