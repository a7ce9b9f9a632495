// Stand-in of net.minecraft.client.gui.components.EditBox for the mod's build and run; not the game's code.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One line of editable text with a cursor, a selection, a length limit, a filter and a responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int frame;
    private boolean bordered = true;
    private boolean editable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94120_() {
        frame++;
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94196_(value.length());
        highlightPos = cursorPos;
        onValueChange(value);
    }

    public String m_94155_() {
        return value;
    }

    /** Replaces the selection (or inserts at the cursor) with the allowed characters of the text, within the length limit. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (allowedCharacter(c)) allowed.append(c);
        String insert = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        String next = new StringBuilder(value).replace(start, end, insert).toString();
        if (!filter.test(next)) return;
        value = next;
        cursorPos = start + insert.length();
        highlightPos = cursorPos;
        scrollTo(cursorPos);
        onValueChange(value);
    }

    private static boolean allowedCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Deletes the selection, or count characters from the cursor (negative: backwards). */
    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        m_94196_(start);
        highlightPos = cursorPos;
        onValueChange(value);
    }

    private int wordPosition(int direction, int from) {
        int i = from;
        if (direction < 0) {
            while (i > 0 && value.charAt(i - 1) == ' ') i--;
            while (i > 0 && value.charAt(i - 1) != ' ') i--;
        } else {
            while (i < value.length() && value.charAt(i) != ' ') i++;
            while (i < value.length() && value.charAt(i) == ' ') i++;
        }
        return i;
    }

    private void moveCursor(int target, boolean select) {
        m_94196_(target);
        if (!select) highlightPos = cursorPos;
    }

    public void m_94196_(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        scrollTo(cursorPos);
    }

    public int m_94207_() {
        return cursorPos;
    }

    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, value.length());
        if (position < displayPos) displayPos = position;
        int inner = m_94210_();
        while (displayPos < position && font.m_92895_(value.substring(displayPos, position)) > inner) displayPos++;
    }

    public boolean m_94204_() {
        return m_94213_() && m_93696_() && editable;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) return false;
        boolean shift = (modifiers & 1) != 0, control = (modifiers & 2) != 0;
        // Copy, cut and paste shortcuts are not handled here, unlike the game's box, which uses
        // the clipboard for them.
        switch (keyCode) {
            case 65 -> {
                if (!control) return false;
                moveCursor(value.length(), false);
                highlightPos = 0;
                return true;
            }
            case 259 -> {
                if (control && highlightPos == cursorPos) deleteChars(wordPosition(-1, cursorPos) - cursorPos);
                else deleteChars(-1);
                return true;
            }
            case 261 -> {
                if (control && highlightPos == cursorPos) deleteChars(wordPosition(1, cursorPos) - cursorPos);
                else deleteChars(1);
                return true;
            }
            case 262 -> {
                // Arrow moves and single deletes step one char unit, so a surrogate pair takes two
                // steps; the game's box steps by code points.
                moveCursor(control ? wordPosition(1, cursorPos) : cursorPos + 1, shift);
                return true;
            }
            case 263 -> {
                moveCursor(control ? wordPosition(-1, cursorPos) : cursorPos - 1, shift);
                return true;
            }
            case 268 -> {
                moveCursor(0, shift);
                return true;
            }
            case 269 -> {
                moveCursor(value.length(), shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_() || !allowedCharacter(codePoint)) return false;
        m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - m_252754_() - (bordered ? 4 : 0);
        String shown = font.m_92834_(value.substring(displayPos), m_94210_());
        moveCursor(displayPos + font.m_92834_(shown, Math.max(0, offset)).length(), Screen.m_96638_());
    }

    @Override
    public void m_93692_(boolean focused) {
        super.m_93692_(focused);
        if (focused) frame = 0;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!m_94213_()) return;
        int left = m_252754_(), top = m_252907_();
        if (bordered) {
            graphics.m_280509_(left - 1, top - 1, left + f_93618_ + 1, top + f_93619_ + 1, m_93696_() ? -1 : -6250336);
            graphics.m_280509_(left, top, left + f_93618_, top + f_93619_, -16777216);
        }
        int color = editable ? textColor : textColorUneditable;
        int textX = bordered ? left + 4 : left;
        int textY = bordered ? top + (f_93619_ - 8) / 2 : top;
        String shown = font.m_92834_(value.substring(displayPos), m_94210_());
        if (!shown.isEmpty()) graphics.m_280056_(font, shown, textX, textY, color, true);
        if (hint != null && value.isEmpty() && !m_93696_()) {
            graphics.m_280614_(font, hint, textX, textY, color, true);
        }
        int cursorInShown = cursorPos - displayPos;
        if (m_93696_() && frame / 6 % 2 == 0 && cursorInShown >= 0 && cursorInShown <= shown.length()) {
            // A bar is drawn at every cursor position; the game's box draws an underscore instead
            // when the cursor sits at the end and there is room left.
            int cursorX = textX + font.m_92895_(shown.substring(0, cursorInShown));
            graphics.m_280509_(cursorX, textY - 1, cursorX + 1, textY + 1 + font.f_92710_, -3092272);
        }
        if (highlightPos != cursorPos) {
            int from = Math.max(0, Math.min(shown.length(), Math.min(cursorPos, highlightPos) - displayPos));
            int to = Math.max(0, Math.min(shown.length(), Math.max(cursorPos, highlightPos) - displayPos));
            // The selection is an opaque blue fill drawn over the text, which hides it; the game
            // draws the same colour with an inverting blend, so the text stays visible.
            graphics.m_280509_(textX + font.m_92895_(shown.substring(0, from)), textY - 1,
                    textX + font.m_92895_(shown.substring(0, to)), textY + 1 + font.f_92710_, 0xFF0000FF);
        }
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        m_94196_(cursorPos);
        highlightPos = Math.min(highlightPos, value.length());
    }

    public boolean m_94213_() {
        return f_93624_;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        textColor = color;
    }

    public void m_94205_(int color) {
        textColorUneditable = color;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public int m_94210_() {
        return bordered ? f_93618_ - 8 : f_93618_;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("narration.edit_box", value));
    }
}
