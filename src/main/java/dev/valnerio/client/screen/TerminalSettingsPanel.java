/*
 * Runs the settings window of the terminal, sharing one window between four page panels (market
 * rules, appearance, shortcuts and item prices) and a search box that can replace the page body
 * with matching entries. setBounds computes the frame from SettingsDirectory and places the fixed
 * widgets, and arrangeContent places each panel at the current page's scroll offset. render,
 * mouse, key and character input all check the search text, the selected page and the confirming
 * flag, then pass the event to the matching panel. Scroll positions are kept per page in one array
 * and separately for search. Unsaved edits on leaving open a modal dialog that takes every input
 * until it is closed.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.config.MarketRules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class TerminalSettingsPanel {
    private static final int ACCENT = 0xFF20D9EB;

    private final MarketSettingsPanel market;
    private final AppearancePanel appearance;
    private final ShortcutsPanel shortcuts;
    private final ItemPricePanel prices;
    private final Font font;
    private final CenteredLabel centeredTitle = new CenteredLabel();
    private final Runnable back;
    private final EditBox search;
    private final EnumMap<SettingsDirectory.Page, SettingsButton> navigation = new EnumMap<>(SettingsDirectory.Page.class);
    /**
     * One scroll offset per page, indexed by Page ordinal, so each page keeps its own position
     * when the user switches between pages; search results use searchScroll instead.
     */
    private final int[] scroll = new int[SettingsDirectory.Page.values().length];
    private final SettingsButton backButton, applyButton, undoButton, defaultsButton, keepButton, discardButton;
    private final List<SettingsButton> resultButtons = new ArrayList<>();

    private List<SettingsDirectory.Entry> results = List.of();
    /**
     * Starting layout only; the constructor replaces it through setBounds, which also measures the
     * navigation labels.
     */
    private SettingsDirectory.Layout layout = SettingsDirectory.layout(0, 0, 520, 344);
    private SettingsDirectory.Page page = SettingsDirectory.Page.THEME;
    private AbstractWidget focused;
    /**
     * saving blocks the back button, undo on trading pages and requestBack; confirming makes the
     * unsaved-changes dialog take all input; draggingScroll is set by a click on the scrollbar
     * strip and cleared on release or focus changes.
     */
    private boolean saving, confirming, draggingScroll;
    private int searchScroll;
    /**
     * Content offset of the entry picked from search, and how many ticks its accent mark stays
     * drawn; tick() counts the ticks down to zero.
     */
    private int highlightOffset = -1;
    private int highlightTicks;

    TerminalSettingsPanel(Font font, Consumer<MarketRules> saveRules, Runnable back) {
        this.font = font;
        this.back = back;
        market = new MarketSettingsPanel(font, saveRules);
        appearance = new AppearancePanel(font);
        // The prices panel can ask to reset only the PRICES page scroll back to the top.
        prices = new ItemPricePanel(font, () -> scroll[SettingsDirectory.Page.PRICES.ordinal()] = 0);
        shortcuts = new ShortcutsPanel(font, appearance::clearResult);
        search = new ThemedEditBox(font, 0, 0, 128, 22, tr("search"));
        search.m_257771_(tr("search"));
        search.m_94199_(64);
        search.m_94151_(this::searchChanged);

        backButton = button("return", this::requestBack);
        // General pages apply appearance together with the shortcuts draft, and mark shortcuts as
        // saved only when appearance.apply reports success; trading pages go through market.save.
        applyButton = button("apply_general", () -> {
            if (page.general()) {
                if (appearance.apply(shortcuts.draft())) shortcuts.markSaved();
            } else market.save();
        });
        undoButton = button("undo", () -> {
            if (page.general()) {
                appearance.undo();
                shortcuts.undo();
            } else market.undo();
            clearFocus();
        });
        // Resets only appearance and shortcuts; refreshActions shows this button only on general
        // pages other than PRICES.
        defaultsButton = button("defaults_general", () -> {
            appearance.defaults();
            shortcuts.defaults();
            clearFocus();
        });
        keepButton = button("keep_editing", () -> {
            confirming = false;
            clearFocus();
        });
        // Leaves without saving; requestBack opens this dialog only when some panel is dirty.
        discardButton = button("discard", () -> {
            confirming = false;
            back.run();
        });
        for (SettingsDirectory.Page target : SettingsDirectory.Page.values()) {
            navigation.put(target, new SettingsButton(0, 0, 128, 24, Component.m_237115_(target.titleKey()), () -> select(target)).quiet().leftAligned());
        }
        // Called last, because setBounds reads the navigation buttons and ends with
        // arrangeContent, which needs every panel built.
        setBounds(0, 0, 520, 344);
    }

    private SettingsButton button(String key, Runnable action) {
        return new SettingsButton(0, 0, 80, 22, tr(key), action);
    }

    void setBounds(int x, int y, int w, int h) {
        // Width of the widest page label, so the layout can make the sidebar wide enough for it; 0
        // if there are no navigation buttons.
        int labelWidth = navigation.values().stream().mapToInt(button -> font.m_92852_(button.m_6035_())).max().orElse(0);
        layout = SettingsDirectory.layout(x, y, w, h, labelWidth);
        position(search, x + 12, y + 38, layout.sidebarWidth(), 22);
        int backWidth = font.m_92852_(tr("return")) + 20;
        position(backButton, x + w - backWidth - 12, y + 8, backWidth, 20);
        // Rows use fixed offsets from the window top: the general group starts under its heading
        // at 74 and the trading group under its heading at 224, so the larger step from 172 to 238
        // leaves room for the second heading.
        for (SettingsDirectory.Page target : SettingsDirectory.Page.values()) {
            int rowOffset;
            switch (target) {
                case THEME -> rowOffset = 88;
                case BACKGROUND -> rowOffset = 116;
                case SHORTCUTS -> rowOffset = 144;
                case PRICES -> rowOffset = 172;
                case RULES -> rowOffset = 238;
                case LIMITS -> rowOffset = 266;
                // Any page without a case here fails at layout time, so a new Page needs its own
                // row offset.
                default -> throw new IncompatibleClassChangeError();
            }
            int rowY = y + rowOffset;
            position(navigation.get(target), layout.navigationX(), rowY, layout.navigationWidth(), 24);
        }

        int right = layout.contentX() + layout.contentWidth();
        // Sized for the wider of both labels so the button keeps its width when switching between
        // general and trading pages; the apply button sits flush right and undo sits 8 px to its
        // left.
        int applyWidth = Math.max(font.m_92852_(tr("apply_general")), font.m_92852_(tr("save_trading"))) + 20;
        int undoWidth = Math.max(font.m_92852_(tr("undo")), font.m_92852_(tr("reload_rules"))) + 20;
        int defaultsWidth = font.m_92852_(tr("defaults_general")) + 20;
        position(applyButton, right - applyWidth, layout.footerY() + 14, applyWidth, 22);
        position(undoButton, right - applyWidth - undoWidth - 8, layout.footerY() + 14, undoWidth, 22);
        position(defaultsButton, layout.contentX(), layout.footerY() + 14, defaultsWidth, 22);

        int centerX = x + w / 2;
        int centerY = y + h / 2;
        // Both dialog buttons are 138 wide: keep ends 4 px left of the centre and discard starts 4
        // px right of it, leaving an 8 px gap.
        position(keepButton, centerX - 142, centerY + 24, 138, 22);
        position(discardButton, centerX + 4, centerY + 24, 138, 22);
        arrangeContent();
    }

    private static void position(AbstractWidget widget, int x, int y, int width, int height) {
        widget.m_252865_(x);
        widget.m_253211_(y);
        widget.m_93674_(width);
        widget.setHeight(height);
    }

    /**
     * Resets dialog, saving and drag state and every page's scroll, opens all four panels, then
     * selects THEME so the layout and navigation highlight are rebuilt after the panels hold their
     * new state.
     */
    void open(MarketRules rules, boolean canEdit, long revision) {
        draggingScroll = false;
        confirming = false;
        saving = false;
        Arrays.fill(scroll, 0);
        search.m_94144_("");
        market.open(rules, canEdit, revision);
        appearance.open();
        shortcuts.open();
        prices.open();
        select(SettingsDirectory.Page.THEME);
    }

    void close() {
        clearFocus();
        market.close();
        appearance.close();
        shortcuts.close();
        prices.close();
        confirming = false;
    }

    void tick() {
        search.m_94120_();
        appearance.tick();
        market.tick();
        prices.tick();
        if (highlightTicks > 0) highlightTicks--;
    }

    void setSaving(boolean value) {
        saving = value;
        market.setSaving(value);
    }

    void syncRules(MarketRules rules, boolean canEdit, long revision) {
        market.syncRules(rules, canEdit, revision);
    }

    long rulesRevision() {
        return market.rulesRevision();
    }

    void markSaved(MarketRules rules, long revision) {
        saving = false;
        market.markSaved(rules, revision);
    }

    void setResult(Component result, boolean error) {
        market.setResult(result, error);
    }

    /**
     * Switching pages drops focus and any drag, leaves search mode, and tells the appearance and
     * market panels which of their two pages is showing before content is arranged.
     */
    private void select(SettingsDirectory.Page value) {
        clearFocus();
        if (searching()) search.m_94144_("");
        page = value;
        if (page == SettingsDirectory.Page.PRICES) prices.enter();
        highlightTicks = 0;
        // appearance holds both THEME and BACKGROUND, and market holds both RULES and LIMITS; the
        // flag chooses between them.
        appearance.setPage(value == SettingsDirectory.Page.BACKGROUND);
        market.setPage(value == SettingsDirectory.Page.LIMITS);
        navigation.forEach((target, button) -> button.selected(target == value));
        arrangeContent();
    }

    /**
     * Runs on every change of the search text: results are matched against translated labels and
     * get a fresh set of buttons, and search scroll and all panel drags are reset. Focus stays on
     * the search box only if it was already there.
     */
    private void searchChanged(String query) {
        results = SettingsDirectory.search(query, key -> I18n.m_118938_(key, new Object[0]));
        resultButtons.clear();
        for (SettingsDirectory.Entry entry : results) {
            resultButtons.add(new SettingsButton(0, 0, 100, 24, Component.m_237115_(entry.labelKey()), () -> goTo(entry)).quiet().leftAligned());
        }
        searchScroll = 0;
        draggingScroll = false;
        appearance.release();
        market.release();
        shortcuts.release();
        prices.release();
        if (focused != search) focused = null;
        arrangeContent();
    }

    private void goTo(SettingsDirectory.Entry entry) {
        search.m_94144_("");
        select(entry.page());
        // The highlight offset comes from the panel that owns the page; PRICES always highlights
        // the top.
        highlightOffset = page == SettingsDirectory.Page.PRICES ? 0
                : page == SettingsDirectory.Page.SHORTCUTS ? shortcuts.searchOffset(entry.key())
                : page.general() ? appearance.searchOffset(entry.key()) : market.searchOffset(entry.key());
        // Scrolls to the entry: offset + 8 - 6 places it 6 px below the viewport top, because
        // content is drawn at viewportY + 8 - scroll. For example offset 120 gives scroll 122,
        // clamped to the page's maxScroll.
        scroll[page.ordinal()] = Mth.m_14045_(highlightOffset + 8 - 6, 0, maxScroll());
        highlightTicks = 60;
        arrangeContent();
    }

    private boolean searching() {
        return !search.m_94155_().isBlank();
    }

    /**
     * General pages outside search draw no scope line under the title, so their viewport starts 16
     * px higher.
     */
    private int viewportY() {
        return layout.viewportY() - (!searching() && page.general() ? 16 : 0);
    }

    /**
     * The bottom edge stays fixed, so moving the top up by 16 px makes the viewport 16 px taller.
     */
    private int viewportHeight() {
        return layout.viewportY() + layout.viewportHeight() - viewportY();
    }

    /**
     * 16 adds 8 px of padding at both top and bottom; each search result takes 44 px, a 24 px
     * button plus the path line drawn 27 px below its top.
     */
    private int contentHeight() {
        return 16 + (searching() ? results.size() * 44
                : page == SettingsDirectory.Page.PRICES ? prices.contentHeight()
                : page == SettingsDirectory.Page.SHORTCUTS ? shortcuts.contentHeight()
                : page.general() ? appearance.contentHeight() : market.contentHeight());
    }

    /**
     * For example content 400 px tall in a 300 px viewport can scroll up to 100; content shorter
     * than the viewport gives 0.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight() - viewportHeight());
    }

    private int currentScroll() {
        return searching() ? searchScroll : scroll[page.ordinal()];
    }

    private void scrollTo(int value) {
        value = Mth.m_14045_(value, 0, maxScroll());
        if (searching()) searchScroll = value;
        else scroll[page.ordinal()] = value;
        arrangeContent();
    }

    /**
     * Panels are placed twice: the first pass lets them size their content for the new width and
     * top, the scroll is then clamped to the height that results, and the second pass places them
     * again at the clamped offset. All four panels follow the selected page's scroll, even the
     * ones not shown.
     */
    private void arrangeContent() {
        int contentWidth = layout.contentWidth() - 10;
        shortcuts.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth);
        appearance.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth, viewportHeight());
        prices.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth, viewportHeight());
        market.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth, viewportHeight());
        int clamped = Mth.m_14045_(currentScroll(), 0, maxScroll());
        if (searching()) searchScroll = clamped;
        else scroll[page.ordinal()] = clamped;
        shortcuts.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth);
        appearance.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth, viewportHeight());
        prices.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth, viewportHeight());
        market.setBounds(layout.contentX(), viewportY() + 8 - scroll[page.ordinal()], contentWidth, viewportHeight());
        // Result buttons follow only searchScroll, one every 44 px.
        for (int i = 0; i < resultButtons.size(); i++) {
            position(resultButtons.get(i), layout.contentX(), viewportY() + 8 + i * 44 - searchScroll, contentWidth, 24);
        }
    }

    /**
     * The prices page never shows an unsaved marker; the other panels report dirty state per page,
     * using the flag to pick BACKGROUND over THEME or LIMITS over RULES.
     */
    private boolean dirty(SettingsDirectory.Page target) {
        return target == SettingsDirectory.Page.PRICES ? false
                : target == SettingsDirectory.Page.SHORTCUTS ? shortcuts.dirty()
                : target.general() ? appearance.pageDirty(target == SettingsDirectory.Page.BACKGROUND)
                : market.pageDirty(target == SettingsDirectory.Page.LIMITS);
    }

    private void refreshActions() {
        applyButton.m_93666_(tr(page.general() ? "apply_general" : saving ? "saving" : "save_trading"));
        // The apply label follows the page and the saving state; the enabled flag comes from the
        // panel that owns the page.
        applyButton.f_93623_ = page.general() ? appearance.canApply(shortcuts.dirty()) : market.canSave();
        // On trading pages, once market reports the rules as changed, undo becomes the reload
        // action.
        undoButton.m_93666_(tr(!page.general() && market.rulesChanged() ? "reload_rules" : "undo"));
        // Undo on trading pages needs either local edits or changed rules, and is disabled while
        // saving.
        undoButton.f_93623_ = page.general() ? appearance.dirty() || shortcuts.dirty() : (market.dirty() || market.rulesChanged()) && !saving;
        // Apply and undo are hidden on the prices page, and back stays disabled while a save is in
        // progress.
        applyButton.f_93624_ = undoButton.f_93624_ = page != SettingsDirectory.Page.PRICES;
        defaultsButton.f_93624_ = page.general() && page != SettingsDirectory.Page.PRICES;
        backButton.f_93623_ = !saving;
    }

    void render(GuiGraphics g, int mx, int my, float partial) {
        // Layout and button states are recomputed every frame because panel content heights and
        // dirty states can change between events.
        arrangeContent();
        refreshActions();
        UiTheme.window(g, layout.x(), layout.y(), layout.width(), layout.height(), 0xFF166778);
        String headerTitle = tr("title").getString();
        g.m_280168_().m_85836_();
        // The title is moved so it sits vertically centred against the back button.
        g.m_280168_().m_252880_(layout.x() + 14, backButton.m_252907_() + centeredTitle.y(font, headerTitle, backButton.m_93694_()), 0);
        g.m_280056_(font, headerTitle, 0, 0, UiText.primary(), false);
        g.m_280168_().m_85849_();
        backButton.m_88315_(g, mx, my, partial);
        UiTheme.fill(g, layout.x() + 12, layout.y() + 34, layout.width() - 24, 1, 0x60294450, 0);
        UiTheme.fill(g, layout.contentX() - 7, layout.y() + 42, 1, layout.height() - 54, 0x60294450, 0);
        search.m_88315_(g, mx, my, partial);

        groupHeading(g, "general", layout.y() + 74);
        groupHeading(g, "trading", layout.y() + 224);
        for (SettingsDirectory.Page target : SettingsDirectory.Page.values()) {
            SettingsButton button = navigation.get(target);
            button.m_88315_(g, mx, my, partial);
            // A small accent dot at the right edge of a navigation row marks a page with unsaved
            // edits.
            if (dirty(target)) {
                UiTheme.fill(g, button.m_252754_() + button.m_5711_() - 6, button.m_252907_() + 10, 3, 3, ACCENT, 1.5f);
            }
        }

        Component title = searching() ? tr("search_results") : Component.m_237115_(page.titleKey());
        text(g, title, layout.contentX(), layout.contentY() + 6, UiText.primary());
        // The scope line shows only in search or on trading pages, where it depends on whether the
        // market rules can be edited; this is the 16 px that viewportY gives back to general
        // pages.
        if (searching() || !page.general()) {
            Component scope = tr(searching() ? "search_hint" : market.canEdit() ? "scope" : "readonly");
            text(g, scope, layout.contentX(), layout.contentY() + 22, UiText.secondary());
        }

        // When the pointer is outside the viewport or the dialog is open, content is drawn with
        // the pointer moved far off-screen so no content widget looks hovered.
        boolean inViewport = insideViewport(mx, my) && !confirming;
        int contentMouseX = inViewport ? mx : -10000;
        int contentMouseY = inViewport ? my : -10000;
        // The viewport corners are transformed by the current pose so the clip rectangle is in
        // screen space; floor and ceil round outward so the edge pixels stay inside the clip.
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        Vector3f clipMin = pose.transformPosition(layout.contentX() - 4, viewportY(), 0, new Vector3f());
        Vector3f clipMax = pose.transformPosition(layout.contentX() + layout.contentWidth(), viewportY() + viewportHeight(), 0, new Vector3f());
        g.m_280588_((int) Math.floor(clipMin.x), (int) Math.floor(clipMin.y), (int) Math.ceil(clipMax.x), (int) Math.ceil(clipMax.y));
        if (searching()) renderSearch(g, contentMouseX, contentMouseY, partial);
        else {
            if (highlightTicks > 0) {
                // The 18 px accent bar follows the same placement as content, viewportY + 8 +
                // offset - scroll, so it scrolls with the highlighted entry.
                UiTheme.fill(g, layout.contentX() - 4, viewportY() + 8 + highlightOffset - currentScroll(), 2, 18, ACCENT, 1);
            }
            if (page == SettingsDirectory.Page.PRICES) prices.render(g, contentMouseX, contentMouseY, partial);
            else if (page == SettingsDirectory.Page.SHORTCUTS) shortcuts.render(g, contentMouseX, contentMouseY, partial);
            else if (page.general()) appearance.render(g, contentMouseX, contentMouseY, partial);
            else market.render(g, contentMouseX, contentMouseY, partial);
        }
        // Clipping ends here so the scrollbar, footer and tooltips can draw outside the viewport.
        g.m_280618_();
        drawScrollbar(g);
        renderFooter(g, mx, my, partial);
        // Tooltips draw after the footer so they appear above it; the market tooltip has no
        // viewport check here, unlike the prices one.
        if (!searching() && !page.general() && !confirming) {
            market.renderTooltip(g, mx, my);
        }
        if (!searching() && page == SettingsDirectory.Page.PRICES && !confirming && insideViewport(mx, my)) {
            prices.renderTooltip(g, mx, my);
        }
        // The dialog draws last and its own pose is raised by 300 on z, so it covers everything
        // drawn before it.
        if (confirming) renderConfirmation(g, mx, my, partial);
    }

    private void renderSearch(GuiGraphics g, int mx, int my, float partial) {
        if (results.isEmpty()) {
            text(g, tr("search_empty"), layout.contentX() + 8, viewportY() + 12, UiText.secondary());
        }
        for (int i = 0; i < results.size(); i++) {
            SettingsButton button = resultButtons.get(i);
            button.m_88315_(g, mx, my, partial);
            SettingsDirectory.Entry entry = results.get(i);
            // Each result shows its group and page title under its button, as group / page.
            Component path = tr(entry.page().general() ? "general" : "trading").m_6881_()
                    .m_130946_(" / ").m_7220_(Component.m_237115_(entry.page().titleKey()));
            text(g, path, button.m_252754_() + 8, button.m_252907_() + 27, UiText.secondary());
        }
    }

    /**
     * The footer divider is always drawn; the message and action buttons are left out while
     * searching.
     */
    private void renderFooter(GuiGraphics g, int mx, int my, float partial) {
        UiTheme.fill(g, layout.contentX(), layout.footerY() - 5, layout.contentWidth(), 1, 0x60294450, 0);
        if (searching()) return;
        Component result = page == SettingsDirectory.Page.PRICES ? prices.result()
                : page.general() ? appearance.result() : market.result();
        boolean error = page == SettingsDirectory.Page.PRICES ? prices.resultError()
                : page.general() ? appearance.resultError() : market.resultError();
        // A panel result message takes priority; with none, a save hint for the page group is
        // shown. The text is cut to the content width.
        Component message = !result.getString().isEmpty() ? result : tr(page.general() ? "general_save_hint" : "trading_save_hint");
        String clipped = font.m_92834_(message.getString(), layout.contentWidth());
        text(g, Component.m_237113_(clipped), layout.contentX(), layout.footerY(), error ? 0xFFFFBC62 : UiText.secondary());
        // The full message appears as a wrapped tooltip only when the pointer is on the footer
        // line, the text was actually cut and the dialog is closed.
        if (mx >= layout.contentX() && mx <= layout.contentX() + layout.contentWidth()
                && my >= layout.footerY() - 1 && my < layout.footerY() + 11
                && !clipped.equals(message.getString()) && !confirming) {
            g.m_280245_(font, font.m_92923_(message, 300), mx, my);
        }
        defaultsButton.m_88315_(g, mx, my, partial);
        undoButton.m_88315_(g, mx, my, partial);
        applyButton.m_88315_(g, mx, my, partial);
    }

    /**
     * Not drawn when nothing can scroll, which also keeps the division by maxScroll below from
     * dividing by zero.
     */
    private void drawScrollbar(GuiGraphics g) {
        if (maxScroll() == 0) return;
        // Thumb height is proportional with a 22 px minimum: a 300 px viewport over 600 px of
        // content gives 150. With maxScroll 300 and scroll 150 the thumb top is viewportY + 150 *
        // 150 / 300 = viewportY + 75.
        int h = Math.max(22, viewportHeight() * viewportHeight() / contentHeight());
        int y = viewportY() + (viewportHeight() - h) * currentScroll() / maxScroll();
        UiTheme.fill(g, layout.contentX() + layout.contentWidth() - 3, viewportY(), 2, viewportHeight(), 0x50344D5A, 1);
        UiTheme.fill(g, layout.contentX() + layout.contentWidth() - 3, y, 2, h, 0xFF7897A0, 1);
    }

    /**
     * Ignored while saving; with no unsaved edits in appearance, shortcuts or market it leaves at
     * once, otherwise it opens the dialog with keyboard focus on keep.
     */
    private void requestBack() {
        if (saving) return;
        if (!appearance.dirty() && !shortcuts.dirty() && !market.dirty()) {
            back.run();
            return;
        }
        clearFocus();
        confirming = true;
        focus(keepButton);
    }

    private void renderConfirmation(GuiGraphics g, int mx, int my, float partial) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        // Darkens the whole window behind the dialog box.
        g.m_280509_(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(), 0xA0000000);
        int x = layout.x() + layout.width() / 2 - 158;
        int y = layout.y() + layout.height() / 2 - 52;
        UiTheme.frame(g, x, y, 316, 114, ACCENT, 0xFF101E29, 8);
        text(g, tr("unsaved_title"), x + 16, y + 14, UiText.primary());
        g.m_280554_(font, tr("unsaved_hint"), x + 16, y + 34, 284, UiText.secondary());
        keepButton.m_88315_(g, mx, my, partial);
        discardButton.m_88315_(g, mx, my, partial);
        g.m_280168_().m_85849_();
    }

    private void groupHeading(GuiGraphics graphics, String key, int y) {
        graphics.m_280614_(font, tr(key), layout.groupX(), y, UiText.secondary(), false);
    }

    private void text(GuiGraphics g, Component text, int x, int y, int color) {
        g.m_280614_(font, text, x, y, color, false);
    }

    /**
     * Returns a new mutable list because focusOrder appends to it.
     */
    private List<AbstractWidget> shellWidgets() {
        List<AbstractWidget> controls = new ArrayList<>();
        controls.add(search);
        controls.addAll(navigation.values());
        controls.add(backButton);
        return controls;
    }

    /**
     * Search results are copied so callers can change the list without touching resultButtons.
     */
    private List<AbstractWidget> contentWidgets() {
        return searching() ? new ArrayList<>(resultButtons) : page == SettingsDirectory.Page.PRICES ? prices.widgets()
                : page == SettingsDirectory.Page.SHORTCUTS ? shortcuts.widgets()
                : page.general() ? appearance.widgets() : market.widgets();
    }

    /**
     * While the dialog is open only its two buttons take focus. Footer buttons are left out during
     * search, which matches mouseClicked, and the list is filtered on both widget flags that click
     * also checks.
     */
    private List<AbstractWidget> focusOrder() {
        if (confirming) return List.of(keepButton, discardButton);
        List<AbstractWidget> all = shellWidgets();
        all.addAll(contentWidgets());
        if (!searching()) {
            all.add(defaultsButton);
            all.add(undoButton);
            all.add(applyButton);
        }
        return all.stream().filter(widget -> widget.f_93624_ && widget.f_93623_).toList();
    }

    /**
     * Besides dropping focus from every widget this panel owns, it ends any drag in the panels and
     * on the scrollbar, so a page change or new click never continues an earlier drag.
     */
    private void clearFocus() {
        if (focused != null) focused.m_93692_(false);
        focused = null;
        search.m_93692_(false);
        navigation.values().forEach(button -> button.m_93692_(false));
        for (SettingsButton button : resultButtons) button.m_93692_(false);
        for (SettingsButton button : List.of(backButton, applyButton, undoButton, defaultsButton, keepButton, discardButton)) button.m_93692_(false);
        appearance.release();
        market.release();
        shortcuts.release();
        prices.release();
        draggingScroll = false;
    }

    private void focus(AbstractWidget widget) {
        clearFocus();
        focused = widget;
        widget.m_93692_(true);
    }

    /**
     * Focus moves to the widget before it gets the click, so the widget handles the click already
     * focused.
     */
    private boolean click(AbstractWidget widget, double mx, double my, int button) {
        if (widget.f_93624_ && widget.f_93623_ && widget.m_5953_(mx, my)) {
            focus(widget);
            return widget.m_6375_(mx, my, button);
        }
        return false;
    }

    private boolean insideViewport(double mx, double my) {
        return mx >= layout.contentX() && mx < layout.contentX() + layout.contentWidth()
                && my >= viewportY() && my < viewportY() + viewportHeight();
    }

    /**
     * Button flags are refreshed first so disabled or hidden buttons cannot be clicked. The order
     * is dialog, sidebar and header, footer, scrollbar, then content; every click is reported as
     * handled, and while the dialog is open a click outside its buttons does nothing.
     */
    boolean mouseClicked(double mx, double my, int button) {
        refreshActions();
        if (confirming) {
            for (AbstractWidget widget : List.of(keepButton, discardButton)) {
                if (click(widget, mx, my, button)) return true;
            }
            return true;
        }
        for (AbstractWidget widget : shellWidgets()) {
            if (click(widget, mx, my, button)) return true;
        }
        if (!searching()) {
            for (AbstractWidget widget : List.of(defaultsButton, undoButton, applyButton)) {
                if (click(widget, mx, my, button)) return true;
            }
        }
        clearFocus();
        if (!insideViewport(mx, my)) return true;
        // The rightmost 7 px of the viewport act as the scrollbar track when there is anything to
        // scroll.
        if (button == 0 && maxScroll() > 0 && mx >= layout.contentX() + layout.contentWidth() - 7) {
            draggingScroll = true;
            dragScroll(my);
            return true;
        }
        if (searching()) {
            for (SettingsButton widget : resultButtons) {
                if (click(widget, mx, my, button)) return true;
            }
            return true;
        }
        if (page == SettingsDirectory.Page.PRICES) prices.mouseClicked(mx, my, button);
        else if (page == SettingsDirectory.Page.SHORTCUTS) shortcuts.mouseClicked(mx, my, button);
        else if (page.general()) appearance.mouseClicked(mx, my, button);
        else market.mouseClicked(mx, my, button);
        // The panel handles focus of its own widgets, so focus is taken back from whichever of
        // them now reports focus, or null if none does.
        focused = contentWidgets().stream().filter(AbstractWidget::m_93696_).findFirst().orElse(null);
        return true;
    }

    /**
     * Centres the thumb on the pointer: with viewport 300 and thumb 150, a pointer 150 px below
     * viewportY maps to 0, and each pixel beyond that moves the scroll by maxScroll / 150. max(1,
     * ...) avoids a division by zero when the thumb fills the track.
     */
    private void dragScroll(double my) {
        int h = Math.max(22, viewportHeight() * viewportHeight() / contentHeight());
        scrollTo((int) Math.round((my - viewportY() - h / 2.0) * maxScroll() / Math.max(1, viewportHeight() - h)));
    }

    boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (confirming) return true;
        if (draggingScroll && button == 0) {
            dragScroll(my);
            return true;
        }
        if (!searching()) {
            // The shortcuts and prices pages take no drags, and in search, drags only move the
            // scrollbar.
            if (page == SettingsDirectory.Page.SHORTCUTS || page == SettingsDirectory.Page.PRICES) return true;
            if (page.general()) appearance.mouseDragged(mx, my, button, dx, dy);
            else market.mouseDragged(mx, my, button, dx, dy);
        }
        return true;
    }

    /**
     * Both panels that take drags are released whatever page is showing, so a drag that began
     * before a page change still ends.
     */
    boolean mouseReleased(double mx, double my, int button) {
        draggingScroll = false;
        appearance.mouseReleased(mx, my, button);
        market.mouseReleased(mx, my, button);
        return true;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        if (!confirming && insideViewport(mx, my)) {
            // Any slider drag is ended before the content moves, so the dragged control does not
            // jump with the scroll; each step of delta moves 22 px, and a positive delta moves
            // toward the top.
            appearance.mouseReleased(mx, my, 0);
            market.mouseReleased(mx, my, 0);
            scrollTo(currentScroll() - (int) Math.round(delta * 22.0));
        }
        return true;
    }

    EditBox activeTextInput() {
        return !confirming && focused instanceof EditBox field ? TextInputShortcuts.focused(field) : null;
    }

    boolean keyPressed(int key, int scan, int mods) {
        refreshActions();
        // Key 256 first closes the dialog, then leaves search mode and refocuses the search box,
        // and only then asks to leave the settings.
        if (key == 256) {
            if (confirming) {
                confirming = false;
                clearFocus();
            } else if (searching()) {
                search.m_94144_("");
                focus(search);
            } else requestBack();
            return true;
        }
        // Key 70 with bit 2 of mods set moves focus to the search box from any page.
        if (!confirming && key == 70 && (mods & 2) != 0) {
            focus(search);
            return true;
        }
        // Key 258 cycles focus through focusOrder, and bit 1 of mods reverses the direction.
        if (key == 258) {
            List<AbstractWidget> order = focusOrder();
            if (!order.isEmpty()) {
                int index = order.indexOf(focused);
                int direction = (mods & 1) == 0 ? 1 : -1;
                // A widget not in the list starts the cycle at the first entry going forward or
                // the last going back; floorMod wraps the ends, so with 5 widgets index 4 forward
                // gives 0 and index 0 backward gives 4.
                AbstractWidget next = order.get(Math.floorMod(index < 0 ? (direction > 0 ? 0 : order.size() - 1) : index + direction, order.size()));
                focus(next);
                if (contentWidgets().contains(next)) {
                    // A newly focused content widget is scrolled into view; shell and footer
                    // widgets are outside the viewport and are not.
                    int delta = focusScrollDelta(next.m_252907_(), next.m_93694_(),
                            viewportY(), viewportHeight());
                    if (delta != 0) scrollTo(currentScroll() + delta);
                }
            }
            return true;
        }
        // The focused widget gets the key first; if it then hides itself or stops reporting focus,
        // focus moves to the first visible, active, focused content widget, or to none.
        if (focused != null && focused.f_93623_ && focused.f_93624_
                && focused.m_7933_(key, scan, mods)) {
            if (!focused.f_93624_ || !focused.m_93696_()) {
                focused = contentWidgets().stream().filter(w -> w.f_93624_ && w.f_93623_ && w.m_93696_()).findFirst().orElse(null);
            }
            return true;
        }
        // Other keys go to the page panel only when the search box is not focused; the shortcuts
        // page gets nothing here and reports the key as unhandled.
        if (!confirming && !search.m_93696_() && key != 267 && key != 266) {
            if (page == SettingsDirectory.Page.PRICES) return prices.keyPressed(key, scan, mods);
            return page != SettingsDirectory.Page.SHORTCUTS && (page.general()
                    ? appearance.keyPressed(key, scan, mods) : market.keyPressed(key, scan, mods));
        }
        if (!confirming && !search.m_93696_() && (key == 267 || key == 266)) {
            // Key 267 scrolls forward and 266 back by one viewport minus 22 px, so some content
            // stays in view across the jump.
            scrollTo(currentScroll() + (key == 267 ? 1 : -1) * (viewportHeight() - 22));
        }
        return true;
    }

    /**
     * Characters go to the search box while it has focus, otherwise to the page panel; the
     * shortcuts page takes none and the dialog swallows them all.
     */
    boolean charTyped(char c, int mods) {
        if (confirming) return true;
        if (search.m_93696_()) return search.m_5534_(c, mods);
        if (page == SettingsDirectory.Page.PRICES) return prices.charTyped(c, mods);
        return page != SettingsDirectory.Page.SHORTCUTS && (page.general() ? appearance.charTyped(c, mods) : market.charTyped(c, mods));
    }

    /**
     * Ignored while the dialog is open; otherwise it leaves search mode and switches to the
     * background page before the image is passed to appearance, so the result is visible where it
     * applies.
     */
    void importImage(Path path) {
        if (confirming) return;
        search.m_94144_("");
        select(SettingsDirectory.Page.BACKGROUND);
        appearance.importImage(path);
    }

    // Scroll amount needed to bring a widget inside the padded viewport; 0 if it already fits.
    static int focusScrollDelta(int top, int height, int viewportY, int viewportHeight) {
        int visibleTop = viewportY + 8;
        int visibleBottom = viewportY + viewportHeight - 8;
        // For example viewportY 100 and height 200 give a visible range of 108 to 292: top 90
        // returns -18, top 280 with height 24 returns 12, and a widget fully inside returns 0.
        if (top < visibleTop) return top - visibleTop;
        return Math.max(0, top + height - visibleBottom);
    }

    /**
     * Every key used here is appended to the screen.valnerio.settings. translation prefix.
     */
    private static Component tr(String key) {
        return Component.m_237115_("screen.valnerio.settings." + key);
    }
}
