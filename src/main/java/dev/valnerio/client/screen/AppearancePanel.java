/*
 * Edits the client's appearance settings in a panel with two pages. The theme page has choice
 * buttons, two color pickers and a preview. The background page has a wallpaper gallery and
 * sliders. The panel keeps the last saved settings and a draft. Every control builds a new draft
 * from the current one and passes it to edit, which applies it through UiTheme.use so the whole UI
 * previews it at once. close puts the saved value back, while apply persists the draft and makes
 * it the new saved value. open must run before the controls, refresh or render do useful work,
 * because they all read draft and saved.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiBackground;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.theme.WallpaperLibrary;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.config.AppearancePreferences;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.stock.client.StockPalette;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Callers forward bounds, page choice, ticks and input events. widgets() reports which widgets are
 * currently shown.
 */
final class AppearancePanel {
    private final Font font;
    /**
     * Each page owns one list, and layout switches a whole list's visible flag at once. List order
     * is both hit-test order in mouseClicked and draw order in render.
     */
    private final List<AbstractWidget> themeWidgets = new ArrayList<>();
    private final List<AbstractWidget> backgroundWidgets = new ArrayList<>();
    /**
     * Buttons are used in pairs or triples as radio choices; refresh marks the one matching the
     * draft as selected.
     */
    private final SettingsButton classic, rounded, fullscreenOn, fullscreenOff;
    private final SettingsButton effectsOn, effectsOff;
    private final SettingsButton greenUp, redUp, textLight, textDark, textCustom;
    private final SettingsButton shadowOn, shadowOff;
    private final WallpaperGallery gallery;
    private final ColorPicker accentPicker, textPicker;
    private final PreferenceSlider opacity, brightness, focusX, focusY;
    /**
     * Both are null until open; draft is the working copy shown live, saved is what close
     * restores.
     */
    private AppearancePreferences.Settings saved, draft;
    /**
     * contentHeight is recomputed by every layout and covers the whole page, preview included.
     */
    private int x, y, width, contentHeight;
    /**
     * These are section tops measured from y, shared by layout, render and searchOffset.
     */
    private int fullscreenY, effectsY, paletteY, textY, shadowY, stockY, previewY;
    /**
     * The fullscreen choice lives beside Settings rather than inside it, so it is compared and
     * saved separately.
     */
    private boolean background, error, savedFullscreen, draftFullscreen;
    /**
     * Holds the widget that took the last left click; drag and release events go only to it.
     */
    private AbstractWidget dragged;
    private Component message = Component.m_237119_();

    /**
     * Every widget is created once, here. The lambdas read draft when they fire, not now, so they
     * only work after open has set it.
     */
    AppearancePanel(Font font) {
        this.font = font;
        classic = button(themeWidgets, "style.classic",
                () -> edit(draft.withStyle(AppearancePreferences.Style.CLASSIC)));
        rounded = button(themeWidgets, "style.rounded",
                () -> edit(draft.withStyle(AppearancePreferences.Style.ROUNDED)));
        fullscreenOn = button(themeWidgets, "text_shadow.on", () -> editFullscreen(true));
        fullscreenOff = button(themeWidgets, "text_shadow.off", () -> editFullscreen(false));
        effectsOn = button(themeWidgets, "terminal_effects.on",
                () -> edit(draft.withTerminalEffects(true)));
        effectsOff = button(themeWidgets, "terminal_effects.off",
                () -> edit(draft.withTerminalEffects(false)));
        accentPicker = new ColorPicker(() -> draft.accent(),
                rgb -> edit(draft.withAppearance(rgb, draft.opacity(), draft.image(),
                        draft.focusX(), draft.focusY())));
        textLight = button(themeWidgets, "text_color.light",
                () -> selectTextMode(AppearancePreferences.TextColorMode.LIGHT));
        textDark = button(themeWidgets, "text_color.dark",
                () -> selectTextMode(AppearancePreferences.TextColorMode.DARK));
        textCustom = button(themeWidgets, "text_color.custom",
                () -> selectTextMode(AppearancePreferences.TextColorMode.CUSTOM));
        textPicker = new ColorPicker(() -> draft.customTextColor(),
                rgb -> edit(draft.withTextColor(AppearancePreferences.TextColorMode.CUSTOM, rgb)));
        shadowOn = button(themeWidgets, "text_shadow.on", () -> edit(draft.withTextShadow(true)));
        shadowOff = button(themeWidgets, "text_shadow.off", () -> edit(draft.withTextShadow(false)));
        greenUp = button(themeWidgets, "stock_colors.green_up",
                () -> edit(draft.withStockColors(AppearancePreferences.StockColors.GREEN_UP)));
        redUp = button(themeWidgets, "stock_colors.red_up",
                () -> edit(draft.withStockColors(AppearancePreferences.StockColors.RED_UP)));
        // Picking a stored wallpaper recentres the focus at 0.5, 0.5. Gallery error keys get the
        // "gallery." prefix. The last callback releases focus and relayouts, because the sliders
        // are placed below the gallery's current height.
        gallery = new WallpaperGallery(font,
                id -> edit(draft.withAppearance(draft.accent(), draft.opacity(), id, 0.5D, 0.5D)),
                this::chooseImage,
                key -> fail("gallery." + key), () -> {
                    release();
                    layout();
                });
        backgroundWidgets.addAll(gallery.widgets());
        // Slider fraction 0..1 maps to opacity 30..100, so 0.5 gives 30 + round(35) = 65; refresh
        // inverts this with (65 − 30) / 70 = 0.5.
        opacity = slider("opacity", value -> edit(draft.withAppearance(
                draft.accent(), 30 + (int) Math.round(value * 70.0D), draft.image(), draft.focusX(),
                draft.focusY())), 30, 100);
        brightness = slider("brightness",
                value -> edit(draft.withBrightness((int) Math.round(value * 100.0D))), 0, 100);
        // Focus sliders pass the raw 0..1 fraction through; only their label shows 0..100%.
        focusX = slider("focus_x", value -> edit(draft.withAppearance(
                draft.accent(), draft.opacity(), draft.image(), value, draft.focusY())), 0, 100);
        focusY = slider("focus_y", value -> edit(draft.withAppearance(
                draft.accent(), draft.opacity(), draft.image(), draft.focusX(), value)), 0, 100);
    }

