package dev.valnerio.client.screen;
import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.CenteredNumberEditBox;
import dev.valnerio.client.widget.NavigationIcon;
import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TerminalIconButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.CatalogSnapshot;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.service.TradeKind;
import dev.valnerio.stock.client.StockScreen;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu>
        implements ClientTradeBridge.Listener, TextInputShortcuts.Host {

    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        SaleEstimate {
            lines = List.copyOf(lines);
        }
    }

    private static final int GRAPHITE = -15986408;
    private static final int GRAPHITE_RAISED = -15261398;
    private static final int MIDNIGHT = -16245719;
    private static final int CYAN = -14624277;
    private static final int CYAN_MUTED = -15308936;
    private static final int AMBER = -1007318;
    private static final int ARROW_COLOR = -8941158;
    private static final float TRANSFER_MODAL_Z = 500.0F;
    private static final List<String> PLUGIN_NAMES = List.of("crafting", "furnace", "pipe", "batch_selling");
    private boolean openingWorkspace;
    private StockScreen stockWorkspace;
    private final TerminalTransition transition = new TerminalTransition();
    private final SettingsTransition settingsTransition = new SettingsTransition();
    private final SettingsRevealRenderer settingsReveal = new SettingsRevealRenderer();
    private final TradeScreenLayout ui;
    private TradeScreenLayout.Header header;
    private final TransferDialogLayout transferUi = TransferDialogLayout.create();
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
    private final Map<TerminalShortcutPreferences.Entry, TerminalActionButton> shortcutButtons = new EnumMap<>(TerminalShortcutPreferences.Entry.class);
    private final Map<WalletId.Scope, CenteredLabel> walletText = new EnumMap<>(WalletId.Scope.class);
    private TerminalButton settingsButton;
    private final CenteredLabel pluginTitleLabel = new CenteredLabel();
    private final CenteredLabel pluginBindingLabel = new CenteredLabel();
    private final CenteredLabel brandLabel = new CenteredLabel();
    private final CenteredLabel pageLabel = new CenteredLabel();
    private TerminalActionButton pluginCenterButton;
    private TerminalActionButton historyButton;
    private TradeHistoryPanel historyPanel;
    private boolean historyOpen;
    private TerminalButton pluginBackButton;
    private TerminalButton pluginPersonalButton;
    private TerminalButton pluginTeamButton;
    private int selectedPlugin = -1;
    private TerminalButton toolSelectorButton;
    private TerminalButton craftingToolOption;
    private TerminalButton furnaceToolOption;
    private boolean toolDropdownOpen;
    private int preferredTool;
    private TerminalSettingsPanel settingsPanel;
    private TerminalButton transferCloseButton;
    private TerminalButton transferInternalTab;
    private TerminalButton transferPlayerTab;
    private TerminalButton transferPlayerOnlyTab;
    private TerminalButton transferAllButton;
    private TerminalButton transferCancelButton;
    private TerminalButton transferConfirmButton;
    private EditBox transferPlayerSearch;
    private EditBox transferAmount;
    @Nullable
    private CatalogSnapshot snapshot;
    @Nullable
    private WalletStateS2C walletState;
    @Nullable
    private MarketStateS2C marketState;
    private boolean toolPreferenceRestored;
    private boolean settingsOpen;
    private long pendingRulesRequestId;
    private long pendingTradeRequestId;
    private boolean cancellationRequested;
    private long pendingTradeStartedMillis;
    @Nullable
    private CatalogSnapshotS2C.EntryView selected;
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
    @Nullable
    private ResourceLocation pendingOrderItem;
    @Nullable
    private TradeKind pendingOrderKind;
    private int searchDebounceTicks = -1;
    private long nextRequestId;
    private long pendingWalletRequestId;
    private long pendingTransferRequestId;
    private long requiredCatalogRevision;
    private boolean transferDialogOpen;
    private TransferRoute transferRoute = TransferRoute.PERSONAL_TO_PLAYER;
    private final List<OnlinePlayer> transferSuggestions = new ArrayList<>();
    @Nullable
    private UUID transferSelectedPlayerId;
    private String transferSelectedPlayerName = "";
    private String pendingTransferTargetName = "";
    private int transferSuggestionIndex = -1;
    private Component transferMessage = Component.m_237119_();
    private UiText.Role transferMessageRole = UiText.Role.SECONDARY;
    private TradePresentation presentation = new TradePresentation(1.0, 1.0, 1.0);
    private boolean fullscreen;

    public TradeScreen(TradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.playerId = inventory.f_35978_.m_20148_();
        this.ui = TradeScreenLayout.forMenu(menu.layout());
        f_97726_ = ui.width();
        f_97727_ = ui.height();
        f_97730_ = ui.inventoryLabelX();
        f_97731_ = ui.inventoryLabelY();
        // Seed request ids from the clock and the menu nonce, kept positive and non-zero
        this.nextRequestId = Math.max(1L, (System.nanoTime() ^ menu.nonce()) & Long.MAX_VALUE);
    }

    @Override
    protected void m_7856_() {
        f_96547_ = UiFont.of(f_96547_);
        settingsReveal.close();
        settingsTransition.finish();
        transition.init(UiTheme.current().terminalEffects());
        // When the close transition has already started, nothing below is rebuilt, so widgets from
        // the previous run stay in place until the close finishes.
        if (transition.closing()) return;
        // Field texts are read before the widgets are recreated below, so typed input survives a
        // re-run of this method; a null field means the first run, which starts empty.
        String retainedSearch = search == null ? "" : search.m_94155_();
        String retainedQuantity = customQuantity == null ? "" : customQuantity.m_94155_();
        // Before the player search box exists, the last chosen player name is the fallback, so a
        // selected target is shown again when the box is rebuilt.
        String retainedTransferPlayer = transferPlayerSearch == null ? transferSelectedPlayerName : transferPlayerSearch.m_94155_();
        String retainedTransferAmount = transferAmount == null ? "" : transferAmount.m_94155_();
        super.m_7856_();
        fullscreen = ClientConfig.terminalFullscreen();
        // Presentation depends on the current screen size, so it is recomputed on every run rather
        // than kept from construction.
        presentation = stockTransitionPresentation(f_96543_, f_96544_);
        // Registers this screen as the receiver for incoming trade and wallet updates; the close
        // path clears it again.
        ClientTradeBridge.install(this);

        TradeScreenLayout.Rect searchBounds = ui.searchTextBox(f_96547_.f_92714_);
        search = new ThemedEditBox(f_96547_, f_97735_ + searchBounds.x(), f_97736_ + searchBounds.y(),
                searchBounds.width(), searchBounds.height(), Component.m_237115_("screen.valnerio.search"));
        search.m_94182_(false);
        search.m_94199_(64);
        search.m_94202_(UiText.primary());
        search.m_94205_(UiText.disabled());
        search.m_257771_(Component.m_237115_("screen.valnerio.search"));
        // Each keystroke restarts a three-tick countdown; the tick handler rebuilds the filter
        // only when it reaches zero, so fast typing causes one rebuild instead of one per key.
        search.m_94151_(text -> searchDebounceTicks = 3);
        // Restoring the retained text goes through the responder above, so a restored search is
        // filtered again a few ticks later.
        search.m_94144_(retainedSearch);
        m_142416_(search);

        // The map is cleared first because this method can run more than once, and stale buttons
        // from an earlier run must not stay reachable by sort mode.
        sortButtons.clear();
        sortButtons.put(CatalogSort.ADDED, addSortButton(ui.sortAddedButton(), CatalogSort.ADDED, TerminalIconButton.Icon.ADDED));
        sortButtons.put(CatalogSort.PRICE, addSortButton(ui.sortPriceButton(), CatalogSort.PRICE, TerminalIconButton.Icon.PRICE));
        sortButtons.put(CatalogSort.TRADES, addSortButton(ui.sortTradesButton(), CatalogSort.TRADES, TerminalIconButton.Icon.TRADES));

        sellButton = addButton(ui.sellButton(), Component.m_237115_("screen.valnerio.sell"), true, this::requestSell);
        saleDetailsButton = addButton(ui.saleDetailsButton(), Component.m_237115_("screen.valnerio.sale.details"),
                false, () -> saleDetailsOpen = !saleDetailsOpen).navigationIcon(NavigationIcon.LIST);
        // Cleared for the same reason as the sort buttons; entries keep insertion order, so the
        // one-item preset comes before the stack preset.
        quantityButtons.clear();
        addQuantityButton(1, ui.buyOneButton());
        addQuantityButton(64, ui.buyStackButton());

        TradeScreenLayout.Rect quantityBounds = ui.customQuantityBox();
        customQuantity = new CenteredNumberEditBox(f_96547_, f_97735_ + quantityBounds.x(), f_97736_ + quantityBounds.y(),
                quantityBounds.width(), quantityBounds.height(), Component.m_237115_("screen.valnerio.custom_quantity"), Component.m_237113_("#"));
        // Four digits cap a custom quantity at 9999.
        customQuantity.m_94199_(4);
        // The filter accepts only digits or an empty string, so later parsing never sees a sign, a
        // space or a decimal point.
        customQuantity.m_94153_(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        customQuantity.m_94151_(this::selectCustomQuantity);
        // Restoring the text also fires the quantity responder, so a retained custom quantity is
        // selected again.
        customQuantity.m_94144_(retainedQuantity);
        m_142416_(customQuantity);

        confirmBuyButton = addButton(ui.confirmBuyButton(), Component.m_237115_("screen.valnerio.buy"),
                true, this::requestPreparedBuy);
        previousPageButton = addButton(ui.previousPageButton(), Component.m_237115_("screen.valnerio.previous_page"),
                false, () -> changePage(-1)).navigationIcon(NavigationIcon.LEFT);
        nextPageButton = addButton(ui.nextPageButton(), Component.m_237115_("screen.valnerio.next_page"),
                false, () -> changePage(1)).navigationIcon(NavigationIcon.RIGHT);

        Component pluginLabel = Component.m_237115_("screen.valnerio.plugins.open");
        Component transferLabel = Component.m_237115_("screen.valnerio.transfer.open");
        // The shortcut buttons are rebuilt before the header buttons below are placed, because
        // those read their bounds from the current header.
        rebuildShortcutButtons();
        transferButton = addActionButton(header.transferButton(), transferLabel,
                TerminalActionButton.Icon.TRANSFER, this::openTransferDialog);
        settingsButton = addButton(ui.settingsButton(), Component.m_237119_(), false, this::openSettings);
        pluginCenterButton = addActionButton(header.pluginCenterButton(), pluginLabel,
                TerminalActionButton.Icon.PLUGINS, this::togglePluginCenter);
        historyButton = addActionButton(header.historyButton(), Component.m_237115_("screen.valnerio.history.title"),
                TerminalActionButton.Icon.HISTORY, this::toggleHistory);
        pluginBackButton = addButton(ui.pluginBackButton(), Component.m_237115_("screen.valnerio.plugins.back"),
                false, this::togglePluginCenter);
        pluginPersonalButton = addButton(ui.pluginPersonalButton(), Component.m_237115_("screen.valnerio.plugins.bind_personal"),
                false, () -> sendMenuButton(30));
        pluginTeamButton = addButton(ui.pluginTeamButton(), Component.m_237115_("screen.valnerio.plugins.bind_team"),
                false, () -> sendMenuButton(31));
        toolSelectorButton = addButton(ui.toolSelector(), Component.m_237119_(), false,
                () -> toolDropdownOpen = !toolDropdownOpen);
        // Dialog and dropdown buttons are built without being added as screen widgets, so they do
        // not take input or draw unless this screen routes it to them while the dropdown or dialog
        // is open.
        craftingToolOption = dialogButton(ui.toolOption(0),
                Component.m_237115_("screen.valnerio.plugins.crafting"), false, () -> selectTool(0));
        furnaceToolOption = dialogButton(ui.toolOption(1),
                Component.m_237115_("screen.valnerio.plugins.furnace"), false, () -> selectTool(1));
        // Panels created in an earlier run are kept and only repositioned, so their open state
        // survives a resize.
        if (settingsPanel != null) settingsPanel.setBounds(f_97735_, f_97736_, ui.width(), ui.height());
        if (historyPanel != null) layoutHistoryPanel();
        createTransferControls(retainedTransferPlayer, retainedTransferAmount);
        // A settings close that was in progress when this method re-ran has its transition
        // finished at the top, so the close is completed here instead of leaving the panel half
        // open.
        if (settingsOpen && settingsTransition.closing()) finishCloseSettings();

        updateButtons();
        // The catalog is requested only while no snapshot has arrived, so re-running this method
        // does not request it again.
        if (snapshot == null) TradeNetwork.requestCatalog(f_97732_);
    }

    private void createTransferControls(String retainedPlayer, String retainedAmount) {
        transferCloseButton = dialogButton(transferUi.closeButton(),
                Component.m_237115_("screen.valnerio.transfer.close"), false, this::closeTransferDialog)
                .navigationIcon(NavigationIcon.CLOSE);
        transferInternalTab = dialogButton(transferUi.internalTab(),
                Component.m_237115_("screen.valnerio.transfer.to_team"), false,
                () -> selectTransferTarget(false));
        transferPlayerTab = dialogButton(transferUi.playerTab(),
                Component.m_237115_("screen.valnerio.transfer.to_player"), false,
                () -> selectTransferTarget(true));
        transferPlayerOnlyTab = dialogButton(transferUi.playerOnlyTab(),
                Component.m_237115_("screen.valnerio.transfer.to_player"), false,
                () -> selectTransferTarget(true));
        transferAllButton = dialogButton(transferUi.allButton(),
                Component.m_237115_("screen.valnerio.transfer.all"), false, this::fillAllSourceBalance);
        transferCancelButton = dialogButton(transferUi.cancelButton(),
                Component.m_237115_("screen.valnerio.transfer.cancel"), false, this::closeTransferDialog);
        transferConfirmButton = dialogButton(transferUi.confirmButton(),
                Component.m_237115_(transferRoute.confirmKey()), true, this::requestWalletTransfer);

        TradeScreenLayout.Rect target = transferUi.targetBox();
        // The box is inset five pixels on each side and centered vertically in the target frame;
        // with a frame height of 20 and a font height of 9, the offset is (20 - 9 + 1) / 2 = 6.
        transferPlayerSearch = new ThemedEditBox(f_96547_, f_97735_ + target.x() + 5,
                f_97736_ + target.y() + (target.height() - f_96547_.f_92714_ + 1) / 2,
                target.width() - 10, f_96547_.f_92714_, Component.m_237115_("screen.valnerio.transfer.player_hint"));
        transferPlayerSearch.m_94182_(false);
        // Sixteen characters is the longest name the box accepts; the filter below further limits
        // which characters can be typed.
        transferPlayerSearch.m_94199_(16);
        transferPlayerSearch.m_94202_(UiText.primary());
        transferPlayerSearch.m_94205_(UiText.disabled());
        transferPlayerSearch.m_257771_(Component.m_237115_("screen.valnerio.transfer.player_hint"));
        transferPlayerSearch.m_94153_(TradeScreen::isPossiblePlayerName);
        transferPlayerSearch.m_94151_(this::onTransferPlayerChanged);
        transferPlayerSearch.m_94144_(retainedPlayer);

        TradeScreenLayout.Rect amount = transferUi.amountBox();
        // The amount box starts 18 pixels in and is 24 pixels narrower, which leaves room on the
        // left of the frame and a margin on the right.
        transferAmount = new ThemedEditBox(f_96547_, f_97735_ + amount.x() + 18,
                f_97736_ + amount.y() + (amount.height() - f_96547_.f_92714_ + 1) / 2,
                amount.width() - 24, f_96547_.f_92714_,
                Component.m_237115_("screen.valnerio.transfer.amount_hint"));
        transferAmount.m_94182_(false);
        // Nineteen characters fits the longest decimal digit string of a positive long value.
        transferAmount.m_94199_(19);
        transferAmount.m_94202_(UiText.primary());
        transferAmount.m_94205_(UiText.disabled());
        transferAmount.m_257771_(Component.m_237115_("screen.valnerio.transfer.amount_hint"));
        transferAmount.m_94153_(TradeScreen::isEditableAmount);
        transferAmount.m_94151_(text -> transferInputChanged());
        transferAmount.m_94144_(retainedAmount);
        // Suggestions are computed once after the retained player text is restored, so the list
        // matches the box before the first tick.
        refreshTransferSuggestions();
    }

    private TerminalButton dialogButton(TradeScreenLayout.Rect bounds, Component label,
            boolean prominent, Runnable action) {
        return new TerminalButton(f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(), bounds.height(),
                label, prominent, action);
    }

    private TerminalButton addButton(TradeScreenLayout.Rect bounds, Component label, boolean prominent, Runnable action) {
        return m_142416_(new TerminalButton(f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(),
                bounds.height(), label, prominent, action));
    }

    private TerminalActionButton addActionButton(TradeScreenLayout.Rect bounds, Component label,
            TerminalActionButton.Icon icon, Runnable action) {
        return m_142416_(new TerminalActionButton(f_97735_ + bounds.x(), f_97736_ + bounds.y(),
                bounds.width(), bounds.height(), label, icon, action));
    }

    private TerminalIconButton addSortButton(TradeScreenLayout.Rect bounds, CatalogSort mode, TerminalIconButton.Icon icon) {
        return m_142416_(new TerminalIconButton(f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(),
                bounds.height(), Component.m_237115_(mode.labelKey()), icon, () -> selectSort(mode)));
    }

    private void addQuantityButton(int quantity, TradeScreenLayout.Rect bounds) {
        // The label is a multiplication sign followed by the count, for example "×64".
        TerminalButton button = addButton(bounds, Component.m_237113_("\u00d7" + quantity), false,
                () -> selectPresetQuantity(quantity));
        quantityButtons.put(quantity, button);
    }

    @Override
    public void m_7379_() {
        // Ignored unless this is the active screen, so a repeated close from another screen does
        // nothing here.
        if (f_96541_.f_91080_ != this) return;
        settingsTransition.finish();
        settingsReveal.close();
        // When the player is gone, dead, removed or no longer holds this menu, the animated close
        // is skipped and the screen closes immediately.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != f_97732_
                || !f_96541_.f_91074_.m_6084_() || f_96541_.f_91074_.m_213877_()) {
            finishClose();
            return;
        }
        // A pending trade is cancelled before the close animation starts, so no purchase finishes
        // while the screen fades out.
        cancelPendingTrade();
        transition.close(Util.m_137550_(), UiTheme.current().terminalEffects());
        // When terminal effects leave no close animation, this finishes at once; otherwise the
        // tick handler finishes it.
        if (transition.finishedClosing(Util.m_137550_())) finishClose();
    }

    private void finishClose() {
        if (f_96541_.f_91080_ != this) return;
        f_96541_.f_91067_.m_91599_();
        // When the player no longer holds this menu, the screen is cleared directly instead of
        // going through the container close path.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != f_97732_) f_96541_.m_91152_(null);
        else super.m_7379_();
    }

    @Override
    public void m_7861_() {
        settingsReveal.close();
        if (settingsOpen && settingsPanel != null) {
            settingsPanel.close();
            settingsOpen = false;
        }
        if (historyPanel != null) {
            historyPanel.close();
            historyOpen = false;
        }
        // Pending trade state is reset so a screen opened later does not show a stale waiting
        // status.
        cancelPendingTrade();
        purchasePending = false;
        pendingTradeRequestId = 0;
        pendingTradeStartedMillis = 0L;
        status = Component.m_237119_();
        ClientTradeBridge.clear(this);
        // While a workspace is being opened, the container-level removal is skipped so the menu
        // stays open for the workspace.
        if (!openingWorkspace) super.m_7861_();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // While closing, only the close check runs; search, dialogs and buttons stop updating.
        if (transition.closing()) {
            if (transition.finishedClosing(Util.m_137550_())) finishClose();
            return;
        }
        if (settingsOpen && settingsTransition.finishedClosing(Util.m_137550_())) finishCloseSettings();
        if (settingsOpen) settingsPanel.tick();
        if (historyOpen) historyPanel.tick();
        if (transferDialogOpen) {
            transferPlayerSearch.m_94120_();
            transferAmount.m_94120_();
            if (transferRoute.playerTarget()) refreshTransferSuggestions();
        }
        // A changed search language rebuilds the index and filter at once and takes priority over
        // a pending debounce.
        if (ensureSearchIndexLanguage()) rebuildFilter(true);
        else if (searchDebounceTicks > 0 && --searchDebounceTicks == 0) rebuildFilter(true);
        updateButtons();
    }

    private record OnlinePlayer(UUID id, String name) {}
}
