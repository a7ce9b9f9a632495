/*
 * Provides a themed button that runs a supplied action when pressed. Its look is set after
 * construction through the chainable selected, quiet and leftAligned calls. While it renders, the
 * selected, hovered and active states pick the fill and border. Quiet buttons drop the frame and
 * show selection with a left bar instead, and the label is clipped and either centred or
 * left-aligned.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class SettingsButton extends AbstractButton {
    private final Runnable action;
    /**
     * Computes the vertical offset that centres the label within the button height.
     */
    private final CenteredLabel centeredLabel = new CenteredLabel();
    private boolean selected;
    private boolean quiet;
    private boolean leftAligned;

    SettingsButton(int x, int y, int width, int height, Component label, Runnable action) {
        super(x, y, width, height, label);
        this.action = action;
    }

    /**
     * Unlike quiet and leftAligned, which only switch on, selection can be toggled either way, so
     * a caller can update it on existing buttons.
     */
    SettingsButton selected(boolean value) {
        this.selected = value;
        return this;
    }

    SettingsButton quiet() {
        this.quiet = true;
        return this;
    }

    SettingsButton leftAligned() {
        this.leftAligned = true;
        return this;
    }

    @Override
    public void m_5691_() {
        // Delegates to the action given at construction.
        action.run();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hot needs the active flag (the same flag that chooses the disabled text colour) as well
        // as the hover check, so disabled buttons never light up.
        boolean hot = f_93623_ && m_198029_();
        // Selected wins over hover when choosing the fill.
        int fill = selected
                ? 0xFF123540
                : hot ? 0xFF223440 : 0xFF18232C;
        // Framed buttons always draw their border, in accent colour only while active and selected
        // or hot. Quiet buttons draw a fill only in those states, so they otherwise blend into the
        // background.
        if (!quiet) {
            UiTheme.frame(
                    graphics,
                    m_252754_(),
                    m_252907_(),
                    f_93618_,
                    f_93619_,
                    f_93623_ && (selected || hot) ? 0xFF20D9EB : 0xFF344D5A,
                    fill,
                    5.0F);
        } else if (selected || hot) {
            UiTheme.fill(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, fill, 5.0F);
        }
        // Quiet buttons mark the selection with a thin bar on the left edge.
        if (quiet && selected) {
            UiTheme.fill(
                    graphics,
                    m_252754_(),
                    m_252907_() + 5,
                    2,
                    f_93619_ - 10,
                    0xFF20D9EB,
                    1.0F);
        }
        // A further state check draws an accent outline over whatever fill and frame were drawn
        // above.
        if (m_93696_()) {
            UiTheme.outline(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, 0xFF20D9EB, 5.0F);
        }
        Font font = UiFont.of(Minecraft.m_91087_().f_91062_);
        // Clipped to the width minus 16, leaving 8 on each side; the max keeps the limit at zero
        // for very narrow buttons.
        String text = font.m_92834_(m_6035_().getString(), Math.max(0, f_93618_ - 16));
        // Centred start is the left edge plus half the spare width: a 100-wide button with 40-wide
        // text starts 30 in.
        int tx = leftAligned ? m_252754_() + 8 : m_252754_() + (f_93618_ - font.m_92895_(text)) / 2;
        // The pose is pushed, translated to the label origin and popped afterwards, so the label
        // draws at 0,0 without shifting anything rendered later.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(
                tx,
                m_252907_() + centeredLabel.y(font, text, f_93619_),
                0.0F);
        graphics.m_280056_(font, text, 0, 0, f_93623_ ? UiText.primary() : UiText.disabled(), false);
        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Narration reports only the label as the title.
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
