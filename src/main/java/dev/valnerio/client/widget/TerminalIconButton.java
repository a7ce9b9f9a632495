/*
 * A sort-column button showing a SortIcon that widens from 18 to 27 pixels when selected,
 * revealing an arrow for the sort direction. setSortState records the new state and, from its
 * second call on, starts a 180 ms eased transition. updateAnimation must then be called with the
 * current time to move expansion and rewrite f_93618_, because rendering only reads them. The
 * arrow fades in over the last third of the expansion.
 */
package dev.valnerio.client.widget;

import dev.valnerio.client.theme.UiTheme;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class TerminalIconButton extends AbstractButton {
    public static final int COLLAPSED_WIDTH = 18;
    public static final int EXPANDED_WIDTH = 27;

    private static final long ANIMATION_DURATION_MILLIS = 180;
    private static final float DIRECTION_REVEAL_START = 2 / 3.0F;

    public enum Icon {
        ADDED,
        PRICE,
        TRADES
    }

    private final Icon icon;
    private final Runnable action;
    private boolean selected;
    private boolean ascending;
    /**
     * The first setSortState call snaps straight to its state without animating.
     */
    private boolean stateInitialized;
    private float expansion;
    private float expansionStart;
    private long animationStartMillis;

    public TerminalIconButton(int x, int y, int width, int height, Component message, Icon icon, Runnable action) {
        super(x, y, width, height, message);
        this.icon = icon;
        this.action = action;
    }

    @Override
    public void m_5691_() {
        action.run();
    }

    public void setSortState(boolean selected, boolean ascending) {
        long now = Util.m_137550_();
        if (!stateInitialized) {
            this.selected = selected;
            this.ascending = ascending;
            this.expansion = selected ? 1 : 0;
            this.f_93618_ = widthForExpansion(expansion);
            this.stateInitialized = true;
            return;
        }
        // Brings expansion up to now first, so a change mid-transition starts from the current
        // width instead of jumping.
        updateAnimation(now);
        if (this.selected != selected) {
            this.expansionStart = expansion;
            this.animationStartMillis = now;
            this.selected = selected;
        }
        // The direction changes at once and does not restart the animation.
        this.ascending = ascending;
    }

    /** Eases the expansion toward the selected state and updates the width to match. */
    public void updateAnimation(long nowMillis) {
        if (!stateInitialized) return;
        float target = selected ? 1 : 0;
        // Nothing is left to animate at the target, but the width is still reapplied.
        if (expansion == target) {
            f_93618_ = widthForExpansion(expansion);
            return;
        }
        float linear = Mth.m_14036_((nowMillis - animationStartMillis) / (float) ANIMATION_DURATION_MILLIS, 0, 1);
        // Smoothstep 3t² - 2t³: t = 0.5 gives 0.5 and t = 0.25 gives 0.15625.
        float eased = linear * linear * (3 - 2 * linear);
        expansion = Mth.m_14179_(eased, expansionStart, target);
        // Setting the exact target ends the animation, so later calls take the early return above.
        if (linear >= 1) expansion = target;
        f_93618_ = widthForExpansion(expansion);
    }

    static int widthForExpansion(float expansion) {
        // Expansion 0.5 gives 18 + round(4.5) = 23.
        return COLLAPSED_WIDTH + Math.round((EXPANDED_WIDTH - COLLAPSED_WIDTH) * Mth.m_14036_(expansion, 0, 1));
    }

    static int iconCenterOffset(float expansion) {
        // The icon stays 9 pixels in, half the collapsed width, whatever the expansion.
        return 9;
    }

    static int directionCenterOffset(int width, float expansion) {
        // The arrow sits 6 pixels from the right edge, at 21 when fully expanded.
        return width - 6;
    }

    static int directionAlpha(float expansion) {
        // Maps expansion 2/3 to 1 onto alpha 0 to 255; expansion 5/6 gives progress 0.5 and alpha
        // 128.
        float progress = (Mth.m_14036_(expansion, 0, 1) - DIRECTION_REVEAL_START)
                / (1 - DIRECTION_REVEAL_START);
        return Math.round(255 * Mth.m_14036_(progress, 0, 1));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = m_198029_();
        int accent = f_93623_ ? 0xFF16C8E5 : 0xFF0C6675;
        int fill = !f_93623_ ? 0xFF151B22
                : selected ? (hovered ? 0xFF194653 : 0xFF123540)
                : (hovered ? 0xFF223440 : 0xFF18232C);
        UiTheme.frame(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, accent, fill, 4);
        SortIcon.draw(graphics, icon, m_252754_() + iconCenterOffset(expansion),
                m_252907_() + f_93619_ / 2.0F, f_93623_);
        int alpha = directionAlpha(expansion);
        // Drawn only while selected, so on deselection the arrow vanishes at once while the width
        // is still shrinking.
        if (selected && alpha > 0) {
            drawDirection(graphics, m_252754_() + directionCenterOffset(f_93618_, expansion),
                    m_252907_() + f_93619_ / 2.0F, ascending, alpha << 24 | 0x16C8E5);
        }
    }

    private static void drawDirection(GuiGraphics graphics, float centerX, float midY, boolean ascending, int color) {
        // Ascending puts the tip at midY - 3.5 and descending at midY + 3.5, with the shoulders
        // 0.75 from the middle toward the tip and 2 pixels to each side.
        float direction = ascending ? -1 : 1;
        float tip = midY + direction * 3.5F;
        float shoulder = midY + direction * 0.75F;
        UiTheme.stroke(graphics, centerX, midY - 3.5F, centerX, midY + 3.5F, 1.2F, color);
        UiTheme.stroke(graphics, centerX - 2, shoulder, centerX, tip, 1.2F, color);
        UiTheme.stroke(graphics, centerX, tip, centerX + 2, shoulder, 1.2F, color);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
