/*
 * Wraps the vanilla EditBox so that, when bordered, it draws its own frame through UiTheme.frame
 * and then lets the parent draw only the text, with the parent's border off and its position moved
 * inside the frame. The three overridden setters copy their flag or hint into local fields before
 * forwarding, because m_87963_ flips the parent's border off and back on and needs the caller's
 * choice. Text and hint colours are reapplied from UiText on every render, based on f_93623_ and
 * the local editable flag.
 */
package dev.valnerio.client.widget;

import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Single-line text entry drawn in the terminal interface's own frame. */
public final class ThemedEditBox extends EditBox {
    /**
     * Inset of the text from the frame edge; m_94210_ subtracts it twice from the width and
     * m_5716_ subtracts half of it from the click x.
     */
    private static final int PADDING = 8;

    private final Font textFont;
    /**
     * The caller's border choice, which cannot be read back from the parent because rendering
     * changes the parent's flag.
     */
    private boolean terminalBorder = true;
    private boolean terminalEditable = true;
    private Component hint;

    public ThemedEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.textFont = font;
    }

    @Override
    public void m_94186_(boolean editable) {
        terminalEditable = editable;
        super.m_94186_(editable);
    }

    @Override
    public void m_257771_(Component hint) {
        this.hint = hint;
        super.m_257771_(hint);
    }

    @Override
    public void m_94182_(boolean bordered) {
        terminalBorder = bordered;
        super.m_94182_(bordered);
    }

    public int m_94210_() {
        // Inner text width, e.g. a bordered width of 100 gives 100 - 16 = 84; clamped at 0 so a
        // width under 16 never goes negative.
        return Math.max(0, m_5711_() - (terminalBorder ? PADDING * 2 : 0));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        super.m_5716_(mouseX - (terminalBorder ? PADDING / 2 : 0), mouseY);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!m_94213_()) {
            return;
        }
        m_94202_(f_93623_ ? UiText.primary() : UiText.disabled());
        m_94205_(UiText.disabled());
        if (hint != null) {
            // super is called instead of the override so the field keeps the hint as given and
            // only the parent holds the tinted version.
            super.m_257771_(hint.m_6881_().m_130938_(style -> style.m_178520_(
                    f_93623_ && terminalEditable ? UiText.secondary() : UiText.disabled())));
        }
        if (!terminalBorder) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            return;
        }

        int left = m_252754_();
        int top = m_252907_();
        int width = m_5711_();
        UiTheme.frame(graphics, left, top, width, f_93619_, m_93696_() ? -14624277 : -13349542,
                -16312288, 4.0F);
        // The finally block restores the position and sets the border back to true, which matches
        // terminalBorder because this branch runs only when it is true.
        super.m_94182_(false);
        m_252865_(left + PADDING);
        // 9 is the font's line height; the text is centred vertically inside the frame
        m_253211_(top + (f_93619_ - 9) / 2 + 1);
        try {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
        } finally {
            m_252865_(left);
            m_253211_(top);
            super.m_94182_(true);
        }
    }
}
