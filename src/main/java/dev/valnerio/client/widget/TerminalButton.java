/*
 * A framed button whose m_5691_ runs its action and which shows either a navigation icon or a text
 * label scaled down to fit, optionally with a dropdown chevron. confirm swaps the cyan accent for
 * an amber one, and the fill depends on f_93623_, selected and hover. After setDropdownExpanded, a
 * 14-pixel strip on the right is kept for the chevron and the label is centered in the remaining
 * width.
 */
package dev.valnerio.client.widget;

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

public final class TerminalButton extends AbstractButton {
    private static final int LABEL_PADDING = 4;
    /**
     * Width kept free on the right for the chevron when the button is a dropdown.
     */
    private static final int DROPDOWN_SPACE = 14;

    private final Runnable action;
    private final boolean confirm;
    private boolean selected;
    private boolean dropdown;
    private boolean expanded;
    private NavigationIcon navigationIcon;

    public TerminalButton(int x, int y, int width, int height, Component message, boolean confirm, Runnable action) {
        super(x, y, width, height, message);
        this.confirm = confirm;
        this.action = action;
    }

    @Override
    public void m_5691_() {
        action.run();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDropdownExpanded(boolean expanded) {
        // dropdown is never set back to false, so one call makes the button a dropdown from then
        // on.
        this.dropdown = true;
        this.expanded = expanded;
    }

    /**
     * Returns this for chaining; a non-null icon replaces both the label and the chevron when
     * drawing.
     */
    public TerminalButton navigationIcon(NavigationIcon icon) {
        this.navigationIcon = icon;
        return this;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = m_198029_();
        int accent = confirm ? 0xFFE5A12A : 0xFF16C8E5;
        int accentDim = confirm ? 0xFF80591B : 0xFF0C6675;
        int fill = !f_93623_ ? 0xFF151B22 : selected ? (hovered ? 0xFF194653 : 0xFF123540) : hovered ? 0xFF223440 : 0xFF18232C;
        // Under the rounded theme an enabled confirm button uses its own amber fill, replacing the
        // selected or plain one.
        if (UiTheme.rounded() && f_93623_ && confirm) {
            fill = hovered ? 0xFF624824 : 0xFF473320;
        }
        UiTheme.frame(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_,
                f_93623_ ? accent : accentDim, fill, 5);
        int textColor = f_93623_ ? 0xFFEAF8FB : 0xFF65717A;
        if (navigationIcon != null) {
            navigationIcon.draw(graphics, m_252754_() + f_93618_ / 2.0F, m_252907_() + f_93619_ / 2.0F,
                    textColor);
            return;
        }
        Font font = UiFont.of(Minecraft.m_91087_().f_91062_);
        // A scale of 0 means there is no room at all, and the label is skipped.
        float scale = labelScale(f_93618_, font.m_92852_(m_6035_()), dropdown);
        if (scale > 0) {
            var pose = graphics.m_280168_();
            pose.m_85836_();
            // Centers on the area left of the dropdown strip; (f_93618_ - 14) / 2 uses integer
            // division.
            pose.m_252880_(m_252754_() + (f_93618_ - (dropdown ? DROPDOWN_SPACE : 0)) / 2, m_252907_() + f_93619_ / 2, 0);
            pose.m_85841_(scale, scale, 1);
            graphics.m_280653_(font, m_6035_(), 0, -LABEL_PADDING,
                    f_93623_ ? UiText.primary() : UiText.disabled());
            pose.m_85849_();
        }
        if (dropdown) {
            (expanded ? NavigationIcon.UP : NavigationIcon.DOWN).draw(graphics,
                    m_252754_() + f_93618_ - 8.5F, m_252907_() + f_93619_ / 2.0F,
                    f_93623_ ? accent : accentDim);
        }
    }

    static float labelScale(int buttonWidth, int labelWidth, boolean dropdown) {
        // Width 60 as a dropdown leaves 60 - 8 - 14 - 2 = 36, so a 50-wide label gets 0.72; the
        // scale never exceeds 1, and labelWidth is raised to 1 so an empty label cannot divide by
        // zero.
        int available = buttonWidth - LABEL_PADDING * 2 - (dropdown ? DROPDOWN_SPACE : 0) - 2;
        return Math.min(1, (float) Math.max(0, available) / Math.max(1, labelWidth));
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