    /**
     * draft must be set before syncColor, since the pickers read their color from draft.
     */
    void open() {
        saved = UiTheme.current();
        draft = saved;
        // The fullscreen value is read from the config, not from the theme.
        savedFullscreen = draftFullscreen = ClientConfig.terminalFullscreen();
        syncColor();
        clearResult();
        release();
        gallery.open(saved.image());
        refresh();
    }

    /**
     * Reverts the live theme so an unapplied draft does not outlast the panel; this is skipped
     * when the panel was never opened.
     */
    void close() {
        if (saved != null) UiTheme.use(saved);
        release();
        gallery.close();
    }

    /**
     * Releasing on a page change stops a now-hidden widget from keeping focus or drag. layout
     * always runs so the visible flags match the page.
     */
    void setPage(boolean background) {
        if (this.background != background) {
            release();
            this.background = background;
        }
        layout();
    }

    /**
     * Only the width is clamped and stored; the height argument is unused and the page height
     * comes from layout.
     */
    void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        layout();
    }

    int contentHeight() {
        return contentHeight;
    }

    List<AbstractWidget> widgets() {
        // Builds a new list on each call, holding the current page's widgets that have the visible
        // flag set.
        return (background ? backgroundWidgets : themeWidgets).stream()
                .filter(widget -> widget.f_93624_).toList();
    }

    /**
     * An unparseable hex field counts as a pending change, so the panel reports unsaved work even
     * when the settings themselves match.
     */
    boolean dirty() {
        return saved != null
                && (!saved.equals(draft)
                || savedFullscreen != draftFullscreen
                || !validHex());
    }

    /**
     * Splits the dirty check per page. Fullscreen and hex validity belong to the theme page;
     * wallpaper, opacity, brightness and focus belong to the background page.
     */
    boolean pageDirty(boolean backgroundPage) {
        if (saved == null) return false;
        return backgroundPage
                ? saved.opacity() != draft.opacity() || !saved.image().equals(draft.image())
                        || saved.brightness() != draft.brightness()
                        || saved.focusX() != draft.focusX()
                        || saved.focusY() != draft.focusY()
                : savedFullscreen != draftFullscreen
                        || saved.accent() != draft.accent()
                        || saved.style() != draft.style()
                        || saved.stockColors() != draft.stockColors()
                        || saved.terminalEffects() != draft.terminalEffects()
                        || saved.textColorMode() != draft.textColorMode()
                        || saved.customTextColor() != draft.customTextColor()
                        || saved.textShadow() != draft.textShadow()
                        || !validHex();
    }

    /**
     * otherDirty lets a caller enable apply for changes held elsewhere, but bad hex input still
     * blocks it.
     */
    boolean canApply(boolean otherDirty) {
        return (dirty() || otherDirty) && validHex();
    }

    Component result() {
        // The invalid-hex text takes precedence over any stored message while a draft exists.
        return !validHex() && draft != null ? tr("hex_invalid") : message;
    }

    boolean resultError() {
        return error || draft != null && !validHex();
    }

    /**
     * Writes the config before touching saved, so a failure in persist or save leaves saved, draft
     * and the fullscreen flags as they were and sets save_failed.
     */
    boolean apply(List<TerminalShortcutPreferences.Entry> shortcuts) {
        if (!validHex()) {
            fail("hex_invalid");
            return false;
        }
        try {
            // saved and draft both take the returned settings, not the draft itself, so whatever
            // persist changes is what the panel compares against afterwards.
            var next = UiBackground.persist(draft);
            ClientConfig.saveGeneralPreferences(next, shortcuts, draftFullscreen);
            savedFullscreen = draftFullscreen;
            saved = draft = next;
            UiTheme.use(next);
            refresh();
            error = false;
            message = tr("saved");
            // A failure to record wallpaper history only changes the message. apply still returns
            // true and error stays false.
            try {
                WallpaperLibrary.markUsed(next.image());
            } catch (IOException historyFailure) {
                message = tr("gallery.history_failed");
            }
            gallery.applied();
            return true;
        } catch (Exception failure) {
            fail("save_failed");
            return false;
        }
    }

    /**
     * syncColor runs after draft is reset so the hex fields show the saved colors. edit reapplies
     * the theme, and layout runs because the text mode may toggle the custom picker.
     */
    void undo() {
        draftFullscreen = savedFullscreen;
        draft = saved;
        syncColor();
        edit(draft);
        release();
        layout();
    }

    void defaults() {
        draftFullscreen = false;
        // The assignment inside the call sets draft before edit runs; syncColor then rewrites both
        // hex fields from the defaults.
        edit(draft = AppearancePreferences.Settings.defaults());
        syncColor();
        release();
        layout();
    }

    void tick() {
        // The text picker's box is only ticked while shown, which is only in custom text mode.
        accentPicker.hex.m_94120_();
        if (textPicker.hex.f_93624_) textPicker.hex.m_94120_();
    }

    void release() {
        dragged = null;
        clearFocus();
    }

    private SettingsButton button(List<AbstractWidget> widgets, String key, Runnable action) {
        // Buttons start at size 1 by 22; layout gives them their real place and width.
        var button = new SettingsButton(0, 0, 1, 22, tr(key), action);
        widgets.add(button);
        return button;
    }

    private PreferenceSlider slider(String key, DoubleConsumer action,
                                    int minimum, int maximum) {
        var slider = new PreferenceSlider(key, action, minimum, maximum);
        // Every slider belongs to the background page.
        backgroundWidgets.add(slider);
        return slider;
    }

    /**
     * Also clears the result, so a previous "saved" or error message disappears as soon as
     * anything changes.
     */
    private void edit(AppearancePreferences.Settings settings) {
        draft = settings;
        UiTheme.use(settings);
        clearResult();
        refresh();
    }

    /**
     * Fullscreen is not part of Settings, so there is nothing to push to UiTheme here.
     */
    private void editFullscreen(boolean value) {
        draftFullscreen = value;
        clearResult();
        refresh();
    }

    void clearResult() {
        message = Component.m_237119_();
        error = false;
    }

    private void fail(String key) {
        error = true;
        message = tr(key);
    }

    private boolean validHex() {
        return accentPicker.validHex()
                && (draft == null || draft.textColorMode() != AppearancePreferences.TextColorMode.CUSTOM
                || textPicker.validHex());
    }

    private void syncColor() {
        accentPicker.sync();
        textPicker.sync();
    }

    private void selectTextMode(AppearancePreferences.TextColorMode mode) {
        // The stored custom color is kept when switching to light or dark, so returning to custom
        // restores it.
        edit(draft.withTextColor(mode, draft.customTextColor()));
        textPicker.sync();
        release();
        // layout is needed because the custom picker appears or disappears and shifts the sections
        // below it.
        layout();
    }

    /**
     * Expects saved to be set whenever draft is, since the gallery is given saved.image().
     */
    private void refresh() {
        if (draft == null) return;
        classic.selected(draft.style() == AppearancePreferences.Style.CLASSIC);
        rounded.selected(draft.style() == AppearancePreferences.Style.ROUNDED);
        fullscreenOn.selected(draftFullscreen);
        fullscreenOff.selected(!draftFullscreen);
        effectsOn.selected(draft.terminalEffects());
        effectsOff.selected(!draft.terminalEffects());
        textLight.selected(draft.textColorMode() == AppearancePreferences.TextColorMode.LIGHT);
        textDark.selected(draft.textColorMode() == AppearancePreferences.TextColorMode.DARK);
        textCustom.selected(draft.textColorMode() == AppearancePreferences.TextColorMode.CUSTOM);
        shadowOn.selected(draft.textShadow());
        shadowOff.selected(!draft.textShadow());
        greenUp.selected(draft.stockColors() == AppearancePreferences.StockColors.GREEN_UP);
        redUp.selected(draft.stockColors() == AppearancePreferences.StockColors.RED_UP);
        // Brightness and focus only matter when a wallpaper image is set.
        focusX.f_93623_ = focusY.f_93623_ = brightness.f_93623_ = !draft.image().isEmpty();
        gallery.selection(draft.image(), saved.image());
        // sync sets slider positions without firing their actions, so refresh cannot feed back
        // into edit.
        opacity.sync((draft.opacity() - 30) / 70.0D);
        brightness.sync(draft.brightness() / 100.0D);
        focusX.sync(draft.focusX());
        focusY.sync(draft.focusY());
    }

    private void layout() {
        // With width 300, half is 146, the right column starts at x + 154 and is 300 − 146 − 8 =
        // 146 wide.
        int half = Math.max(1, (width - 8) / 2);
        int right = x + half + 8;
        for (var widget : themeWidgets) widget.f_93624_ = !background;
        for (var widget : backgroundWidgets) widget.f_93624_ = background;
        if (!background) {
            gallery.hide();
            place(classic, x, y + 16, half, 22);
            place(rounded, right, y + 16, Math.max(1, width - half - 8), 22);
            fullscreenY = 56;
            place(fullscreenOn, x, y + fullscreenY + 16, half, 22);
            place(fullscreenOff, right, y + fullscreenY + 16, Math.max(1, width - half - 8), 22);
            // The gap after the fullscreen hint grows with its wrapped line count. With two lines
            // and a line height of 9, it is 44 + 2·11 + 14 = 80, so effectsY is 136 and paletteY
            // is 192.
            effectsY = fullscreenY + 44
                    + font.m_92923_(tr("terminal_fullscreen_hint"), Math.max(1, width)).size()
                    * (font.f_92710_ + 2) + 14;
            place(effectsOn, x, y + effectsY + 16, half, 22);
            place(effectsOff, right, y + effectsY + 16, Math.max(1, width - half - 8), 22);
            paletteY = effectsY + 56;
            accentPicker.layout(y + paletteY + 16, true);
            textY = paletteY + 16 + accentPicker.height();
            // Text mode buttons want the widest label plus 24, and ChoiceGeometry caps that to fit
            // three in the width.
            int textButtonWidth = Math.max(font.m_92852_(textLight.m_6035_()),
                    Math.max(font.m_92852_(textDark.m_6035_()), font.m_92852_(textCustom.m_6035_())))
                    + 24;
            var choices = new ChoiceGeometry(x, y + textY + 16, width, textButtonWidth);
            place(textLight, choices.left(0), choices.y(), choices.buttonWidth(), 22);
            place(textDark, choices.left(1), choices.y(), choices.buttonWidth(), 22);
            place(textCustom, choices.left(2), choices.y(), choices.buttonWidth(), 22);
            // draft can still be null here, because setBounds may call layout before open.
            boolean customText = draft != null && draft.textColorMode() == AppearancePreferences.TextColorMode.CUSTOM;
            textPicker.layout(y + textY + 50, customText);
            // Custom mode reserves 50 plus the picker's own height (74 or 210); otherwise the
            // fixed 56-pixel section step is used.
            shadowY = textY + (customText ? 50 + textPicker.height() : 56);
            place(shadowOn, x, y + shadowY + 16, half, 22);
            place(shadowOff, right, y + shadowY + 16, Math.max(1, width - half - 8), 22);
            stockY = shadowY + 56;
            place(greenUp, x, y + stockY + 16, half, 22);
            place(redUp, right, y + stockY + 16, Math.max(1, width - half - 8), 22);
            previewY = stockY + 54;
            // Leaves 90 below previewY for the 82-high theme preview plus a margin.
            contentHeight = previewY + 90;
        } else {
            gallery.setBounds(x, y, width);
            previewY = gallery.height() + 14;
            // Slider rows start 116 below previewY, which clears the 102-high background preview.
            int controls = previewY + 116;
            place(opacity, x, y + controls, width, 40);
            place(brightness, x, y + controls + 52, width, 40);
            // The brightness hint sits between brightness and focus X, so its wrapped line count
            // pushes the focus sliders down using the same spacing as wrap.
            place(focusX, x, y + controls + 102
                            + font.m_92923_(tr("brightness.hint"), Math.max(1, width)).size()
                            * (font.f_92710_ + 2) + 10,
                    width, 40);
            place(focusY, x, focusX.m_252907_() + 52, width, 40);
            // Measured from y and ending 48 below focus Y's top, so scrolling reaches the last
            // slider.
            contentHeight = focusY.m_252907_() - y + 48;
        }
        // Runs refresh last, so selection marks and slider values follow any layout change; it
        // returns early before open.
        refresh();
    }

    private static void place(AbstractWidget widget, int x, int y, int width, int height) {
        widget.m_252865_(x);
        widget.m_253211_(y);
        widget.m_93674_(width);
        widget.setHeight(height);
    }

    /**
     * Section labels and the preview are drawn before the widgets, so the widgets paint on top of
     * them.
     */
    void render(GuiGraphics g, int mx, int my, float partial) {
        if (draft == null) return;
        if (!background) {
            label(g, "style", y);
            label(g, "palette", y + paletteY);
            label(g, "terminal_fullscreen", y + fullscreenY);
            wrap(g, tr("terminal_fullscreen_hint"), x, y + fullscreenY + 44,
                    width, UiText.secondary());
            label(g, "terminal_effects", y + effectsY);
            accentPicker.renderLabel(g);
            label(g, "text_color", y + textY);
            if (draft.textColorMode() == AppearancePreferences.TextColorMode.CUSTOM) textPicker.renderLabel(g);
            label(g, "text_shadow", y + shadowY);
            label(g, "stock_colors", y + stockY);
        } else {
            gallery.renderLabels(g);
            wrap(g, tr("brightness.hint"), x, brightness.m_252907_() + 44, width, UiText.secondary());
        }
        preview(g, background ? 102 : 82);
        for (var widget : widgets()) widget.m_88315_(g, mx, my, partial);
    }

    private void preview(GuiGraphics g, int height) {
        // The sample uses the live UiText and StockPalette colors, so every edit shows here
        // without any extra wiring.
        UiTheme.window(g, x, y + previewY, width, height, 0xFF344D5A);
        text(g, tr("preview").getString(), x + 12, y + previewY + 11,
                width - 24, UiText.secondary());
        text(g, "VALNERIO", x + 12, y + previewY + 29, width - 24, UiText.accent());
        String price = "$128.5K";
        // The price is right-aligned by subtracting its pixel width from the right edge, less a
        // 12-pixel inset.
        text(g, price, x + width - 12 - font.m_92895_(price), y + previewY + 29,
                font.m_92895_(price), UiText.primary());
        g.m_280056_(font, "+4.28%", x + 12, y + previewY + 52, StockPalette.gain(), false);
        g.m_280056_(font, "\u22122.16%", x + width - 12 - font.m_92895_("\u22122.16%"),
                y + previewY + 52, StockPalette.loss(), false);
    }

    private void label(GuiGraphics g, String key, int top) {
        text(g, tr(key).getString(), x, top, width, UiText.primary());
    }

    /**
     * Over-wide text is cut to width minus the ellipsis width before the ellipsis is appended, so
     * the result never exceeds width.
     */
    private void text(GuiGraphics g, String value, int x, int y, int width, int color) {
        if (font.m_92895_(value) > width) {
            value = font.m_92834_(value, Math.max(0, width - font.m_92895_("…"))) + "…";
        }
        g.m_280056_(font, value, x, y, color, false);
    }

    private void wrap(GuiGraphics g, Component text, int x, int y, int width, int color) {
        var lines = font.m_92923_(text, Math.max(1, width));
        for (int i = 0; i < lines.size(); i++) {
            // Line spacing is the line height plus 2, the same figure layout uses to reserve room
            // for wrapped hints.
            g.m_280649_(font, lines.get(i), x, y + i * (font.f_92710_ + 2), color, false);
        }
    }

    /**
     * Only the left button is handled. The first shown widget in list order that accepts the click
     * gains focus and becomes the drag target. A click that lands on no widget clears all focus.
     */
    boolean mouseClicked(double mx, double my, int button) {
        release();
        if (button != 0) return false;
        for (var widget : widgets()) {
            if (widget.m_6375_(mx, my, button)) {
                clearFocus();
                widget.m_93692_(true);
                dragged = widget;
                return true;
            }
        }
        clearFocus();
        return false;
    }

    boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Checks visibility again, because a page switch can hide the drag target while the mouse
        // is still held.
        return dragged != null && dragged.f_93624_
                && dragged.m_7979_(mx, my, button, dx, dy);
    }

    boolean mouseReleased(double mx, double my, int button) {
        // The drag target is cleared even when it does not handle the release.
        boolean handled = dragged != null && dragged.m_6348_(mx, my, button);
        dragged = null;
        return handled;
    }

    boolean keyPressed(int key, int scan, int mods) {
        // Tab and Escape are returned to the caller unhandled so focus moves and closing stay
        // outside this panel.
        if (key == GLFW.GLFW_KEY_TAB || key == GLFW.GLFW_KEY_ESCAPE) return false;
        for (var widget : widgets()) {
            if (widget.m_93696_() && widget.m_7933_(key, scan, mods)) return true;
        }
        return false;
    }

    /**
     * Typed characters only reach the hex boxes on the theme page; the accent box is tried first.
     */
    boolean charTyped(char c, int mods) {
        return !background
                && (accentPicker.charTyped(c, mods) || textPicker.charTyped(c, mods));
    }

    private void clearFocus() {
        for (var widget : themeWidgets) widget.m_93692_(false);
        for (var widget : backgroundWidgets) widget.m_93692_(false);
    }

    /**
     * Gives a setting's vertical offset from y for scrolling to it, and is only meaningful after
     * layout. Background keys use live widget positions; an unknown key throws.
     */
    int searchOffset(String key) {
        return switch (key) {
            case "style", "image" -> 0;
            case "accent" -> paletteY;
            case "terminalFullscreen" -> fullscreenY;
            case "terminalEffects" -> effectsY;
            case "textColor" -> textY;
            case "textShadow" -> shadowY;
            case "stockColors" -> stockY;
            case "opacity" -> opacity.m_252907_() - y;
            case "brightness" -> brightness.m_252907_() - y;
            case "focus" -> focusX.m_252907_() - y;
            default -> throw new IllegalArgumentException("Unknown appearance setting: " + key);
        };
    }

    private void chooseImage() {
        // The filter patterns live on the LWJGL stack frame, freed when the try block ends; flip
        // limits the buffer to the three entries written.
        try (var stack = MemoryStack.stackPush()) {
            var patterns = stack.mallocPointer(3);
            patterns.put(stack.UTF8("*.png")).put(stack.UTF8("*.jpg")).put(stack.UTF8("*.jpeg")).flip();
            var file = TinyFileDialogs.tinyfd_openFileDialog(
                    tr("import").getString(), "", patterns, "PNG / JPEG", false);
            // A null result means the dialog was cancelled, which leaves everything untouched.
            if (file != null) importImage(Path.of(file));
        } catch (RuntimeException failure) {
            fail("import_failed");
        }
    }

    /**
     * A new image also recentres the focus. The message is set after edit, since edit clears the
     * result.
     */
    void importImage(Path file) {
        try {
            String source = UiBackground.importFile(file);
            edit(draft.withAppearance(draft.accent(), draft.opacity(), source, 0.5D, 0.5D));
            gallery.imported();
            message = tr("gallery.import_preview");
        } catch (Exception failure) {
            fail("import_failed");
        }
    }

    /**
     * Edits one color through a supplier and consumer pair over draft. Hue, saturation and
     * brightness are kept apart from the RGB value because RGBtoHSB gives grey a hue of 0; the
     * stored hue survives while the square is dragged to grey.
     */
    private final class ColorPicker {
        private final IntSupplier color;
        private final IntConsumer action;
        private final List<Swatch> swatches = new ArrayList<>();
        private final EditBox hex;
        private final SettingsButton precise;
        private final ColorArea sv, hueBar;
        private float hue, sat, bri;
        private boolean expanded;
        private boolean updatingHex;

        ColorPicker(IntSupplier color, IntConsumer action) {
            this.color = color;
            this.action = action;
            // One swatch per preset, all added to the theme page's widgets.
            for (int i = 0; i < AppearancePreferences.PRESETS.length; i++) {
                var swatch = new Swatch(i);
                swatches.add(swatch);
                themeWidgets.add(swatch);
            }
            hex = new ThemedEditBox(font, 0, 0, 108, 20, tr("hex"));
            // Seven characters fit an optional '#' plus six digits.
            hex.m_94199_(7);
            // The filter accepts partial input while typing; only exactly six digits count as
            // valid and apply a color.
            hex.m_94153_(text -> text.matches("#?[0-9a-fA-F]{0,6}"));
            // Programmatic updates set updatingHex so they are not treated as user edits.
            hex.m_94151_(text -> {
                if (!updatingHex && draft != null) {
                    clearResult();
                    // validHex here is the picker's own check of this field. The color is applied
                    // without rewriting the text, so the cursor stays put while typing.
                    if (validHex()) setColor(Integer.parseInt(text.replace("#", ""), 16), false);
                }
            });
            themeWidgets.add(hex);
            // Toggling precise mode changes the picker's height, so the whole panel is laid out
            // again.
            precise = button(themeWidgets, "precise", () -> {
                expanded = !expanded;
                release();
                AppearancePanel.this.layout();
            });
            sv = new ColorArea(false);
            hueBar = new ColorArea(true);
            themeWidgets.add(sv);
            themeWidgets.add(hueBar);
        }

        boolean validHex() {
            return AppearancePanel.isValidHex(hex.m_94155_());
        }

        boolean charTyped(char c, int mods) {
            return hex.f_93624_ && hex.m_93696_() && hex.m_5534_(c, mods);
        }

        /**
         * action updates draft, and syncValues then moves the HSV markers to match.
         */
        void setColor(int rgb, boolean updateText) {
            action.accept(rgb);
            syncValues(rgb);
            if (updateText) syncHex();
        }

        /**
         * Reloads both the markers and the hex text from the supplier; it is needed after draft is
         * replaced from outside the picker.
         */
        void sync() {
            syncValues(color.getAsInt());
            syncHex();
        }

        private void syncValues(int rgb) {
            float[] hsv = Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, null);
            hue = hsv[0];
            sat = hsv[1];
            bri = hsv[2];
        }

        private void syncHex() {
            // The flag makes the responder ignore this write, so it does not call action back with
            // the same color.
            updatingHex = true;
            hex.m_94144_(String.format(Locale.ROOT, "#%06X", color.getAsInt()));
            updatingHex = false;
        }

        /**
         * Expanded height ends 20 below the hue bar, which sits at top + 174 and is 16 high.
         */
        int height() { return expanded ? 210 : 74; }

        void layout(int top, boolean visible) {
            for (int i = 0; i < swatches.size(); i++) {
                // Swatches split width into ten columns with 4-pixel gaps. With width 300, swatch
                // 0 spans 0..26 and swatch 9 ends exactly at 300.
                int left = i * (width + 4) / 10;
                int end = (i + 1) * (width + 4) / 10 - 4;
                var swatch = swatches.get(i);
                swatch.f_93624_ = visible;
                place(swatch, x + left, top, Math.max(1, end - left), 22);
            }
            int hexLabel = font.m_92852_(tr("hex")) + 8;
            int preciseWidth = Math.min(width / 2, Math.max(font.m_92852_(tr("precise")),
                    font.m_92852_(tr("precise.hide"))) + 20);
            place(hex, x + hexLabel, top + 32,
                    Math.max(1, width - hexLabel - preciseWidth - 12), 22);
            place(precise, x + width - preciseWidth, top + 32, preciseWidth, 22);
            hex.f_93624_ = precise.f_93624_ = visible;
            precise.m_93666_(tr(expanded ? "precise.hide" : "precise"));
            precise.selected(expanded);
            // The square and hue bar show only when the picker is shown and expanded; hidden parts
            // lose focus so arrow keys cannot reach them.
            sv.f_93624_ = hueBar.f_93624_ = visible && expanded;
            if (!sv.f_93624_) {
                sv.m_93692_(false);
                hueBar.m_93692_(false);
            }
            if (!visible) {
                hex.m_93692_(false);
                precise.m_93692_(false);
            }
            place(sv, x, top + 68, width, 96);
            place(hueBar, x, top + 174, width, 16);
        }

        void renderLabel(GuiGraphics g) {
            // Vertically centres the label against the hex box using the box height and the font's
            // line height.
            text(g, tr("hex").getString(), x, hex.m_252907_() + (hex.m_93694_() - font.f_92710_) / 2 + 1,
                    font.m_92852_(tr("hex")), UiText.primary());
        }

        /**
         * A swatch applies its preset and rewrites the hex text. It is outlined white when it
         * matches the current color or the hover check is true, and filled opaque inset by 3.
         */
        private final class Swatch extends AbstractButton {
            private final int color;

            Swatch(int index) {
                super(0, 0, 20, 22, tr("preset." + index));
                color = AppearancePreferences.PRESETS[index];
            }

            @Override
            public void m_5691_() { setColor(color, true); }

            @Override
            protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
                int border = ColorPicker.this.color.getAsInt() == color || m_198029_()
                        ? -1 : 0xFF46535B;
                g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, border);
                g.m_280509_(m_252754_() + 3, m_252907_() + 3, m_252754_() + f_93618_ - 3,
                        m_252907_() + f_93619_ - 3, 0xFF000000 | color);
            }

            @Override
            protected void m_168797_(NarrationElementOutput output) {
                output.m_169146_(NarratedElementType.TITLE, m_6035_());
            }
        }

        /**
         * Draws either a hue strip or a saturation-brightness square, depending on hueOnly.
         */
        private final class ColorArea extends AbstractWidget {
            private final boolean hueOnly;

            ColorArea(boolean hueOnly) {
                super(0, 0, 1, 1, tr(hueOnly ? "hue" : "saturation_value"));
                this.hueOnly = hueOnly;
            }

            @Override
            protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
                var geometry = geometry();
                // Colors are drawn in 4-pixel cells to limit fill calls, and the last cell is
                // clipped at range + 1. The hue strip ignores iy, so each column is one hue.
                for (int iy = 0; iy <= geometry.rangeY(); iy += 4) {
                    for (int ix = 0; ix <= geometry.rangeX(); ix += 4) {
                        int rgb = hueOnly
                                ? Color.HSBtoRGB((float) ix / geometry.rangeX(), 1F, 1F)
                                : Color.HSBtoRGB(hue, (float) ix / geometry.rangeX(),
                                1F - (float) iy / geometry.rangeY());
                        g.m_280509_(geometry.left() + ix, geometry.top() + iy,
                                geometry.left() + Math.min(geometry.rangeX() + 1, ix + 4),
                                geometry.top() + Math.min(geometry.rangeY() + 1, iy + 4), rgb);
                    }
                }
                int cx = geometry.markerX(hueOnly ? hue : sat);
                int cy = geometry.markerY(hueOnly ? 0.5F : 1F - bri);
                g.m_280637_(cx - 2, cy - 2, 5, 5, -1);
                if (m_93696_()) g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, -1);
            }

            @Override
            protected void m_168797_(NarrationElementOutput output) {
                output.m_169146_(NarratedElementType.TITLE, m_6035_());
            }

            @Override
            public void m_5716_(double mx, double my) { pick(mx, my); }

            @Override
            protected void m_7212_(double mx, double my, double dx, double dy) { pick(mx, my); }

            /**
             * The hue bar sets only hue. In the square, the top edge is full brightness, so
             * brightness is 1 minus the y fraction.
             */
            private void pick(double mx, double my) {
                var geometry = geometry();
                float fraction = geometry.fractionX(mx);
                if (hueOnly) hue = fraction;
                else {
                    sat = fraction;
                    bri = 1F - geometry.fractionY(my);
                }
                publish();
            }

            private ColorGeometry geometry() {
                return new ColorGeometry(m_252754_(), m_252907_(), f_93618_, f_93619_);
            }

            private void publish() {
                // Masking drops the alpha byte that HSBtoRGB sets, leaving plain 24-bit RGB as
                // draft stores it.
                action.accept(Color.HSBtoRGB(hue, sat, bri) & 0xFFFFFF);
                syncHex();
            }

            @Override
            public boolean m_7933_(int key, int scan, int mods) {
                if (!m_93696_()) return false;
                // Each arrow moves 0.01. On the hue bar any arrow changes hue; in the square up
                // and down change brightness and left and right change saturation.
                float step = key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_UP ? 0.01F
                        : key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_DOWN ? -0.01F : 0F;
                if (step == 0F) return false;
                if (hueOnly) hue = Mth.m_14036_(hue + step, 0F, 1F);
                else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)
                    bri = Mth.m_14036_(bri + step, 0F, 1F);
                else sat = Mth.m_14036_(sat + step, 0F, 1F);
                publish();
                return true;
            }
        }
    }

    /**
     * The stored value is always a 0..1 fraction. minimum and maximum only shape the percentage
     * label and the arrow-key step; for opacity, 0.5 reads as 65%.
     */
    private final class PreferenceSlider extends AbstractSliderButton {
        private final String key;
        private final DoubleConsumer action;
        private final int minimum, maximum;

        PreferenceSlider(String key, DoubleConsumer action, int minimum, int maximum) {
            super(0, 0, 1, 40, tr(key), 0D);
            this.key = key;
            this.action = action;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        /**
         * Sets the value and label without firing action, which is what refresh needs.
         */
        void sync(double value) {
            f_93577_ = value;
            m_5695_();
        }

        private String number() { return Math.round(minimum + f_93577_ * (maximum - minimum)) + "%"; }

        @Override
        protected void m_5695_() {
            m_93666_(tr(key).m_6881_().m_130946_(": " + number()));
        }

        @Override
        protected void m_5697_() { action.accept(f_93577_); }

        private SliderGeometry geometry() {
            return new SliderGeometry(m_252754_(), m_252907_(), f_93618_);
        }

        /**
         * Clamps to 0..1 and fires the action only when the value really changes, then updates the
         * label.
         */
        private void m_93611_(double next) {
            double previous = f_93577_;
            f_93577_ = Mth.m_14008_(next, 0D, 1D);
            if (f_93577_ != previous) m_5697_();
            m_5695_();
        }

        @Override
        public void m_5716_(double mx, double my) {
            m_93611_(geometry().valueAt(mx));
        }

        @Override
        protected void m_7212_(double mx, double my, double dx, double dy) {
            m_93611_(geometry().valueAt(mx));
        }

        @Override
        public boolean m_7933_(int key, int scan, int mods) {
            if (!m_93696_()) return false;
            // Arrow keys move by one unit of the displayed range.
            if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
                // The step is one displayed unit, for example 1/70 for opacity, so one press
                // changes the label by 1%.
                m_93611_(f_93577_ + (key == GLFW.GLFW_KEY_RIGHT ? 1D : -1D)
                        / (maximum - minimum));
                return true;
            }
            if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                m_93611_(key == GLFW.GLFW_KEY_HOME ? 0D : 1D);
                return true;
            }
            return super.m_7933_(key, scan, mods);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            var geometry = geometry();
            String number = number();
            text(g, tr(key).getString(), geometry.left(), geometry.textY(),
                    geometry.labelWidth(font.m_92895_(number)),
                    f_93623_ ? UiText.primary() : UiText.disabled());
            text(g, number, geometry.right() - font.m_92895_(number), geometry.textY(),
                    font.m_92895_(number), f_93623_ ? UiText.primary() : UiText.disabled());
            UiTheme.fill(g, geometry.left(), geometry.trackY(), geometry.right() - geometry.left(),
                    3, 0xFF344D5A, 1.5F);
            int thumb = geometry.thumbX(f_93577_);
            if (f_93623_) UiTheme.fill(g, geometry.left(), geometry.trackY(), thumb - geometry.left(),
                    3, 0xFF20D9EB, 1.5F);
            UiTheme.fill(g, thumb - 2, geometry.trackY() - 3, 5, 9,
                    f_93623_ ? 0xFFEAF8FB : 0xFF65717A, 2.5F);
            if (m_93696_()) UiTheme.outline(g, m_252754_(), m_252907_(), f_93618_, f_93619_, 0xFF20D9EB, 4F);
        }
    }

    /**
     * Every text key here is under the screen.valnerio.appearance prefix.
     */
    private static Component tr(String key) {
        return Component.m_237115_("screen.valnerio.appearance." + key);
    }

    /**
     * Requires exactly six hex digits, with an optional leading '#'.
     */
    static boolean isValidHex(String value) { return value.matches("#?[0-9a-fA-F]{6}"); }

    /**
     * Three equal buttons with 8-pixel gaps. For width 300, (300 − 16) / 3 = 94, so a preferred 80
     * stays 80 and button 2 starts at x + 176.
     */
    record ChoiceGeometry(int x, int y, int width, int preferredWidth) {
        int buttonWidth() { return Math.max(1, Math.min(preferredWidth, (width - 16) / 3)); }

        int left(int index) { return x + index * (buttonWidth() + 8); }
    }

    /**
     * Track and text are inset 10 pixels on each side, so width 300 gives a 280-pixel track from x
     * + 10 to x + 290.
     */
    record SliderGeometry(int x, int y, int width) {
        int left() { return x + 10; }

        int right() { return x + width - 10; }

        int textY() { return y + 8; }

        int trackY() { return y + 29; }

        int labelWidth(int numberWidth) { return Math.max(0, right() - left() - numberWidth - 12); }

        int thumbX(double value) {
            return left() + (int) Math.round(Mth.m_14008_(value, 0D, 1D) * (right() - left()));
        }

        double valueAt(double mouseX) {
            // The span is at least 1, which avoids dividing by zero on a very narrow slider.
            return Mth.m_14008_((mouseX - left()) / Math.max(1, right() - left()), 0D, 1D);
        }
    }

    /**
     * Uses a 3-pixel inset and a range of size − 7, so a marker at the far edge, drawn 5 wide,
     * still ends inside the widget.
     */
    record ColorGeometry(int x, int y, int width, int height) {
        int left() { return x + 3; }

        int top() { return y + 3; }

        int rangeX() { return Math.max(1, width - 7); }

        int rangeY() { return Math.max(1, height - 7); }

        int markerX(float value) { return left() + Math.round(Mth.m_14036_(value, 0F, 1F) * rangeX()); }

        int markerY(float value) { return top() + Math.round(Mth.m_14036_(value, 0F, 1F) * rangeY()); }

        float fractionX(double mouseX) {
            // Clamps so a drag beyond the edges pins the value to 0 or 1.
            return (float) Mth.m_14008_((mouseX - left()) / rangeX(), 0D, 1D);
        }

        float fractionY(double mouseY) {
            return (float) Mth.m_14008_((mouseY - top()) / rangeY(), 0D, 1D);
        }
    }
}
