// Stand-in of net.minecraft.client.StringSplitter for the mod's build and run; not the game's code.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Style;

/** Measures and splits text by width; every character has the same advance. */
public class StringSplitter {
    private final float advance;

    public StringSplitter(float advance) {
        this.advance = advance;
    }

    /** Visible characters of a string, skipping section-sign formatting codes. */
    static int visibleLength(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            count++;
            i += Character.charCount(cp);
        }
        return count;
    }

    public float m_92353_(String text) {
        return text == null ? 0.0F : visibleLength(text) * advance;
    }

    /** The longest head of the text no wider than maxWidth. */
    public String m_92410_(String text, int maxWidth, Style style) {
        return text.substring(0, headLength(text, maxWidth));
    }

    int headLength(String text, float maxWidth) {
        float width = 0.0F;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (cp == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            if (width + advance > maxWidth) break;
            width += advance;
            i += Character.charCount(cp);
        }
        return i;
    }

    /** Word wrap: breaks at newlines, then at the last space that fits, else inside a too-long word. */
    public List<String> splitLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (!rest.isEmpty() && m_92353_(rest) > maxWidth) {
                int fit = Math.max(1, headLength(rest, maxWidth));
                int space = rest.lastIndexOf(' ', fit);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    int end = Character.isHighSurrogate(rest.charAt(fit - 1)) && fit < rest.length() ? fit + 1 : fit;
                    lines.add(rest.substring(0, end));
                    rest = rest.substring(end);
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
