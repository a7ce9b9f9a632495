/*
 * Draws a flat button in one of several styles and computes the layout numbers that toolbar items
 * and menu rows share. The builder-style setters change flags on the same instance and return it,
 * so they have to run before rendering. m_87963_ reads those flags to pick one background, then
 * draws either a centered icon, which ends drawing, or a label cut to fit, with an optional
 * trailing chevron or check. The static helpers all use MENU_PADDING and MENU_ICON_SPACE, so popup
 * widths, row text widths and drawn rows stay consistent.
 */
package dev.valnerio.stock.client;

import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.NavigationIcon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Flat button drawn in the exchange palette.
 *
 * <p>{@link #sortIcon(StockSortIcon)} turns the button into a toolbar item;
 * up and down sort icons replace the label entirely. {@link #quiet()} drops
 * the standalone frame and only fills the surface on hover or selection.
 */
final class StockButton extends AbstractButton {
    /**
     * Padding on each side of a menu row, and the upper bound for toolbar padding.
     */
    private static final int MENU_PADDING = 8;

    /**
     * Horizontal room reserved for a trailing chevron or check icon.
     */
    private static final int MENU_ICON_SPACE = 14;

    /**
     * Runs on every m_5691_ call and is fixed at construction.
     */
    private final Runnable action;
    private boolean selected;
    /**
     * A non-null value makes the button a toolbar item; UP and DOWN are drawn instead of the
     * label, while CHEVRON is drawn after it.
     */
    private StockSortIcon sortIcon;
    private NavigationIcon navigationIcon;
    private boolean menuOption;
    private boolean quiet;
    private boolean segment;
    /**
     * Set together with headerSlot; when non-null, the header renderer draws the label and the
     * ellipsis, chevron and check steps are all skipped.
     */
    private StockHeaderText headerText;
    private StockHeaderRaster.Slot headerSlot;

    StockButton(int x, int y, int width, int height, Component label, Runnable action) {
        super(x, y, width, height, label);
        this.action = action;
        this.m_257544_(Tooltip.m_257550_(label));
    }

    StockButton selected(boolean value) {
        this.selected = value;
        return this;
    }

    StockButton sortIcon(StockSortIcon value) {
        this.sortIcon = value;
        return this;
    }

    StockButton navigationIcon(NavigationIcon value) {
        this.navigationIcon = value;
        return this;
    }

    StockButton menuOption() {
        this.menuOption = true;
        return this;
    }

    StockButton quiet() {
        this.quiet = true;
        return this;
    }

    /**
     * No standalone border; only a selected or hovered fill is drawn.
     */
    StockButton segment() {
        this.segment = true;
        return this;
    }

    /**
     * Hands label drawing to a header text renderer for the given slot.
     */
    StockButton headerText(StockHeaderText value, StockHeaderRaster.Slot slot) {
        this.headerText = value;
        this.headerSlot = slot;
        return this;
    }

    @Override
    public void m_5691_() {
        this.action.run();
    }

    /**
     * Splits the leftover width into equal side margins, clamped between 4
     * and 8 pixels.
     */
    static int toolbarPadding(int width, int textWidth) {
        // Integer division truncates, so a negative leftover also clamps to 4. For example, width
        // 100 with text 50 gives (100-50-14)/2=18, capped to 8; width 70 with text 50 gives 3,
        // raised to 4.
        return Math.min(MENU_PADDING, Math.max(4, (width - textWidth - MENU_ICON_SPACE) / 2));
    }

    /**
     * Popup width that fits a label plus both paddings and the icon space.
     */
    static int menuPopupWidth(int textWidth) {
        // Inverse of menuTextWidth: text 60 gives 60+16+14=90, and menuTextWidth(90) returns 60.
        return textWidth + MENU_PADDING * 2 + MENU_ICON_SPACE;
    }

    static int menuTextWidth(int rowWidth) {
        // Never negative; any row narrower than 30 pixels leaves 0 for text.
        return Math.max(0, rowWidth - MENU_PADDING * 2 - MENU_ICON_SPACE);
    }

    /**
     * Places the chevron just after the label text.
     */
    static float toolbarChevronX(int x, int padding, int textWidth) {
        // The chevron sits 10 pixels past the text end, inside the reserved icon space; x 0,
        // padding 8 and text 40 give 58.
        return x + padding + textWidth + 10;
    }

    /**
     * Centers a label of the measured width horizontally in the given box.
     */
    static StockLayout.Rect labelBounds(int x, int y, int width, int height, int measuredWidth, int lineHeight) {
        // Centering uses integer division, so an odd leftover favors the left edge; x 10, width
        // 100 and measured 41 give 39. A label wider than the box starts left of x.
        return new StockLayout.Rect(x + (width - measuredWidth) / 2,
                StockLayout.textY(y, height, lineHeight, 1), measuredWidth, lineHeight);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Buttons with a sort icon render as toolbar items.
        boolean toolbar = this.sortIcon != null;
        // Precedence is f_93623_ first, then selected, then m_198029_; edge is only used by the
        // two framed branches below.
        int edge = !this.f_93623_
                ? -14073781
                : this.selected
                ? -14624277
                : this.m_198029_()
                ? -11691865
                : -13875627;

        // The branches are exclusive and checked in order, so a button marked both segment and
        // menuOption gets the segment style.
        if (this.segment) {
            if (this.f_93623_ && (this.selected || this.m_198029_())) {
                UiTheme.fill(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                        this.selected ? 1344330219 : 417920760, 4.0F);
            }
        } else if (this.menuOption) {
            if (this.f_93623_ && (this.m_198029_() || this.selected)) {
                // A selected menu row switches between two fills depending on m_198029_.
                UiTheme.fill(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                        this.selected
                                ? (this.m_198029_() ? 1075894763 : 807459307)
                                : 417920760, 4.0F);
            }
        } else if (toolbar || this.quiet) {
            if (this.f_93623_ && (this.m_198029_() || this.selected)) {
                UiTheme.fill(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, -15254454, 4.0F);
            }
        } else if (UiTheme.rounded()) {
            UiTheme.frame(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, edge,
                    this.selected
                            ? -15581108
                            : this.m_198029_() && this.f_93623_
                            ? -15254454
                            : -15719375);
        } else {
            // Square fallback: an outline in the edge color, then an inner fill inset by one pixel
            // on every side.
            g.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, UiTheme.color(edge));
            g.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1, this.m_252754_() + this.f_93618_ - 1,
                    this.m_252907_() + this.f_93619_ - 1,
                    UiTheme.color(this.selected ? -15581108 : -15719375));
        }

        // Shared by the icons and by menu row text.
        int color = this.f_93623_ ? -1509640 : -9074543;
        // A navigation icon takes priority over both the sort icon and the label.
        if (this.navigationIcon != null) {
            this.navigationIcon.draw(g, this.m_252754_() + this.f_93618_ / 2.0F,
                    this.m_252907_() + this.f_93619_ / 2.0F, color);
            return;
        }
        if (this.sortIcon == StockSortIcon.UP || this.sortIcon == StockSortIcon.DOWN) {
            this.sortIcon.draw(g, this.m_252754_() + this.f_93618_ / 2.0F,
                    this.m_252907_() + this.f_93619_ / 2.0F, color);
            return;
        }

        // Right-side space is reserved only where a chevron or check can be drawn.
        int iconSpace = this.menuOption || this.sortIcon == StockSortIcon.CHEVRON
                ? MENU_ICON_SPACE : 0;
        Font font = UiFont.of(Minecraft.m_91087_().f_91062_);
        int textColor = this.menuOption
                ? color
                : this.f_93623_
                ? UiText.primary() : UiText.disabled();
        if (this.headerText != null) {
            // The header renderer gets the button box inset by 10 pixels on each side.
            this.headerText.draw(this.headerSlot, g, font, this.m_6035_(),
                    new StockLayout.Rect(this.m_252754_() + 10, this.m_252907_(),
                            this.f_93618_ - 20, this.f_93619_), true, textColor);
            return;
        }
        String full = this.m_6035_().getString();
        int padding = this.menuOption
                ? MENU_PADDING
                : toolbar ? toolbarPadding(this.f_93618_, font.m_92852_(this.m_6035_())) : 6;
        int available = this.menuOption
                ? menuTextWidth(this.f_93618_)
                : Math.max(0, this.f_93618_ - padding * 2 - iconSpace);
        MutableComponent ellipsis = Component.m_237113_("\u2026").m_6270_(this.m_6035_().m_7383_());
        // If the full label does not fit, it is cut to available minus the ellipsis width; with
        // available 50 and an ellipsis 6 wide, the text is cut to 44. The ellipsis carries the
        // message style so that its measured width matches what is drawn.
        String shown = font.m_92852_(this.m_6035_()) <= available
                ? full
                : font.m_92854_(this.m_6035_(), Math.max(0, available - font.m_92852_(ellipsis))).getString()
                + "\u2026";
        // The styled result is measured again, so label bounds and chevron position follow the
        // truncated width.
        MutableComponent shownLabel = Component.m_237113_(shown).m_6270_(this.m_6035_().m_7383_());
        // The bounds exclude padding on the left, padding plus icon space on the right, and one
        // pixel top and bottom. They are closed by m_280618_ before the chevron and check are
        // drawn.
        g.m_280588_(this.m_252754_() + padding, this.m_252907_() + 1,
                this.m_252754_() + this.f_93618_ - padding - iconSpace, this.m_252907_() + this.f_93619_ - 1);
        // Menu rows and toolbar items start at the padding; other buttons
        // center their label.
        StockLayout.Rect label = !this.menuOption && !toolbar
                ? labelBounds(this.m_252754_(), this.m_252907_(), this.f_93618_ - iconSpace, this.f_93619_,
                font.m_92852_(shownLabel), font.f_92710_)
                : new StockLayout.Rect(this.m_252754_() + padding,
                StockLayout.textY(this.m_252907_(), this.f_93619_, font.f_92710_, 1),
                font.m_92852_(shownLabel), font.f_92710_);
        // The final argument false is passed for every label drawn here.
        g.m_280614_(font, shownLabel, label.x(), label.y(), textColor, false);
        g.m_280618_();
        if (this.sortIcon == StockSortIcon.CHEVRON) {
            // The chevron follows the shown width, so it stays next to a truncated label.
            this.sortIcon.draw(g, toolbarChevronX(this.m_252754_(), padding, font.m_92852_(shownLabel)),
                    this.m_252907_() + this.f_93619_ / 2.0F, color);
        }
        if (this.menuOption && this.selected) {
            // With the menu padding of 8, the check is centered 12 pixels from the right edge,
            // inside MENU_ICON_SPACE.
            StockSortIcon.CHECK.draw(g, this.m_252754_() + this.f_93618_ - padding - 4,
                    this.m_252907_() + this.f_93619_ / 2.0F, -14624277);
        }
    }

    /**
     * Only the message is reported, under TITLE; selection and icons are not narrated.
     */
    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // The message is narrated as the title.
        output.m_169146_(NarratedElementType.TITLE, this.m_6035_());
    }
}
