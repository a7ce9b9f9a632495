package dev.valnerio.client.screen;

import dev.valnerio.client.PersonalMarketCache;
import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.CatalogSnapshot;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.value.CurrencyFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu>
    implements ClientTradeBridge.Listener, TextInputShortcuts.Host {
    private static final List<String> PLUGIN_NAMES = List.of("crafting", "furnace", "pipe", "batch_selling");
    private final TradeScreenLayout ui;
    private final List<CatalogSnapshotS2C.EntryView> filtered = new ArrayList<>();
    private TerminalActionButton transferButton;
    private final Map<TerminalShortcutPreferences.Entry, TerminalActionButton> shortcutButtons = new EnumMap<>(TerminalShortcutPreferences.Entry.class);
    private final CenteredLabel pluginTitleLabel = new CenteredLabel();
    private final CenteredLabel pluginBindingLabel = new CenteredLabel();
    private final CenteredLabel brandLabel = new CenteredLabel();
    private TerminalActionButton pluginCenterButton;
    private TerminalActionButton historyButton;
    private int selectedPlugin = -1;
    @Nullable private CatalogSnapshot snapshot;
    @Nullable private WalletStateS2C walletState;
    @Nullable private MarketStateS2C marketState;
    private long pendingTradeStartedMillis;
    @Nullable private CatalogSnapshotS2C.EntryView selected;
    private int currentPage;
    private boolean purchasePending;

    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        /**
         * The lines are copied into an immutable list, so later changes to the caller's list do
         * not alter the estimate.
         */
        SaleEstimate {
            lines = List.copyOf(lines);
        }
    }

    private void renderPluginCenterLabels(GuiGraphics graphics) {
        String title = Component.m_237115_("screen.valnerio.plugins.title").getString();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(24, ui.pluginBackButton().y() + pluginTitleLabel.y(f_96547_, title, ui.pluginBackButton().height()), 0);
        graphics.m_280056_(f_96547_, title, 0, 0, UiText.accent(), false);
        graphics.m_280168_().m_85849_();
        // The order must match PLUGIN_NAMES, because index i of this array colors and labels card
        // i.
        boolean[] installed = {((TradeMenu)f_97732_).hasCraftingUpgrade(), ((TradeMenu)f_97732_).hasFurnaceUpgrade(), ((TradeMenu)f_97732_).hasPipeUpgrade(), ((TradeMenu)f_97732_).hasBatchSellingUpgrade()};
        for (int index = 0; index < PLUGIN_NAMES.size(); index++) {
            TradeScreenLayout.Rect card = ui.pluginCard(index);
            int textX = card.x() + 32, textWidth = card.width() - 38;
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_("screen.valnerio.plugins." + PLUGIN_NAMES.get(index)).getString(), textWidth), textX, card.y() + 12, UiText.primary(), false);
            // Slot 2 is the pipe card in PLUGIN_NAMES. Outside a console it reads unavailable
            // whatever the installed flag says, although the color still follows the flag.
            String statusKey = index == 2 && !((TradeMenu)f_97732_).isConsole() ? "unavailable" : installed[index] ? "installed" : "empty";
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_("screen.valnerio.plugins." + statusKey).getString(), textWidth), textX, card.y() + 28, installed[index] ? UiText.accent() : UiText.secondary(), false);
        }
        // The binding line only appears while the pipe card (index 2) is selected.
        if (selectedPlugin != 2) return;
        Component detail = !((TradeMenu)f_97732_).isConsole() ? Component.m_237115_("screen.valnerio.plugins.console_only") :
            !((TradeMenu)f_97732_).hasPipeUpgrade() ? Component.m_237115_("screen.valnerio.plugins.empty") :
                Component.m_237110_("screen.valnerio.plugins.binding", Component.m_237115_("screen.valnerio.plugins." + (((TradeMenu)f_97732_).automationBindingKind() == 2 ? "bind_team" : ((TradeMenu)f_97732_).automationBindingKind() == 1 ? "bind_personal" : "binding_none")));
        Component binding = Component.m_237115_("screen.valnerio.plugins.pipe").m_130946_(" · ").m_7220_(detail);
        // The line is clipped so it ends before the personal-binding button, which is drawn to its
        // right.
        String shown = f_96547_.m_92834_(binding.getString(), ui.pluginPersonalButton().x() - 36);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(24, ui.pluginPersonalButton().y() + pluginBindingLabel.y(f_96547_, shown, ui.pluginPersonalButton().height()), 0);
        graphics.m_280056_(f_96547_, shown, 0, 0, UiText.secondary(), false);
        graphics.m_280168_().m_85849_();
    }

    private void renderTopLabels(GuiGraphics graphics) {
        boolean hasTeam = walletState != null && walletState.team().isPresent();
        // The brand is clipped to end 22px before the first wallet, so the header text never runs
        // into the wallet area.
        var firstWallet = walletBounds(hasTeam, WalletId.Scope.PERSONAL);
        String brand = f_96547_.m_92834_(Component.m_237115_("screen.valnerio.header").getString(), Math.max(0, firstWallet.x() - 22));
        var band = ui.headerBand();
        graphics.m_280168_().m_85836_();
        // The pop sits in finally so the pose stack stays balanced even if drawing the brand
        // throws.
        try {
            graphics.m_280168_().m_252880_(14, band.y() + brandLabel.y(f_96547_, brand, band.height()), 0);
            graphics.m_280056_(f_96547_, brand, 0, 0, UiText.primary(), false);
        } finally {
            graphics.m_280168_().m_85849_();
        }
        renderWalletLabels(graphics, hasTeam);
    }

    private void renderSaleEstimate(GuiGraphics graphics) {
        SaleEstimate sale = saleEstimate();
        // An empty estimate means there is nothing to sell, so none of the sale panel text is
        // drawn.
        if (sale.lines().isEmpty()) {
            return;
        }
        boolean batch = ((TradeMenu)f_97732_).hasBatchSellingUpgrade();
        int center = ui.sellPanel().x() + ui.sellPanel().width() / 2, width = ui.sellPanel().width() - ui.panelInset() * 2;
        String value = sale.total().isPresent()
            ? CurrencyFormat.fit(sale.total().getAsLong(), width, f_96547_::m_92895_)
            : CurrencyFormat.unknown();
        graphics.m_280653_(f_96547_, Component.m_237115_(batch ? "screen.valnerio.sale.total" : "screen.valnerio.estimate"), center, ui.saleEstimateLabelY(batch), UiText.secondary());
        graphics.m_280137_(f_96547_, value, center, ui.saleEstimateValueY(batch), -1007318);
        // Without batch selling only one line is shown, so the first line's average serves as the
        // per-item value.
        if (!batch) {
            graphics.m_280653_(f_96547_, Component.m_237115_(PersonalMarketCache.enabled() ? "screen.valnerio.quote.average" : "screen.valnerio.quote.per_item"), center, ui.saleUnitY(), UiText.secondary());
            SaleDetailsPanel.Line line = sale.lines().get(0);
            String average = line.total().isPresent()
                ? (PersonalMarketCache.enabled() ? "≈" : "") + CurrencyFormat.fit(line.average(), width - f_96547_.m_92895_("≈"), f_96547_::m_92895_)
                : CurrencyFormat.unknown();
            graphics.m_280137_(f_96547_, average, center, ui.saleUnitValueY(), UiText.primary());
        }
        renderWalletRoute(graphics, ui.sellLabelX(), ui.saleWalletY(), width, true);
    }

    private void renderMarketLimits(GuiGraphics graphics) {
        var state = marketState;
        if (state == null) {
            return;
        }
        int x = ui.statusTextX(), right = x + ui.statusTextWidth();
        var rules = state.rules();
        var remaining = remainingTradeSeconds(purchasePending, pendingTradeStartedMillis, rules.durationTicks(), Util.m_137550_());
        if (remaining.isPresent()) {
            double seconds = remaining.getAsDouble();
            // Zero remaining seconds means the timer ran out while the trade is still pending, so
            // the awaiting-confirmation text replaces the countdown.
            if (seconds > 0) renderStatusValue(graphics, "screen.valnerio.trade.remaining", String.format(Locale.ROOT, "%.1fs", seconds), ui.statusTextY() + ui.statusLineHeight());
            else graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.trade.awaiting_confirmation"), x, ui.statusTextY() + ui.statusLineHeight(), UiText.secondary(), false);
            // Progress is the fraction of the duration already spent. With 100 ticks (5 s) and 3.0
            // s left it is 1 - 3/5 = 0.4, so the bar fills 40% of the status width. It reaches 1
            // once the remaining time clamps to zero.
            int barY = ui.statusTextY() + 32; double progress = 1 - seconds / (rules.durationTicks() / 20.0);
            graphics.m_280509_(x, barY, right, barY + 3, UiTheme.color(-15308936));
            graphics.m_280509_(x, barY, x + (int)(ui.statusTextWidth() * progress), barY + 3, UiTheme.color(-14624277));
        }
        // A limit of zero means that quota is off. When both are off, the divider and quota title
        // are not drawn at all.
        if (rules.dailyOrderLimit() == 0 && rules.dailyAmountLimit() == 0) {
            return;
        }
        int y = ui.statusQuotaValueY();
        graphics.m_280509_(x, ui.statusQuotaDividerY(), right, ui.statusQuotaDividerY() + 1, UiTheme.color(-15308936));
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.trade.daily_quota"), x, ui.statusQuotaTitleY(), UiText.secondary(), false);
        if (rules.dailyOrderLimit() > 0) {
            // The left count is floored at zero so usage above the limit never shows a negative
            // count.
            long left = Math.max(0, rules.dailyOrderLimit() - state.usedOrders());
            String count = Long.toString(left);
            // The exact count is kept unless it would take more than half the status width. Past
            // that it switches to the compact form.
            if (f_96547_.m_92895_(count) > ui.statusTextWidth() / 2) count = CurrencyFormat.compactCount(left);
            renderStatusValue(graphics, "screen.valnerio.trade.orders_left", count, y);
        }
        if (rules.dailyAmountLimit() > 0) {
            long left = Math.max(0, rules.dailyAmountLimit() - state.usedAmount());
            renderStatusValue(graphics, "screen.valnerio.trade.amount_left", CurrencyFormat.compact(left), y);
        }
    }
    private void renderStatusValue(GuiGraphics graphics, String key, String value, int y) {
        renderValueRow(graphics, Component.m_237115_(key).getString(), value, ui.statusTextX(), y, ui.statusTextWidth(), UiText.secondary(), UiText.accent());
    }

    private void renderCatalogCards(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the current page's slice of the filtered list is drawn, and the slice is capped at
        // the list size so the last page may be partial.
        int start = currentPage * ui.visibleCards();
        int stop = Math.min(filtered.size(), start + ui.visibleCards());
        for (int index = start; index < stop; index++) {
            int visible = index - start;
            int cardX = f_97735_ + ui.catalogX() + (visible % ui.columns()) * ui.cardStepX();
            int cardY = f_97736_ + ui.catalogY() + (visible / ui.columns()) * ui.cardStepY();
            var entry = filtered.get(index);
            boolean chosen = selected != null && selected.itemId().equals(entry.itemId());
            boolean hover = isInside(mouseX, mouseY, cardX, cardY, ui.cardWidth(), ui.cardHeight());
            int border = chosen ? -1007318 : hover ? -14624277 : -13614002;
            UiTheme.frame(graphics, cardX, cardY, ui.cardWidth(), ui.cardHeight(), border, chosen ? -14866896 : -15261398, 1.5f);
            Item item = BuiltInRegistries.f_257033_.m_7745_(entry.itemId());
            ItemStack stack = new ItemStack(item);
            // Item icons render at 16px, so scale them to the card's icon size
            float iconScale = ui.cardIconSize() / 16f;
            int iconOffsetX = (ui.cardWidth() - ui.cardIconSize()) / 2;
            int iconOffsetY = (ui.cardHeight() - ui.cardIconSize()) / 2;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(cardX + iconOffsetX, cardY + iconOffsetY, 0);
            graphics.m_280168_().m_85841_(iconScale, iconScale, 1);
            graphics.m_280480_(stack, 0, 0);
            graphics.m_280168_().m_85849_();
        }
        // An empty filtered list gets different text depending on the catalog. An empty catalog
        // shows the empty-catalog title plus up to three wrapped hint lines at 9px spacing. A
        // non-empty catalog means the filter matched nothing.
        if (filtered.isEmpty() && snapshot != null) {
            if (snapshot.entries().isEmpty()) {
                graphics.m_280653_(f_96547_, Component.m_237115_("screen.valnerio.empty_catalog"), f_97735_ + ui.emptyCenterX(), f_97736_ + ui.emptyTitleY(), UiText.secondary());
                List<FormattedCharSequence> hintLines = f_96547_.m_92923_(Component.m_237115_("screen.valnerio.empty_catalog_hint"), ui.emptyHintWidth());
                for (int line = 0; line < Math.min(3, hintLines.size()); line++) {
                    FormattedCharSequence hintLine = hintLines.get(line);
                    graphics.m_280649_(f_96547_, hintLine, f_97735_ + ui.emptyCenterX() - f_96547_.m_92724_(hintLine) / 2, f_97736_ + ui.emptyHintY() + line * 9, UiText.secondary(), false);
                }
            } else {
                graphics.m_280653_(f_96547_, Component.m_237115_("screen.valnerio.no_results"), f_97735_ + ui.emptyCenterX(), f_97736_ + ui.emptyTitleY() + 6, UiText.secondary());
            }
        }
    }

    private void renderOrder(GuiGraphics graphics) {
        int x = f_97735_ + ui.orderContentX();
        int y = f_97736_ + ui.orderItemY(f_96547_.f_92710_);
        CatalogSnapshotS2C.EntryView choice = selected;
        if (choice == null) {
            Component empty = Component.m_237115_("screen.valnerio.empty_selection");
            graphics.m_280554_(f_96547_, empty, x, y + 2, ui.orderContentWidth(), UiText.secondary());
            return;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(choice.itemId()));
        graphics.m_280480_(stack, x, y);
        String name = f_96547_.m_92834_(stack.m_41786_().getString(), Math.max(1, ui.orderContentWidth() - 20));
        graphics.m_280056_(f_96547_, name, x + 20, f_97736_ + ui.orderItemNameY(f_96547_.f_92710_), UiText.primary(), false);
        int quantity = selectedQuantity();
        OptionalLong total = buyTotal(choice, quantity);
        // An empty total shows the unknown text. With personal pricing on, the unit price is the
        // average of the total over the quantity, marked "≈". Otherwise it is the listed buy
        // price.
        String unitPrice = total.isEmpty()
            ? CurrencyFormat.unknown()
            : PersonalMarketCache.enabled()
                ? "≈" + CurrencyFormat.fit(averagePrice(total.getAsLong(), quantity), ui.orderContentWidth() / 2 - f_96547_.m_92895_("≈"), f_96547_::m_92895_)
                : quoteAmount(choice.buyPrice(), ui.orderContentWidth() / 2, f_96547_::m_92895_);
        renderQuoteRow(graphics, PersonalMarketCache.enabled() ? "screen.valnerio.quote.average" : "screen.valnerio.quote.buy", unitPrice, ui.orderPriceLabelY());
        // A missing total is passed as 0, which quoteAmount renders as the unknown text.
        renderQuoteRow(graphics, "screen.valnerio.quote.total", total.orElse(0L), ui.orderTotalY());
        // renderWalletRoute takes coordinates relative to the screen's origin, so the pose is
        // shifted by the screen offset around it.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        renderWalletRoute(graphics, ui.orderContentX(), ui.orderWalletY(), ui.orderContentWidth(), false);
        graphics.m_280168_().m_85849_();
    }

    private void renderWalletRoute(GuiGraphics graphics, int x, int y, int width, boolean incoming) {
        Component label = Component.m_237115_(incoming ? "screen.valnerio.quote.credit_wallet" : "screen.valnerio.quote.pay_wallet");
        // The dash stands in until the first wallet state arrives.
        String wallet = walletState == null ? "—" : Component.m_237115_(walletState.activeScope() == WalletId.Scope.TEAM ? "screen.valnerio.wallet.team" : "screen.valnerio.wallet.personal").getString();
        renderValueRow(graphics, label.getString(), wallet, x, y, width, UiText.secondary(), UiText.accent());
    }

    /**
     * Returns empty when no trade is pending, the start time is unset (zero or negative) or the
     * duration is not positive. Otherwise it returns whole duration minus elapsed time, floored at
     * zero. Example: 100 ticks started 2,000 ms ago gives 5.0 - 2.0 = 3.0 seconds.
     */
    static OptionalDouble remainingTradeSeconds(boolean pending, long started, int durationTicks, long now) {
        if (!pending || started <= 0L || durationTicks <= 0) {
            return OptionalDouble.empty();
        }
        // 20 ticks per second; elapsed time is in milliseconds
        return OptionalDouble.of(Math.max(0, durationTicks / 20.0 - Math.max(0, now - started) / 1000.0));
    }

    private void renderQuoteRow(GuiGraphics graphics, String key, long amount, int y) {
        renderQuoteRow(graphics, key, quoteAmount(amount, ui.orderContentWidth() / 2, f_96547_::m_92895_), y);
    }

    private void renderQuoteRow(GuiGraphics graphics, String key, String price, int y) {
        int x = f_97735_ + ui.orderContentX();
        renderValueRow(graphics, Component.m_237115_(key).getString(), price, x, f_97736_ + y, ui.orderContentWidth(), UiText.secondary(), UiText.accent());
    }

    private void renderValueRow(GuiGraphics graphics, String label, String value, int x, int y, int width, int labelColor, int valueColor) {
        graphics.m_280056_(f_96547_, labelBesideValue(label, value, width, f_96547_.m_92865_()), x, y, labelColor, false);
        graphics.m_280056_(f_96547_, value, x + width - f_96547_.m_92895_(value), y, valueColor, false);
    }

    // Shortens the label with an ellipsis so it fits to the left of the value
    static String labelBesideValue(String label, String value, int width, StringSplitter splitter) {
        // Reserves the value's width, rounded up, plus a 4px gap. The label gets whatever remains,
        // never less than zero.
        int labelWidth = Math.max(0, width - Mth.m_14167_(splitter.m_92353_(value)) - 4);
        if (splitter.m_92353_(label) <= labelWidth) {
            return label;
        }
        int ellipsisWidth = Mth.m_14167_(splitter.m_92353_("…"));
        // When even the ellipsis does not fit, the label is dropped entirely rather than shown as
        // a bare ellipsis. Otherwise the label is cut to leave room for the ellipsis, then the
        // ellipsis is appended.
        return labelWidth < ellipsisWidth ? "" : splitter.m_92410_(label, labelWidth - ellipsisWidth, Style.f_131099_) + "…";
    }

    static String quoteAmount(long amount, int maxWidth, ToIntFunction<String> textWidth) {
        // Zero and negative amounts render as the unknown-price text rather than as a number.
        if (amount <= 0) {
            return CurrencyFormat.unknown();
        }
        return CurrencyFormat.fit(amount, maxWidth, textWidth);
    }

    private void renderCatalogTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        int index = cardIndexAt(designMouseX, designMouseY);
        // cardIndexAt can return an index past the end on a partial page, so both bounds are
        // checked before the lookup.
        if (index < 0 || index >= filtered.size()) {
            return;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(filtered.get(index).itemId());
        graphics.m_280153_(f_96547_, new ItemStack(item), screenMouseX, screenMouseY);
    }

    private boolean renderHeaderActionTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int mouseX, int mouseY) {
        // Shortcut buttons are checked first, then plugins, history and transfer. The first match
        // wins, so only one tooltip is drawn.
        List<TerminalActionButton> actions = new ArrayList<>(shortcutButtons.values());
        actions.add(pluginCenterButton);
        actions.add(historyButton);
        actions.add(transferButton);
        for (TerminalActionButton action : actions) {
            // The full label is shown as a tooltip only for visible buttons whose text is clipped,
            // either on hover or when the button has focus.
            if (action.f_93624_ && action.labelClipped() && (action.m_5953_(designMouseX, designMouseY) || action.m_93696_())) {
                graphics.m_280557_(f_96547_, action.m_6035_(), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    private boolean renderWalletTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        WalletStateS2C current = walletState;
        if (current == null) {
            return false;
        }
        boolean hasTeam = current.team().isPresent();
        WalletId.Scope scope = walletScopeAt(designMouseX, designMouseY);
        // A hit on the team slot is ignored when the player has no team. Returning false lets
        // other tooltips be tried instead.
        if (scope == null || (scope == WalletId.Scope.TEAM && !hasTeam)) {
            return false;
        }
        Component title;
        long balance;
        if (scope == WalletId.Scope.PERSONAL) {
            title = Component.m_237115_("screen.valnerio.wallet.personal").m_130940_(ChatFormatting.AQUA);
            balance = current.personalBalance();
        } else {
            var team = current.team().orElseThrow();
            title = Component.m_237113_(team.teamName()).m_130940_(ChatFormatting.AQUA);
            balance = team.balance();
        }
        graphics.m_280677_(f_96547_, List.of(title, Component.m_237113_(CurrencyFormat.exact(balance)).m_130940_(ChatFormatting.GRAY)), Optional.empty(), screenMouseX, screenMouseY);
        return true;
    }
}
