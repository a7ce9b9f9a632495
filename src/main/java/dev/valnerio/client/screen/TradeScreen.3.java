package dev.valnerio.client.screen;
import dev.valnerio.client.PersonalMarketCache;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.widget.CenteredNumberEditBox;
import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TerminalIconButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.config.MarketRules;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.CatalogSnapshot;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.service.TradeKind;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ClientTradeBridge.Listener,
        TextInputShortcuts.Host {
    private final TradeScreenLayout ui;
    private final UUID playerId;
    private final List<CatalogSnapshotS2C.EntryView> filtered = new ArrayList<>();
    private final CatalogSearchIndex searchIndex = new CatalogSearchIndex();
    private final EnumMap<CatalogSort, TerminalIconButton> sortButtons = new EnumMap<>(CatalogSort.class);
    private final Map<Integer, TerminalButton> quantityButtons = new LinkedHashMap<>();

    private EditBox search;
    private CenteredNumberEditBox customQuantity;
    private TerminalButton sellButton;
    private TerminalButton saleDetailsButton;
    private boolean saleDetailsOpen;
    private SaleEstimate pendingSale;
    private TerminalButton confirmBuyButton;
    private TerminalButton previousPageButton;
    private TerminalButton nextPageButton;
    private TerminalActionButton transferButton;
    private final Map<TerminalShortcutPreferences.Entry, TerminalActionButton> shortcutButtons = new EnumMap<>(
            TerminalShortcutPreferences.Entry.class);
    private TerminalButton settingsButton;
    private TerminalActionButton pluginCenterButton;
    private TerminalActionButton historyButton;
    private boolean historyOpen;
    private TerminalButton pluginBackButton;
    private TerminalButton pluginPersonalButton;
    private TerminalButton pluginTeamButton;
    private int selectedPlugin = -1;
    private TerminalButton toolSelectorButton;
    private boolean toolDropdownOpen;
    private int preferredTool;
    private @Nullable CatalogSnapshot snapshot;
    private @Nullable WalletStateS2C walletState;
    private @Nullable MarketStateS2C marketState;
    private boolean toolPreferenceRestored;
    private boolean settingsOpen;
    private long pendingTradeRequestId;
    private @Nullable CatalogSnapshotS2C.EntryView selected;
    private Component status = Component.m_237119_();
    private UiText.Role statusRole = UiText.Role.SECONDARY;
    private int currentPage;
    private CatalogSort sortMode = CatalogSort.fromConfig(ClientConfig.catalogSort());
    private boolean sortAscending = ClientConfig.catalogSortAscending();
    private int preparedQuantity = 1;
    private boolean customQuantitySelected;
    private boolean updatingCustomQuantity;
    private boolean purchasePending;
    private long pendingOrderTotal;
    private int pendingOrderQuantity;
    private @Nullable ResourceLocation pendingOrderItem;
    private @Nullable TradeKind pendingOrderKind;
    private int searchDebounceTicks = -1;
    private long nextRequestId;
    private long pendingWalletRequestId;
    private long pendingTransferRequestId;
    private boolean transferDialogOpen;

    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        SaleEstimate {
            lines = List.copyOf(lines);
        }
    }

    private void requestPreparedBuy() {
        final int quantity = selectedQuantity();
        final CatalogSnapshot current = snapshot;
        final WalletStateS2C wallets = walletState;
        final CatalogSnapshotS2C.EntryView choice = selected;
        // Nothing is sent while another trade or a wallet change is pending, so the pending fields
        // only ever track one order at a time.
        if (current == null || wallets == null || marketState == null || choice == null || quantity <= 0
                || purchasePending || pendingWalletRequestId != 0
                || buyTotal(choice, quantity).orElse(0) <= 0) {
            return;
        }
        // The earlier check already showed this total is present and positive, so orElseThrow
        // cannot fail here.
        pendingOrderTotal = buyTotal(choice, quantity).orElseThrow();
        // The order fields are filled before the request goes out, so the pending state describes
        // this request when its reply arrives.
        pendingOrderQuantity = quantity;
        pendingOrderItem = choice.itemId();
        pendingOrderKind = TradeKind.BUY;
        purchasePending = true;
        // The revisions sent here let the server reject an order that was built from a stale
        // catalog, wallet, rules or personal market view.
        pendingTradeRequestId = nextRequestId();
        TradeNetwork.requestBuy(f_97732_, current.catalogRevision(), pendingTradeRequestId,
                wallets.activeWallet(playerId), wallets.activeAccountRevision(),
                choice.itemId(), quantity, marketState.rulesRevision(), PersonalMarketCache.clock(),
                PersonalMarketCache.revision());
        status = Component.m_237115_("screen.valnerio.order_sent");
        statusRole = UiText.Role.SECONDARY;
    }

    private void requestSell() {
        final CatalogSnapshot current = snapshot;
        final WalletStateS2C wallets = walletState;
        final SaleEstimate sale = saleEstimate();
        // A zero sell percent disables selling entirely; a sale worth nothing or with an unknown
        // total is also refused.
        if (current == null || wallets == null || marketState == null || purchasePending
                || marketState.rules().sellPercent() == 0 || pendingWalletRequestId != 0
                || sale.total().orElse(0) <= 0) {
            return;
        }
        // The estimate is kept so the reply can be matched against what the player was shown when
        // the sale was requested.
        pendingSale = sale;
        pendingOrderTotal = sale.total().orElseThrow();
        // For example, lines with stacks of 64 and 10 give a pending quantity of 74.
        pendingOrderQuantity = sale.lines().stream().mapToInt(line -> line.stack().m_41613_()).sum();
        // A sale covers many items, so there is no single item id to record.
        pendingOrderItem = null;
        pendingOrderKind = TradeKind.SELL;
        purchasePending = true;
        pendingTradeRequestId = nextRequestId();
        TradeNetwork.requestSell(f_97732_, current.catalogRevision(), pendingTradeRequestId,
                wallets.activeWallet(playerId), wallets.activeAccountRevision(),
                marketState.rulesRevision(), PersonalMarketCache.clock(),
                PersonalMarketCache.revision());
        status = Component.m_237115_("screen.valnerio.order_sent");
        statusRole = UiText.Role.SECONDARY;
    }

    private void selectPresetQuantity(int quantity) {
        preparedQuantity = quantity;
        customQuantitySelected = false;
        // The guard flag stops clearing the box from reaching selectCustomQuantity, which would
        // otherwise switch back to custom mode.
        updatingCustomQuantity = true;
        customQuantity.m_94144_("");
        updatingCustomQuantity = false;
        updateButtons();
    }

    private void selectCustomQuantity(String value) {
        if (updatingCustomQuantity) {
            return;
        }
        // Any non-empty text picks the custom amount, even if it does not parse; selectedQuantity
        // then returns -1 and buying stays disabled.
        customQuantitySelected = value.isEmpty() == false;
        updateButtons();
    }

    private int selectedQuantity() {
        return customQuantitySelected
                ? parseQuantity(customQuantity.m_94155_())
                : preparedQuantity;
    }

    static int parseQuantity(final String value) {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        try {
            final int quantity = Integer.parseInt(value);
            // The accepted range is 1 to 2304, which is 36 stacks of 64. Blank, non-numeric,
            // overflowing, zero and negative input all give -1, and -1 blocks buying because
            // callers require a positive quantity.
            return quantity >= 1 && quantity <= 36 * 64 ? quantity : -1;
        } catch (final NumberFormatException exception) {
            return -1;
        }
    }

    private long nextRequestId() {
        final long value = nextRequestId;
        // The counter wraps to 1 rather than 0, so a value taken after overflow is never 0. That
        // matters because 0 in the pending request fields means nothing is in flight.
        nextRequestId = value == Long.MAX_VALUE ? 1 : value + 1;
        return value;
    }

    private void rebuildFilter(final boolean resetPage) {
        // Any rebuild cancels a queued debounced search, because this run already applies the
        // current text.
        searchDebounceTicks = -1;
        // The index is keyed by client language, so switching languages while the screen is open
        // rebuilds it before the query runs.
        ensureSearchIndexLanguage();
        final ResourceLocation selectedId = selected == null ? null : selected.itemId();
        filtered.clear();
        final CatalogSnapshot current = snapshot;
        if (current != null) {
            final String query = search == null ? "" : search.m_94155_().strip().toLowerCase(Locale.ROOT);
            final Set<ResourceLocation> matches = searchIndex.search(query);
            for (final CatalogSnapshotS2C.EntryView entry : current.entries()) {
                if (matches.contains(entry.itemId())) {
                    filtered.add(entry);
                }
            }
            filtered.sort(sortMode.comparator(sortAscending));
        }
        // Keeping the page is clamped against the new result count, so a narrower search never
        // leaves the view past the last page; selectSort and other callers that pass true always
        // restart at page 0.
        currentPage = resetPage ? 0 : Mth.m_14045_(currentPage, 0, maximumPage());
        // The selection survives a rebuild only if the same item id is still in the filtered list;
        // otherwise it is cleared so buy controls cannot act on a hidden entry.
        selected = selectedId == null ? null : filtered.stream()
                .filter(candidate -> candidate.itemId().equals(selectedId))
                .findFirst()
                .orElse(null);
        updateButtons();
    }

    private void rebuildSearchIndex(final List<CatalogSnapshotS2C.EntryView> entries) {
        final Map<ResourceLocation, String> localizedNames = new HashMap<>();
        for (final CatalogSnapshotS2C.EntryView entry : entries) {
            localizedNames.put(entry.itemId(), localizedName(entry.itemId()));
        }
        searchIndex.rebuild(localizedNames, currentSearchLanguage());
    }

    private boolean ensureSearchIndexLanguage() {
        final CatalogSnapshot current = snapshot;
        if (current == null || searchIndex.usesLanguage(currentSearchLanguage())) {
            return false;
        }
        rebuildSearchIndex(current.entries());
        return true;
    }

    private String currentSearchLanguage() {
        return f_96541_.m_91102_().m_264236_();
    }

    private static String localizedName(final ResourceLocation itemId) {
        final Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        // Unregistered ids can still resolve through the registry, so every catalog entry gets
        // some display name and the search index is never missing an id that the catalog lists.
        return item.m_41466_().getString();
    }

    private int pageCount() {
        // This is a ceiling division. For example, 25 entries with 12 visible cards give 3 pages.
        // An empty list still counts as one page, so maximumPage never goes below 0.
        return filtered.isEmpty() ? 1 : 1 + (filtered.size() - 1) / ui.visibleCards();
    }

    private int maximumPage() {
        return pageCount() - 1;
    }

    private void changePage(final int offset) {
        currentPage = Mth.m_14045_(currentPage + offset, 0, maximumPage());
        updateButtons();
    }

    private void selectSort(final CatalogSort requested) {
        sortAscending = nextSortAscending(sortMode, requested, sortAscending);
        sortMode = requested;
        ClientConfig.rememberCatalogSort(sortMode.name(), sortAscending);
        rebuildFilter(true);
    }

    /**
     * Choosing the active sort again flips its direction; choosing a different sort keeps the
     * current direction.
     */
    static boolean nextSortAscending(
            final CatalogSort current, final CatalogSort requested, final boolean ascending) {
        return current == requested ? !ascending : ascending;
    }

    private void updateButtons() {
        // The crafting view only shows when neither settings nor history covers the tool area. It
        // is also inactive while a trade or transfer dialog is pending, or while the tool dropdown
        // covers it.
        boolean toolsVisible = settingsOpen == false && historyOpen == false;
        final boolean toolsAvailable =
                toolsVisible && transferDialogOpen == false && purchasePending == false;
        final int tool = availableTool(preferredTool, f_97732_.hasCraftingUpgrade(), f_97732_.hasFurnaceUpgrade());
        // Bring the menu's active tool in line with the remembered preference.
        if (toolPreferenceRestored && toolsVisible && f_97732_.selectedTool() != tool
                && (f_97732_.hasCraftingUpgrade() || f_97732_.hasFurnaceUpgrade())) {
            // Button id 11 selects tool 1 and id 10 selects the other tool. This is only sent
            // after the preference has been restored, so a stale default does not overwrite the
            // saved choice.
            sendMenuButton(tool == 1 ? 11 : 10);
        }
        f_97732_.setCraftingViewActive(toolsAvailable && toolDropdownOpen == false);
        // The dropdown only makes sense when both upgrades are present, so it closes once that no
        // longer holds or tools become unavailable.
        if (toolsAvailable == false || f_97732_.hasCraftingUpgrade() == false
                || f_97732_.hasFurnaceUpgrade() == false) {
            toolDropdownOpen = false;
        }
        refreshButtonPresentation(settingsOpen);
        updateTransferControls();
    }

    private void refreshButtonPresentation(final boolean settingsVisible) {
        final boolean pluginCenter = f_97732_.isPluginCenterOpen() && settingsVisible == false && historyOpen == false;
        final boolean showingMarket = settingsVisible == false && pluginCenter == false && historyOpen == false;
        final boolean tools = settingsVisible == false && historyOpen == false;
        final boolean toolsAvailable = tools && transferDialogOpen == false && purchasePending == false;
        final boolean available = showingMarket && snapshot != null && walletState != null && marketState != null
                && pendingWalletRequestId == 0 && purchasePending == false && pendingTransferRequestId == 0
                && transferDialogOpen == false;
        if (sellButton != null) {
            // Checking sellButton also covers saleDetailsButton and search, since they are set up
            // alongside it. marketState is dereferenced only after available has proved it
            // non-null.
            sellButton.f_93623_ = available && marketState.rules().sellPercent() > 0
                    && withinDailyLimits(saleEstimate().total().orElse(0));
            sellButton.m_93666_(Component.m_237115_(f_97732_.hasBatchSellingUpgrade()
                    ? "screen.valnerio.sell_all" : "screen.valnerio.sell"));
            sellButton.f_93624_ = showingMarket;
            saleDetailsButton.f_93624_ = showingMarket && f_97732_.hasBatchSellingUpgrade();
            // Details can only open while the cursor carries no item; hiding the button also
            // closes its panel.
            saleDetailsButton.f_93623_ = saleDetailsButton.f_93624_ && f_97732_.m_142621_().m_41619_();
            if (saleDetailsButton.f_93624_ == false) {
                saleDetailsOpen = false;
            }
            search.f_93624_ = showingMarket;
            search.f_93623_ = available;
        }
        final boolean canBuy = available && selected != null;
        if (confirmBuyButton != null) {
            for (final Map.Entry<Integer, TerminalButton> entry : quantityButtons.entrySet()) {
                entry.getValue().f_93623_ = canBuy;
                entry.getValue().f_93624_ = showingMarket;
                entry.getValue().setSelected(customQuantitySelected == false
                        && preparedQuantity == entry.getKey());
            }
            customQuantity.setTerminalEditable(canBuy);
            customQuantity.f_93624_ = showingMarket;
            confirmBuyButton.f_93624_ = showingMarket;
            confirmBuyButton.f_93623_ = canBuy && selectedQuantity() > 0
                    && withinDailyLimits(buyTotal(selected, selectedQuantity()).orElse(0));
        }
        if (previousPageButton != null) {
            previousPageButton.f_93624_ = showingMarket;
            nextPageButton.f_93624_ = showingMarket;
            previousPageButton.f_93623_ = available && currentPage > 0;
            nextPageButton.f_93623_ = available && currentPage < maximumPage();
        }
        for (final CatalogSort mode : CatalogSort.values()) {
            final TerminalIconButton button = sortButtons.get(mode);
            if (button == null) {
                continue;
            }
            final boolean selectedMode = sortMode == mode;
            button.f_93623_ = available;
            button.f_93624_ = showingMarket;
            button.setSortState(selectedMode, sortAscending);
        }
        if (transferButton != null) {
            // Transfers do not depend on the market view, so this uses its own conditions rather
            // than available, but it still needs an empty cursor stack.
            transferButton.f_93623_ = snapshot != null && walletState != null && pendingWalletRequestId == 0
                    && purchasePending == false && pendingTransferRequestId == 0
                    && transferDialogOpen == false && settingsVisible == false
                    && f_97732_.m_142621_().m_41619_();
            transferButton.f_93624_ = settingsVisible == false;
        }
        if (historyButton != null) {
            historyButton.f_93624_ = settingsVisible == false;
            historyButton.setSelected(historyOpen);
            historyButton.f_93623_ = settingsVisible == false && transferDialogOpen == false
                    && purchasePending == false && marketState != null && f_97732_.m_142621_().m_41619_();
        }
        for (final TerminalActionButton shortcut : shortcutButtons.values()) {
            shortcut.f_93624_ = settingsVisible == false;
            shortcut.f_93623_ = settingsVisible == false && transferDialogOpen == false
                    && purchasePending == false && marketState != null && f_97732_.m_142621_().m_41619_();
        }
        if (settingsButton != null) {
            settingsButton.f_93623_ = settingsVisible == false && transferDialogOpen == false
                    && marketState != null && f_97732_.m_142621_().m_41619_();
        }
        if (pluginCenterButton != null) {
            pluginCenterButton.f_93624_ = settingsVisible == false;
            pluginCenterButton.f_93623_ = settingsVisible == false && transferDialogOpen == false
                    && purchasePending == false && f_97732_.m_142621_().m_41619_();
            pluginCenterButton.setSelected(pluginCenter);
            pluginBackButton.f_93624_ = pluginCenter;
            pluginBackButton.f_93623_ = pluginCenter && f_97732_.m_142621_().m_41619_();
            final boolean pipeSelected = pluginCenter && selectedPlugin == 2 && f_97732_.isConsole();
            pluginPersonalButton.f_93624_ = pluginTeamButton.f_93624_ = pipeSelected && f_97732_.hasPipeUpgrade();
            final boolean canBind =
                    pipeSelected && f_97732_.hasPipeUpgrade() && f_97732_.canConfigureAutomation();
            pluginPersonalButton.f_93623_ = canBind;
            pluginTeamButton.f_93623_ = canBind && walletState != null && walletState.team().isPresent();
            pluginPersonalButton.setSelected(f_97732_.automationBindingKind() == 1);
            pluginTeamButton.setSelected(f_97732_.automationBindingKind() == 2);
            final boolean bothTools = f_97732_.hasCraftingUpgrade() && f_97732_.hasFurnaceUpgrade();
            toolSelectorButton.f_93624_ = tools && bothTools;
            toolSelectorButton.f_93623_ = toolsAvailable && bothTools && f_97732_.m_142621_().m_41619_();
            toolSelectorButton.m_93666_(Component.m_237115_(f_97732_.selectedTool() == 1
                    ? "screen.valnerio.plugins.furnace"
                    : "screen.valnerio.plugins.crafting"));
            toolSelectorButton.setDropdownExpanded(toolDropdownOpen);
        }
    }

    private boolean withinDailyLimits(final long amount) {
        if (marketState == null || amount <= 0) {
            return false;
        }
        final MarketRules rules = marketState.rules();
        // A limit of 0 means unlimited. The remaining allowance is the limit minus the amount
        // used, capped so it never goes negative; for example, a limit of 1000 with 1200 used
        // leaves 0. A non-positive amount always fails.
        return (rules.dailyOrderLimit() == 0 || marketState.usedOrders() < rules.dailyOrderLimit())
                && (rules.dailyAmountLimit() == 0
                || amount <= rules.dailyAmountLimit()
                - Math.min(rules.dailyAmountLimit(), marketState.usedAmount()));
    }

    private void layoutSortButtons(final long nowMillis) {
        int nextX = f_97735_ + ui.sortAddedButton().x();
        // The spacing between buttons is taken from the design gap between the first two slots.
        // Buttons are then packed left to right by their current animated widths, so a widened
        // button pushes the later ones right.
        final int gap = ui.sortPriceButton().x() - ui.sortAddedButton().right();
        for (final CatalogSort mode : CatalogSort.values()) {
            final TerminalIconButton button = sortButtons.get(mode);
            if (button == null) {
                continue;
            }
            button.updateAnimation(nowMillis);
            button.m_252865_(nextX);
            nextX += button.m_5711_() + gap;
        }
    }
}
