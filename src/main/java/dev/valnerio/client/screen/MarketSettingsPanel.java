/*
 * Edits market rules in a two-page panel. The main page has sell percent, processing cost and
 * duration fields with sliders, plus two on/off toggle pairs; the limits page has a mode choice
 * and an order-count or money-amount field. The controls are read into a Draft of raw strings, and
 * parseDraft turns a Draft into MarketRules only when every value parses and lies in range.
 * RuleDraft keeps the last saved draft and the newest revision received, so syncRules replaces the
 * user's text only when there are no unsaved edits, and canSave refuses while newer rules wait to
 * be loaded. save hands the rules to the consumer and sets saving; markSaved clears it and loads
 * the acknowledged rules.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.config.MarketRules;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class MarketSettingsPanel {
    /**
     * CONTROL_HEIGHT is used both to place widgets and to hit-test the slider rows in
     * mouseClicked, so changing it moves both together.
     */
    private static final int CYAN = 0xFF16C8E5, FRAME = 0xFF0C6675, CONTROL_HEIGHT = 20;
    /**
     * Only one daily limit is active at a time; with NONE, parseDraft puts 0 into both limits.
     */
    enum LimitMode { NONE, ORDERS, AMOUNT }
    /**
     * Draft keeps every value as typed text, so an unparseable value can still be compared,
     * restored and reloaded; dirty() and sync rely on the record's component-wise equality.
     */
    record Draft(String sell, LimitMode mode, String orders, String amount, String duration, String processingCost,
                 boolean priceFluctuation, boolean allItemsUnlocked) {
        /**
         * Empty means at least one value fails to parse or is out of range.
         */
        Optional<MarketRules> rules() { return MarketSettingsPanel.parseDraft(sell, mode, orders, amount, duration, processingCost, priceFluctuation, allItemsUnlocked); }
        /**
         * With limits true, only the mode and both limit strings are compared, even the string the
         * current mode hides; otherwise only the five main-page values are compared.
         */
        boolean pageDiffers(Draft other, boolean limits) { return limits
                ? mode != other.mode || !orders.equals(other.orders) || !amount.equals(other.amount)
                : !sell.equals(other.sell) || !duration.equals(other.duration) || !processingCost.equals(other.processingCost)
                || priceFluctuation != other.priceFluctuation || allItemsUnlocked != other.allItemsUnlocked; }
        /**
         * The placeholder limit texts "100" and "10000" survive for any limit that is 0 in the
         * rules, so switching to that mode starts from a usable value.
         */
        static Draft from(MarketRules rules) { return acknowledged(rules, new Draft("", LimitMode.NONE, "100", "10000", "", "", false, false)); }
        /**
         * The mode is taken from the rules, with ORDERS winning when both limits are positive.
         * Each limit string is replaced only when that limit is positive, so the user's text for
         * the inactive limit is kept. The amount is stored in hundredths, so 250050 becomes
         * "2500.5". Duration ticks times 5 at two decimals equals seconds: 30 ticks gives 150,
         * which becomes "1.5".
         */
        static Draft acknowledged(MarketRules rules, Draft current) {
            LimitMode mode = rules.dailyOrderLimit() > 0L ? LimitMode.ORDERS : rules.dailyAmountLimit() > 0L ? LimitMode.AMOUNT : LimitMode.NONE;
            return new Draft(Integer.toString(rules.sellPercent()), mode,
                    rules.dailyOrderLimit() > 0L ? Long.toString(rules.dailyOrderLimit()) : current.orders,
                    rules.dailyAmountLimit() > 0L ? decimal(rules.dailyAmountLimit(), 2) : current.amount,
                    decimal(rules.durationTicks() * 5L, 2), Integer.toString(rules.processingCostPercent()),
                    rules.priceFluctuation(), rules.allItemsUnlocked());
        }
    }

    /**
     * saved is the draft last loaded or acknowledged, and revision is the revision it came from;
     * latest and latestRevision are the newest rules received. changed() is true while newer rules
     * have arrived but are not yet loaded.
     */
    static final class RuleDraft {
        private Draft saved = Draft.from(MarketRules.DEFAULTS);
        private MarketRules latest = MarketRules.DEFAULTS;
        private long revision, latestRevision;

        /**
         * Takes the given rules even if their revision is older than one seen before, then
         * rebuilds saved from them.
         */
        Draft open(MarketRules rules, long revision) { latest = rules; latestRevision = revision; return reload(); }
        Draft sync(MarketRules rules, long revision, Draft current, boolean saving) {
            // Revisions no newer than the latest are dropped, so repeated or out-of-order updates
            // change nothing.
            if (revision <= latestRevision) return current;
            latest = rules; latestRevision = revision;
            // The user's view is replaced only when not saving and there are no edits; otherwise
            // the newer rules are just recorded, which leaves changed() true until undo or reload
            // adopts them.
            return !saving && current.equals(saved) ? reload() : current;
        }
        Draft reload() { saved = Draft.from(latest); revision = latestRevision; return saved; }
        /**
         * Sets both revisions to the same value, so changed() becomes false. The current draft is
         * passed so its limit strings carry over for limits the rules leave at 0.
         */
        Draft acknowledge(MarketRules rules, long revision, Draft current) {
            latest = rules; latestRevision = revision; this.revision = revision; saved = Draft.acknowledged(rules, current); return saved;
        }
        boolean changed() { return revision != latestRevision; }
        long revision() { return revision; }
    }
    private final Font font;
    private final CenteredLabel warningTitle = new CenteredLabel();
    private final Consumer<MarketRules> submit;
    /**
     * The order in fields decides iteration in refreshControls, widgets and charTyped.
     */
    private final EditBox sell, orders, amount, duration, processingCost;
    private final List<EditBox> fields;
    private final SettingsButton unlimitedMode, ordersMode, amountMode;
    private final List<SettingsButton> modes;
    private final SettingsButton fluctuationOn, fluctuationOff;
    private final List<SettingsButton> fluctuationButtons;
    private final SettingsButton unlockOn, unlockOff;
    private final List<SettingsButton> unlockButtons;
    private final RuleDraft rulesDraft = new RuleDraft();
    // draggingSlider: 0 none, 1 sell, 2 duration, 3 processing cost
    private int x, y, width = 320, contentHeight, sellHintY, sellControlY, processingTitleY, processingHintY, processingControlY, fluctuationTitleY, fluctuationHintY, fluctuationControlY,
            unlockTitleY, unlockHintY, unlockControlY, durationTitleY, durationHintY, durationControlY, limitHintY, limitValueY, modeBottom,
            draggingSlider, sliderWidth;
    /**
     * While loading is set, the field callback skips its work, so load() can fill every field and
     * lay out once.
     */
    private boolean open, canEdit, saving, limitsPage, loading, priceFluctuation, allItemsUnlocked;
    private LimitMode limitMode = LimitMode.NONE;
    /**
     * An empty component means no explicit message; result() then derives one from the state.
     */
    private Component result = Component.m_237119_();
    private boolean resultError;
    /**
     * Translation key of the warning tooltip under the mouse, cleared at the start of each render.
     */
    private String hoveredWarning;

    public MarketSettingsPanel(Font font, Consumer<MarketRules> save) {
        this.font = font;
        this.submit = save;
        // Each pattern must match the whole text and allows empty text, which parseDraft then
        // rejects. The orders field allows 19 digits, so a value beyond the long range fails
        // parsing and makes the draft invalid.
        sell = field("sell", 3, "\\d*");
        orders = field("orders", 19, "\\d*");
        // Up to two decimals, matching the movePointRight(2) conversion to hundredths in
        // parseDraft.
        amount = field("amount", 22, "\\d*(\\.\\d{0,2})?");
        // One decimal, matching the tenths that durationAt produces.
        duration = field("duration", 4, "\\d*(\\.\\d?)?");
        processingCost = field("processing_cost", 3, "\\d*");
        fields = List.of(sell, processingCost, duration, orders, amount);
        unlimitedMode = modeButton("limit_none", LimitMode.NONE);
        ordersMode = modeButton("limit_orders", LimitMode.ORDERS);
        amountMode = modeButton("limit_amount", LimitMode.AMOUNT);
        modes = List.of(unlimitedMode, ordersMode, amountMode);
        // Both buttons of a pair write the same flag; each passes its own fixed value.
        fluctuationOn = toggleButton("price_fluctuation", true, enabled -> priceFluctuation = enabled);
        fluctuationOff = toggleButton("price_fluctuation", false, enabled -> priceFluctuation = enabled);
        fluctuationButtons = List.of(fluctuationOn, fluctuationOff);
        unlockOn = toggleButton("all_items_unlocked", true, enabled -> allItemsUnlocked = enabled);
        unlockOff = toggleButton("all_items_unlocked", false, enabled -> allItemsUnlocked = enabled);
        unlockButtons = List.of(unlockOn, unlockOff);
        // Until setBounds is called, positions are computed for x = y = 0 and width 320.
        layout();
        refreshControls();
    }

    private EditBox field(String name, int maxLength, String pattern) {
        var field = new ThemedEditBox(font, 0, 0, 70, 20, text(name));
        field.m_94199_(maxLength);
        field.m_94202_(UiText.primary());
        field.m_94205_(UiText.disabled());
        field.m_94153_(value -> value.matches(pattern));
        // Runs on user edits and on slider updates, which set text outside load(). It lays out
        // again because the sell hint text, and so every offset below it, depends on the sell
        // value.
        field.m_94151_(ignored -> { if (!loading) { clearResult(); layout(); refreshControls(); } });
        return field;
    }

    private SettingsButton modeButton(String key, LimitMode mode) {
        // Lays out again because limitHintY and contentHeight depend on the mode.
        return new SettingsButton(0, 0, 80, 20, text(key), () -> { limitMode = mode; release(); clearResult(); layout(); refreshControls(); });
    }

    private SettingsButton toggleButton(String key, boolean enabled, Consumer<Boolean> change) {
        return new SettingsButton(0, 0, 80, 20, text(key + (enabled ? ".on" : ".off")), () -> {
            change.accept(enabled);
            // No layout is needed here, since toggling changes no text.
            release(); clearResult(); refreshControls();
        });
    }

    /**
     * The height argument is not stored; contentHeight comes from layout instead.
     */
    public void setBounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; layout(); }
    /**
     * Returns early on the same page, so focus is not lost without a change.
     */
    public void setPage(boolean limits) { if (limitsPage == limits) return; release(); limitsPage = limits; layout(); refreshControls(); }

    /**
     * Every *Y field is an offset from the panel top, and y is added only when widgets are
     * positioned or drawn. Each section is title, 6, hint, 8, control, then a 24 gap. With a
     * 9-pixel line and one-line texts: sellHintY 15, sellControlY 32, processingTitleY 76.
     */
    private void layout() {
        sellHintY = textHeight(text("sell")) + 6;
        sellControlY = sellHintY + textHeight(sellHint()) + 8;
        processingTitleY = sellControlY + CONTROL_HEIGHT + 24;
        processingHintY = processingTitleY + textHeight(text("processing_cost")) + 6;
        processingControlY = processingHintY + textHeight(text("processing_cost_hint")) + 8;
        fluctuationTitleY = processingControlY + CONTROL_HEIGHT + 24;
        fluctuationHintY = fluctuationTitleY + warningTitleHeight("price_fluctuation") + 6;
        fluctuationControlY = fluctuationHintY + textHeight(text("price_fluctuation_hint")) + 8;
        // Splits the width into two buttons with an 8-pixel gap. Width 320 gives 156 and 156;
        // width 321 gives 156 and 157, since the second button takes the remainder.
        int fluctuationButtonWidth = (width - 8) / 2;
        position(fluctuationOn, x, y + fluctuationControlY, fluctuationButtonWidth);
        position(fluctuationOff, x + fluctuationButtonWidth + 8, y + fluctuationControlY, width - fluctuationButtonWidth - 8);
        unlockTitleY = fluctuationControlY + CONTROL_HEIGHT + 24;
        unlockHintY = unlockTitleY + warningTitleHeight("all_items_unlocked") + 6;
        unlockControlY = unlockHintY + textHeight(text("all_items_unlocked_hint")) + 8;
        position(unlockOn, x, y + unlockControlY, fluctuationButtonWidth);
        position(unlockOff, x + fluctuationButtonWidth + 8, y + unlockControlY, width - fluctuationButtonWidth - 8);
        durationTitleY = unlockControlY + CONTROL_HEIGHT + 24;
        durationHintY = durationTitleY + textHeight(text("duration")) + 6;
        durationControlY = durationHintY + textHeight(text("duration_hint")) + 8;

        int suffix = Math.max(font.m_92895_("%"), font.m_92852_(text("seconds")));
        int inputWidth = 70;
        // Leaves room for the 70-pixel input, the wider suffix and 24 pixels of gaps: 16 between
        // slider and input, 8 before the suffix. Width 320 with a 30-pixel suffix gives a
        // 196-pixel slider.
        sliderWidth = width - inputWidth - suffix - 24;
        position(sell, x + sliderWidth + 16, y + sellControlY, inputWidth);
        position(processingCost, x + sliderWidth + 16, y + processingControlY, inputWidth);
        position(duration, x + sliderWidth + 16, y + durationControlY, inputWidth);

        // Mode buttons flow left to right with 8-pixel gaps and wrap to a row 28 lower when one
        // would overflow. The first button of a row is always placed, even if it is wider than the
        // panel.
        int rowY = textHeight(text("daily_limit")) + 8, cursor = 0;
        for (SettingsButton button : modes) {
            int buttonWidth = font.m_92852_(button.m_6035_()) + 20;
            if (cursor > 0 && cursor + buttonWidth > width) { rowY += 28; cursor = 0; }
            position(button, x + cursor, y + rowY, buttonWidth);
            cursor += buttonWidth + 8;
        }
        modeBottom = rowY + CONTROL_HEIGHT;
        limitValueY = modeBottom + 16;
        int controlY = y + limitValueY + textHeight(text("limit_value")) + 8;
        // The orders field is capped at 176 pixels and leaves room for its unit label. The amount
        // field shares its y and is shifted right past the "$" sign.
        position(orders, x, controlY, Math.min(176, width - font.m_92852_(text("orders_unit")) - 8));
        position(amount, x + font.m_92895_("$") + 6, orders.m_252907_(), Math.min(176, width - font.m_92895_("$") - 6));
        // With NONE there is no value row, so the hint sits 12 pixels under the buttons; otherwise
        // it sits 8 pixels under the field.
        limitHintY = limitMode == LimitMode.NONE ? modeBottom + 12 : orders.m_252907_() - y + CONTROL_HEIGHT + 8;
        Component limitHint = text(limitMode == LimitMode.NONE ? "limit_none_hint" : limitMode == LimitMode.ORDERS ? "orders_hint" : "amount_hint");
        // Only the current page's content counts toward the height.
        contentHeight = limitsPage ? limitHintY + textHeight(limitHint) + 8 : durationControlY + CONTROL_HEIGHT + 8;
    }

    private static void position(AbstractWidget widget, int x, int y, int width) { widget.m_252865_(x); widget.m_253211_(y); widget.m_93674_(width); }
    /**
     * Height is the wrapped line count times the line height, at least one line. The wrap width is
     * kept at 1 or more so a zero or negative width still wraps. warningTitleHeight reserves 18
     * pixels for the icon.
     */
    private int textHeight(Component message) { return Math.max(font.f_92710_, font.m_92923_(message, Math.max(1, width)).size() * font.f_92710_); }
    private int warningTitleHeight(String key) { return Math.max(font.f_92710_, font.m_92923_(text(key), Math.max(1, width - 18)).size() * font.f_92710_); }
    public int contentHeight() { return contentHeight; }
    /**
     * Maps search entry keys to section title offsets; any other key, including the sell section
     * at the top, gives 0.
     */
    public int searchOffset(String entry) {
        return switch (entry) {
            case "cycle" -> durationTitleY;
            case "processingCost" -> processingTitleY;
            case "priceFluctuation" -> fluctuationTitleY;
            case "allItemsUnlocked" -> unlockTitleY;
            default -> 0;
        };
    }

    /**
     * Always reloads from the given rules and clears any pending save.
     */
    public void open(MarketRules rules, boolean canEdit, long rulesRevision) {
        this.canEdit = canEdit;
        open = true; saving = false;
        load(rulesDraft.open(rules, rulesRevision));
        release(); clearResult();
    }
    public void close() { open = false; release(); refreshControls(); }
    public void tick() { if (open) fields.forEach(EditBox::m_94120_); }

    /**
     * Reads the live text of every field, so each call reflects the latest edits.
     */
    private Draft draft() { return new Draft(sell.m_94155_(), limitMode, orders.m_94155_(), amount.m_94155_(), duration.m_94155_(), processingCost.m_94155_(), priceFluctuation, allItemsUnlocked); }
    private void load(Draft value) {
        loading = true;
        try {
            sell.m_94144_(value.sell); limitMode = value.mode; orders.m_94144_(value.orders);
            amount.m_94144_(value.amount); duration.m_94144_(value.duration); processingCost.m_94144_(value.processingCost);
            priceFluctuation = value.priceFluctuation; allItemsUnlocked = value.allItemsUnlocked;
        } finally { loading = false; }
        layout(); refreshControls();
    }
    /**
     * Compares the whole draft, including the limit string the current mode hides.
     */
    public boolean dirty() { return !draft().equals(rulesDraft.saved); }
    public boolean pageDirty(boolean limits) { return draft().pageDiffers(rulesDraft.saved, limits); }
    public boolean canEdit() { return canEdit; }
    /**
     * rulesChanged() blocks saving over newer rules that the user has not loaded; the draft must
     * also parse.
     */
    public boolean canSave() { return open && canEdit && !saving && !rulesChanged() && dirty() && draft().rules().isPresent(); }
    public boolean rulesChanged() { return rulesDraft.changed(); }
    public long rulesRevision() { return rulesDraft.revision(); }
    public void syncRules(MarketRules rules, boolean canEdit, long revision) {
        this.canEdit = canEdit;
        var current = draft();
        var synced = rulesDraft.sync(rules, revision, current, saving);
        // Reloads, and clears focus and the message, only when sync actually replaced the draft.
        if (!synced.equals(current)) { release(); load(synced); clearResult(); }
        // Losing edit rights drops any drag and focus even when the draft is kept.
        if (!canEdit) release();
        refreshControls();
    }

    public void save() {
        if (!canSave()) return;
        // orElseThrow cannot fail here because canSave already required a present result.
        MarketRules rules = draft().rules().orElseThrow();
        clearResult(); setSaving(true); submit.accept(rules);
    }
    /**
     * With newer rules pending, undo adopts them; otherwise it restores the last saved draft.
     */
    public void undo() { if (saving) return; release(); load(rulesChanged() ? rulesDraft.reload() : rulesDraft.saved); clearResult(); }
    public void markSaved(MarketRules rules, long revision) {
        var acknowledged = rulesDraft.acknowledge(rules, revision, draft());
        saving = false; load(acknowledged);
        // Set after load so that nothing in load clears the "saved" message.
        setResult(text("saved"), false);
    }
    /**
     * Starting a save drops any drag and focus so no value changes mid-save.
     */
    public void setSaving(boolean saving) { this.saving = saving; if (saving) release(); refreshControls(); }
    public void setResult(Component message, boolean error) { result = message; resultError = error; }
    private void clearResult() { result = Component.m_237119_(); resultError = false; }
    /**
     * Precedence: rules_updated, then an explicit message, then saving, then invalid (only when
     * editable), else empty.
     */
    public Component result() {
        if (rulesChanged()) return text("rules_updated");
        return !result.getString().isEmpty() ? result : saving ? text("saving") : canEdit && draft().rules().isEmpty() ? text("invalid") : Component.m_237119_();
    }
    /**
     * Follows the same precedence as result(): true for rules_updated, an explicit error, or the
     * derived invalid message.
     */
    public boolean resultError() { return rulesChanged() || resultError || result.getString().isEmpty() && !saving && canEdit && draft().rules().isEmpty(); }

    private void refreshControls() {
        // Controls accept input only when the panel is open, editable and not saving.
        boolean interactive = open && canEdit && !saving;
        for (EditBox field : fields) {
            // On the limits page only the field matching the limit mode gets true; on the main
            // page only sell, duration and processing cost do.
            field.f_93624_ = limitsPage ? field == orders && limitMode == LimitMode.ORDERS || field == amount && limitMode == LimitMode.AMOUNT : field == sell || field == duration || field == processingCost;
            field.f_93623_ = interactive && field.f_93624_;
            field.m_94186_(field.f_93623_);
            if (!field.f_93623_) field.m_93692_(false);
        }
        for (SettingsButton button : modes) {
            button.f_93624_ = limitsPage;
            button.f_93623_ = interactive && limitsPage;
            if (!button.f_93623_) button.m_93692_(false);
        }
        // The toggle pairs belong to the main page only.
        for (SettingsButton button : List.of(fluctuationOn, fluctuationOff, unlockOn, unlockOff)) {
            button.f_93624_ = !limitsPage;
            button.f_93623_ = interactive && !limitsPage;
            if (!button.f_93623_) button.m_93692_(false);
        }
        // Exactly one button of each pair, and one mode button, is selected, mirroring the current
        // flags.
        fluctuationOn.selected(priceFluctuation);
        fluctuationOff.selected(!priceFluctuation);
        unlockOn.selected(allItemsUnlocked);
        unlockOff.selected(!allItemsUnlocked);
        unlimitedMode.selected(limitMode == LimitMode.NONE);
        ordersMode.selected(limitMode == LimitMode.ORDERS);
        amountMode.selected(limitMode == LimitMode.AMOUNT);
    }
    /**
     * Lists only the current page's controls with their flag set; the mouse and key handlers
     * iterate this list. The copy is unmodifiable.
     */
    public List<AbstractWidget> widgets() {
        var widgets = new ArrayList<AbstractWidget>();
        if (limitsPage) for (SettingsButton button : modes) { if (button.f_93623_) widgets.add(button); }
        if (!limitsPage) {
            for (SettingsButton button : fluctuationButtons) { if (button.f_93623_) widgets.add(button); }
            for (SettingsButton button : unlockButtons) { if (button.f_93623_) widgets.add(button); }
        }
        for (EditBox field : fields) if (field.f_93624_ && field.f_93623_) widgets.add(field);
        return List.copyOf(widgets);
    }
    public void release() {
        // Stops any slider drag, then calls m_93692_(false) on every control on both pages.
        draggingSlider = 0;
        fields.forEach(field -> field.m_93692_(false));
        modes.forEach(button -> button.m_93692_(false));
        fluctuationButtons.forEach(button -> button.m_93692_(false));
        unlockButtons.forEach(button -> button.m_93692_(false));
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Cleared before the open check, so a closed panel never shows a stale tooltip.
        hoveredWarning = null;
        if (!open) return;
        if (limitsPage) {
            label(graphics, text("daily_limit"), 0, UiText.primary());
            for (SettingsButton button : modes) button.m_88315_(graphics, mouseX, mouseY, partial);
            if (limitMode != LimitMode.NONE) {
                label(graphics, text("limit_value"), limitValueY, UiText.primary());
                if (limitMode == LimitMode.ORDERS) {
                    graphics.m_280614_(font, text("orders_unit"), orders.m_252754_() + orders.m_5711_() + 8, orders.m_252907_() + (CONTROL_HEIGHT - font.f_92710_) / 2 + 1, UiText.secondary(), false);
                } else {
                    graphics.m_280056_(font, "$", x, amount.m_252907_() + (CONTROL_HEIGHT - font.f_92710_) / 2 + 1, UiText.accent(), false);
                }
            }
            label(graphics, text(limitMode == LimitMode.NONE ? "limit_none_hint" : limitMode == LimitMode.ORDERS ? "orders_hint" : "amount_hint"), limitHintY, UiText.secondary());
        } else {
            label(graphics, text("sell"), 0, UiText.primary());
            label(graphics, sellHint(), sellHintY, UiText.secondary());
            label(graphics, text("processing_cost"), processingTitleY, UiText.primary());
            label(graphics, text("processing_cost_hint"), processingHintY, UiText.secondary());
            // The thin divider is drawn 12 pixels above each section title.
            UiTheme.fill(graphics, x, y + processingTitleY - 12, width, 1, 0x60294450, 0);
            renderWarning(graphics, "price_fluctuation", fluctuationTitleY, "price_fluctuation.experimental", mouseX, mouseY);
            label(graphics, text("price_fluctuation_hint"), fluctuationHintY, UiText.secondary());
            UiTheme.fill(graphics, x, y + fluctuationTitleY - 12, width, 1, 0x60294450, 0);
            for (SettingsButton button : fluctuationButtons) button.m_88315_(graphics, mouseX, mouseY, partial);
            renderWarning(graphics, "all_items_unlocked", unlockTitleY, "all_items_unlocked.warning", mouseX, mouseY);
            label(graphics, text("all_items_unlocked_hint"), unlockHintY, UiText.secondary());
            UiTheme.fill(graphics, x, y + unlockTitleY - 12, width, 1, 0x60294450, 0);
            for (SettingsButton button : unlockButtons) button.m_88315_(graphics, mouseX, mouseY, partial);
            label(graphics, text("duration"), durationTitleY, UiText.primary());
            label(graphics, text("duration_hint"), durationHintY, UiText.secondary());
            UiTheme.fill(graphics, x, y + durationTitleY - 12, width, 1, 0x60294450, 0);
            // Percent sliders map 0–100 onto the track and duration maps 0–20 seconds; unparseable
            // text draws as 0.
            renderSlider(graphics, sellControlY, safeNumber(sell.m_94155_()) / 100.0);
            renderSlider(graphics, processingControlY, safeNumber(processingCost.m_94155_()) / 100.0);
            renderSlider(graphics, durationControlY, safeNumber(duration.m_94155_()) / 20.0);
            graphics.m_280056_(font, "%", sell.m_252754_() + sell.m_5711_() + 8, sell.m_252907_() + (CONTROL_HEIGHT - font.f_92710_) / 2 + 1, UiText.secondary(), false);
            graphics.m_280056_(font, "%", processingCost.m_252754_() + processingCost.m_5711_() + 8,
                    processingCost.m_252907_() + (CONTROL_HEIGHT - font.f_92710_) / 2 + 1, UiText.secondary(), false);
            graphics.m_280614_(font, text("seconds"), duration.m_252754_() + duration.m_5711_() + 8, duration.m_252907_() + (CONTROL_HEIGHT - font.f_92710_) / 2 + 1, UiText.secondary(), false);
        }
        for (EditBox field : fields) if (field.f_93624_) field.m_88315_(graphics, mouseX, mouseY, partial);
    }
    /**
     * Draws the wrapped title and a warning icon 9 pixels past the first title line, capped at the
     * wrap width. A 24-segment circle of radius 3.5 is followed by a bar and a dot. The mouse
     * within 6 pixels of the icon centre on both axes sets the tooltip key.
     */
    private void renderWarning(GuiGraphics graphics, String key, int titleY, String tooltip, int mouseX, int mouseY) {
        String title = text(key).getString();
        int titleWidth = Math.max(1, width - 18);
        graphics.m_280554_(font, text(key), x, y + titleY, titleWidth, UiText.primary());
        float icon = x + Math.min(font.m_92895_(title), titleWidth) + 9, label = y + titleY + font.f_92710_ / 2f
                - warningTitle.y(font, title, font.f_92710_);
        int color = UiText.secondary();
        for (int index = 0; index < 24; index++) {
            // Each segment spans PI/12 (15 degrees), so 24 segments close the circle.
            double first = Math.PI * index / 12.0, second = Math.PI * (index + 1) / 12.0;
            UiTheme.stroke(graphics, icon + (float) Math.cos(first) * 3.5f, label + (float) Math.sin(first) * 3.5f,
                    icon + (float) Math.cos(second) * 3.5f, label + (float) Math.sin(second) * 3.5f, 0.65f, color);
        }
        UiTheme.stroke(graphics, icon, label - 1.8f, icon, label + 0.1f, 0.9f, color);
        UiTheme.stroke(graphics, icon, label + 1.6f, icon, label + 1.8f, 0.9f, color);
        if (Math.abs(mouseX - icon) <= 6f && Math.abs(mouseY - label) <= 6f) hoveredWarning = tooltip;
    }
    /**
     * Uses the key set by the last render, so call it after render; the text wraps at 240 pixels.
     */
    void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hoveredWarning != null) graphics.m_280245_(font, font.m_92923_(text(hoveredWarning), 240), mouseX, mouseY);
    }
    private void label(GuiGraphics graphics, Component text, int relativeY, int color) { graphics.m_280554_(font, text, x, y + relativeY, width, color); }
    private Component sellHint() {
        // Empty or unparseable text counts as 0 and shows the disabled hint; otherwise the raw
        // text fills the example.
        return safeNumber(sell.m_94155_()) == 0.0 ? text("sell_disabled") : Component.m_237110_("screen.valnerio.settings.sell_example", sell.m_94155_());
    }
    private void renderSlider(GuiGraphics graphics, int relativeY, double fraction) {
        // The fraction is clamped, so out-of-range text pins the knob at an end. With fraction 0.5
        // and a 196-pixel slider, the knob sits 98 pixels right of left.
        int left = x + 3, knob = left + (int) Math.round(Mth.m_14008_(fraction, 0, 1) * sliderWidth);
        // The fill turns grey whenever the panel is not editable or is saving.
        int top = y + relativeY + font.f_92710_, fill = canEdit && !saving ? CYAN : 0xFF7897A0;
        UiTheme.fill(graphics, left, top, sliderWidth, 3, FRAME, 1.5f);
        UiTheme.fill(graphics, left, top, knob - left, 3, fill, 1.5f);
        UiTheme.fill(graphics, knob - 2, top - 4, 5, 11, fill, 2.5f);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int key) {
        // Only button 0 is handled, and only while editing is possible.
        if (!open || key != 0 || saving || !canEdit) return false;
        // Focus is cleared first, so only the widget that takes the click gets m_93692_(true).
        release();
        for (AbstractWidget widget : widgets()) if (widget.m_6375_(mouseX, mouseY, key)) { widget.m_93692_(true); return true; }
        // The hit area reaches 6 pixels past the track; each row is CONTROL_HEIGHT tall from its
        // control offset. Value 2 is duration and 3 is processing cost.
        if (!limitsPage && mouseX >= x && mouseX < x + sliderWidth + 6) {
            if (mouseY >= y + sellControlY && mouseY < y + sellControlY + CONTROL_HEIGHT) draggingSlider = 1;
            else if (mouseY >= y + durationControlY && mouseY < y + durationControlY + CONTROL_HEIGHT) draggingSlider = 2;
            else if (mouseY >= y + processingControlY && mouseY < y + processingControlY + CONTROL_HEIGHT) draggingSlider = 3;
            // Updating at once makes a click jump the value to the mouse position.
            if (draggingSlider != 0) { updateSlider(mouseX); return true; }
        }
        return false;
    }
    public boolean mouseDragged(double mouseX, double mouseY, int key, double deltaX, double deltaY) {
        if (!open || saving || !canEdit) return false;
        // An active slider drag takes priority over widget dragging.
        if (key == 0 && draggingSlider != 0) { updateSlider(mouseX); return true; }
        for (AbstractWidget widget : widgets()) if (widget.m_93696_() && widget.m_7979_(mouseX, mouseY, key, deltaX, deltaY)) return true;
        return false;
    }
    /**
     * Returns true only when a drag was active and the panel is open; the drag ends either way.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int key) { boolean released = draggingSlider != 0; draggingSlider = 0; return open && released; }
    private void updateSlider(double mouseX) {
        // Subtracts the same 3-pixel inset used for the track. With a 196-pixel slider and mouseX
        // = x + 101, fraction is 0.5 and sell becomes "50". Setting the text triggers the field
        // callback, which relays out and clears the message.
        double fraction = Mth.m_14008_((mouseX - x - 3.0) / sliderWidth, 0, 1);
        if (draggingSlider == 1) sell.m_94144_(Long.toString(Math.round(fraction * 100.0)));
        else if (draggingSlider == 2) duration.m_94144_(durationAt(fraction));
        else if (draggingSlider == 3) processingCost.m_94144_(Long.toString(Math.round(fraction * 100.0)));
    }
    static String durationAt(double fraction) {
        // tenths of a second, i.e. 2-tick steps up to 400 ticks
        long tenths = Math.round(Mth.m_14008_(fraction, 0, 1) * MarketRules.MAX_DURATION_TICKS / MarketRules.DURATION_STEP_TICKS);
        // decimal strips trailing zeros, so 100 tenths become "10" and 15 become "1.5", both
        // within the duration field's pattern.
        return decimal(tenths, 1);
    }

    public boolean keyPressed(int key, int scan, int mods) {
        if (!open || saving) return false;
        for (AbstractWidget widget : widgets()) if (widget.m_93696_() && widget.m_7933_(key, scan, mods)) return true;
        return false;
    }
    public boolean charTyped(char codePoint, int mods) {
        if (!open || saving) return false;
        // The first field in fields order that passes both checks takes the character, and its
        // result is returned even when false.
        for (EditBox field : fields) if (field.f_93623_ && field.m_93696_()) return field.m_5534_(codePoint, mods);
        return false;
    }

    /**
     * Empty or malformed numbers throw NumberFormatException, which is an
     * IllegalArgumentException, and yield empty. The limit string for an inactive mode is never
     * parsed, so bad text there does not matter. An amount of "12.5" becomes 1250 hundredths, and
     * a duration of "1.5" becomes 30 ticks; exact conversions throw ArithmeticException when a
     * fraction remains or the value overflows.
     */
    static Optional<MarketRules> parseDraft(String sell, LimitMode mode, String orders, String amount, String duration, String processingCost,
            boolean priceFluctuation, boolean allItemsUnlocked) {
        try {
            int sellPercent = Integer.parseInt(sell);
            int processingCostPercent = Integer.parseInt(processingCost);
            long orderLimit = mode == LimitMode.ORDERS ? Long.parseLong(orders) : 0;
            long amountLimit = mode == LimitMode.AMOUNT ? new BigDecimal(amount).movePointRight(2).longValueExact() : 0;
            int ticks = new BigDecimal(duration).multiply(BigDecimal.valueOf(20L)).intValueExact();
            // Duration must be a whole number of steps within the maximum, and the active limit
            // must be positive.
            if (sellPercent < 0 || sellPercent > 100 || ticks < 0 || ticks > MarketRules.MAX_DURATION_TICKS || ticks % MarketRules.DURATION_STEP_TICKS != 0
                    || mode == LimitMode.ORDERS && orderLimit <= 0 || mode == LimitMode.AMOUNT && amountLimit <= 0) return Optional.empty();
            return Optional.of(new MarketRules(sellPercent, orderLimit, amountLimit,
                    ticks, processingCostPercent, priceFluctuation, allItemsUnlocked));
        } catch (IllegalArgumentException | ArithmeticException exception) {
            return Optional.empty();
        }
    }

    /**
     * Every key lives under the screen.valnerio.settings. prefix.
     */
    private static Component text(String suffix) { return Component.m_237115_("screen.valnerio.settings." + suffix); }

    private static double safeNumber(String value) {
        // Used only for drawing sliders and the sell hint, so any unparseable text shows as 0.
        try { return Double.parseDouble(value); } catch (NumberFormatException ignored) { return 0.0; }
    }

    /**
     * Treats value as an unscaled integer with the given decimals, strips trailing zeros and
     * avoids exponent form: decimal(250050, 2) gives "2500.5" and decimal(150, 2) gives "1.5".
     */
    private static String decimal(long value, int decimals) { return BigDecimal.valueOf(value, decimals).stripTrailingZeros().toPlainString(); }
}
