package dev.valnerio.client.widget;

import dev.valnerio.client.text.UiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A short number entry whose text sits in the middle of the box. It draws no frame of its own: the
 * owning screen draws one around it. While empty and unfocused it shows a placeholder instead.
 */
public final class CenteredNumberEditBox extends EditBox {
    private final Font textFont;
    private final Component placeholder;
    private boolean terminalEditable = true;

    public CenteredNumberEditBox(Font font, int x, int y, int width, int height, Component message, Component placeholder) {
        super(font, x, y, width, height, message);
        this.textFont = font;
        this.placeholder = placeholder;
        // The inherited border would draw a vanilla frame over the screen's own one.
        m_94182_(false);
    }

    /** Locks or unlocks typing; a locked box keeps its text but draws it in the disabled ink. */
    public void setTerminalEditable(boolean editable) {
        terminalEditable = editable;
        m_94186_(editable);
    }

    /** Left offset that centres what is shown now: the value, or the placeholder while it stands in. */
    private int centerOffset() {
        String shown = m_94155_().isEmpty() && !m_93696_() ? placeholder.getString() : m_94155_();
        return Math.max(0, (f_93618_ - textFont.m_92895_(shown)) / 2);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The text is drawn shifted right by the centring offset, so clicks are shifted back to
        // land the cursor on the digit under the pointer.
        super.m_5716_(mouseX - centerOffset(), mouseY);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!m_94213_()) {
            return;
        }
        m_94202_(f_93623_ ? UiText.primary() : UiText.disabled());
        m_94205_(UiText.disabled());
        // Restyled every frame so the placeholder follows the active and editable state.
        super.m_257771_(placeholder.m_6881_().m_130938_(style -> style.m_178520_(
                f_93623_ && terminalEditable ? UiText.secondary() : UiText.disabled())));
        int left = m_252754_();
        int top = m_252907_();
        // The parent draws at its own position, so it is moved to the centred spot and back; the
        // finally block keeps layout and hit-testing on the real bounds even if drawing throws.
        m_252865_(left + centerOffset());
        // 9 is the font's line height; the text is centred vertically as in ThemedEditBox.
        m_253211_(top + (f_93619_ - 9) / 2 + 1);
        try {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
        } finally {
            m_252865_(left);
            m_253211_(top);
        }
    }
}
