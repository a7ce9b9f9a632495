/*
 * Runs the client side of a trading terminal: a searchable, sortable, paged catalogue, buy and
 * sell orders, personal and team wallets with a transfer dialog, and overlays for settings,
 * history, plugins and tools. Server packets arrive through listener callbacks, which drop packets
 * for another container id or nonce and anything older than the data already held. Each kind of
 * request keeps a pending id, drawn from one wrapping counter, until a matching reply arrives.
 * Meanwhile updateButtons, run after most changes and from the tick handler, keeps the affected
 * controls disabled. Drawing happens in a scaled design space, so input handlers convert mouse
 * positions first and check overlays from the top down.
 */
package dev.valnerio.client.screen;
import com.mojang.blaze3d.platform.InputConstants;
import dev.valnerio.client.ClientPriceCache;
import dev.valnerio.client.PersonalMarketCache;
import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.CenteredNumberEditBox;
import dev.valnerio.client.widget.NavigationIcon;
import dev.valnerio.client.widget.SettingsIcon;
import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TerminalIconButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.config.MarketRules;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeLayout;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.CatalogSnapshot;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.CatalogEntryDeltaS2C;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.TradeReceiptS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.network.packet.WalletTransferReceiptS2C;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.service.TradeItemPolicy;
import dev.valnerio.service.TradeKind;
import dev.valnerio.service.TradeService;
import dev.valnerio.service.TradeStatus;
import dev.valnerio.stock.client.StockLayout;
import dev.valnerio.stock.client.StockScreen;
import dev.valnerio.value.CurrencyFormat;
import dev.valnerio.value.ValemAmount;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the bridge listener for server updates once initialisation installs it, and is removed
 * from the bridge when the screen is removed. As a TextInputShortcuts.Host it reports, through
 * activeTextInput, which edit box currently accepts shortcut input, if any.
 */
public final class TradeScreen extends AbstractContainerScreen<TradeMenu>
        implements ClientTradeBridge.Listener, TextInputShortcuts.Host {

    /**
     * Sale preview for the sale slots: one line per non-empty stack in slot order, and a total
     * that stays empty whenever any stack could not be priced locally.
     */
    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        SaleEstimate {
            // The lines are copied into an unmodifiable list, so an estimate held in pendingSale
            // keeps the same contents while a sell order is in flight.
            lines = List.copyOf(lines);
        }
    }

    /**
     * Packed colour values used throughout the drawing code; they are passed to UiTheme helpers or
     * to GuiGraphics fills, mostly through UiTheme.color.
     */
    private static final int GRAPHITE = -15986408;
    private static final int GRAPHITE_RAISED = -15261398;
    private static final int MIDNIGHT = -16245719;
    private static final int CYAN = -14624277;
    private static final int CYAN_MUTED = -15308936;
    private static final int AMBER = -1007318;
    private static final int ARROW_COLOR = -8941158;
    /**
     * Depth offset for the transfer dialog and its close-button tooltip, which puts them in front
     * of workspace content drawn at lower depth.
     */
    private static final float TRANSFER_MODAL_Z = 500.0F;
    /**
     * Plugin card order. The index picks the card, its upgrade slot and the translation key
     * suffix, and the installed array in renderPluginCenterLabels uses the same positions. Index 2
     * is the card that needs a console menu and drives automation binding.
     */
    private static final List<String> PLUGIN_NAMES = List.of("crafting", "furnace", "pipe", "batch_selling");
    /**
     * True only while a bank or stock workspace screen is being switched in. The removal override
     * then skips its superclass call for that switch, and the new screen is handed this screen and
     * the same menu.
     */
    private boolean openingWorkspace;
    /**
     * Created on the first stock request and reused afterwards, so later openings return to the
     * same StockScreen instance.
     */
    private StockScreen stockWorkspace;
    private final TerminalTransition transition = new TerminalTransition();
    private final SettingsTransition settingsTransition = new SettingsTransition();
    private final SettingsRevealRenderer settingsReveal = new SettingsRevealRenderer();
    /**
     * Fixed from the menu's layout at construction; every widget bound is an offset from the
     * origin fields f_97735_ and f_97736_.
     */
    private final TradeScreenLayout ui;
    /**
     * Reassigned by rebuildShortcutButtons, because the header geometry depends on the measured
     * widths of the shortcut and action labels.
     */
    private TradeScreenLayout.Header header;
    private final TransferDialogLayout transferUi = TransferDialogLayout.create();
    private final UUID playerId;
    /**
     * Catalogue entries that match the current search, in the current sort order. Pages, card
     * hit-tests and the selection are all indexes into this list.
     */
    private final List<CatalogSnapshotS2C.EntryView> filtered = new ArrayList<>();
    private final CatalogSearchIndex searchIndex = new CatalogSearchIndex();
    /**
     * Keyed by sort mode, so layout and tooltips can walk CatalogSort.values() in declaration
     * order and look up each button.
     */
    private final EnumMap<CatalogSort, TerminalIconButton> sortButtons = new EnumMap<>(CatalogSort.class);
    /**
     * Preset quantity buttons keyed by their quantity, in insertion order. The key is compared
     * with preparedQuantity to highlight the active preset.
     */
    private final Map<Integer, TerminalButton> quantityButtons = new LinkedHashMap<>();
    private EditBox search;
    private CenteredNumberEditBox customQuantity;
    private TerminalButton sellButton;
    private TerminalButton saleDetailsButton;
    /**
     * Whether the sale details popup is shown; it is forced closed whenever the details button
     * becomes hidden.
     */
    private boolean saleDetailsOpen;
    /**
     * Estimate captured when a sell request is sent. saleEstimate returns it for as long as that
     * sell is pending, so the shown total does not move while the server decides.
     */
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
    /**
     * Index into PLUGIN_NAMES of the clicked plugin card, or -1 before any card is chosen.
     */
    private int selectedPlugin = -1;
    private TerminalButton toolSelectorButton;
    private TerminalButton craftingToolOption;
    private TerminalButton furnaceToolOption;
    private boolean toolDropdownOpen;
    /**
     * Remembered tool choice, 1 for the furnace and 0 for crafting; availableTool turns it into a
     * tool that can actually be shown.
     */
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
    /**
     * Null until the first catalogue arrives, and set back to null whenever the held catalogue is
     * known to be out of date.
     */
    @Nullable
    private CatalogSnapshot snapshot;
    /**
     * Null until the first wallet update; buying, selling and transfers stay disabled while it is
     * missing.
     */
    @Nullable
    private WalletStateS2C walletState;
    /**
     * Latest market rules and usage counters. It is null until the first update, and its absence
     * also disables settings, history and shortcut buttons.
     */
    @Nullable
    private MarketStateS2C marketState;
    /**
     * Set once the tool preference has been read from ClientConfig, so later market updates do not
     * overwrite a choice made on this screen.
     */
    private boolean toolPreferenceRestored;
    private boolean settingsOpen;
    /**
     * Id of the outstanding rules save, or 0 when there is none. While it is non-zero, further
     * saves are ignored and the settings panel refuses to close.
     */
    private long pendingRulesRequestId;
    /**
     * Id of the outstanding buy or sell, or 0 when there is none; receipts carrying any other id
     * are ignored.
     */
    private long pendingTradeRequestId;
    /**
     * Limits each pending trade to at most one cancel packet; it is cleared with the other pending
     * fields when a final receipt arrives.
     */
    private boolean cancellationRequested;
    /**
     * Client time at which the server reported the trade as pending; 0 means no countdown is
     * running.
     */
    private long pendingTradeStartedMillis;
    @Nullable
    private CatalogSnapshotS2C.EntryView selected;
    private Component status = Component.m_237119_();
    private UiText.Role statusRole = UiText.Role.SECONDARY;
    /**
     * Zero-based page number, kept between 0 and maximumPage().
     */
    private int currentPage;
    private CatalogSort sortMode = CatalogSort.fromConfig(ClientConfig.catalogSort());
    private boolean sortAscending = ClientConfig.catalogSortAscending();
    /**
     * Quantity of the last chosen preset button; it is used whenever the custom field is not
     * selected.
     */
    private int preparedQuantity = 1;
    private boolean customQuantitySelected;
    /**
     * Re-entry guard, set while the code itself clears the custom field so that the field's
     * responder does not treat the change as the user choosing a custom quantity.
     */
    private boolean updatingCustomQuantity;
    /**
     * True from sending a buy or sell until its final receipt arrives; many controls and input
     * paths are locked while it holds.
     */
    private boolean purchasePending;
    /**
     * This field and the three after it describe the order in flight, so buyTotal and the sale
     * estimate keep showing the quoted numbers instead of recomputing them.
     */
    private long pendingOrderTotal;
    private int pendingOrderQuantity;
    @Nullable
    private ResourceLocation pendingOrderItem;
    @Nullable
    private TradeKind pendingOrderKind;
    /**
     * Ticks left before the search filter is rebuilt, or -1 when no rebuild is waiting; each edit
     * of the search box restarts it at 3.
     */
    private int searchDebounceTicks = -1;
    /**
     * Next id to hand out. nextRequestId keeps it between 1 and Long.MAX_VALUE, so 0 can mean "no
     * request".
     */
    private long nextRequestId;
    private long pendingWalletRequestId;
    private long pendingTransferRequestId;
    /**
     * Lowest catalogue revision the screen will accept. Accepted catalogues, deltas and receipts
     * raise it, and nothing lowers it.
     */
    private long requiredCatalogRevision;
    private boolean transferDialogOpen;
    private TransferRoute transferRoute = TransferRoute.PERSONAL_TO_PLAYER;
    /**
     * Online players matching the player search, at most TransferDialogLayout.SUGGESTION_COUNT of
     * them, refilled by refreshTransferSuggestions.
     */
    private final List<OnlinePlayer> transferSuggestions = new ArrayList<>();
    @Nullable
    private UUID transferSelectedPlayerId;
    private String transferSelectedPlayerName = "";
    private String pendingTransferTargetName = "";
    /**
     * Suggestion highlighted for keyboard selection, or -1 when the list is empty.
     */
    private int transferSuggestionIndex = -1;
    private Component transferMessage = Component.m_237119_();
    private UiText.Role transferMessageRole = UiText.Role.SECONDARY;
    /**
     * Mapping between design space and the window. It is replaced on init and on fullscreen
     * changes, and swapped temporarily while drawing the stock transition.
     */
    private TradePresentation presentation = new TradePresentation(1.0, 1.0, 1.0);
    private boolean fullscreen;

    /**
     * Sizes the screen from the menu layout, copying the layout's size and inventory label
     * position into the inherited fields before any initialisation runs.
     */
    public TradeScreen(TradeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Kept for building wallet ids, for leaving this player out of transfer suggestions, and
        // as part of the per-world tool preference key.
        this.playerId = inventory.f_35978_.m_20148_();
        this.ui = TradeScreenLayout.forMenu(menu.layout());
        f_97726_ = ui.width();
        f_97727_ = ui.height();
        f_97730_ = ui.inventoryLabelX();
        f_97731_ = ui.inventoryLabelY();
        // Seed request ids from the clock and the menu nonce, kept positive and non-zero
        this.nextRequestId = Math.max(1L, (System.nanoTime() ^ menu.nonce()) & Long.MAX_VALUE);
    }

    /**
     * Initialisation override, which can run more than once for the same screen. It rebuilds every
     * widget from the layout and carries over the texts typed into the old edit boxes. It also
     * reinstalls the bridge listener and requests a catalogue only if none is held.
     */
    @Override
    protected void m_7856_() {
        // Wraps the inherited font with UiFont before any text is measured for layout.
        f_96547_ = UiFont.of(f_96547_);
        settingsReveal.close();
        settingsTransition.finish();
        transition.init(UiTheme.current().terminalEffects());
        // While the closing animation runs, nothing is rebuilt and the superclass is not called.
        if (transition.closing()) return;
        // The fields still point at the previous edit boxes here, so their contents are read
        // before new boxes replace them.
        String retainedSearch = search == null ? "" : search.m_94155_();
        String retainedQuantity = customQuantity == null ? "" : customQuantity.m_94155_();
        // If the dialog box does not exist yet, the last chosen player name is used instead.
        String retainedTransferPlayer = transferPlayerSearch == null ? transferSelectedPlayerName : transferPlayerSearch.m_94155_();
        String retainedTransferAmount = transferAmount == null ? "" : transferAmount.m_94155_();
        // Every widget position below is offset by f_97735_ and f_97736_, and all of them are
        // computed after this superclass call.
        super.m_7856_();
        fullscreen = ClientConfig.terminalFullscreen();
        // Recomputed because the viewport size may have changed since the last initialisation.
        presentation = stockTransitionPresentation(f_96543_, f_96544_);
        // From here on the bridge delivers server updates to this instance.
        ClientTradeBridge.install(this);

        TradeScreenLayout.Rect searchBounds = ui.searchTextBox(f_96547_.f_92710_);
        search = new ThemedEditBox(f_96547_, f_97735_ + searchBounds.x(), f_97736_ + searchBounds.y(),
                searchBounds.width(), searchBounds.height(), Component.m_237115_("screen.valnerio.search"));
        search.m_94182_(false);
        search.m_94199_(64);
        search.m_94202_(UiText.primary());
        search.m_94205_(UiText.disabled());
        search.m_257771_(Component.m_237115_("screen.valnerio.search"));
        // Every edit restarts a three-tick wait, and the tick handler rebuilds the filter when the
        // count reaches zero, so fast typing triggers a single rebuild.
        search.m_94151_(text -> searchDebounceTicks = 3);
        // Restoring the old text also fires the responder just set, which schedules a rebuild for
        // the restored query.
        search.m_94144_(retainedSearch);
        m_142416_(search);

        // Cleared first because initialisation can run again, and old entries would point at
        // widgets that are no longer on screen.
        sortButtons.clear();
        sortButtons.put(CatalogSort.ADDED, addSortButton(ui.sortAddedButton(), CatalogSort.ADDED, TerminalIconButton.Icon.ADDED));
        sortButtons.put(CatalogSort.PRICE, addSortButton(ui.sortPriceButton(), CatalogSort.PRICE, TerminalIconButton.Icon.PRICE));
        sortButtons.put(CatalogSort.TRADES, addSortButton(ui.sortTradesButton(), CatalogSort.TRADES, TerminalIconButton.Icon.TRADES));

        sellButton = addButton(ui.sellButton(), Component.m_237115_("screen.valnerio.sell"), true, this::requestSell);
        saleDetailsButton = addButton(ui.saleDetailsButton(), Component.m_237115_("screen.valnerio.sale.details"),
                false, () -> saleDetailsOpen = !saleDetailsOpen).navigationIcon(NavigationIcon.LIST);
        // Two presets, 1 and 64; their keys are compared with preparedQuantity to highlight the
        // active one.
        quantityButtons.clear();
        addQuantityButton(1, ui.buyOneButton());
        addQuantityButton(64, ui.buyStackButton());

        TradeScreenLayout.Rect quantityBounds = ui.customQuantityBox();
        customQuantity = new CenteredNumberEditBox(f_96547_, f_97735_ + quantityBounds.x(), f_97736_ + quantityBounds.y(),
                quantityBounds.width(), quantityBounds.height(), Component.m_237115_("screen.valnerio.custom_quantity"), Component.m_237113_("#"));
        // At most four characters, digits only. parseQuantity still checks the range, so "0" can
        // be typed but gives -1.
        customQuantity.m_94199_(4);
        customQuantity.m_94153_(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        customQuantity.m_94151_(this::selectCustomQuantity);
        // If the restored text is non-empty, the responder marks the custom quantity as selected
        // again.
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
        // Must run before the next lines, since it assigns the header whose rectangles place the
        // transfer, plugin and history buttons.
        rebuildShortcutButtons();
        transferButton = addActionButton(header.transferButton(), transferLabel,
                TerminalActionButton.Icon.TRANSFER, this::openTransferDialog);
        // The settings button has an empty label; renderSettingsIcon draws its gear separately.
        settingsButton = addButton(ui.settingsButton(), Component.m_237119_(), false, this::openSettings);
        pluginCenterButton = addActionButton(header.pluginCenterButton(), pluginLabel,
                TerminalActionButton.Icon.PLUGINS, this::togglePluginCenter);
        historyButton = addActionButton(header.historyButton(), Component.m_237115_("screen.valnerio.history.title"),
                TerminalActionButton.Icon.HISTORY, this::toggleHistory);
        pluginBackButton = addButton(ui.pluginBackButton(), Component.m_237115_("screen.valnerio.plugins.back"),
                false, this::togglePluginCenter);
        // Menu button ids 30 and 31 go out for the personal and team binding. Both pass through
        // sendMenuButton, so the menu has to accept them locally first.
        pluginPersonalButton = addButton(ui.pluginPersonalButton(), Component.m_237115_("screen.valnerio.plugins.bind_personal"),
                false, () -> sendMenuButton(30));
        pluginTeamButton = addButton(ui.pluginTeamButton(), Component.m_237115_("screen.valnerio.plugins.bind_team"),
                false, () -> sendMenuButton(31));
        toolSelectorButton = addButton(ui.toolSelector(), Component.m_237119_(), false,
                () -> toolDropdownOpen = !toolDropdownOpen);
        // The tool options are built with dialogButton and are not added as widgets. They are only
        // drawn and clicked by hand while the dropdown is open.
        craftingToolOption = dialogButton(ui.toolOption(0),
                Component.m_237115_("screen.valnerio.plugins.crafting"), false, () -> selectTool(0));
        furnaceToolOption = dialogButton(ui.toolOption(1),
                Component.m_237115_("screen.valnerio.plugins.furnace"), false, () -> selectTool(1));
        // Panels kept from an earlier initialisation get new bounds instead of being recreated, so
        // their open state and contents survive.
        if (settingsPanel != null) settingsPanel.setBounds(f_97735_, f_97736_, ui.width(), ui.height());
        if (historyPanel != null) layoutHistoryPanel();
        createTransferControls(retainedTransferPlayer, retainedTransferAmount);
        // Completes a settings close that was still animating when initialisation ran again.
        if (settingsOpen && settingsTransition.closing()) finishCloseSettings();

        updateButtons();
        // A held catalogue survives re-initialisation, so one is only requested when none is held.
        if (snapshot == null) TradeNetwork.requestCatalog(f_97732_);
    }

    /**
     * Builds the transfer dialog's buttons and two edit boxes and restores the given texts into
     * the new boxes. None of them is added as a widget, so clicks, keys, ticks and drawing reach
     * them only through the dialog code.
     */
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
        // Shown instead of the two target tabs when the player has no team; it always selects a
        // player target.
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
        // Centres a box one font line tall. For a 20-pixel target and a 9-pixel font it sits (20 -
        // 9 + 1) / 2 = 6 pixels down.
        transferPlayerSearch = new ThemedEditBox(f_96547_, f_97735_ + target.x() + 5,
                f_97736_ + target.y() + (target.height() - f_96547_.f_92710_ + 1) / 2,
                target.width() - 10, f_96547_.f_92710_, Component.m_237115_("screen.valnerio.transfer.player_hint"));
        transferPlayerSearch.m_94182_(false);
        // Up to 16 characters, limited by isPossiblePlayerName to letters, digits and underscores.
        transferPlayerSearch.m_94199_(16);
        transferPlayerSearch.m_94202_(UiText.primary());
        transferPlayerSearch.m_94205_(UiText.disabled());
        transferPlayerSearch.m_257771_(Component.m_237115_("screen.valnerio.transfer.player_hint"));
        transferPlayerSearch.m_94153_(TradeScreen::isPossiblePlayerName);
        // Each edit revalidates the message and re-runs the suggestion search, which also
        // re-derives the selected player from the exact text.
        transferPlayerSearch.m_94151_(this::onTransferPlayerChanged);
        transferPlayerSearch.m_94144_(retainedPlayer);

        TradeScreenLayout.Rect amount = transferUi.amountBox();
        // Starts 18 pixels in to leave room for the "$" drawn 6 pixels into the box;
        // updateTransferControls adjusts the width again later.
        transferAmount = new ThemedEditBox(f_96547_, f_97735_ + amount.x() + 18,
                f_97736_ + amount.y() + (amount.height() - f_96547_.f_92710_ + 1) / 2,
                amount.width() - 24, f_96547_.f_92710_,
                Component.m_237115_("screen.valnerio.transfer.amount_hint"));
        transferAmount.m_94182_(false);
        // Matches the 19-character cap in isEditableAmount.
        transferAmount.m_94199_(19);
        transferAmount.m_94202_(UiText.primary());
        transferAmount.m_94205_(UiText.disabled());
        transferAmount.m_257771_(Component.m_237115_("screen.valnerio.transfer.amount_hint"));
        transferAmount.m_94153_(TradeScreen::isEditableAmount);
        transferAmount.m_94151_(text -> transferInputChanged());
        transferAmount.m_94144_(retainedAmount);
        // Fills the suggestion list and the selection for the restored player text.
        refreshTransferSuggestions();
    }

    /**
     * Creates a button at layout-relative bounds without adding it to the screen's widgets, so
     * only code that calls the button directly draws or clicks it.
     */
    private TerminalButton dialogButton(TradeScreenLayout.Rect bounds, Component label,
            boolean prominent, Runnable action) {
        return new TerminalButton(f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(), bounds.height(),
                label, prominent, action);
    }

    /**
     * Same as dialogButton, except that the button is registered with the screen and is therefore
     * drawn and clicked by the inherited widget handling.
     */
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

    /**
     * Labels the preset as a multiplication sign followed by the quantity, for example ×64.
     */
    private void addQuantityButton(int quantity, TradeScreenLayout.Rect bounds) {
        TerminalButton button = addButton(bounds, Component.m_237113_("\u00d7" + quantity), false,
                () -> selectPresetQuantity(quantity));
        quantityButtons.put(quantity, button);
    }

    /**
     * Close-request override. If the player or the menu is no longer valid, the screen closes at
     * once. Otherwise any pending trade is cancelled and the closing animation starts. Its end is
     * detected here or by the tick handler, which then calls finishClose.
     */
    @Override
    public void m_7379_() {
        // Ignored when another screen is current, for example while a workspace screen has been
        // switched in.
        if (f_96541_.f_91080_ != this) return;
        settingsTransition.finish();
        settingsReveal.close();
        // The player is missing, holds a different menu, or fails the m_6084_ or m_213877_ check,
        // so there is nothing to animate.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != f_97732_
                || !f_96541_.f_91074_.m_6084_() || f_96541_.f_91074_.m_213877_()) {
            finishClose();
            return;
        }
        cancelPendingTrade();
        transition.close(Util.m_137550_(), UiTheme.current().terminalEffects());
        // With terminal effects off, the animation may already be complete, and the screen then
        // closes immediately.
        if (transition.finishedClosing(Util.m_137550_())) finishClose();
    }

    /**
     * Performs the actual close, but only while this screen is still current. When the player's
     * open menu differs from this screen's menu, the screen is cleared directly instead of through
     * the superclass close.
     */
    private void finishClose() {
        if (f_96541_.f_91080_ != this) return;
        f_96541_.f_91067_.m_91599_();
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != f_97732_) f_96541_.m_91152_(null);
        else super.m_7379_();
    }

    /**
     * Removal override. It closes settings and history, abandons any pending trade and unhooks the
     * bridge listener, then runs the superclass removal unless a workspace screen is being
     * switched in.
     */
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
        // The cancel packet has to go out before the pending id below is zeroed, because
        // cancelPendingTrade does nothing once that id is 0.
        cancelPendingTrade();
        purchasePending = false;
        pendingTradeRequestId = 0;
        pendingTradeStartedMillis = 0L;
        status = Component.m_237119_();
        // Stops packet callbacks from reaching a screen that is no longer shown.
        ClientTradeBridge.clear(this);
        if (!openingWorkspace) super.m_7861_();
    }

    /**
     * Per-tick update. While closing, it only waits for the animation to end. Otherwise it
     * finishes a settings close, ticks open panels and dialog boxes, and keeps suggestions
     * current. It rebuilds the filter on a language change or when the search debounce expires,
     * then refreshes every button state.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (transition.closing()) {
            if (transition.finishedClosing(Util.m_137550_())) finishClose();
            return;
        }
        if (settingsOpen && settingsTransition.finishedClosing(Util.m_137550_())) finishCloseSettings();
        if (settingsOpen) settingsPanel.tick();
        if (historyOpen) historyPanel.tick();
        if (transferDialogOpen) {
            // The dialog's edit boxes are not widgets, so they are ticked here by hand.
            transferPlayerSearch.m_94120_();
            transferAmount.m_94120_();
            // Refreshed every tick so the suggestions follow players joining or leaving.
            if (transferRoute.playerTarget()) refreshTransferSuggestions();
        }
        // A language change rebuilds the index and the filter at once. Otherwise the debounce
        // counts down: set to 3 by an edit, it reaches 2, then 1, then 0 on the third tick, when
        // the filter is rebuilt and the page reset.
        if (ensureSearchIndexLanguage()) rebuildFilter(true);
        else if (searchDebounceTicks > 0 && --searchDebounceTicks == 0) rebuildFilter(true);
        updateButtons();
    }

    /**
     * A player from the connection's player list, reduced to an id and a name.
     */
    private record OnlinePlayer(UUID id, String name) {}

    /**
     * Accepts a full catalogue for this menu. A copy older than requiredCatalogRevision is
     * discarded and a new one requested. Otherwise the snapshot, search index and filter are
     * rebuilt, keeping the current page if it still exists.
     */
    @Override
    public void onCatalog(CatalogSnapshot incoming) {
        // Packets for another container id, or for an earlier opening with a different nonce, are
        // dropped.
        if (incoming.containerId() != f_97732_.f_38840_ || incoming.nonce() != f_97732_.nonce()) return;
        if (incoming.catalogRevision() < requiredCatalogRevision) {
            TradeNetwork.requestCatalog(f_97732_);
            return;
        }
        snapshot = incoming;
        rebuildSearchIndex(incoming.entries());
        requiredCatalogRevision = incoming.catalogRevision();
        rebuildFilter(false);
    }

    /**
     * Applies a single-entry change to the held catalogue. The delta must carry the held
     * snapshot's catalogue revision; otherwise everything is dropped and a full catalogue
     * requested. A matching delta replaces the entry with the same item id or is appended, and the
     * snapshot takes the delta's balance and account revision.
     */
    @Override
    public void onCatalogEntry(CatalogEntryDeltaS2C delta) {
        CatalogSnapshot current = snapshot;
        if (delta.containerId() != f_97732_.f_38840_ || delta.nonce() != f_97732_.nonce()) return;
        // A delta whose account revision is older than the held snapshot's is ignored outright.
        if (current != null && delta.accountRevision() < current.accountRevision()) return;
        // With nothing held, or with a revision mismatch, the delta cannot be applied, so
        // selection, filter and index stay empty until the full catalogue arrives.
        if (current == null || delta.catalogRevision() != current.catalogRevision()) {
            snapshot = null;
            selected = null;
            filtered.clear();
            searchIndex.clear();
            TradeNetwork.requestCatalog(f_97732_);
            return;
        }

        // Works on a copy and finds the entry by a linear search on item id. A delta for an item
        // at position 5, for example, overwrites position 5 and keeps the order.
        List<CatalogSnapshotS2C.EntryView> entries = new ArrayList<>(current.entries());
        int existing = -1;
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).itemId().equals(delta.entry().itemId())) {
                existing = index;
                break;
            }
        }
        if (existing >= 0) {
            entries.set(existing, delta.entry());
        } else {
            entries.add(delta.entry());
        }
        // The new snapshot keeps the container id and nonce of the current one.
        snapshot = new CatalogSnapshot(
                current.containerId(),
                current.nonce(),
                delta.catalogRevision(),
                delta.balance(),
                delta.accountRevision(),
                entries
        );
        // Only an added item needs a name in the search index; a replaced entry keeps its id and
        // therefore its indexed name.
        if (existing < 0) {
            searchIndex.add(delta.entry().itemId(), localizedName(delta.entry().itemId()));
        }
        requiredCatalogRevision = delta.catalogRevision();
        rebuildFilter(false);
    }

    /**
     * Handles the answer to the pending buy or sell. A PENDING status only starts the countdown
     * and leaves the order open. Any other status ends the order and raises the required catalogue
     * revision. The held catalogue is kept if its revision matches the receipt; otherwise it is
     * dropped and a new one requested.
     */
    @Override
    public void onReceipt(TradeReceiptS2C receipt) {
        // With no pending trade every receipt is ignored, and so is a receipt for a different
        // request id.
        if (pendingTradeRequestId == 0L || receipt.requestId() != pendingTradeRequestId) return;
        CatalogSnapshot current = snapshot;
        if (receipt.status() == TradeStatus.PENDING) {
            // The countdown in renderMarketLimits measures from this moment.
            pendingTradeStartedMillis = Util.m_137550_();
            status = receiptMessage(receipt);
            statusRole = UiText.Role.ACCENT;
            updateButtons();
            return;
        }
        purchasePending = false;
        pendingTradeRequestId = 0L;
        pendingTradeStartedMillis = 0L;
        cancellationRequested = false;
        // Math.max stops the floor from moving backwards when a receipt reports an older revision.
        requiredCatalogRevision = Math.max(requiredCatalogRevision, receipt.catalogRevision());
        if (current != null && receipt.catalogRevision() == current.catalogRevision()) {
            // Same revision: the catalogue stays, rebuilt as a new snapshot record with the
            // receipt's revision and the current values.
            snapshot = new CatalogSnapshot(
                    current.containerId(),
                    current.nonce(),
                    receipt.catalogRevision(),
                    current.balance(),
                    current.accountRevision(),
                    current.entries()
            );
        } else {
            // A different revision means the shown prices are out of date, so the view is emptied
            // until the request below returns.
            snapshot = null;
            selected = null;
            filtered.clear();
            searchIndex.clear();
        }
        status = receiptMessage(receipt);
        // Success uses the accent colour; every other final status uses the warning colour.
        statusRole = receipt.successful() ? UiText.Role.ACCENT : UiText.Role.WARNING;
        if (snapshot == null) TradeNetwork.requestCatalog(f_97732_);
        updateButtons();
    }

    /**
     * Takes market rules and usage for this menu, ignoring any update with an older rules
     * revision. It passes the rules to an open settings panel, restores the remembered tool once,
     * and completes a pending rules save when the update acknowledges that save's request id.
     */
    @Override
    public void onMarketState(MarketStateS2C incoming) {
        if (incoming.containerId() != f_97732_.f_38840_ || incoming.nonce() != f_97732_.nonce()) return;
        if (marketState != null && incoming.rulesRevision() < marketState.rulesRevision()) return;
        marketState = incoming;
        if (settingsOpen) settingsPanel.syncRules(incoming.rules(), incoming.canEdit(), incoming.rulesRevision());
        if (!toolPreferenceRestored) {
            // The stored choice is keyed by world and player. The value "FURNACE" selects tool 1;
            // anything else, including nothing stored, selects 0.
            preferredTool = "FURNACE".equals(ClientConfig.terminalTool(incoming.worldKey(), playerId)) ? 1 : 0;
            toolPreferenceRestored = true;
        }
        // Only an update naming the pending save's id ends the save; other updates leave the panel
        // in its saving state.
        if (pendingRulesRequestId != 0L && incoming.acknowledgedRequestId() == pendingRulesRequestId) {
            pendingRulesRequestId = 0L;
            settingsPanel.setSaving(false);
            if (incoming.status() == MarketStateS2C.SaveStatus.SAVED) {
                settingsPanel.markSaved(incoming.rules(), incoming.rulesRevision());
                status = Component.m_237115_("screen.valnerio.settings.saved");
                statusRole = UiText.Role.ACCENT;
            } else {
                // The error text key is built from the lower-cased status name, e.g. a status
                // named FORBIDDEN selects "screen.valnerio.settings.error.forbidden".
                settingsPanel.setResult(Component.m_237115_("screen.valnerio.settings.error." + incoming.status().name().toLowerCase(Locale.ROOT)), true);
            }
        }
        updateButtons();
    }

    /**
     * Removes the old shortcut buttons from the screen, reloads the shortcut preferences and
     * rebuilds the header from the measured label widths. It then adds one button per preference
     * entry, in order. The STOCKS entry opens the stock screen with its icon; every other entry
     * opens the bank screen.
     */
    private void rebuildShortcutButtons() {
        shortcutButtons.values().forEach(this::m_169411_);
        shortcutButtons.clear();
        List<TerminalShortcutPreferences.Entry> entries = TerminalShortcutPreferences.load();
        // Header geometry depends on label widths in the current font and language, so it is
        // recomputed every time the buttons are rebuilt.
        header = ui.header(
                entries.stream().map(entry -> f_96547_.m_92852_(Component.m_237115_(entry.labelKey()))).toList(),
                f_96547_.m_92852_(Component.m_237115_("screen.valnerio.history.title")),
                f_96547_.m_92852_(Component.m_237115_("screen.valnerio.plugins.open")),
                f_96547_.m_92852_(Component.m_237115_("screen.valnerio.transfer.open"))
        );
        for (int index = 0; index < entries.size(); index++) {
            TerminalShortcutPreferences.Entry entry = entries.get(index);
            shortcutButtons.put(entry, addActionButton(
                    header.shortcutButtons().get(index),
                    Component.m_237115_(entry.labelKey()),
                    entry == TerminalShortcutPreferences.Entry.STOCKS
                            ? TerminalActionButton.Icon.STOCKS
                            : TerminalActionButton.Icon.BANK,
                    entry == TerminalShortcutPreferences.Entry.STOCKS ? this::openStockScreen : this::openBankScreen
            ));
        }
    }

    /**
     * Places the history panel at the layout's history rectangle, offset by the screen origin.
     */
    private void layoutHistoryPanel() {
        TradeScreenLayout.Rect bounds = ui.historyPanel();
        historyPanel.setBounds(f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(), bounds.height());
    }

    /**
     * Opens or closes the history panel. Opening is refused while settings or the transfer dialog
     * is open, or while f_97732_.m_142621_() is not m_41619_(), the same check the other header
     * actions use. Before opening it cancels a pending trade, closes the plugin centre and removes
     * focus from the edit boxes.
     */
    private void toggleHistory() {
        if (settingsOpen || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        if (historyOpen) {
            closeHistory();
            return;
        }
        cancelPendingTrade();
        // Button id 21 is the id togglePluginCenter sends when the plugin centre is open.
        if (f_97732_.isPluginCenterOpen()) sendMenuButton(21);
        toolDropdownOpen = false;
        m_7522_(null);
        search.m_93692_(false);
        customQuantity.m_93692_(false);
        // Created on first use and then reused, so its state persists between openings.
        if (historyPanel == null) historyPanel = new TradeHistoryPanel(f_96547_, f_97732_, this::closeHistory);
        layoutHistoryPanel();
        historyOpen = true;
        historyPanel.open();
        updateButtons();
    }

    private void closeHistory() {
        historyOpen = false;
        if (historyPanel != null) historyPanel.close();
        updateButtons();
    }

    /**
     * Switches to a new BankScreen, handing it this screen and the same menu. openingWorkspace is
     * set only for the duration of the switch, and the finally block clears it even if the switch
     * throws.
     */
    private void openBankScreen() {
        if (settingsOpen || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        cancelPendingTrade();
        if (historyOpen) closeHistory();
        if (f_97732_.isPluginCenterOpen()) sendMenuButton(21);
        openingWorkspace = true;
        try {
            f_96541_.m_91152_(new BankScreen(this, f_97732_));
        } finally {
            openingWorkspace = false;
        }
    }

    /**
     * Works like openBankScreen, but the stock workspace is created once and reused. Its opening
     * transition is started before the switch, so the first frame already animates.
     */
    private void openStockScreen() {
        if (settingsOpen || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        cancelPendingTrade();
        if (historyOpen) closeHistory();
        if (f_97732_.isPluginCenterOpen()) sendMenuButton(21);
        // The world key is null if no market state has arrived yet.
        if (stockWorkspace == null) stockWorkspace = new StockScreen(this, f_97732_, marketState == null ? null : marketState.worldKey());
        stockWorkspace.beginOpeningTransition();
        openingWorkspace = true;
        try {
            f_96541_.m_91152_(stockWorkspace);
        } finally {
            openingWorkspace = false;
        }
    }

    /**
     * Maps the terminal's design rectangle to screen coordinates for a given viewport, using the
     * presentation that would apply at that size. Each corner is converted and rounded, and width
     * and height come from the rounded corners: corners at 10.4 and 310.6 give a width of 311 - 10
     * = 301.
     */
    public StockLayout.Rect stockTransitionBounds(int viewportWidth, int viewportHeight) {
        TradePresentation view = stockTransitionPresentation(viewportWidth, viewportHeight);
        int x = (int) Math.round(view.toScreenX(f_97735_, viewportWidth, designCenterX()));
        int y = (int) Math.round(view.toScreenY(f_97736_, viewportHeight, designCenterY()));
        int right = (int) Math.round(view.toScreenX(f_97735_ + ui.width(), viewportWidth, designCenterX()));
        int bottom = (int) Math.round(view.toScreenY(f_97736_ + ui.height(), viewportHeight, designCenterY()));
        return new StockLayout.Rect(x, y, right - x, bottom - y);
    }

    /**
     * Draws this screen as the backdrop of the stock transition at another viewport size. Width,
     * height and presentation are swapped in for the call and restored in the finally block, so
     * the screen's own layout is unchanged afterwards.
     */
    public void renderStockTransitionBackground(GuiGraphics graphics, float partialTick, int viewportWidth, int viewportHeight) {
        int oldWidth = f_96543_;
        int oldHeight = f_96544_;
        TradePresentation oldPresentation = presentation;
        try {
            f_96543_ = viewportWidth;
            f_96544_ = viewportHeight;
            presentation = stockTransitionPresentation(viewportWidth, viewportHeight);
            // Mouse far off-screen so no widget renders as hovered
            m_88315_(graphics, -1_000_000, -1_000_000, partialTick);
        } finally {
            f_96543_ = oldWidth;
            f_96544_ = oldHeight;
            presentation = oldPresentation;
        }
    }

    /**
     * Resolves the scaling from the two window dimensions read through f_96541_.m_91268_(), the
     * viewport size, the terminal's design size and the fullscreen flag.
     */
    private TradePresentation stockTransitionPresentation(int viewportWidth, int viewportHeight) {
        return TradePresentation.resolve(
                f_96541_.m_91268_().m_85441_(),
                f_96541_.m_91268_().m_85442_(),
                viewportWidth,
                viewportHeight,
                ui.width(),
                ui.height(),
                fullscreen
        );
    }

    /**
     * Settings swallow input while their opening or closing animation runs, and for the whole of a
     * close until finishCloseSettings.
     */
    private boolean settingsBlocksInput(long now) {
        return settingsOpen && (settingsTransition.closing() || settingsTransition.active(now));
    }

    /**
     * File-drop override: the file goes to the settings panel as an image import, but only when
     * settings are open and exactly one file was dropped.
     */
    @Override
    public void m_7400_(List<Path> files) {
        if (transition.blocksInput(Util.m_137550_()) || settingsBlocksInput(Util.m_137550_())) return;
        if (settingsOpen && files.size() == 1) settingsPanel.importImage(files.get(0));
    }

    /**
     * Opens the settings panel over the terminal. It needs a market state, because the panel is
     * filled from its rules, edit permission and rules revision. A pending trade is cancelled and
     * history and the plugin centre are closed first.
     */
    private void openSettings() {
        if (settingsOpen || marketState == null || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        cancelPendingTrade();
        if (historyOpen) closeHistory();
        if (f_97732_.isPluginCenterOpen()) sendMenuButton(21);
        if (settingsPanel == null) settingsPanel = new TerminalSettingsPanel(f_96547_, this::saveMarketRules, this::closeSettings);
        settingsPanel.setBounds(f_97735_, f_97736_, ui.width(), ui.height());
        settingsOpen = true;
        toolDropdownOpen = false;
        m_7522_(null);
        search.m_93692_(false);
        customQuantity.m_93692_(false);
        settingsPanel.open(marketState.rules(), marketState.canEdit(), marketState.rulesRevision());
        settingsTransition.open(UiTheme.current().terminalEffects());
        updateButtons();
    }

    /**
     * Starts the settings close animation. It is refused while a rules save is pending or a close
     * is already running; if the animation has already ended, the panel closes at once.
     */
    private void closeSettings() {
        if (!settingsOpen || pendingRulesRequestId != 0L || settingsTransition.closing()) return;
        settingsTransition.close(Util.m_137550_(), UiTheme.current().terminalEffects());
        if (settingsTransition.finishedClosing(Util.m_137550_())) finishCloseSettings();
    }

    /**
     * Ends the settings session: resets the reveal, closes the panel, reloads the shortcut
     * preferences by rebuilding the header buttons, and refreshes every button.
     */
    private void finishCloseSettings() {
        settingsReveal.close();
        settingsOpen = false;
        settingsPanel.close();
        rebuildShortcutButtons();
        updateButtons();
    }

    /**
     * Sends id 21 when the menu reports the plugin centre as open and 20 otherwise, then reads the
     * result back from the menu instead of keeping its own flag. It uses the same guards as the
     * other header actions.
     */
    private void togglePluginCenter() {
        if (settingsOpen || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        cancelPendingTrade();
        toolDropdownOpen = false;
        m_7522_(null);
        search.m_93692_(false);
        customQuantity.m_93692_(false);
        if (historyOpen) closeHistory();
        sendMenuButton(f_97732_.isPluginCenterOpen() ? 21 : 20);
        updateButtons();
    }

    /**
     * Runs the id through the menu's own m_6366_ handler on the client, and forwards it through
     * f_91072_ with the container id only when that returns true, so ids the menu rejects are
     * never sent.
     */
    private void sendMenuButton(int id) {
        if (f_96541_.f_91074_ != null
                && f_96541_.f_91072_ != null
                && f_97732_.m_6366_(f_96541_.f_91074_, id)) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        }
    }

    /**
     * Applies a tool choice at once (id 11 for the furnace, 10 for crafting) and, once a market
     * state supplies the world key, remembers it per world and player.
     */
    private void selectTool(int tool) {
        preferredTool = tool;
        toolDropdownOpen = false;
        sendMenuButton(tool == 1 ? 11 : 10);
        if (marketState != null) {
            ClientConfig.rememberTerminalTool(
                    marketState.worldKey(),
                    playerId,
                    tool == 1 ? "FURNACE" : "CRAFTING"
            );
        }
        updateButtons();
    }

    /**
     * Picks the tool to show from a preference and the installed upgrades: the furnace if
     * preferred and installed, otherwise crafting if installed, otherwise the furnace if
     * installed, otherwise 0. For example, (1, true, false) gives 0 and (0, false, true) gives 1.
     */
    static int availableTool(int preferred, boolean craftingInstalled, boolean furnaceInstalled) {
        return preferred == 1 && furnaceInstalled ? 1 : craftingInstalled ? 0 : furnaceInstalled ? 1 : 0;
    }

    /**
     * Sends a rules save based on the revision the settings panel was opened or synced with.
     * Without edit permission the panel shows a forbidden result, and a second save while one is
     * pending is ignored.
     */
    private void saveMarketRules(MarketRules rules) {
        if (marketState == null || !marketState.canEdit()) {
            settingsPanel.setSaving(false);
            settingsPanel.setResult(Component.m_237115_("screen.valnerio.settings.error.forbidden"), true);
            return;
        }
        if (pendingRulesRequestId != 0L) return;
        pendingRulesRequestId = nextRequestId();
        status = Component.m_237119_();
        settingsPanel.setSaving(true);
        TradeNetwork.requestMarketRulesUpdate(
                f_97732_,
                pendingRulesRequestId,
                settingsPanel.rulesRevision(),
                rules
        );
    }

    /**
     * Asks the server, once, to cancel the pending trade. The pending id itself stays set until a
     * receipt or the screen's removal clears it.
     */
    private void cancelPendingTrade() {
        if (pendingTradeRequestId == 0L || cancellationRequested) return;
        cancellationRequested = true;
        TradeNetwork.cancelPendingTrade(f_97732_, pendingTradeRequestId);
    }

    /**
     * Takes a wallet update for this menu that is at least as new as the held one, and clears the
     * pending wallet selection when the update acknowledges it. If the transfer dialog is on a
     * team route and the team has disappeared or changed identity, the dialog moves to the
     * personal-to-player route with a warning.
     */
    @Override
    public void onWalletState(WalletStateS2C incoming) {
        if (incoming.containerId() != f_97732_.f_38840_ || incoming.nonce() != f_97732_.nonce()) return;
        WalletStateS2C previous = walletState;
        if (previous != null && !incoming.isAtLeastAsNewAs(previous)) return;
        walletState = incoming;
        if (pendingWalletRequestId != 0L && incoming.acknowledgedRequestId() == pendingWalletRequestId) {
            pendingWalletRequestId = 0L;
        }
        // A change only counts when both the old and the new state have a team and the ids differ;
        // leaving a team is covered by the empty-team check below.
        boolean teamIdentityChanged = previous != null
                && previous.team().isPresent()
                && incoming.team().isPresent()
                && !previous.team().orElseThrow().teamId().equals(incoming.team().orElseThrow().teamId());
        if (transferDialogOpen && transferRoute.usesTeam()
                && (incoming.team().isEmpty() || teamIdentityChanged)) {
            transferRoute = TransferRoute.PERSONAL_TO_PLAYER;
            transferPlayerSearch.m_93692_(false);
            refreshTransferSuggestions();
            transferMessage = Component.m_237115_("screen.valnerio.transfer.error.team_changed");
            transferMessageRole = UiText.Role.WARNING;
            updateTransferControls();
        } else if (transferDialogOpen && pendingTransferRequestId == 0L) {
            updateLocalTransferMessage();
        }
        updateButtons();
    }

    /**
     * Handles the reply to the pending transfer. On success the status line gets one of three
     * messages and the dialog closes; on failure the dialog stays open and shows the reason.
     */
    @Override
    public void onWalletTransfer(WalletTransferReceiptS2C receipt) {
        if (receipt.containerId() != f_97732_.f_38840_
                || receipt.nonce() != f_97732_.nonce()
                || receipt.requestId() != pendingTransferRequestId) return;
        // Cleared before closeTransferDialog runs, because that method refuses to close while a
        // transfer id is pending.
        pendingTransferRequestId = 0L;
        if (receipt.successful()) {
            // Uses the name recorded when the request was sent, so later edits to the player field
            // do not change the message.
            Component target = Component.m_237113_(pendingTransferTargetName);
            // A team destination gives the team message. A team source paying into this player's
            // own personal wallet gives the personal message. Anything else is a payment to
            // another player.
            if (receipt.destination().scope() == WalletId.Scope.TEAM) {
                status = Component.m_237110_(
                        "screen.valnerio.transfer.success.team",
                        CurrencyFormat.exact(receipt.amount()),
                        target
                );
            } else if (receipt.source().scope() == WalletId.Scope.TEAM
                    && receipt.destination().id().equals(playerId)) {
                status = Component.m_237110_(
                        "screen.valnerio.transfer.success.personal",
                        CurrencyFormat.exact(receipt.amount())
                );
            } else {
                status = Component.m_237110_(
                        "screen.valnerio.transfer.success.player",
                        CurrencyFormat.exact(receipt.amount()),
                        target
                );
            }
            statusRole = UiText.Role.ACCENT;
            closeTransferDialog();
        } else {
            transferMessage = transferReceiptMessage(receipt);
            transferMessageRole = UiText.Role.WARNING;
            updateTransferControls();
        }
    }

    /**
     * Sends a buy for the selected entry. It needs catalogue, wallet and market state, a
     * selection, a positive quantity, a positive local quote, and no pending trade or wallet
     * change. The quote and order are stored first so the screen keeps showing them while the
     * trade is pending.
     */
    private void requestPreparedBuy() {
        final int quantity = selectedQuantity();
        final CatalogSnapshot current = snapshot;
        final WalletStateS2C wallets = walletState;
        final CatalogSnapshotS2C.EntryView choice = selected;
        if (current == null || wallets == null || marketState == null || choice == null || quantity <= 0
                || purchasePending || pendingWalletRequestId != 0
                || buyTotal(choice, quantity).orElse(0) <= 0) {
            return;
        }
        // Present here because the guard above rejects an empty total through orElse(0) <= 0.
        pendingOrderTotal = buyTotal(choice, quantity).orElseThrow();
        pendingOrderQuantity = quantity;
        pendingOrderItem = choice.itemId();
        pendingOrderKind = TradeKind.BUY;
        purchasePending = true;
        pendingTradeRequestId = nextRequestId();
        // The catalogue, wallet account and rules revisions, plus the PersonalMarketCache clock
        // and revision, all go with the request so the server can reject a quote made from
        // outdated data.
        TradeNetwork.requestBuy(f_97732_, current.catalogRevision(), pendingTradeRequestId,
                wallets.activeWallet(playerId), wallets.activeAccountRevision(),
                choice.itemId(), quantity, marketState.rulesRevision(), PersonalMarketCache.clock(),
                PersonalMarketCache.revision());
        status = Component.m_237115_("screen.valnerio.order_sent");
        statusRole = UiText.Role.SECONDARY;
    }

    /**
     * Sends a sale of everything in the sale slots. It is refused when a zero sellPercent disables
     * selling or when the estimate has no positive total. The estimate is stored in pendingSale so
     * it stays fixed until the receipt arrives.
     */
    private void requestSell() {
        final CatalogSnapshot current = snapshot;
        final WalletStateS2C wallets = walletState;
        final SaleEstimate sale = saleEstimate();
        if (current == null || wallets == null || marketState == null || purchasePending
                || marketState.rules().sellPercent() == 0 || pendingWalletRequestId != 0
                || sale.total().orElse(0) <= 0) {
            return;
        }
        pendingSale = sale;
        pendingOrderTotal = sale.total().orElseThrow();
        // Counts items, not stacks: stacks of 64 and 10 give a quantity of 74.
        pendingOrderQuantity = sale.lines().stream().mapToInt(line -> line.stack().m_41613_()).sum();
        // A sale covers the whole tray, so no single item is recorded.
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

    /**
     * Selects a preset and empties the custom field, with updatingCustomQuantity set so the
     * field's responder ignores that change.
     */
    private void selectPresetQuantity(int quantity) {
        preparedQuantity = quantity;
        customQuantitySelected = false;
        updatingCustomQuantity = true;
        customQuantity.m_94144_("");
        updatingCustomQuantity = false;
        updateButtons();
    }

    /**
     * Responder for the custom field: any text selects the custom quantity, and empty text falls
     * back to the preset.
     */
    private void selectCustomQuantity(String value) {
        if (updatingCustomQuantity) {
            return;
        }
        customQuantitySelected = value.isEmpty() == false;
        updateButtons();
    }

    /**
     * Returns -1 when the custom field is selected but holds an invalid value, which disables the
     * buy button.
     */
    private int selectedQuantity() {
        return customQuantitySelected
                ? parseQuantity(customQuantity.m_94155_())
                : preparedQuantity;
    }

    /**
     * Parses a custom quantity; valid values run from 1 to TradeService.MAX_PURCHASE_QUANTITY.
     * Null, empty, non-numeric and out-of-range input all give -1: "0" gives -1, while "12" gives
     * 12 as long as the maximum is at least 12.
     */
    static int parseQuantity(final String value) {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        try {
            final int quantity = Integer.parseInt(value);
            return quantity >= 1 && quantity <= TradeService.MAX_PURCHASE_QUANTITY ? quantity : -1;
        } catch (final NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Returns the current id and advances the counter. At Long.MAX_VALUE it wraps to 1, never 0,
     * so 0 keeps meaning "no pending request".
     */
    private long nextRequestId() {
        final long value = nextRequestId;
        nextRequestId = value == Long.MAX_VALUE ? 1 : value + 1;
        return value;
    }

    /**
     * Rebuilds the filtered list from the held catalogue: search-index matches in catalogue order,
     * then sorted. The page is reset or clamped, and the selection survives by item id only if
     * that item is still in the result.
     */
    private void rebuildFilter(final boolean resetPage) {
        // Any waiting debounce is cancelled, since this rebuild already uses the current text.
        searchDebounceTicks = -1;
        ensureSearchIndexLanguage();
        final ResourceLocation selectedId = selected == null ? null : selected.itemId();
        filtered.clear();
        final CatalogSnapshot current = snapshot;
        if (current != null) {
            // The query is trimmed and lower-cased with Locale.ROOT before lookup; a missing
            // search box counts as an empty query.
            final String query = search == null ? "" : search.m_94155_().strip().toLowerCase(Locale.ROOT);
            final Set<ResourceLocation> matches = searchIndex.search(query);
            for (final CatalogSnapshotS2C.EntryView entry : current.entries()) {
                if (matches.contains(entry.itemId())) {
                    filtered.add(entry);
                }
            }
            filtered.sort(sortMode.comparator(sortAscending));
        }
        // Clamping stops an update from leaving the view past the end: with 3 pages and
        // currentPage 5, the page becomes 2.
        currentPage = resetPage ? 0 : Mth.m_14045_(currentPage, 0, maximumPage());
        // The selection is matched by item id, because a rebuilt snapshot holds new entry objects.
        selected = selectedId == null ? null : filtered.stream()
                .filter(candidate -> candidate.itemId().equals(selectedId))
                .findFirst()
                .orElse(null);
        updateButtons();
    }

    /**
     * Indexes each catalogue item under its name in the current language.
     */
    private void rebuildSearchIndex(final List<CatalogSnapshotS2C.EntryView> entries) {
        final Map<ResourceLocation, String> localizedNames = new HashMap<>();
        for (final CatalogSnapshotS2C.EntryView entry : entries) {
            localizedNames.put(entry.itemId(), localizedName(entry.itemId()));
        }
        searchIndex.rebuild(localizedNames, currentSearchLanguage());
    }

    /**
     * Rebuilds the index if the game language has changed since it was built, and returns true in
     * that case; without a catalogue it does nothing.
     */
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

    /**
     * Looks the id up in the item registry and returns the item's display name as a string in the
     * active language.
     */
    private static String localizedName(final ResourceLocation itemId) {
        final Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        return item.m_41466_().getString();
    }

    /**
     * Always at least one page, even with no matches; otherwise ceiling division. With 12 cards
     * per page, 25 entries give 1 + 24 / 12 = 3 pages and 24 entries give 2.
     */
    private int pageCount() {
        return filtered.isEmpty() ? 1 : 1 + (filtered.size() - 1) / ui.visibleCards();
    }

    private int maximumPage() {
        return pageCount() - 1;
    }

    /**
     * Moves by offset pages and clamps to the valid range, so pressing next on the last page stays
     * there.
     */
    private void changePage(final int offset) {
        currentPage = Mth.m_14045_(currentPage + offset, 0, maximumPage());
        updateButtons();
    }

    /**
     * Clicking the current sort flips its direction; clicking another sort keeps the direction.
     * The choice is saved to ClientConfig and the list restarts at page 0.
     */
    private void selectSort(final CatalogSort requested) {
        sortAscending = nextSortAscending(sortMode, requested, sortAscending);
        sortMode = requested;
        ClientConfig.rememberCatalogSort(sortMode.name(), sortAscending);
        rebuildFilter(true);
    }

    /**
     * Direction after a sort click: (PRICE, PRICE, true) gives false, while (PRICE, ADDED, true)
     * keeps true.
     */
    static boolean nextSortAscending(
            final CatalogSort current, final CatalogSort requested, final boolean ascending) {
        return current == requested ? !ascending : ascending;
    }

    /**
     * Brings the menu and the widgets in line with the screen state; it is called after most
     * changes and by the tick handler. Tools count as visible when settings and history are
     * closed, and as available when, in addition, no transfer dialog or trade is open.
     */
    private void updateButtons() {
        boolean toolsVisible = settingsOpen == false && historyOpen == false;
        final boolean toolsAvailable =
                toolsVisible && transferDialogOpen == false && purchasePending == false;
        final int tool = availableTool(preferredTool, f_97732_.hasCraftingUpgrade(), f_97732_.hasFurnaceUpgrade());
        // Bring the menu's active tool in line with the remembered preference.
        if (toolPreferenceRestored && toolsVisible && f_97732_.selectedTool() != tool
                && (f_97732_.hasCraftingUpgrade() || f_97732_.hasFurnaceUpgrade())) {
            sendMenuButton(tool == 1 ? 11 : 10);
        }
        // The menu's crafting view is switched off whenever the dropdown covers it or tools are
        // unavailable.
        f_97732_.setCraftingViewActive(toolsAvailable && toolDropdownOpen == false);
        // The dropdown closes when either tool upgrade is missing or tools become unavailable.
        if (toolsAvailable == false || f_97732_.hasCraftingUpgrade() == false
                || f_97732_.hasFurnaceUpgrade() == false) {
            toolDropdownOpen = false;
        }
        refreshButtonPresentation(settingsOpen);
        updateTransferControls();
    }

    /**
     * Sets each widget's f_93624_ and f_93623_ flags from the screen state. showingMarket means no
     * settings, history or plugin centre. available additionally needs all three states present,
     * no pending wallet change, trade or transfer, and a closed transfer dialog. Passing false
     * lets the settings underlay draw the buttons as they appear behind the panel.
     */
    private void refreshButtonPresentation(final boolean settingsVisible) {
        final boolean pluginCenter = f_97732_.isPluginCenterOpen() && settingsVisible == false && historyOpen == false;
        final boolean showingMarket = settingsVisible == false && pluginCenter == false && historyOpen == false;
        final boolean tools = settingsVisible == false && historyOpen == false;
        final boolean toolsAvailable = tools && transferDialogOpen == false && purchasePending == false;
        final boolean available = showingMarket && snapshot != null && walletState != null && marketState != null
                && pendingWalletRequestId == 0 && purchasePending == false && pendingTransferRequestId == 0
                && transferDialogOpen == false;
        // Each widget group is null-checked because it does not exist until initialisation creates
        // it.
        if (sellButton != null) {
            // Selling also needs a positive sellPercent and a known total within today's limits.
            // An unknown total becomes 0, which withinDailyLimits rejects.
            sellButton.f_93623_ = available && marketState.rules().sellPercent() > 0
                    && withinDailyLimits(saleEstimate().total().orElse(0));
            sellButton.m_93666_(Component.m_237115_(f_97732_.hasBatchSellingUpgrade()
                    ? "screen.valnerio.sell_all" : "screen.valnerio.sell"));
            sellButton.f_93624_ = showingMarket;
            saleDetailsButton.f_93624_ = showingMarket && f_97732_.hasBatchSellingUpgrade();
            // Usable only while f_97732_.m_142621_().m_41619_() holds, like the header actions.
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
                // A preset is highlighted only while the custom field is not in use.
                entry.getValue().setSelected(customQuantitySelected == false
                        && preparedQuantity == entry.getKey());
            }
            customQuantity.setTerminalEditable(canBuy);
            customQuantity.f_93624_ = showingMarket;
            confirmBuyButton.f_93624_ = showingMarket;
            // Buying also needs a valid quantity and a quote that fits today's limits.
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
            // Transfers do not depend on market rules, so this button ignores marketState but
            // still needs catalogue and wallet data.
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
            // Binding buttons appear only on a console menu with the pipe card (index 2) selected
            // and the pipe upgrade installed.
            final boolean pipeSelected = pluginCenter && selectedPlugin == 2 && f_97732_.isConsole();
            pluginPersonalButton.f_93624_ = pluginTeamButton.f_93624_ = pipeSelected && f_97732_.hasPipeUpgrade();
            final boolean canBind =
                    pipeSelected && f_97732_.hasPipeUpgrade() && f_97732_.canConfigureAutomation();
            pluginPersonalButton.f_93623_ = canBind;
            // Binding to the team also needs a team in the wallet state.
            pluginTeamButton.f_93623_ = canBind && walletState != null && walletState.team().isPresent();
            pluginPersonalButton.setSelected(f_97732_.automationBindingKind() == 1);
            pluginTeamButton.setSelected(f_97732_.automationBindingKind() == 2);
            // The tool selector is only shown with both tools installed.
            final boolean bothTools = f_97732_.hasCraftingUpgrade() && f_97732_.hasFurnaceUpgrade();
            toolSelectorButton.f_93624_ = tools && bothTools;
            toolSelectorButton.f_93623_ = toolsAvailable && bothTools && f_97732_.m_142621_().m_41619_();
            toolSelectorButton.m_93666_(Component.m_237115_(f_97732_.selectedTool() == 1
                    ? "screen.valnerio.plugins.furnace"
                    : "screen.valnerio.plugins.crafting"));
            toolSelectorButton.setDropdownExpanded(toolDropdownOpen);
        }
    }

    /**
     * Checks an order against today's limits, where a limit of 0 means unlimited. The amount must
     * fit in the remaining budget, the limit minus the amount used, with the used amount capped at
     * the limit. With a limit of 1000 and 300 used, 700 passes and 701 fails; with 1200 used,
     * nothing fits. Zero or negative amounts always fail.
     */
    private boolean withinDailyLimits(final long amount) {
        if (marketState == null || amount <= 0) {
            return false;
        }
        final MarketRules rules = marketState.rules();
        return (rules.dailyOrderLimit() == 0 || marketState.usedOrders() < rules.dailyOrderLimit())
                && (rules.dailyAmountLimit() == 0
                || amount <= rules.dailyAmountLimit()
                - Math.min(rules.dailyAmountLimit(), marketState.usedAmount()));
    }

    /**
     * Packs the sort buttons left to right from the first button's layout position, using the gap
     * the layout puts between the first two. Button widths change as the buttons animate, so
     * positions are recomputed every frame. Buttons 20 and 34 wide with a 2-pixel gap start at x,
     * x + 22 and x + 58.
     */
    private void layoutSortButtons(final long nowMillis) {
        int nextX = f_97735_ + ui.sortAddedButton().x();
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

    /**
     * Click override, working in design coordinates. Settings, the transfer dialog, the sale popup
     * and the tool dropdown each consume the click first. For the left button, header actions,
     * wallet chips, history, plugin centre, search box and cards follow. A pending trade then
     * swallows the rest, and only after that does the inherited handling run.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (transition.blocksInput(Util.m_137550_()) || settingsBlocksInput(Util.m_137550_())) return true;
        mouseX = toDesignX(mouseX); mouseY = toDesignY(mouseY);
        if (settingsOpen) { settingsPanel.mouseClicked(mouseX, mouseY, button); return true; }
        if (transferDialogOpen) {
            return handleTransferMouseClicked(mouseX, mouseY, button);
        }
        if (saleDetailsOpen) {
            SaleEstimate sale = saleEstimate();
            double localX = mouseX - f_97735_, localY = mouseY - f_97736_;
            // A left click outside the popup, or on its close area, closes it; every click is
            // consumed while it is open.
            if (button == 0 && (!SaleDetailsPanel.bounds(sale.lines().size()).contains(localX, localY) || SaleDetailsPanel.closeBounds(sale.lines().size()).contains(localX, localY))) {
                saleDetailsOpen = false;
            }
            return true;
        }
        if (toolDropdownOpen) {
            // Only the two options handle the click; any other click closes the dropdown and is
            // consumed.
            if (button == 0 && (craftingToolOption.m_6375_(mouseX, mouseY, button) || furnaceToolOption.m_6375_(mouseX, mouseY, button))) return true;
            toolDropdownOpen = false;
            updateButtons();
            return true;
        }
        if (button == 0) {
        for (TerminalActionButton shortcutButton : shortcutButtons.values()) {
            if (shortcutButton.m_6375_(mouseX, mouseY, button)) return true;
        }
        if (settingsButton.m_6375_(mouseX, mouseY, button) || pluginCenterButton.m_6375_(mouseX, mouseY, button) || historyButton.m_6375_(mouseX, mouseY, button)
            || transferButton.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (saleDetailsButton.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // A click on a wallet chip asks the server to make that wallet active.
        WalletId.Scope walletScope = walletScopeAt(mouseX, mouseY);
        if (walletScope != null) { requestWalletSelection(walletScope); return true; }
        if (historyOpen) { historyPanel.mouseClicked(mouseX, mouseY, button); return true; }
            if (f_97732_.isPluginCenterOpen()) {
                // A card click selects the card and plays a click sound, and other clicks on the
                // card are consumed. A click inside the card's upgrade slot, or outside every
                // card, falls through to the inherited handling so the slot can be used.
                int plugin = ui.pluginCardAt(mouseX - f_97735_, mouseY - f_97736_, PLUGIN_NAMES.size(), 0);
                if (plugin >= 0) {
                    if (selectedPlugin != plugin) {
                        selectedPlugin = plugin;
                        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1));
                        updateButtons();
                    }
                    if (!insideLayoutRect(mouseX, mouseY, ui.pluginUpgradeSlot(plugin))) {
                        return true;
                    }
                }
                return super.m_6375_(mouseX, mouseY, button);
            }
            // A click anywhere in the search area is moved onto the edit box; the -1 keeps the
            // point inside the box's far edge.
            TradeScreenLayout.Rect searchBox = ui.searchBox();
            if (isInside(mouseX, mouseY, f_97735_ + searchBox.x(), f_97736_ + searchBox.y(), searchBox.width(), searchBox.height())) {
                // Clamp the click onto the edit box itself so the whole search area focuses it.
                double forwardX = Mth.m_14008_(mouseX, search.m_252754_(), search.m_252754_() + search.m_5711_() - 1.0D);
                double forwardY = Mth.m_14008_(mouseY, search.m_252907_(), search.m_252907_() + search.m_93694_() - 1.0D);
                return super.m_6375_(forwardX, forwardY, button);
            }
            int index = cardIndexAt(mouseX, mouseY);
            // cardIndexAt gives an absolute index that can run past the end of a short last page,
            // so it is checked against the list size.
            if (index >= 0 && index < filtered.size()) {
                selected = filtered.get(index);
                updateButtons();
                return true;
            }
        }
        // While a trade is pending, the remaining clicks, including those aimed at slots, are
        // consumed.
        if (purchasePending) return true;
        if (historyOpen) {
            historyPanel.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Routes a click inside the open transfer dialog and always consumes it. Only a left click
     * with no transfer pending has an effect. Both fields lose focus, then suggestion rows, the
     * player box, the amount box, the dialog buttons, the source cards, the tabs and finally the
     * all button are tried in that order.
     */
    private boolean handleTransferMouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && pendingTransferRequestId == 0L) {
            transferPlayerSearch.m_93692_(false);
            transferAmount.m_93692_(false);
            if (transferRoute.playerTarget()) {
                for (int i = 0; i < transferSuggestions.size(); i++) {
                    TradeScreenLayout.Rect row = transferUi.suggestionRow(i);
                    if (isInside(mouseX, mouseY, f_97735_ + row.x(), f_97736_ + row.y(), row.width(), row.height())) {
                        selectTransferSuggestion(i);
                        return true;
                    }
                }
                TradeScreenLayout.Rect target = transferUi.targetBox();
                if (isInside(mouseX, mouseY, f_97735_ + target.x(), f_97736_ + target.y(), target.width(), target.height())) {
                    double inputX = Mth.m_14008_(mouseX, transferPlayerSearch.m_252754_(), transferPlayerSearch.m_252754_() + transferPlayerSearch.m_5711_() - 1);
                    double inputY = Mth.m_14008_(mouseY, transferPlayerSearch.m_252907_(), transferPlayerSearch.m_252907_() + transferPlayerSearch.m_93694_() - 1);
                    focusTransferField(true);
                    transferPlayerSearch.m_6375_(inputX, inputY, button);
                    return true;
                }
            }
            TradeScreenLayout.Rect amount = transferUi.amountBox();
            // For internal transfers the amount box shares its row with the "all" button.
            int amountWidth = transferRoute.internalTarget()
                ? transferUi.allButton().x() - 4 - amount.x()
                : amount.width();
            if (isInside(mouseX, mouseY, f_97735_ + amount.x(), f_97736_ + amount.y(), amountWidth, amount.height())) {
                double inputX = Mth.m_14008_(mouseX, transferAmount.m_252754_(), transferAmount.m_252754_() + transferAmount.m_5711_() - 1);
                double inputY = Mth.m_14008_(mouseY, transferAmount.m_252907_(), transferAmount.m_252907_() + transferAmount.m_93694_() - 1);
                focusTransferField(false);
                transferAmount.m_6375_(inputX, inputY, button);
                return true;
            }
            // Each button runs its own action when hit, and the first hit ends the search.
            if (transferCloseButton.m_6375_(mouseX, mouseY, button)
                || transferCancelButton.m_6375_(mouseX, mouseY, button)
                || transferConfirmButton.m_6375_(mouseX, mouseY, button)) return true;
            WalletStateS2C current = walletState;
            boolean teamAvailable = current != null && current.team().isPresent();
            // Source cards can only be switched when a team exists.
            if (teamAvailable) {
                if (insideLayoutRect(mouseX, mouseY, transferUi.sourcePersonal())) {
                    selectTransferSource(WalletId.Scope.PERSONAL);
                    return true;
                }
                if (insideLayoutRect(mouseX, mouseY, transferUi.sourceTeam())) {
                    selectTransferSource(WalletId.Scope.TEAM);
                    return true;
                }
            }
            if (teamAvailable && (transferInternalTab.m_6375_(mouseX, mouseY, button)
                || transferPlayerTab.m_6375_(mouseX, mouseY, button))) return true;
            if (!teamAvailable && transferPlayerOnlyTab.m_6375_(mouseX, mouseY, button)) return true;
            // Its result is not needed, since the click is consumed either way.
            if (transferRoute.internalTarget()) transferAllButton.m_6375_(mouseX, mouseY, button);
        }
        return true;
    }

    /**
     * Hit-tests a layout rectangle after shifting it by the screen origin.
     */
    private boolean insideLayoutRect(double mouseX, double mouseY, TradeScreenLayout.Rect rect) {
        return isInside(mouseX, mouseY, f_97735_ + rect.x(), f_97736_ + rect.y(), rect.width(), rect.height());
    }

    /**
     * Text box that keyboard shortcuts should act on, or null. Nothing is offered during
     * animations, while a transfer is pending, or while a non-text overlay is open; otherwise the
     * focused box of the active context is returned.
     */
    @Override public EditBox activeTextInput() {
        if (transition.blocksInput(Util.m_137550_()) || settingsBlocksInput(Util.m_137550_())) return null;
        if (settingsOpen) return settingsPanel.activeTextInput();
        if (transferDialogOpen) {
            if (pendingTransferRequestId != 0L) return null;
            return transferRoute.playerTarget()
                ? TextInputShortcuts.focused(transferPlayerSearch, transferAmount)
                : TextInputShortcuts.focused(transferAmount);
        }
        return historyOpen || purchasePending || toolDropdownOpen || saleDetailsOpen || f_97732_.isPluginCenterOpen()
            ? null
            : TextInputShortcuts.focused(search, customQuantity);
    }

    /**
     * Key override. During the terminal animation, only key code 256 or the key mapping read from
     * f_91066_.f_92092_ does anything, and it requests a close. Settings, the sale popup and
     * history then take keys in that order. Without the dialog, 256 closes the dropdown, the
     * plugin centre or the screen, whichever comes first. Inside the dialog, keys drive the fields
     * and suggestions.
     */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (transition.blocksInput(Util.m_137550_())) {
            if (keyCode == 256 || f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))) m_7379_();
            return true;
        }
        if (settingsBlocksInput(Util.m_137550_())) {
            // While settings animate, 256 is passed on only during opening, never during closing.
            if (keyCode == 256 && !settingsTransition.closing()) settingsPanel.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (settingsOpen) { settingsPanel.keyPressed(keyCode, scanCode, modifiers); return true; }
        if (saleDetailsOpen) { if (keyCode == 256) saleDetailsOpen = false; return true; }
        if (historyOpen && !transferDialogOpen) {
            if (f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))) m_7379_();
            else historyPanel.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (!transferDialogOpen) {
            if (keyCode == 256 && toolDropdownOpen) { toolDropdownOpen = false; updateButtons(); return true; }
            if (keyCode == 256 && f_97732_.isPluginCenterOpen()) { togglePluginCenter(); return true; }
            if (keyCode == 256) { this.m_7379_(); return true; }
            // Other keys are swallowed while a trade is pending or the dropdown is open.
            return purchasePending || toolDropdownOpen || super.m_7933_(keyCode, scanCode, modifiers);
        }
        // Key 256 is always consumed here; closeTransferDialog itself refuses to close while a
        // transfer is pending.
        if (keyCode == 256) { closeTransferDialog(); return true; }
        if (pendingTransferRequestId != 0L) return true;
        if (transferRoute.playerTarget() && transferPlayerSearch.m_93696_()) {
            if ((keyCode == 264 || keyCode == 265) && !transferSuggestions.isEmpty()) {
                int direction = keyCode == 264 ? 1 : -1;
                // Wraps around the list: with 4 suggestions, moving up from 0 gives floorMod(-1,
                // 4) = 3, and moving down from -1 gives 0.
                transferSuggestionIndex = Math.floorMod(transferSuggestionIndex + direction, transferSuggestions.size());
                return true;
            }
            if (keyCode == 258) {
                // With no chosen player, picks the highlighted suggestion, or the first when none
                // is highlighted; with a chosen player, moves focus to the amount field.
                if (transferSelectedPlayerId == null && !transferSuggestions.isEmpty()) selectTransferSuggestion(Math.max(0, transferSuggestionIndex));
                else focusTransferField(false);
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                if (transferSelectedPlayerId == null && !transferSuggestions.isEmpty()) selectTransferSuggestion(Math.max(0, transferSuggestionIndex));
                else focusTransferField(false);
                return true;
            }
            transferPlayerSearch.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        if (transferAmount.m_93696_()) {
            if (keyCode == 258 && transferRoute.playerTarget()) { focusTransferField(true); return true; }
            // Submits the transfer from the amount field; requestWalletTransfer checks everything
            // again.
            if (keyCode == 257 || keyCode == 335) { requestWalletTransfer(); return true; }
            transferAmount.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        if (keyCode == 257 || keyCode == 335) requestWalletTransfer();
        return true;
    }

    /**
     * Character override, layered like key handling. While the transfer dialog is open and nothing
     * is pending, characters go only to the focused dialog field.
     */
    @Override public boolean m_5534_(char codePoint, int modifiers) {
        if (transition.blocksInput(Util.m_137550_()) || settingsBlocksInput(Util.m_137550_())) return true;
        if (settingsOpen) { settingsPanel.charTyped(codePoint, modifiers); return true; }
        if (saleDetailsOpen) return true;
        if (historyOpen && !transferDialogOpen) { historyPanel.charTyped(codePoint, modifiers); return true; }
        if (!transferDialogOpen) return f_97732_.isPluginCenterOpen() || purchasePending || toolDropdownOpen || saleDetailsOpen || super.m_5534_(codePoint, modifiers);
        if (pendingTransferRequestId != 0L) return true;
        if (transferRoute.playerTarget() && transferPlayerSearch.m_93696_()) {
            transferPlayerSearch.m_5534_(codePoint, modifiers);
            return true;
        }
        if (transferAmount.m_93696_()) transferAmount.m_5534_(codePoint, modifiers);
        return true;
    }

    /**
     * Returns the wallet chip under the point, checking the personal chip first; the team chip
     * only counts when a team exists.
     */
    private @Nullable WalletId.Scope walletScopeAt(double mouseX, double mouseY) {
        WalletStateS2C current = walletState;
        boolean hasTeam = current != null && current.team().isPresent();
        TradeScreenLayout.Rect personal = walletBounds(hasTeam, WalletId.Scope.PERSONAL);
        if (isInside(mouseX, mouseY, f_97735_ + personal.x(), f_97736_ + personal.y(), personal.width(), personal.height())) {
            return WalletId.Scope.PERSONAL;
        }
        TradeScreenLayout.Rect team = walletBounds(hasTeam, WalletId.Scope.TEAM);
        if (hasTeam && isInside(mouseX, mouseY, f_97735_ + team.x(), f_97736_ + team.y(), team.width(), team.height())) {
            return WalletId.Scope.TEAM;
        }
        return null;
    }

    /**
     * Asks the server to make a wallet active. The request is ignored without wallet data, while
     * another selection or a trade is pending, when the scope is already active, or when the team
     * does not exist. The pending id blocks trading until onWalletState sees it acknowledged.
     */
    private void requestWalletSelection(WalletId.Scope requestedScope) {
        WalletStateS2C current = walletState;
        if (current == null || pendingWalletRequestId != 0L || purchasePending
            || current.activeScope() == requestedScope
            || requestedScope == WalletId.Scope.TEAM && current.team().isEmpty()) return;
        long requestId = nextRequestId();
        pendingWalletRequestId = requestId;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        TradeNetwork.requestWalletSelection(f_97732_, requestId, current.memberRevision(), requestedScope);
        updateButtons();
    }

    /**
     * Opens the dialog with empty fields and no selection, on the default route for the wallet
     * state. Focus goes to the player field on player routes and to the amount field otherwise.
     */
    private void openTransferDialog() {
        if (walletState == null || purchasePending || pendingWalletRequestId != 0L
            || pendingTransferRequestId != 0L || !f_97732_.m_142621_().m_41619_()) return;
        transferDialogOpen = true;
        transferRoute = defaultTransferRoute(walletState.team().isPresent(), walletState.activeScope());
        transferSelectedPlayerId = null;
        transferSelectedPlayerName = "";
        pendingTransferTargetName = "";
        transferSuggestionIndex = -1;
        transferMessage = Component.m_237119_();
        transferPlayerSearch.m_94144_("");
        transferAmount.m_94144_("");
        refreshTransferSuggestions();
        focusTransferField(transferRoute.playerTarget());
        updateButtons();
    }

    /**
     * Refused while a transfer is pending; otherwise it closes the dialog and clears focus and
     * message.
     */
    private void closeTransferDialog() {
        if (!transferDialogOpen || pendingTransferRequestId != 0L) return;
        transferDialogOpen = false;
        transferPlayerSearch.m_93692_(false);
        transferAmount.m_93692_(false);
        transferMessage = Component.m_237119_();
        updateButtons();
    }

    /**
     * Changes the source wallet but keeps the kind of target. With a TEAM source,
     * PERSONAL_TO_PLAYER becomes TEAM_TO_PLAYER and PERSONAL_TO_TEAM becomes TEAM_TO_PERSONAL.
     */
    private void selectTransferSource(WalletId.Scope requested) {
        if (pendingTransferRequestId != 0L || walletState == null
            || requested == WalletId.Scope.TEAM && walletState.team().isEmpty()) return;
        transferRoute = transferRoute.playerTarget()
            ? TransferRoute.playerFor(requested)
            : TransferRoute.internalFor(requested);
        focusTransferField(transferRoute.playerTarget());
        updateLocalTransferMessage();
        updateTransferControls();
    }

    /**
     * Changes the kind of target but keeps the source; a team source is rejected when no team
     * exists.
     */
    private void selectTransferTarget(boolean playerTarget) {
        if (pendingTransferRequestId != 0L || walletState == null
            || transferRoute.sourceScope() == WalletId.Scope.TEAM && walletState.team().isEmpty()) return;
        transferRoute = playerTarget
            ? TransferRoute.playerFor(transferRoute.sourceScope())
            : TransferRoute.internalFor(transferRoute.sourceScope());
        focusTransferField(playerTarget);
        if (playerTarget) refreshTransferSuggestions();
        updateLocalTransferMessage();
        updateTransferControls();
    }

    /**
     * Afterwards exactly one of the two fields is focused.
     */
    private void focusTransferField(boolean playerField) {
        transferPlayerSearch.m_93692_(playerField);
        transferAmount.m_93692_(!playerField);
    }

    /**
     * Puts the whole source balance into the amount field, on internal routes only and only when
     * that balance is positive.
     */
    private void fillAllSourceBalance() {
        WalletStateS2C current = walletState;
        if (current == null || !transferRoute.internalTarget()
            || pendingTransferRequestId != 0L || transferSourceBalance(current) <= 0L) return;
        transferAmount.m_94144_(plainAmount(transferSourceBalance(current)));
        transferAmount.m_93692_(true);
        transferPlayerSearch.m_93692_(false);
    }

    /**
     * Sends the transfer once validTransfer passes. Source and destination wallet ids and the
     * source account revision come from the route, and the member revision is sent only when a
     * team is involved, 0 otherwise. The dialog shows a pending message until onWalletTransfer
     * matches the id.
     */
    private void requestWalletTransfer() {
        WalletStateS2C current = walletState;
        long amount = transferAmount == null ? -1L : parseTransferAmount(transferAmount.m_94155_());
        if (!transferDialogOpen || current == null || pendingTransferRequestId != 0L
                || !validTransfer(current, amount)) {
            return;
        }

        WalletId source = transferRoute.sourceScope() == WalletId.Scope.TEAM
                ? WalletId.team(current.team().orElseThrow().teamId())
                : WalletId.personal(playerId);
        WalletId destination = transferDestination(current);
        long sourceRevision = transferRoute.sourceScope() == WalletId.Scope.TEAM
                ? current.team().orElseThrow().accountRevision()
                : current.personalAccountRevision();
        long memberRevision = transferRoute.usesTeam() ? current.memberRevision() : 0L;
        // Name used in the success message: the team name for a team destination, the localised
        // personal label for team-to-personal, otherwise the chosen player's name.
        pendingTransferTargetName = transferRoute.destinationScope() == WalletId.Scope.TEAM
                ? current.team().orElseThrow().teamName()
                : transferRoute.internalTarget()
                        ? Component.m_237115_("screen.valnerio.wallet.personal").getString()
                        : transferSelectedPlayerName;
        long requestId = nextRequestId();
        pendingTransferRequestId = requestId;
        status = Component.m_237119_();
        transferMessage = Component.m_237115_("screen.valnerio.transfer.pending");
        transferMessageRole = UiText.Role.SECONDARY;
        focusTransferField(false);
        TradeNetwork.requestWalletTransfer(
                f_97732_, requestId, source, sourceRevision, memberRevision, destination, amount);
        updateButtons();
    }

    private void onTransferPlayerChanged(String value) {
        transferInputChanged();
        refreshTransferSuggestions();
    }

    /**
     * While a transfer is pending, the pending message is left as it is; the controls are
     * refreshed either way.
     */
    private void transferInputChanged() {
        if (pendingTransferRequestId == 0L) {
            updateLocalTransferMessage();
        }
        updateTransferControls();
    }

    /**
     * Checks the amount locally and sets a message. It is empty for empty input or missing wallet
     * data. Otherwise it reports an invalid amount, insufficient source funds, or, on internal
     * routes, a destination balance that would pass CreditLedger.MAX_BALANCE. That check reads
     * destination > MAX - amount, so the sum is never formed and cannot overflow.
     */
    private void updateLocalTransferMessage() {
        transferMessageRole = UiText.Role.WARNING;
        if (transferAmount == null || transferAmount.m_94155_().isEmpty() || walletState == null) {
            transferMessage = Component.m_237119_();
            transferMessageRole = UiText.Role.SECONDARY;
            return;
        }
        long amount = parseTransferAmount(transferAmount.m_94155_());
        if (amount <= 0L) {
            transferMessage = Component.m_237115_("screen.valnerio.transfer.error.invalid_amount");
        } else if (amount > transferSourceBalance(walletState)) {
            transferMessage = Component.m_237115_("screen.valnerio.transfer.error.insufficient_source_funds");
        } else if (transferRoute.internalTarget()
                && transferDestinationBalance(walletState) > CreditLedger.MAX_BALANCE - amount) {
            transferMessage = Component.m_237115_("screen.valnerio.transfer.error.balance_limit");
        } else {
            transferMessage = Component.m_237119_();
            transferMessageRole = UiText.Role.SECONDARY;
        }
    }

    /**
     * Finds up to SUGGESTION_COUNT online players whose names contain the query, ordered with
     * names that start with it first and then alphabetically, ignoring case. For the query "al",
     * "Alex" comes before "Sal". It then re-derives the chosen player from an exact match and
     * keeps the highlight inside the list.
     */
    private void refreshTransferSuggestions() {
        if (transferPlayerSearch == null) {
            return;
        }
        String query = transferPlayerSearch.m_94155_().strip().toLowerCase(Locale.ROOT);
        List<OnlinePlayer> online = onlinePlayers();
        transferSuggestions.clear();
        online.stream()
                .filter(player -> query.isEmpty() || player.name().toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing((OnlinePlayer player) ->
                                !player.name().toLowerCase(Locale.ROOT).startsWith(query))
                        .thenComparing(OnlinePlayer::name, String.CASE_INSENSITIVE_ORDER))
                .limit(TransferDialogLayout.SUGGESTION_COUNT)
                .forEach(transferSuggestions::add);
        // The exact match uses the raw field text; the field filter admits no spaces, so this
        // equals matching the stripped query.
        OnlinePlayer exact = online.stream()
                .filter(player -> player.name().equalsIgnoreCase(transferPlayerSearch.m_94155_()))
                .findFirst()
                .orElse(null);
        transferSelectedPlayerId = exact == null ? null : exact.id();
        transferSelectedPlayerName = exact == null ? "" : exact.name();
        if (transferSuggestions.isEmpty()) {
            transferSuggestionIndex = -1;
        } else if (transferSuggestionIndex < 0 || transferSuggestionIndex >= transferSuggestions.size()) {
            transferSuggestionIndex = 0;
        }
        updateTransferControls();
    }

    /**
     * Lists players from the client connection's player list, leaving out entries without an id
     * and the current player; the list is empty without a connection.
     */
    private List<OnlinePlayer> onlinePlayers() {
        if (f_96541_.m_91403_() == null) {
            return List.of();
        }
        return f_96541_.m_91403_().m_105142_().stream()
                .map(PlayerInfo::m_105312_)
                .filter(profile -> profile.getId() != null && !profile.getId().equals(playerId))
                .map(profile -> new OnlinePlayer(profile.getId(), profile.getName()))
                .toList();
    }

    /**
     * Chooses a suggestion, puts its name in the field and moves focus to the amount field.
     * Setting the text fires the field's responder, which finds the same player as an exact match.
     */
    private void selectTransferSuggestion(int index) {
        if (index < 0 || index >= transferSuggestions.size() || pendingTransferRequestId != 0L) {
            return;
        }
        OnlinePlayer choice = transferSuggestions.get(index);
        transferSelectedPlayerId = choice.id();
        transferSelectedPlayerName = choice.name();
        transferPlayerSearch.m_94144_(choice.name());
        focusTransferField(false);
        updateTransferControls();
    }

    /**
     * Refreshes the dialog's controls. Nearly everything is disabled while a transfer is pending,
     * the tab labels and selection follow the route, and the width of the amount input depends on
     * whether the all button shares its row.
     */
    private void updateTransferControls() {
        if (transferConfirmButton == null || walletState == null) {
            return;
        }
        boolean pending = pendingTransferRequestId != 0L;
        boolean teamAvailable = walletState.team().isPresent();
        transferInternalTab.f_93623_ = !pending && teamAvailable;
        transferPlayerTab.f_93623_ = !pending;
        transferPlayerOnlyTab.f_93623_ = !pending;
        transferInternalTab.m_93666_(Component.m_237115_(
                transferRoute.sourceScope() == WalletId.Scope.TEAM
                        ? "screen.valnerio.transfer.to_personal"
                        : "screen.valnerio.transfer.to_team"));
        transferInternalTab.setSelected(transferRoute.internalTarget());
        transferPlayerTab.setSelected(transferRoute.playerTarget());
        transferPlayerOnlyTab.setSelected(true);
        transferConfirmButton.m_93666_(Component.m_237115_(transferRoute.confirmKey()));
        transferCloseButton.f_93623_ = !pending;
        transferCancelButton.f_93623_ = !pending;
        transferAllButton.f_93623_ = !pending && transferRoute.internalTarget()
                && transferSourceBalance(walletState) > 0L;
        transferPlayerSearch.m_94186_(!pending && transferRoute.playerTarget());
        transferPlayerSearch.f_93623_ = !pending && transferRoute.playerTarget();
        transferAmount.m_94186_(!pending);
        transferAmount.f_93623_ = !pending;
        int inputRight = transferRoute.internalTarget()
                ? transferUi.allButton().x() - 4 : transferUi.amountBox().right();
        // With the all button at x 150 and the box at x 20, inputRight is 146 and the width is 146
        // - 20 - 22 = 104; Math.max keeps the width at least 1.
        transferAmount.m_93674_(Math.max(1, inputRight - transferUi.amountBox().x() - 22));
        long amount = parseTransferAmount(transferAmount.m_94155_());
        transferConfirmButton.f_93623_ = !pending && validTransfer(walletState, amount);
    }

    /**
     * The amount must be positive and no larger than the source balance. A player route also needs
     * a chosen player who is still online, and an internal route needs the destination to stay
     * within CreditLedger.MAX_BALANCE.
     */
    private boolean validTransfer(WalletStateS2C current, long amount) {
        if (amount <= 0L || amount > transferSourceBalance(current)) {
            return false;
        }
        if (transferRoute.playerTarget()) {
            return transferSelectedPlayerId != null && onlinePlayers().stream()
                    .anyMatch(player -> player.id().equals(transferSelectedPlayerId));
        }
        return transferDestinationBalance(current) <= CreditLedger.MAX_BALANCE - amount;
    }

    /**
     * Reads the team balance with orElseThrow. Team routes are only reachable while a team exists,
     * because onWalletState and the dialog guards move away from them otherwise.
     */
    private long transferSourceBalance(WalletStateS2C current) {
        return transferRoute.sourceScope() == WalletId.Scope.TEAM
                ? current.team().orElseThrow().balance() : current.personalBalance();
    }

    private long transferDestinationBalance(WalletStateS2C current) {
        return transferRoute.destinationScope() == WalletId.Scope.TEAM
                ? current.team().orElseThrow().balance() : current.personalBalance();
    }

    /**
     * On an internal route with a personal destination, the money goes to this player's own
     * wallet; on a player route it goes to the chosen player.
     */
    private WalletId transferDestination(WalletStateS2C current) {
        if (transferRoute.destinationScope() == WalletId.Scope.TEAM) {
            return WalletId.team(current.team().orElseThrow().teamId());
        }
        return WalletId.personal(transferRoute.internalTarget() ? playerId : transferSelectedPlayerId);
    }

    /**
     * Without a team, personal-to-player is the only route. With a team, the dialog starts on the
     * internal route out of the active wallet: PERSONAL gives PERSONAL_TO_TEAM and TEAM gives
     * TEAM_TO_PERSONAL.
     */
    static TransferRoute defaultTransferRoute(boolean teamAvailable, WalletId.Scope activeScope) {
        if (!teamAvailable) {
            return TransferRoute.PERSONAL_TO_PLAYER;
        }
        return TransferRoute.internalFor(activeScope);
    }

    /**
     * Returns the parsed amount in minor units, or -1 when ValemAmount.parsePositive rejects the
     * text with an IllegalArgumentException or when the value exceeds CreditLedger.MAX_BALANCE.
     */
    static long parseTransferAmount(String value) {
        try {
            long amount = ValemAmount.parsePositive(value);
            return amount <= CreditLedger.MAX_BALANCE ? amount : -1L;
        } catch (IllegalArgumentException exception) {
            return -1L;
        }
    }

    /**
     * Input filter for the amount field: up to 19 characters of digits with at most one dot and at
     * most two digits after it. "12.50" and "12." pass; "1.234" and "1..2" fail. The empty string
     * passes, so the field can be cleared.
     */
    static boolean isEditableAmount(String value) {
        if (value == null || value.length() > 19) {
            return false;
        }
        int separator = value.indexOf('.');
        if (separator != value.lastIndexOf('.')) {
            return false;
        }
        if (separator >= 0 && value.length() - separator - 1 > 2) {
            return false;
        }
        return value.chars().allMatch(character -> Character.isDigit(character) || character == '.');
    }

    /**
     * Input filter for player names: up to 16 letters, digits or underscores, as judged by
     * Character.isLetterOrDigit; the empty string passes.
     */
    private static boolean isPossiblePlayerName(String value) {
        return value != null && value.length() <= 16 && value.chars()
                .allMatch(character -> Character.isLetterOrDigit(character) || character == '_');
    }

    /**
     * Formats a minor-unit amount for the amount field, with no grouping and no trailing zeros. If
     * MINOR_UNITS_PER_VALEM were 100, 1200 would give "12", 1250 "12.5" and 1205 "12.05".
     */
    private static String plainAmount(long minorUnits) {
        long whole = minorUnits / ValemAmount.MINOR_UNITS_PER_VALEM;
        long fraction = minorUnits % ValemAmount.MINOR_UNITS_PER_VALEM;
        if (fraction == 0L) {
            return Long.toString(whole);
        }
        return fraction % 10L == 0L
                ? whole + "." + (fraction / 10L)
                : whole + "." + String.format(Locale.ROOT, "%02d", fraction);
    }

    /**
     * Maps a failed transfer status to a translation-key suffix. The switch expression has no
     * default, so Java requires every status to be covered. SUCCESS gets its own key because the
     * shown code calls this only on the failure path.
     */
    private static Component transferReceiptMessage(WalletTransferReceiptS2C receipt) {
        String reason = switch (receipt.status()) {
            case INVALID_AMOUNT -> "invalid_amount";
            case STALE_SOURCE_WALLET -> "stale_source_wallet";
            case SAME_ACCOUNT -> "same_account";
            case TARGET_OFFLINE -> "target_offline";
            case TEAM_CHANGED -> "team_changed";
            case INSUFFICIENT_FUNDS -> "insufficient_source_funds";
            case BALANCE_LIMIT -> "balance_limit";
            case REQUEST_CONFLICT -> "request_conflict";
            case INVALID_SESSION -> "invalid_session";
            case INVALID_ROUTE -> "invalid_route";
            case SUCCESS -> "unexpected_success";
        };
        return Component.m_237115_("screen.valnerio.transfer.error." + reason);
    }

    /**
     * Scroll override. It is ignored during animations, passed to settings or history when they
     * are open, and swallowed by the dialog and the other overlays. Over a catalogue with more
     * than one page, each step moves one page against the wheel, so a positive delta goes to the
     * previous page.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (transition.blocksInput(Util.m_137550_())) {
            return true;
        }
        if (settingsBlocksInput(Util.m_137550_())) {
            return true;
        }
        mouseX = toDesignX(mouseX);
        mouseY = toDesignY(mouseY);
        if (settingsOpen) {
            settingsPanel.mouseScrolled(mouseX, mouseY, delta);
            return true;
        }
        if (transferDialogOpen) {
            return true;
        }
        if (historyOpen) {
            historyPanel.mouseScrolled(mouseX, mouseY, delta);
            return true;
        }
        if (f_97732_.isPluginCenterOpen() || purchasePending || toolDropdownOpen || saleDetailsOpen) {
            return true;
        }
        if (isInside(mouseX, mouseY, f_97735_ + ui.catalogPanel().x(),
                f_97736_ + ui.catalogPanel().y(), ui.catalogPanel().width(), ui.catalogPanel().height())
                && maximumPage() > 0 && delta != 0.0) {
            changePage(-(int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Button-release override, layered like clicks, passing design coordinates to settings,
     * history or the inherited handling.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (transition.blocksInput(Util.m_137550_())) {
            return true;
        }
        if (settingsBlocksInput(Util.m_137550_())) {
            return true;
        }
        if (settingsOpen) {
            settingsPanel.mouseReleased(toDesignX(mouseX), toDesignY(mouseY), button);
            return true;
        }
        if (transferDialogOpen || purchasePending || toolDropdownOpen || saleDetailsOpen) {
            return true;
        }
        if (historyOpen) {
            historyPanel.mouseReleased(toDesignX(mouseX), toDesignY(mouseY), button);
            return true;
        }
        return super.m_6348_(toDesignX(mouseX), toDesignY(mouseY), button);
    }

    /**
     * Drag override. Drag distances are divided by the content scale to turn screen pixels into
     * design units, so at a scale of 2 a 10-pixel drag becomes 5.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (transition.blocksInput(Util.m_137550_())) {
            return true;
        }
        if (settingsBlocksInput(Util.m_137550_())) {
            return true;
        }
        if (settingsOpen) {
            settingsPanel.mouseDragged(
                    toDesignX(mouseX), toDesignY(mouseY), button,
                    dragX / presentation.contentScaleX(),
                    dragY / presentation.contentScaleY());
            return true;
        }
        if (transferDialogOpen || purchasePending || toolDropdownOpen || saleDetailsOpen) {
            return true;
        }
        if (historyOpen) {
            historyPanel.mouseDragged(
                    toDesignX(mouseX), toDesignY(mouseY), button,
                    dragX / presentation.contentScaleX(),
                    dragY / presentation.contentScaleY());
            return true;
        }
        return super.m_7979_(toDesignX(mouseX), toDesignY(mouseY), button,
                dragX / presentation.contentScaleX(),
                dragY / presentation.contentScaleY());
    }

    /**
     * Mouse-move override, passed on only when no overlay and no pending trade is active.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (transition.blocksInput(Util.m_137550_())) {
            return;
        }
        if (settingsBlocksInput(Util.m_137550_())) {
            return;
        }
        if (settingsOpen || historyOpen || transferDialogOpen || purchasePending
                || toolDropdownOpen || saleDetailsOpen) {
            return;
        }
        super.m_94757_(toDesignX(mouseX), toDesignY(mouseY));
    }

    /**
     * Draw override. It samples the transition and stops once closing has finished. Everything
     * else is drawn inside a pose that maps design space onto the window: move to the screen
     * centre, scale, then move back by the design centre, the inverse of toDesignX and toDesignY.
     * Tooltips follow in screen coordinates, at most one per frame.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UiTheme.beginFrame();
        // The fullscreen option can change while the screen is open, so the presentation is
        // recomputed whenever it differs.
        if (fullscreen != ClientConfig.terminalFullscreen()) {
            fullscreen = ClientConfig.terminalFullscreen();
            presentation = stockTransitionPresentation(f_96543_, f_96544_);
        }
        long now = Util.m_137550_();
        double transitionProgress = transition.sample(now);
        // Once closing has finished, nothing is drawn; the tick handler or the close request
        // completes the close itself.
        if (transition.finishedClosing(now)) {
            return;
        }
        int designMouseX = Mth.m_14107_(toDesignX(mouseX));
        int designMouseY = Mth.m_14107_(toDesignY(mouseY));
        renderFullscreenBackground(graphics);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(f_96543_ / 2.0, f_96544_ / 2.0, 0.0);
        graphics.m_280168_().m_85841_(
                (float) presentation.contentScaleX(), (float) presentation.contentScaleY(), 1.0F);
        graphics.m_280168_().m_85837_(-designCenterX(), -designCenterY(), 0.0);
        try {
            // While the opening or closing animation blocks input, only the transition is drawn.
            if (transition.blocksInput(now)) {
                renderTransition(graphics, partialTick, transitionProgress);
                return;
            }
            if (settingsOpen) {
                double progress = settingsTransition.sample(now);
                if (settingsTransition.active(now)) {
                    // The panel is drawn with an off-screen mouse so nothing shows as hovered during the reveal.
                    settingsReveal.render(graphics, f_96543_, f_96544_,
                            new TradeScreenLayout.Rect(f_97735_, f_97736_, ui.width(), ui.height()), progress,
                            () -> renderSettingsUnderlay(graphics, partialTick),
                            () -> settingsPanel.render(graphics, -1_000_000, -1_000_000, partialTick));
                    return;
                }
                settingsReveal.close();
                // During a settings close, after the reveal has run, only the workspace underneath
                // is drawn until finishCloseSettings.
                if (settingsTransition.closing()) {
                    renderSettingsUnderlay(graphics, partialTick);
                    return;
                }
            }
            renderTerminalContents(graphics, designMouseX, designMouseY, partialTick);
        } finally {
            graphics.m_280168_().m_85849_();
        }
        // The sale popup shows either a stack's tooltip or the exact total, raised to depth 600,
        // and no other tooltip is drawn that frame.
        if (saleDetailsOpen && !settingsOpen && !transferDialogOpen) {
            SaleEstimate sale = saleEstimate();
            int row = SaleDetailsPanel.rowAt(designMouseX - f_97735_, designMouseY - f_97736_,
                    sale.lines().size());
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 600.0F);
            if (row >= 0) {
                renderSaleLineTooltip(graphics, sale.lines().get(row), mouseX, mouseY);
            } else if (SaleDetailsPanel.totalBounds(sale.lines().size())
                    .contains(designMouseX - f_97735_, designMouseY - f_97736_)
                    && sale.total().isPresent()) {
                graphics.m_280557_(f_96547_, Component.m_237110_(
                        "screen.valnerio.quote.exact_total",
                        CurrencyFormat.exact(sale.total().getAsLong())), mouseX, mouseY);
            }
            graphics.m_280168_().m_85849_();
            return;
        }
        if (transferDialogOpen
                && insideLayoutRect(designMouseX, designMouseY, transferUi.closeButton())) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, TRANSFER_MODAL_Z);
            graphics.m_280557_(f_96547_, transferCloseButton.m_6035_(), mouseX, mouseY);
            graphics.m_280168_().m_85849_();
            return;
        }
        // No further tooltips are drawn while the dialog, settings or the dropdown are open.
        if (transferDialogOpen || settingsOpen || toolDropdownOpen) {
            return;
        }
        if (renderHeaderActionTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY)) {
            return;
        }
        if (insideLayoutRect(designMouseX, designMouseY, ui.settingsButton())) {
            graphics.m_280557_(f_96547_, Component.m_237115_("screen.valnerio.settings.title"),
                    mouseX, mouseY);
            return;
        }
        if (historyOpen) {
            historyPanel.renderTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY);
            renderWalletTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY);
            return;
        }
        if (f_97732_.isPluginCenterOpen()) {
            // The inherited m_280072_ call runs for the plugin centre, followed by the binding
            // hint.
            m_280072_(graphics, mouseX, mouseY);
            renderPluginTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY);
            return;
        }
        // Over an occupied sale slot, the sale tooltip replaces the inherited one.
        if (!renderSaleTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
        }
        if (renderTradeButtonTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY)) {
            return;
        }
        if (renderWalletTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY)) {
            return;
        }
        if (renderSortTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY)) {
            return;
        }
        if (renderCustomQuantityTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY)) {
            return;
        }
        renderCatalogTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY);
    }

    /**
     * Draws either the settings panel or the workspace, at design coordinates.
     */
    private void renderTerminalContents(
            GuiGraphics graphics,
            int designMouseX,
            int designMouseY,
            float partialTick
    ) {
        if (this.settingsOpen) {
            this.settingsPanel.render(graphics, designMouseX, designMouseY, partialTick);
        } else {
            this.renderWorkspaceContents(graphics, designMouseX, designMouseY, partialTick);
        }
    }

    /**
     * Draws the workspace as it looks without settings, with the mouse off screen, for use under
     * the settings animation. The finally block puts the button flags back.
     */
    private void renderSettingsUnderlay(GuiGraphics graphics, float partialTick) {
        this.refreshButtonPresentation(false);
        try {
            this.renderWorkspaceContents(graphics, -1_000_000, -1_000_000, partialTick);
        } finally {
            this.refreshButtonPresentation(true);
        }
    }

    /**
     * Draws the terminal body at design coordinates, then the transfer dialog and the tool
     * dropdown on top when they are open.
     */
    private void renderWorkspaceContents(
            GuiGraphics graphics,
            int designMouseX,
            int designMouseY,
            float partialTick
    ) {
        // While history is visible, only the chassis, top labels and buttons are drawn around
        // the full-height history panel; the catalogue and order body are skipped.
        if (this.historyOpen) {
            this.renderShell(graphics);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(this.f_97735_, this.f_97736_, 0.0F);
            this.renderTopLabels(graphics);
            graphics.m_280168_().m_85849_();
            this.historyPanel.render(graphics, designMouseX, designMouseY, partialTick);
            for (TerminalActionButton button : this.shortcutButtons.values()) {
                button.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            }
            for (TerminalActionButton button : List.of(
                    this.historyButton,
                    this.pluginCenterButton,
                    this.transferButton
            )) {
                button.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            }
            this.settingsButton.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            this.renderSettingsIcon(graphics);
        } else {
            // Sort buttons are repositioned before the inherited draw, which renders widgets where
            // they currently stand.
            long nowMillis = Util.m_137550_();
            this.layoutSortButtons(nowMillis);
            super.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            // The plugin centre owns the workspace, so the catalogue is not drawn while it is open.
            if (!this.f_97732_.isPluginCenterOpen()) {
                this.renderCatalogCards(graphics, designMouseX, designMouseY);
                this.renderOrder(graphics);
                // The popup is drawn at depth 500 in layout-relative coordinates, above the cards
                // and the order panel.
                if (this.saleDetailsOpen) {
                    TradeScreen.SaleEstimate sale = this.saleEstimate();
                    graphics.m_280262_();
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(this.f_97735_, this.f_97736_, 500.0F);
                    SaleDetailsPanel.render(graphics, this.f_96547_, sale.lines(), sale.total(),
                            designMouseX - this.f_97735_, designMouseY - this.f_97736_);
                    graphics.m_280168_().m_85849_();
                }
            }
            this.renderSettingsIcon(graphics);
        }
        // The dialog is drawn last at TRANSFER_MODAL_Z so it covers the workspace, the history
        // view included.
        if (this.transferDialogOpen) {
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, TRANSFER_MODAL_Z);
            this.renderTransferDialog(graphics, designMouseX, designMouseY, partialTick);
            graphics.m_280168_().m_85849_();
        }
        // The tool options are not registered widgets, so they are drawn here, above everything
        // else.
        if (this.toolDropdownOpen) {
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
            this.craftingToolOption.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            this.furnaceToolOption.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Draws the opening or closing animation. The shell and the revealed band both come from the
     * progress. Shell strips are drawn above and below the band, the terminal contents are drawn
     * clipped to the band under a fading cover, and the light effects go on top at depth 600.
     */
    private void renderTransition(
            GuiGraphics graphics,
            float partialTick,
            double progress
    ) {
        TradeScreenLayout.Rect contentBounds = new TradeScreenLayout.Rect(
                this.f_97735_,
                this.f_97736_,
                this.ui.width(),
                this.ui.height()
        );
        TerminalTransition.Rect shell = TerminalTransition.shell(contentBounds, progress);
        TerminalTransition.Rect reveal = TerminalTransition.reveal(contentBounds, progress);
        double glow = TerminalTransition.glow(progress);
        this.renderTransitionShellStrip(graphics, shell, shell.y(), reveal.y(), glow);
        this.renderTransitionShellStrip(graphics, shell, reveal.bottom(), shell.bottom(), glow);

        if (reveal.height() > 0) {
            // Clipping is only needed while the band is shorter than the terminal.
            boolean clipped = reveal.height() < contentBounds.height();
            if (clipped) {
                this.transitionScissor(
                        graphics,
                        reveal.x(),
                        reveal.y(),
                        reveal.right(),
                        reveal.bottom()
                );
            }
            try {
                this.renderTerminalContents(graphics, -1_000_000, -1_000_000, partialTick);
                // Cover the revealed content with a floor that fades out as the transition progresses.
                graphics.m_280262_();
                graphics.m_280168_().m_85836_();
                try {
                    graphics.m_280168_().m_252880_(0.0F, 0.0F, 600.0F);
                    // Cover alpha falls as content opacity rises: at opacity 0.25 it is round(255
                    // × 0.75) = 191, and at opacity 1 it is 0, so nothing is drawn.
                    int alpha = (int) Math.round(255.0 * (1.0 - TerminalTransition.contentOpacity(progress)));
                    if (alpha > 0) {
                        graphics.m_280509_(
                                reveal.x(),
                                reveal.y(),
                                reveal.right(),
                                reveal.bottom(),
                                alpha << 24 | UiTheme.color(-16_246_750) & 0x00FF_FFFF
                        );
                    }
                    graphics.m_280262_();
                } finally {
                    graphics.m_280168_().m_85849_();
                }
            } finally {
                // The scissor is only disabled if it was enabled above.
                graphics.m_280262_();
                if (clipped) {
                    graphics.m_280618_();
                }
            }
        }
        graphics.m_280168_().m_85836_();
        try {
            // The light is drawn above the revealed content.
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 600.0F);
            this.renderTransitionLight(graphics, shell, reveal, progress, glow);
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /** Decorates only an entering or exiting portion of the physical shell. */
    private void renderTransitionShellStrip(
            GuiGraphics graphics,
            TerminalTransition.Rect shell,
            int top,
            int bottom,
            double glow
    ) {
        // Nothing is drawn for an empty range or a zero-width shell. The whole shell is filled but
        // clipped to the strip, so only the part between top and bottom shows. Alpha is 220 ×
        // glow, for example 110 at glow 0.5.
        if (bottom <= top || shell.width() == 0) {
            return;
        }
        this.transitionScissor(graphics, shell.x(), top, shell.right(), bottom);
        try {
            int alpha = (int) Math.round(220.0 * glow);
            UiTheme.fill(
                    graphics,
                    shell.x(),
                    shell.y(),
                    shell.width(),
                    shell.height(),
                    alpha << 24 | 0x0008_1822,
                    10.0F
            );
            graphics.m_280262_();
        } finally {
            graphics.m_280618_();
        }
    }

    /** Clips drawing to a design-space rectangle converted to screen coordinates. */
    private void transitionScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // Edges lying on the terminal's own border round outwards with floor or ceil, so no
        // partial pixel of the terminal is cut off; inner edges round to the nearest pixel.
        graphics.m_280262_();
        double scaledLeft = this.presentation.toScreenX(left, this.f_96543_, this.designCenterX());
        double scaledTop = this.presentation.toScreenY(top, this.f_96544_, this.designCenterY());
        double scaledRight = this.presentation.toScreenX(right, this.f_96543_, this.designCenterX());
        double scaledBottom = this.presentation.toScreenY(bottom, this.f_96544_, this.designCenterY());
        graphics.m_280588_(
                left == this.f_97735_ ? (int) Math.floor(scaledLeft) : (int) Math.round(scaledLeft),
                top == this.f_97736_ ? (int) Math.floor(scaledTop) : (int) Math.round(scaledTop),
                right == this.f_97735_ + this.ui.width() ? (int) Math.ceil(scaledRight) : (int) Math.round(scaledRight),
                bottom == this.f_97736_ + this.ui.height()
                        ? (int) Math.ceil(scaledBottom)
                        : (int) Math.round(scaledBottom)
        );
    }

    /** Paints the halo, outline, trails and content edge glow of the transition. */
    private void renderTransitionLight(
            GuiGraphics graphics,
            TerminalTransition.Rect shell,
            TerminalTransition.Rect reveal,
            double progress,
            double glow
    ) {
        // Nothing is drawn without glow or for an empty shell.
        if (glow <= 0.0 || shell.width() == 0 || shell.height() == 0) {
            return;
        }
        int alpha = (int) Math.round(230.0 * glow);
        // Outer rings are fainter: at glow 1, spreads 3, 2 and 1 get alphas of round(6.67) = 7, 10
        // and 20.
        for (int spread = 3; spread >= 1; spread--) {
            UiTheme.outline(
                    graphics,
                    shell.x() - spread,
                    shell.y() - spread,
                    shell.width() + spread * 2,
                    shell.height() + spread * 2,
                    ((int) Math.round(20.0 * glow / spread) << 24) | 0x0020_D9EB,
                    10.0F + spread
            );
        }
        UiTheme.outline(
                graphics,
                shell.x(),
                shell.y(),
                shell.width(),
                shell.height(),
                alpha << 24 | 0x0020_D9EB,
                10.0F
        );

        // With rounded corners the trails stop where the visible outline stops.
        int inset = UiTheme.rounded() ? Math.min(11, shell.width() / 2) : 1;
        // Trail geometry for a 300-pixel-wide rounded shell: an inset of 11 leaves a 278-pixel
        // track. The trail is min(278, max(12, 50)) = 50 pixels long and at progress 0.5 has
        // travelled round(228 × 0.5) = 114.
        int trackWidth = shell.width() - inset * 2;
        if (trackWidth <= 0) {
            return;
        }
        int length = Math.min(trackWidth, Math.max(12, shell.width() / 6));
        int travel = (int) Math.round((trackWidth - length) * progress);
        int left = shell.x() + inset + travel;
        // The bottom trail mirrors the top one, moving from right to left.
        int mirror = shell.right() - inset - travel - length;
        UiTheme.fill(graphics, left, shell.y(), length, 1, alpha << 24 | 0x00E8_F6F8, 0.0F);
        UiTheme.fill(graphics, mirror, shell.bottom() - 1, length, 1, alpha << 24 | 0x00E8_F6F8, 0.0F);

        if (reveal.height() > 0 && reveal.height() < this.ui.height()) {
            // The gradient band is at most 10 pixels and at most half the band's height.
            int band = Math.min(10, reveal.height() / 2);
            int light = UiTheme.color(((int) Math.round(48.0 * glow) << 24) | 0x0020_D9EB);
            int transparent = light & 0x00FF_FFFF;
            int l = reveal.x() + inset;
            int r = reveal.right() - inset;
            graphics.m_280024_(l, reveal.y(), r, reveal.y() + band, light, transparent);
            graphics.m_280024_(l, reveal.bottom() - band, r, reveal.bottom(), transparent, light);
        }
    }

    /**
     * Whether the crafting grid should be shown: never during animations, overlays or a pending
     * trade, and only when the menu's selected tool is 0 and the crafting upgrade is installed.
     */
    public boolean showsCraftingGrid() {
        return !this.transition.blocksInput(Util.m_137550_())
                && !this.settingsOpen
                && !this.transferDialogOpen
                && !this.historyOpen
                && !this.toolDropdownOpen
                && !this.purchasePending
                && this.f_97732_.selectedTool() == 0
                && this.f_97732_.hasCraftingUpgrade();
    }

    /**
     * Over the binding buttons, explains that they are locked when the menu allows no automation
     * changes.
     */
    private void renderPluginTooltip(
            GuiGraphics graphics,
            int designMouseX,
            int designMouseY,
            int screenMouseX,
            int screenMouseY
    ) {
        if (this.selectedPlugin == 2
                && this.f_97732_.isConsole()
                && this.f_97732_.hasPipeUpgrade()
                && !this.f_97732_.canConfigureAutomation()
                && (this.insideLayoutRect(designMouseX, designMouseY, this.ui.pluginPersonalButton())
                || this.insideLayoutRect(designMouseX, designMouseY, this.ui.pluginTeamButton()))) {
            graphics.m_280557_(
                    this.f_96547_,
                    Component.m_237115_("screen.valnerio.plugins.binding_locked"),
                    screenMouseX,
                    screenMouseY
            );
        }
    }

    /**
     * Draws the gear centred on the settings button, reflecting the button's f_93623_ flag and
     * hover state.
     */
    private void renderSettingsIcon(GuiGraphics graphics) {
        TradeScreenLayout.Rect button = this.ui.settingsButton();
        float centerX = this.f_97735_ + button.x() + button.width() / 2.0F;
        float centerY = this.f_97736_ + button.y() + button.height() / 2.0F;
        SettingsIcon.draw(
                graphics,
                centerX,
                centerY,
                this.settingsButton.f_93623_,
                this.settingsButton.m_198029_()
        );
    }

    /**
     * Tooltip for the page, buy and sell buttons. Page buttons show their label; buy and sell show
     * the trade duration and, when known, the exact total. A duration of 50 ticks shows as 2.5
     * seconds, and a duration of 0 as instant.
     */
    private boolean renderTradeButtonTooltip(
            GuiGraphics graphics,
            int designX,
            int designY,
            int mouseX,
            int mouseY
    ) {
        TerminalButton pageButton = this.insideLayoutRect(designX, designY, this.ui.previousPageButton())
                ? this.previousPageButton
                : this.insideLayoutRect(designX, designY, this.ui.nextPageButton())
                ? this.nextPageButton
                : null;
        if (pageButton != null && pageButton.f_93624_) {
            graphics.m_280557_(this.f_96547_, pageButton.m_6035_(), mouseX, mouseY);
            return true;
        }

        // && binds tighter than ||: the tooltip is skipped without a market state, or when the
        // point is over neither the buy nor the sell button.
        if (this.marketState == null
                || !this.insideLayoutRect(designX, designY, this.ui.confirmBuyButton())
                && !this.insideLayoutRect(designX, designY, this.ui.sellButton())) {
            return false;
        }

        int durationTicks = this.marketState.rules().durationTicks();
        Component duration = durationTicks == 0
                ? Component.m_237115_("screen.valnerio.trade.instant")
                : Component.m_237110_(
                "screen.valnerio.trade.duration_hint",
                String.format(Locale.ROOT, "%.1f", durationTicks / 20.0D)
        );
        // Over sell, the sale estimate's total is used. Over buy, the quote for the selected entry
        // and quantity is used, or none without a selection.
        OptionalLong exactTotal = this.insideLayoutRect(designX, designY, this.ui.sellButton())
                ? this.saleEstimate().total()
                : this.selected == null
                ? OptionalLong.empty()
                : this.buyTotal(this.selected, this.selectedQuantity());
        if (exactTotal.isPresent()) {
            graphics.m_280677_(
                    this.f_96547_,
                    List.of(
                            Component.m_237110_(
                                    "screen.valnerio.quote.exact_total",
                                    CurrencyFormat.exact(exactTotal.getAsLong())
                            ),
                            duration.m_6881_().m_130940_(ChatFormatting.GRAY)
                    ),
                    Optional.empty(),
                    mouseX,
                    mouseY
            );
        } else {
            graphics.m_280557_(this.f_96547_, duration, mouseX, mouseY);
        }
        return true;
    }

    /**
     * Draws the transfer dialog over a dimmed terminal: panel, divider, title and close button,
     * then the source cards (two with a team, one without). The target box with suggestions or the
     * internal destination comes next, then the amount box, up to two message lines and the action
     * buttons.
     */
    private void renderTransferDialog(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        int screenX = this.f_97735_;
        int screenY = this.f_97736_;
        // Dims the whole terminal behind the dialog.
        UiTheme.fill(graphics, screenX, screenY, this.ui.width(), this.ui.height(), -737735920, 10.0F);
        TradeScreenLayout.Rect panel = this.transferUi.panel();
        int x = screenX + panel.x();
        int y = screenY + panel.y();
        if (UiTheme.rounded()) {
            UiTheme.window(graphics, x, y, panel.width(), panel.height(), CYAN);
        } else {
            frame(graphics, x, y, panel.width(), panel.height(), CYAN, -16182501);
            graphics.m_280024_(x + 1, y + 1, x + panel.width() - 1, y + panel.height() - 1, -15719891, -16182501);
        }
        graphics.m_280509_(
                x + 1,
                screenY + this.transferUi.dividerY(),
                x + panel.width() - 1,
                screenY + this.transferUi.dividerY() + 1,
                UiTheme.color(CYAN_MUTED)
        );
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("screen.valnerio.transfer.title"),
                x + panel.width() / 2,
                screenY + this.transferUi.titleY(),
                UiText.primary()
        );
        this.transferCloseButton.m_88315_(graphics, mouseX, mouseY, partialTick);

        WalletStateS2C current = this.walletState;
        boolean teamTransfers = current != null && current.team().isPresent();
        if (teamTransfers) {
            this.renderTransferSource(graphics, mouseX, mouseY, this.transferUi.sourcePersonal(),
                    WalletId.Scope.PERSONAL, current.personalBalance());
            this.renderTransferSource(graphics, mouseX, mouseY, this.transferUi.sourceTeam(), WalletId.Scope.TEAM,
                    current.team().orElseThrow().balance());
            this.transferInternalTab.m_88315_(graphics, mouseX, mouseY, partialTick);
            this.transferPlayerTab.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            this.renderTransferSource(graphics, mouseX, mouseY, this.transferUi.sourcePersonalOnly(),
                    WalletId.Scope.PERSONAL, current == null ? 0L : current.personalBalance());
            this.transferPlayerOnlyTab.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        TradeScreenLayout.Rect target = this.transferUi.targetBox();
        frame(graphics, screenX + target.x(), screenY + target.y(), target.width(), target.height(),
                this.transferRoute.playerTarget() && this.transferPlayerSearch.m_93696_()
                        ? CYAN : CYAN_MUTED, MIDNIGHT);
        if (this.transferRoute.playerTarget()) {
            this.transferPlayerSearch.m_88315_(graphics, mouseX, mouseY, partialTick);
            this.renderTransferSuggestions(graphics, mouseX, mouseY);
        } else if (current != null) {
            Component targetName = this.transferRoute.destinationScope() == WalletId.Scope.TEAM
                    ? Component.m_237113_(current.team().orElseThrow().teamName())
                    : Component.m_237115_("screen.valnerio.transfer.target.personal");
            this.renderValueRow(
                    graphics,
                    targetName.getString(),
                    CurrencyFormat.compact(this.transferDestinationBalance(current)),
                    screenX + target.x() + 6,
                    screenY + target.y() + (target.height() - this.f_96547_.f_92710_ + 1) / 2,
                    target.width() - 12,
                    UiText.primary(),
                    UiText.accent()
            );
            graphics.m_280653_(
                    this.f_96547_,
                    Component.m_237115_(this.transferRoute.internalHintKey()),
                    x + panel.width() / 2,
                    screenY + this.transferUi.suggestionRow(0).y() + 4,
                    UiText.secondary()
            );
        }

        TradeScreenLayout.Rect amount = this.transferUi.amountBox();
        // On internal routes the amount frame stops 4 pixels before the all button, matching the
        // click area.
        int amountWidth = this.transferRoute.internalTarget()
                ? this.transferUi.allButton().x() - 4 - amount.x()
                : amount.width();
        frame(graphics, screenX + amount.x(), screenY + amount.y(), amountWidth, amount.height(),
                this.transferAmount.m_93696_() ? CYAN : CYAN_MUTED, MIDNIGHT);
        graphics.m_280056_(this.f_96547_, "$", screenX + amount.x() + 6,
                screenY + amount.y() + (amount.height() - this.f_96547_.f_92710_ + 1) / 2, UiText.accent(), false);
        this.transferAmount.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (this.transferRoute.internalTarget()) {
            this.transferAllButton.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        if (!this.transferMessage.getString().isEmpty()) {
            // The message is wrapped to the panel width less 24 pixels, and at most two centred
            // lines are shown, 9 pixels apart.
            List<FormattedCharSequence> message = this.f_96547_.m_92923_(this.transferMessage, panel.width() - 24);
            for (int line = 0; line < Math.min(2, message.size()); line++) {
                FormattedCharSequence sequence = message.get(line);
                graphics.m_280649_(this.f_96547_, sequence,
                        x + (panel.width() - this.f_96547_.m_92724_(sequence)) / 2,
                        screenY + this.transferUi.messageY() + line * 9,
                        this.transferMessageRole.color(), false);
            }
        }
        this.transferCancelButton.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.transferConfirmButton.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a source card with its label and balance. Hover feedback appears only when sources can
     * be switched, that is, with a team and no transfer pending.
     */
    private void renderTransferSource(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            TradeScreenLayout.Rect rect,
            WalletId.Scope sourceScope,
            long balance
    ) {
        boolean selected = this.transferRoute.sourceScope() == sourceScope;
        boolean enabled = this.pendingTransferRequestId == 0;
        boolean canChange = this.walletState != null && this.walletState.team().isPresent();
        boolean hovered = enabled && canChange && insideLayoutRect(mouseX, mouseY, rect);
        int border = enabled && (selected || hovered) ? CYAN : CYAN_MUTED;
        int fill = selected
                ? hovered ? -15120813 : -15583936
                : hovered ? -14535616 : MIDNIGHT;
        frame(graphics, this.f_97735_ + rect.x(), this.f_97736_ + rect.y(), rect.width(), rect.height(), border,
                enabled ? fill : -15394014);
        Component label = Component.m_237115_(
                sourceScope == WalletId.Scope.PERSONAL
                        ? "screen.valnerio.transfer.source.personal"
                        : "screen.valnerio.transfer.source.team"
        );
        int labelColor = enabled ? selected ? UiText.primary() : UiText.secondary() : UiText.disabled();
        this.renderValueRow(
                graphics,
                label.getString(),
                CurrencyFormat.compact(balance),
                this.f_97735_ + rect.x() + 6,
                this.f_97736_ + rect.y() + (rect.height() - this.f_96547_.f_92710_ + 1) / 2,
                rect.width() - 12,
                labelColor,
                enabled && selected ? UiText.accent() : labelColor
        );
    }

    /**
     * Lists the suggestions, or an empty-state hint that asks for a name when the field is empty
     * and reports no results otherwise. Rows are tinted for hover and for the keyboard highlight,
     * and the chosen player's name uses the accent colour.
     */
    private void renderTransferSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (transferSuggestions.isEmpty()) { Component empty = Component.m_237115_(transferPlayerSearch.m_94155_().isEmpty() ? "screen.valnerio.transfer.choose_player" : "screen.valnerio.transfer.no_player_results");
            graphics.m_280653_(f_96547_, empty, f_97735_ + transferUi.panel().x() + transferUi.panel().width() / 2, f_97736_ + transferUi.suggestionRow(0).y() + 4, UiText.secondary()); return; }
        for (int index = 0; index < transferSuggestions.size(); index++) { OnlinePlayer player = transferSuggestions.get(index); TradeScreenLayout.Rect row = transferUi.suggestionRow(index);
            int x = f_97735_ + row.x(), y = f_97736_ + row.y(); boolean hover = isInside(mouseX, mouseY, x, y, row.width(), row.height()); boolean highlighted = index == transferSuggestionIndex;
            int fill = hover ? -14926777 : highlighted ? -15520200 : -15984608;
            frame(graphics, x, y, row.width(), row.height(), hover ? CYAN : highlighted ? CYAN_MUTED : -14272189, fill);
            int height = row.height(); int baseline = y + (height - f_96547_.f_92710_ + 1) / 2;
            graphics.m_280056_(f_96547_, player.name(), x + 6, baseline, transferSelectedPlayerId != null && transferSelectedPlayerId.equals(player.id()) ? UiText.accent() : UiText.primary(), false); }
    }

    /**
     * Background pass of the inherited draw, in the design coordinates passed down from
     * renderWorkspaceContents. It draws the shell and the inventory, status and crafting panels.
     * Then it draws either the plugin centre with its cards and slots, or the sale, catalogue and
     * order panels with their frames, slots and a scan line.
     */
    @Override protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { int x = f_97735_, y = f_97736_;
        renderShell(graphics);
        drawPanel(graphics, x, y, ui.inventoryPanel(), -13351602, -16051945); drawPanel(graphics, x, y, ui.statusPanel(), CYAN_MUTED, -16050915); renderCraftingBackground(graphics);
        if (f_97732_.isPluginCenterOpen()) { drawPanel(graphics, x, y, ui.pluginCenterPanel(), CYAN_MUTED, -16050915);
            for (int index = 0; index < PLUGIN_NAMES.size(); index++) { TradeScreenLayout.Rect card = ui.pluginCard(index); boolean hot = card.contains(mouseX - x, mouseY - y);
                drawPanel(graphics, x, y, card, selectedPlugin == index ? CYAN : CYAN_MUTED, selectedPlugin == index ? -15583936 : hot ? GRAPHITE_RAISED : MIDNIGHT);
                // Card 2's upgrade slot is drawn only on a console menu.
                if (index != 2 || f_97732_.isConsole()) { TradeScreenLayout.Rect slot = ui.pluginUpgradeSlot(index); drawSlot(graphics, x + slot.x(), y + slot.y(), CYAN); } }
            renderInventorySlotBackgrounds(graphics); return; }
        drawPanel(graphics, x, y, ui.sellPanel(), CYAN_MUTED, -16050915); drawPanel(graphics, x, y, ui.catalogPanel(), CYAN_MUTED, -16181986); drawPanel(graphics, x, y, ui.orderPanel(), CYAN_MUTED, -16050915);
        TradeScreenLayout.Rect searchBounds = ui.searchBox();
        if (UiTheme.rounded()) UiTheme.frame(graphics, x + searchBounds.x() - 2, y + searchBounds.y() - 2, searchBounds.width() + 4, searchBounds.height() + 4, search.m_93696_() ? CYAN : CYAN_MUTED, MIDNIGHT, 6.0F);
        else { graphics.m_280509_(x + searchBounds.x() - 2, y + searchBounds.y() - 2, x + searchBounds.right() + 2, y + searchBounds.bottom() + 2, UiTheme.color(-14405061)); graphics.m_280509_(x + searchBounds.x() - 1, y + searchBounds.y() - 1, x + searchBounds.right() + 1, y + searchBounds.bottom() + 1, UiTheme.color(MIDNIGHT)); graphics.m_280509_(x + searchBounds.x() - 1, y + searchBounds.bottom(), x + searchBounds.right() + 1, y + searchBounds.bottom() + 1, UiTheme.color(CYAN_MUTED)); }
        TradeScreenLayout.Rect quantityBounds = ui.customQuantityBox();
        int quantityFrame = customQuantitySelected ? CYAN : CYAN_MUTED;
        frame(graphics, x + quantityBounds.x(), y + quantityBounds.y(), quantityBounds.width(), quantityBounds.height(), quantityFrame, MIDNIGHT);
        for (int index = 0; index < f_97732_.saleSlotCount(); index++) drawSlot(graphics, x + f_97732_.layout().saleSlotX(index), y + f_97732_.layout().saleSlotY(index), AMBER);
        // The scan line moves one pixel every 55 ms and wraps at scanHeight; it only shows when at
        // least one entry is listed.
        renderInventorySlotBackgrounds(graphics); if (!filtered.isEmpty()) { int scan = (int) ((System.currentTimeMillis() / 55L) % ui.scanHeight()); graphics.m_280509_(x + ui.scanX(), y + ui.scanY() + scan, x + ui.scanX() + ui.scanWidth(), y + ui.scanY() + scan + 1, UiTheme.color(404543464)); }
    }

    /**
     * Three rows of nine inventory slots, then the hotbar row at its own y.
     */
    private void renderInventorySlotBackgrounds(GuiGraphics graphics) {
        int x = f_97735_, y = f_97736_;
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) drawSlot(graphics, x + f_97732_.layout().inventoryX() + column * TradeLayout.SLOT_STEP, y + f_97732_.layout().inventoryY() + row * TradeLayout.SLOT_STEP, -13351602);
        for (int column = 0; column < 9; column++) drawSlot(graphics, x + f_97732_.layout().inventoryX() + column * TradeLayout.SLOT_STEP, y + f_97732_.layout().hotbarY(), CYAN_MUTED);
    }

    /**
     * Crafting panel background: the furnace layout when tool 1 is selected and installed;
     * otherwise the 3×3 grid, result slot and arrow when crafting is installed; otherwise just the
     * panel.
     */
    private void renderCraftingBackground(GuiGraphics graphics) { drawPanel(graphics, f_97735_, f_97736_, ui.craftingPanel(), CYAN_MUTED, -16050915);
        if (f_97732_.selectedTool() == 1 && f_97732_.hasFurnaceUpgrade()) { renderFurnaceBackground(graphics); return; } if (!f_97732_.hasCraftingUpgrade()) return; for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
            TradeScreenLayout.Rect slot = ui.craftingInputSlot(row, column);
            drawSlot(graphics, f_97735_ + slot.x(), f_97736_ + slot.y(), -13351602);
        }
        TradeScreenLayout.Rect result = ui.craftingResultSlot(); drawSlot(graphics, f_97735_ + result.x(), f_97736_ + result.y(), CYAN_MUTED);
        NavigationIcon.DOWN.draw(graphics, f_97735_ + result.x() + result.width() / 2.0F, f_97736_ + result.y() - 4.5F, ARROW_COLOR);
    }

    /**
     * Furnace slots, a 9-row arrow filled from the left by cook progress, and a burn gauge filled
     * from the bottom. A lit progress of 0.5 fills ceil(4.5) = 5 of its 9 pixels.
     */
    private void renderFurnaceBackground(GuiGraphics graphics) {
        for (TradeScreenLayout.Rect slot : List.of(ui.furnaceInputSlot(), ui.furnaceFuelSlot(), ui.furnaceResultSlot())) drawSlot(graphics, f_97735_ + slot.x(), f_97736_ + slot.y(), CYAN_MUTED);
        int arrowX = f_97735_ + 47, arrowY = f_97736_ + 279; int progress = furnaceArrowProgressPixels(f_97732_.furnaceCookProgress());
        for (int row = 0; row < 9; row++) { TradeScreenLayout.Rect strip = furnaceArrowRow(row);
            graphics.m_280509_(arrowX + strip.x(), arrowY + row, arrowX + strip.right(), arrowY + row + 1, UiTheme.color(ARROW_COLOR));
            int filledRight = Math.min(strip.right(), progress);
            // Each arrow row fills up to the progress pixel but never past its own right edge.
            if (filledRight > strip.x()) graphics.m_280509_(arrowX + strip.x(), arrowY + row, arrowX + filledRight, arrowY + row + 1, UiTheme.color(CYAN)); }
        int burn = Mth.m_14167_(Mth.m_14036_(f_97732_.furnaceLitProgress(), 0.0F, 1.0F) * 9.0F);
        UiTheme.frame(graphics, f_97735_ + 31, f_97736_ + 278, 8, 11, CYAN_MUTED, GRAPHITE, 1.5F);
        if (burn > 0) graphics.m_280509_(f_97735_ + 32, f_97736_ + 288 - burn, f_97735_ + 38, f_97736_ + 288, UiTheme.color(AMBER));
    }

    // One row of the progress arrow: the three middle rows form the shaft from x 0, the others only the narrowing head.
    static TradeScreenLayout.Rect furnaceArrowRow(int row) { int distance = Math.abs(row - 4); int start = distance <= 1 ? 0 : 9; return new TradeScreenLayout.Rect(start, row, 14 - distance - start, 1); }
    /**
     * Cook progress in arrow pixels, clamped to 0..1 and rounded up: 0.3 gives ceil(4.2) = 5, and
     * 1.5 gives 14.
     */
    static int furnaceArrowProgressPixels(float progress) { return Mth.m_14167_(Mth.m_14036_(progress, 0.0F, 1.0F) * 14.0F); }

    /**
     * The full-window background is only drawn in fullscreen mode.
     */
    private void renderFullscreenBackground(GuiGraphics graphics) { if (fullscreen) UiTheme.background(graphics, 0, 0, f_96543_, f_96544_); }

    /**
     * Draws the window frame (skipped in fullscreen), the header band, the header divider, the
     * transfer separators and the wallet chip backgrounds.
     */
    private void renderShell(GuiGraphics graphics) {
        int x = f_97735_, y = f_97736_;
        if (!fullscreen) UiTheme.window(graphics, x, y, ui.width(), ui.height(), CYAN_MUTED);
        TradeScreenLayout.Rect band = ui.headerBand();
        if (UiTheme.rounded()) UiTheme.fill(graphics, x + band.x(), y + band.y(), band.width(), band.height(), -15721692, 6.0F);
        else { graphics.m_280509_(x + 1, y + band.y(), x + ui.width() - 1, y + band.bottom(), UiTheme.color(-15721692));
            graphics.m_280509_(x + 1, y + band.bottom() - 1, x + ui.width() - 1, y + band.bottom(), UiTheme.color(CYAN_MUTED)); }
        TradeScreenLayout.Rect divider = ui.headerDivider(); graphics.m_280509_(x + divider.x(), y + divider.y(), x + divider.right(), y + divider.bottom(), UiTheme.color(-13351602));
        for (TradeScreenLayout.Rect separator : header.transferSeparators()) graphics.m_280509_(x + separator.x(), y + separator.y(), x + separator.right(), y + separator.bottom(), UiTheme.color(-2144058034));
        renderWalletBackgrounds(graphics, x, y);
    }

    /**
     * The personal chip is always drawn, the team chip only with a team; the active chip is
     * highlighted.
     */
    private void renderWalletBackgrounds(GuiGraphics graphics, int originX, int originY) {
        WalletStateS2C current = walletState; boolean hasTeam = current != null && current.team().isPresent();
        drawWalletBackground(graphics, originX, originY, walletBounds(hasTeam, WalletId.Scope.PERSONAL), current != null && current.activeScope() == WalletId.Scope.PERSONAL);
        if (hasTeam) drawWalletBackground(graphics, originX, originY, walletBounds(hasTeam, WalletId.Scope.TEAM), current.activeScope() == WalletId.Scope.TEAM);
    }

    /**
     * Rounded themes draw a frame inset by 2. Square themes draw a fill, a left accent line and,
     * for the active chip, an underline.
     */
    private static void drawWalletBackground(GuiGraphics graphics, int originX, int originY, TradeScreenLayout.Rect bounds, boolean active) {
        int x = originX + bounds.x(), y = originY + bounds.y();
        if (UiTheme.rounded()) UiTheme.frame(graphics, x + 2, y, bounds.width() - 4, bounds.height(), -13351602, active ? -15455435 : -15721692, 6.0F);
        else { graphics.m_280509_(x, y, x + bounds.width(), y + bounds.height() - 2, UiTheme.color(active ? -15455435 : -15721692));
            graphics.m_280509_(x, y + 3, x + 1, y + bounds.height() - 3, UiTheme.color(CYAN_MUTED));
            if (active) graphics.m_280509_(x, y + bounds.height() - 2, x + bounds.width(), y + bounds.height(), UiTheme.color(CYAN)); }
    }

    private void renderWalletLabels(GuiGraphics graphics, boolean hasTeam) {
        renderWalletLabel(graphics, walletBounds(hasTeam, WalletId.Scope.PERSONAL), WalletId.Scope.PERSONAL);
        if (hasTeam) renderWalletLabel(graphics, walletBounds(hasTeam, WalletId.Scope.TEAM), WalletId.Scope.TEAM);
    }

    /**
     * Chip bounds are fitted to the widths of label and amount. With a team, the personal chip
     * sits 6 pixels left of the fitted team chip: a team chip at x 200 and a personal chip 80 wide
     * put the personal chip at x 114.
     */
    private TradeScreenLayout.Rect walletBounds(boolean hasTeam, WalletId.Scope scope) {
        TradeScreenLayout.Rect slot = scope == WalletId.Scope.TEAM ? header.teamWallet() : header.personalWallet(hasTeam);
        TradeScreenLayout.Rect bounds = TradeScreenLayout.fitWallet(slot, f_96547_.m_92852_(walletLabel(scope)), f_96547_.m_92895_(walletAmount(scope)));
        if (hasTeam && scope == WalletId.Scope.PERSONAL) { TradeScreenLayout.Rect team = walletBounds(true, WalletId.Scope.TEAM);
            return new TradeScreenLayout.Rect(team.x() - 6 - bounds.width(), bounds.y(), bounds.width(), bounds.height()); }
        return bounds;
    }

    private static Component walletLabel(WalletId.Scope scope) { return Component.m_237115_(scope == WalletId.Scope.PERSONAL ? "screen.valnerio.wallet.personal" : "screen.valnerio.wallet.team"); }
    /**
     * Shows the unknown marker without wallet data or when the team is missing.
     */
    private String walletAmount(WalletId.Scope scope) { WalletStateS2C current = walletState; if (current == null || scope == WalletId.Scope.TEAM && current.team().isEmpty()) return CurrencyFormat.unknown();
        return CurrencyFormat.compact(scope == WalletId.Scope.PERSONAL ? current.personalBalance() : current.team().orElseThrow().balance()); }

    /**
     * Draws a chip's label, shortened to fit beside the amount within 12 pixels of padding, and
     * centred vertically by a CenteredLabel kept per scope.
     */
    private void renderWalletLabel(GuiGraphics graphics, TradeScreenLayout.Rect bounds, WalletId.Scope scope) {
        boolean active = walletState != null && walletState.activeScope() == scope; int padding = 12;
        String amount = walletAmount(scope); String label = labelBesideValue(walletLabel(scope).getString(), amount, bounds.width() - padding * 2, f_96547_.m_92865_());
        float textY = bounds.y() + walletText.computeIfAbsent(scope, ignored -> new CenteredLabel()).y(f_96547_, label + " " + amount, bounds.height());
        graphics.m_280168_().m_85836_();
        try { graphics.m_280168_().m_252880_(0.0F, textY, 0.0F);
            renderValueRow(graphics, label, amount, bounds.x() + padding, 0, bounds.width() - padding * 2, active ? UiText.primary() : UiText.secondary(), active ? UiText.accent() : UiText.secondary());
        } finally { graphics.m_280168_().m_85849_(); }
    }

    /**
     * Label pass of the inherited draw, in layout coordinates without the origin offset. The
     * plugin centre draws only its own labels. Otherwise the sell heading, catalogue count, scaled
     * page label, order heading and sale estimate follow.
     */
    @Override protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) { renderTopLabels(graphics); renderLowerPanelLabels(graphics);
        if (f_97732_.isPluginCenterOpen()) { renderPluginCenterLabels(graphics); return; }
        // The longer sell heading is used only if it fits; with batch selling installed, 18 pixels
        // are kept free for the details button.
        Component sellDock = Component.m_237115_("screen.valnerio.sell_dock"); int sellLabelWidth = ui.sellPanel().width() - ui.panelInset() * 2 - (f_97732_.hasBatchSellingUpgrade() ? 18 : 0); Component sellHeading = f_96547_.m_92852_(sellDock) <= sellLabelWidth ? sellDock : Component.m_237115_("screen.valnerio.sell");
        graphics.m_280614_(f_96547_, sellHeading, ui.sellLabelX(), ui.mainLabelY(), UiTheme.color(AMBER), false);
        int catalogSize = snapshot == null ? 0 : snapshot.entries().size(); graphics.m_280614_(f_96547_, Component.m_237110_("screen.valnerio.catalog_count", catalogSize), ui.catalogLabelX(), ui.mainLabelY(), UiText.accent(), false);
        // The page label is scaled by pageLabelScale according to its width and centred in its
        // bounds.
        String page = Component.m_237110_("screen.valnerio.page", currentPage + 1, pageCount()).getString(); TradeScreenLayout.Rect pageBounds = ui.pageLabelBounds(); int pageWidth = f_96547_.m_92895_(page); float pageScale = ui.pageLabelScale(pageWidth);
        graphics.m_280168_().m_85836_();
        try { graphics.m_280168_().m_252880_(pageBounds.x() + (pageBounds.width() - pageWidth * pageScale) / 2.0F, pageBounds.y() + pageLabel.y(f_96547_, page, pageBounds.height() / pageScale) * pageScale, 0.0F); graphics.m_280168_().m_85841_(pageScale, pageScale, 1.0F); graphics.m_280056_(f_96547_, page, 0, 0, UiText.secondary(), false); }
        finally { graphics.m_280168_().m_85849_(); }
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.order"), ui.orderLabelX(), ui.mainLabelY(), UiText.accent(), false);
        renderSaleEstimate(graphics);
    }

    /**
     * Draws the inventory title and the status heading, the tool title when the selector is
     * hidden, and an install hint when no tool upgrade is present. The market limits and up to
     * statusMaxLines lines of status text follow.
     */
    private void renderLowerPanelLabels(GuiGraphics graphics) { CatalogSnapshot current = snapshot; graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, UiText.secondary(), false);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.status"), ui.statusLabelX(), ui.statusLabelY(), UiText.accent(), false);
        TradeScreenLayout.Rect crafting = ui.craftingPanel();
        if (!toolSelectorButton.f_93624_) { String key = f_97732_.selectedTool() == 1 && f_97732_.hasFurnaceUpgrade() ? "screen.valnerio.plugins.furnace" : f_97732_.hasCraftingUpgrade() ? "screen.valnerio.plugins.crafting" : "screen.valnerio.tool.title";
            graphics.m_280653_(f_96547_, Component.m_237115_(key), crafting.x() + crafting.width() / 2, ui.toolSelector().y() + 4, UiText.accent()); }
        if (!f_97732_.hasCraftingUpgrade() && !f_97732_.hasFurnaceUpgrade()) graphics.m_280554_(f_96547_, Component.m_237115_("screen.valnerio.tool.install_hint"), crafting.x() + 8, crafting.y() + 31, crafting.width() - 16, UiText.secondary());
        renderMarketLimits(graphics);
        // Before the first catalogue arrives, an empty status is replaced by a connecting message.
        Component feedback = current == null && status.getString().isEmpty() ? Component.m_237115_("screen.valnerio.connecting") : status;
        List<FormattedCharSequence> lines = f_96547_.m_92923_(feedback, ui.statusTextWidth());
        for (int line = 0; line < Math.min(ui.statusMaxLines(), lines.size()); line++) graphics.m_280649_(f_96547_, lines.get(line), ui.statusTextX(), ui.statusTextY() + line * ui.statusLineHeight(), statusRole.color(), false);
    }

    /**
     * Plugin centre labels: a title, then each card's name and status, which is empty, installed,
     * or, for card 2 off a console, unavailable. For a selected card 2, a line describes the
     * current binding.
     */
    private void renderPluginCenterLabels(GuiGraphics graphics) {
        String title = Component.m_237115_("screen.valnerio.plugins.title").getString();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(24, ui.pluginBackButton().y() + pluginTitleLabel.y(f_96547_, title, ui.pluginBackButton().height()), 0);
        graphics.m_280056_(f_96547_, title, 0, 0, UiText.accent(), false);
        graphics.m_280168_().m_85849_();
        // The order matches PLUGIN_NAMES.
        boolean[] installed = {f_97732_.hasCraftingUpgrade(), f_97732_.hasFurnaceUpgrade(), f_97732_.hasPipeUpgrade(), f_97732_.hasBatchSellingUpgrade()};
        for (int index = 0; index < PLUGIN_NAMES.size(); index++) {
            TradeScreenLayout.Rect card = ui.pluginCard(index);
            int textX = card.x() + 32, textWidth = card.width() - 38;
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_("screen.valnerio.plugins." + PLUGIN_NAMES.get(index)).getString(), textWidth), textX, card.y() + 12, UiText.primary(), false);
            String statusKey = index == 2 && !f_97732_.isConsole() ? "unavailable" : installed[index] ? "installed" : "empty";
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237115_("screen.valnerio.plugins." + statusKey).getString(), textWidth), textX, card.y() + 28, installed[index] ? UiText.accent() : UiText.secondary(), false);
        }
        if (selectedPlugin != 2) return;
        Component detail = !f_97732_.isConsole() ? Component.m_237115_("screen.valnerio.plugins.console_only") :
            !f_97732_.hasPipeUpgrade() ? Component.m_237115_("screen.valnerio.plugins.empty") :
                Component.m_237110_("screen.valnerio.plugins.binding", Component.m_237115_("screen.valnerio.plugins." + (f_97732_.automationBindingKind() == 2 ? "bind_team" : f_97732_.automationBindingKind() == 1 ? "bind_personal" : "binding_none")));
        Component binding = Component.m_237115_("screen.valnerio.plugins.pipe").m_130946_(" · ").m_7220_(detail);
        String shown = f_96547_.m_92834_(binding.getString(), ui.pluginPersonalButton().x() - 36);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(24, ui.pluginPersonalButton().y() + pluginBindingLabel.y(f_96547_, shown, ui.pluginPersonalButton().height()), 0);
        graphics.m_280056_(f_96547_, shown, 0, 0, UiText.secondary(), false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws the brand text, cut to the room left of the first wallet chip (its x minus 22, never
     * below 0), followed by the wallet labels.
     */
    private void renderTopLabels(GuiGraphics graphics) {
        boolean hasTeam = walletState != null && walletState.team().isPresent();
        var firstWallet = walletBounds(hasTeam, WalletId.Scope.PERSONAL);
        String brand = f_96547_.m_92834_(Component.m_237115_("screen.valnerio.header").getString(), Math.max(0, firstWallet.x() - 22));
        var band = ui.headerBand();
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_252880_(14, band.y() + brandLabel.y(f_96547_, brand, band.height()), 0);
            graphics.m_280056_(f_96547_, brand, 0, 0, UiText.primary(), false);
        } finally {
            graphics.m_280168_().m_85849_();
        }
        renderWalletLabels(graphics, hasTeam);
    }

    /**
     * Shows the sale total; without batch selling it also shows the per-item or average value from
     * the first line. Nothing is drawn when the sale slots are empty.
     */
    private void renderSaleEstimate(GuiGraphics graphics) {
        SaleEstimate sale = saleEstimate();
        if (sale.lines().isEmpty()) {
            return;
        }
        boolean batch = f_97732_.hasBatchSellingUpgrade();
        int center = ui.sellPanel().x() + ui.sellPanel().width() / 2, width = ui.sellPanel().width() - ui.panelInset() * 2;
        String value = sale.total().isPresent()
            ? CurrencyFormat.fit(sale.total().getAsLong(), width, f_96547_::m_92895_)
            : CurrencyFormat.unknown();
        graphics.m_280653_(f_96547_, Component.m_237115_(batch ? "screen.valnerio.sale.total" : "screen.valnerio.estimate"), center, ui.saleEstimateLabelY(batch), UiText.secondary());
        graphics.m_280137_(f_96547_, value, center, ui.saleEstimateValueY(batch), AMBER);
        if (!batch) {
            graphics.m_280653_(f_96547_, Component.m_237115_(PersonalMarketCache.enabled() ? "screen.valnerio.quote.average" : "screen.valnerio.quote.per_item"), center, ui.saleUnitY(), UiText.secondary());
            SaleDetailsPanel.Line line = sale.lines().get(0);
            // The ≈ prefix marks an average from the personal market, and its width is taken off
            // the available width.
            String average = line.total().isPresent()
                ? (PersonalMarketCache.enabled() ? "≈" : "") + CurrencyFormat.fit(line.average(), width - f_96547_.m_92895_("≈"), f_96547_::m_92895_)
                : CurrencyFormat.unknown();
            graphics.m_280137_(f_96547_, average, center, ui.saleUnitValueY(), UiText.primary());
        }
        renderWalletRoute(graphics, ui.sellLabelX(), ui.saleWalletY(), width, true);
    }

    /**
     * Shows a countdown and progress bar while a timed trade is pending, and the remaining daily
     * quota when either limit is set.
     */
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
            if (seconds > 0) renderStatusValue(graphics, "screen.valnerio.trade.remaining", String.format(Locale.ROOT, "%.1fs", seconds), ui.statusTextY() + ui.statusLineHeight());
            else graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.trade.awaiting_confirmation"), x, ui.statusTextY() + ui.statusLineHeight(), UiText.secondary(), false);
            // Progress is the elapsed share of the duration: with 100 ticks (5 seconds) and 2
            // seconds left, the bar is 1 - 2 / 5 = 0.6 full.
            int barY = ui.statusTextY() + 32; double progress = 1 - seconds / (rules.durationTicks() / 20.0);
            graphics.m_280509_(x, barY, right, barY + 3, UiTheme.color(CYAN_MUTED));
            graphics.m_280509_(x, barY, x + (int)(ui.statusTextWidth() * progress), barY + 3, UiTheme.color(CYAN));
        }
        if (rules.dailyOrderLimit() == 0 && rules.dailyAmountLimit() == 0) {
            return;
        }
        int y = ui.statusQuotaValueY();
        graphics.m_280509_(x, ui.statusQuotaDividerY(), right, ui.statusQuotaDividerY() + 1, UiTheme.color(CYAN_MUTED));
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.trade.daily_quota"), x, ui.statusQuotaTitleY(), UiText.secondary(), false);
        if (rules.dailyOrderLimit() > 0) {
            // Remaining orders never go below 0, and a count wider than half the text width is
            // shortened with compactCount.
            long left = Math.max(0, rules.dailyOrderLimit() - state.usedOrders());
            String count = Long.toString(left);
            if (f_96547_.m_92895_(count) > ui.statusTextWidth() / 2) count = CurrencyFormat.compactCount(left);
            renderStatusValue(graphics, "screen.valnerio.trade.orders_left", count, y);
        }
        if (rules.dailyAmountLimit() > 0) {
            long left = Math.max(0, rules.dailyAmountLimit() - state.usedAmount());
            renderStatusValue(graphics, "screen.valnerio.trade.amount_left", CurrencyFormat.compact(left), y);
        }
    }
    /**
     * Draws a row in the status area with a translated label and an accent-coloured value.
     */
    private void renderStatusValue(GuiGraphics graphics, String key, String value, int y) {
        renderValueRow(graphics, Component.m_237115_(key).getString(), value, ui.statusTextX(), y, ui.statusTextWidth(), UiText.secondary(), UiText.accent());
    }

    /**
     * Draws the cards of the current page. The entry index minus the page start gives the slot,
     * with column = slot % columns and row = slot / columns, so with 4 columns slot 5 is column 1,
     * row 1. The selected card gets the amber border and a hovered one the cyan border.
     */
    private void renderCatalogCards(GuiGraphics graphics, int mouseX, int mouseY) {
        int start = currentPage * ui.visibleCards();
        int stop = Math.min(filtered.size(), start + ui.visibleCards());
        for (int index = start; index < stop; index++) {
            int visible = index - start;
            int cardX = f_97735_ + ui.catalogX() + (visible % ui.columns()) * ui.cardStepX();
            int cardY = f_97736_ + ui.catalogY() + (visible / ui.columns()) * ui.cardStepY();
            var entry = filtered.get(index);
            boolean chosen = selected != null && selected.itemId().equals(entry.itemId());
            boolean hover = isInside(mouseX, mouseY, cardX, cardY, ui.cardWidth(), ui.cardHeight());
            int border = chosen ? AMBER : hover ? CYAN : -13614002;
            UiTheme.frame(graphics, cardX, cardY, ui.cardWidth(), ui.cardHeight(), border, chosen ? -14866896 : GRAPHITE_RAISED, 1.5f);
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
        // With no matches, an empty catalogue shows a title and up to three hint lines; otherwise
        // a single no-results line is shown.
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

    /**
     * Order panel: the selected item with its truncated name, a unit price, the total and the
     * paying wallet. With the personal market enabled, the unit price is an approximate average
     * derived from the total; otherwise it is the listed buy price.
     */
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
        String unitPrice = total.isEmpty()
            ? CurrencyFormat.unknown()
            : PersonalMarketCache.enabled()
                ? "≈" + CurrencyFormat.fit(averagePrice(total.getAsLong(), quantity), ui.orderContentWidth() / 2 - f_96547_.m_92895_("≈"), f_96547_::m_92895_)
                : quoteAmount(choice.buyPrice(), ui.orderContentWidth() / 2, f_96547_::m_92895_);
        renderQuoteRow(graphics, PersonalMarketCache.enabled() ? "screen.valnerio.quote.average" : "screen.valnerio.quote.buy", unitPrice, ui.orderPriceLabelY());
        // An unknown total is passed as 0, which quoteAmount shows as unknown.
        renderQuoteRow(graphics, "screen.valnerio.quote.total", total.orElse(0L), ui.orderTotalY());
        graphics.m_280168_().m_85836_();
        // renderWalletRoute gets layout coordinates here, so the pose is shifted by the origin.
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        renderWalletRoute(graphics, ui.orderContentX(), ui.orderWalletY(), ui.orderContentWidth(), false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Names the active wallet, or shows a dash without wallet data; incoming selects the credit
     * label for sales and otherwise the pay label.
     */
    private void renderWalletRoute(GuiGraphics graphics, int x, int y, int width, boolean incoming) {
        Component label = Component.m_237115_(incoming ? "screen.valnerio.quote.credit_wallet" : "screen.valnerio.quote.pay_wallet");
        String wallet = walletState == null ? "—" : Component.m_237115_(walletState.activeScope() == WalletId.Scope.TEAM ? "screen.valnerio.wallet.team" : "screen.valnerio.wallet.personal").getString();
        renderValueRow(graphics, label.getString(), wallet, x, y, width, UiText.secondary(), UiText.accent());
    }

    /**
     * Seconds left in a pending timed trade; empty when nothing is pending, no start time is set
     * or the trade is instant. With 100 ticks started 2000 ms ago the result is 5 - 2 = 3.0; after
     * 6 seconds it stays at 0.
     */
    static OptionalDouble remainingTradeSeconds(boolean pending, long started, int durationTicks, long now) {
        if (!pending || started <= 0L || durationTicks <= 0) {
            return OptionalDouble.empty();
        }
        // 20 ticks per second; elapsed time is in milliseconds
        return OptionalDouble.of(Math.max(0, durationTicks / 20.0 - Math.max(0, now - started) / 1000.0));
    }

    /**
     * quoteAmount shows non-positive amounts as unknown.
     */
    private void renderQuoteRow(GuiGraphics graphics, String key, long amount, int y) {
        renderQuoteRow(graphics, key, quoteAmount(amount, ui.orderContentWidth() / 2, f_96547_::m_92895_), y);
    }

    private void renderQuoteRow(GuiGraphics graphics, String key, String price, int y) {
        int x = f_97735_ + ui.orderContentX();
        renderValueRow(graphics, Component.m_237115_(key).getString(), price, x, f_97736_ + y, ui.orderContentWidth(), UiText.secondary(), UiText.accent());
    }

    /**
     * Label at the left, shortened if needed; value right-aligned at x + width.
     */
    private void renderValueRow(GuiGraphics graphics, String label, String value, int x, int y, int width, int labelColor, int valueColor) {
        graphics.m_280056_(f_96547_, labelBesideValue(label, value, width, f_96547_.m_92865_()), x, y, labelColor, false);
        graphics.m_280056_(f_96547_, value, x + width - f_96547_.m_92895_(value), y, valueColor, false);
    }

    // Shortens the label with an ellipsis so it fits to the left of the value
    static String labelBesideValue(String label, String value, int width, StringSplitter splitter) {
        // The label gets the width minus the value and a 4-pixel gap. In 100 pixels with a
        // 30-pixel value that leaves 66, so an 80-pixel label is cut to 66 minus the ellipsis and
        // ends in "…". If not even the ellipsis fits, the label is dropped.
        int labelWidth = Math.max(0, width - Mth.m_14167_(splitter.m_92353_(value)) - 4);
        if (splitter.m_92353_(label) <= labelWidth) {
            return label;
        }
        int ellipsisWidth = Mth.m_14167_(splitter.m_92353_("…"));
        return labelWidth < ellipsisWidth ? "" : splitter.m_92410_(label, labelWidth - ellipsisWidth, Style.f_131099_) + "…";
    }

    /**
     * Unknown for zero or negative amounts; otherwise the amount formatted to fit maxWidth.
     */
    static String quoteAmount(long amount, int maxWidth, ToIntFunction<String> textWidth) {
        if (amount <= 0) {
            return CurrencyFormat.unknown();
        }
        return CurrencyFormat.fit(amount, maxWidth, textWidth);
    }

    /**
     * Item tooltip for the card under the mouse, if there is one.
     */
    private void renderCatalogTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        int index = cardIndexAt(designMouseX, designMouseY);
        if (index < 0 || index >= filtered.size()) {
            return;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(filtered.get(index).itemId());
        graphics.m_280153_(f_96547_, new ItemStack(item), screenMouseX, screenMouseY);
    }

    /**
     * A header button gets a tooltip only when its label is clipped and the button is hovered or
     * focused.
     */
    private boolean renderHeaderActionTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int mouseX, int mouseY) {
        List<TerminalActionButton> actions = new ArrayList<>(shortcutButtons.values());
        actions.add(pluginCenterButton);
        actions.add(historyButton);
        actions.add(transferButton);
        for (TerminalActionButton action : actions) {
            if (action.f_93624_ && action.labelClipped() && (action.m_5953_(designMouseX, designMouseY) || action.m_93696_())) {
                graphics.m_280557_(f_96547_, action.m_6035_(), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Wallet chip tooltip showing the wallet name and the exact balance.
     */
    private boolean renderWalletTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        WalletStateS2C current = walletState;
        if (current == null) {
            return false;
        }
        boolean hasTeam = current.team().isPresent();
        WalletId.Scope scope = walletScopeAt(designMouseX, designMouseY);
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

    /**
     * Sort tooltip: the mode name, the current direction, and whether a click will toggle or
     * select.
     */
    private boolean renderSortTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        for (CatalogSort mode : CatalogSort.values()) {
            TerminalIconButton button = sortButtons.get(mode);
            if (button == null || !isInside(designMouseX, designMouseY, button.m_252754_(), button.m_252907_(), button.m_5711_(), button.m_93694_())) {
                continue;
            }
            String actionKey = sortMode == mode ? "tooltip.valnerio.sort.toggle" : "tooltip.valnerio.sort.select";
            graphics.m_280677_(f_96547_, List.of(Component.m_237115_(mode.labelKey()).m_130940_(ChatFormatting.AQUA),
                    Component.m_237115_(mode.tooltipKey(sortAscending)).m_130940_(ChatFormatting.GRAY),
                    Component.m_237115_(actionKey).m_130940_(ChatFormatting.DARK_GRAY)), Optional.empty(), screenMouseX, screenMouseY);
            return true;
        }
        return false;
    }

    /**
     * Hint for the custom quantity field, hidden while the field is focused.
     */
    private boolean renderCustomQuantityTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        TradeScreenLayout.Rect bounds = ui.customQuantityBox();
        if (customQuantity.m_93696_() || !isInside(designMouseX, designMouseY, f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(), bounds.height())) {
            return false;
        }
        graphics.m_280557_(f_96547_, Component.m_237115_("screen.valnerio.custom_quantity"), screenMouseX, screenMouseY);
        return true;
    }

    /**
     * Converts a point to an absolute card index on the current page, or -1 outside the grid or in
     * the gaps between cards. With a step of 22 and a card width of 20, relative x 21 falls in the
     * gap, while x 23 is column 1.
     */
    private int cardIndexAt(double mouseX, double mouseY) {
        int relativeX = (int) mouseX - (f_97735_ + ui.catalogX());
        int relativeY = (int) mouseY - (f_97736_ + ui.catalogY());
        if (relativeX < 0 || relativeY < 0) {
            return -1;
        }
        int column = relativeX / ui.cardStepX();
        int row = relativeY / ui.cardStepY();
        if (column >= ui.columns() || row >= ui.visibleRows()
                || relativeX % ui.cardStepX() >= ui.cardWidth()
                || relativeY % ui.cardStepY() >= ui.cardHeight()) {
            return -1;
        }
        // The result can run past the end of the list, so callers compare it with filtered.size().
        return currentPage * ui.visibleCards() + row * ui.columns() + column;
    }

    /**
     * Status-line text for a receipt: on success, completion with the count and exact total; for
     * known failures, a specific message; for any status not listed, a generic failure message.
     */
    static Component receiptMessage(TradeReceiptS2C receipt) {
        if (receipt.successful()) {
            String key = receipt.kind() == TradeKind.SELL
                    ? "screen.valnerio.trade.sale_complete"
                    : "screen.valnerio.trade.purchase_complete";
            return Component.m_237110_(key, new Object[]{receipt.count(), CurrencyFormat.exact(receipt.total())});
        }
        return switch (receipt.status()) {
            case INVALID_SESSION -> Component.m_237115_("message.valnerio.access_denied");
            case ITEM_NOT_TRADED -> Component.m_237115_("message.valnerio.unpriced");
            case ITEM_NOT_UNLOCKED -> Component.m_237115_("message.valnerio.not_unlocked");
            case STALE_CATALOG, STALE_QUOTE -> Component.m_237115_("message.valnerio.stale_quote");
            case STALE_WALLET -> Component.m_237115_("message.valnerio.stale_wallet");
            case INSUFFICIENT_BALANCE -> Component.m_237110_("message.valnerio.insufficient_balance",
                    new Object[]{CurrencyFormat.exact(receipt.total()), CurrencyFormat.exact(receipt.balance())});
            case INVENTORY_FULL -> Component.m_237115_("message.valnerio.inventory_full");
            case EMPTY_SALE_TRAY -> Component.m_237115_("message.valnerio.empty_sale_tray");
            case UNSUPPORTED_ITEM_STATE -> Component.m_237115_("message.valnerio.unsupported_item_state");
            case NO_SALE_VALUE -> Component.m_237115_("message.valnerio.no_sale_value");
            case BALANCE_LIMIT -> Component.m_237115_("message.valnerio.balance_limit");
            case PENDING -> Component.m_237115_(receipt.kind() == TradeKind.SELL
                    ? "screen.valnerio.trade.processing_sell"
                    : "screen.valnerio.trade.processing_buy");
            case CANCELLED -> Component.m_237115_("screen.valnerio.trade.cancelled");
            case BUSY -> Component.m_237115_("screen.valnerio.trade.busy");
            case SELLING_DISABLED -> Component.m_237115_("screen.valnerio.trade.selling_disabled");
            case DAILY_ORDER_LIMIT -> Component.m_237115_("screen.valnerio.trade.order_limit");
            case DAILY_AMOUNT_LIMIT -> Component.m_237115_("screen.valnerio.trade.amount_limit");
            case STALE_RULES -> Component.m_237115_("screen.valnerio.trade.stale_rules");
            default -> Component.m_237115_("message.valnerio.transaction_failed");
        };
    }

    private static void frame(GuiGraphics graphics, int x, int y, int width, int height, int border, int fill) {
        UiTheme.frame(graphics, x, y, width, height, border, fill);
    }

    private static void drawPanel(GuiGraphics graphics, int originX, int originY, TradeScreenLayout.Rect panel,
            int border, int fill) {
        frame(graphics, originX + panel.x(), originY + panel.y(), panel.width(), panel.height(), border, fill);
    }

    /**
     * An 18×18 frame drawn one pixel outside a 16-pixel slot.
     */
    private static void drawSlot(GuiGraphics graphics, int x, int y, int border) {
        UiTheme.frame(graphics, x - 1, y - 1, 18, 18, border, 0xFF111A21, 1.5F);
    }

    /**
     * Half-open test: points on the left and top edges are inside, points on the right and bottom
     * edges are not.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Screen-to-design conversion around the design centre, the inverse of the render pose.
     */
    private double toDesignX(double screenX) {
        return presentation.toDesignX(screenX, f_96543_, designCenterX());
    }

    private double toDesignY(double screenY) {
        return presentation.toDesignY(screenY, f_96544_, designCenterY());
    }

    /**
     * Centre of the terminal rectangle in design space.
     */
    private double designCenterX() {
        return f_97735_ + ui.width() / 2.0;
    }

    private double designCenterY() {
        return f_97736_ + ui.height() / 2.0;
    }

    /**
     * Integer average rounded half up; 0 for a negative total or a non-positive quantity. 10 / 4
     * gives 3 (remainder 2 ≥ 2), 9 / 4 gives 2, and 5 / 3 gives 2 (remainder 2 ≥ 2).
     */
    static long averagePrice(long total, int quantity) {
        return total < 0L || quantity <= 0 ? 0L
                : total / quantity + (total % quantity >= (quantity + 1L) / 2L ? 1L : 0L);
    }

    /**
     * Local quotes are only used when PersonalMarketCache has the same fluctuation setting and
     * sellPercent as the server's rules; until then, totals stay unknown.
     */
    private boolean pricingReady() {
        return marketState != null
                && marketState.rules().priceFluctuation() == PersonalMarketCache.enabled()
                && marketState.rules().sellPercent() == PersonalMarketCache.sellPercent();
    }

    /**
     * While a matching buy is pending, returns the total stored when it was sent. Otherwise it
     * returns a local quote when pricing is ready and the quantity is in range, and empty in every
     * other case.
     */
    private OptionalLong buyTotal(CatalogSnapshotS2C.EntryView choice, int quantity) {
        if (purchasePending
                && pendingOrderKind == TradeKind.BUY
                && quantity == pendingOrderQuantity
                && choice.itemId().equals(pendingOrderItem)) {
            return OptionalLong.of(pendingOrderTotal);
        }
        return pricingReady() && quantity > 0 && quantity <= TradeService.MAX_PURCHASE_QUANTITY
                ? PersonalMarketCache.buyTotal(choice.itemId(), choice.buyPrice(), quantity)
                : OptionalLong.empty();
    }

    /**
     * Estimate for the non-empty sale stacks; a pending sell returns its stored estimate instead.
     * Each stack needs a known base price and an accepted assessment, and the loop stops at the
     * first stack that fails. A quote is made only when every stack produced an input, giving
     * per-line subtotals and a total; otherwise every line stays unknown.
     */
    private SaleEstimate saleEstimate() {
        if (purchasePending && pendingOrderKind == TradeKind.SELL && pendingSale != null) {
            return pendingSale;
        }
        List<ItemStack> stacks = f_97732_.saleStacks().stream().filter(candidate -> !candidate.m_41619_()).toList();
        List<SaleQuote.Input> inputs = new java.util.ArrayList<>();
        if (pricingReady()) {
            for (ItemStack stack : stacks) {
                ResourceLocation item = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
                OptionalLong base = ClientPriceCache.find(item);
                TradeItemPolicy.SaleAssessment assessment = localSaleAssessment(stack);
                if (base.isEmpty() || assessment == null || !assessment.accepted()) {
                    break;
                }
                inputs.add(new SaleQuote.Input(item, base.getAsLong(), assessment.unitPrice(), stack.m_41613_()));
            }
        }
        Optional<SaleQuote> quote = stacks.isEmpty() || inputs.size() != stacks.size()
                ? Optional.empty()
                : PersonalMarketCache.saleBatch(inputs);
        List<SaleDetailsPanel.Line> lines = new java.util.ArrayList<>();
        for (int index = 0; index < stacks.size(); index++) {
            lines.add(new SaleDetailsPanel.Line(stacks.get(index), quote.isPresent()
                    ? OptionalLong.of(quote.get().subtotals().get(index))
                    : OptionalLong.empty()));
        }
        return new SaleEstimate(lines, quote.isPresent() ? OptionalLong.of(quote.get().total()) : OptionalLong.empty());
    }

    private boolean renderSaleTooltip(GuiGraphics graphics, int designX, int designY, int mouseX, int mouseY) {
        if (saleDetailsButton.f_93624_ && insideLayoutRect(designX, designY, ui.saleDetailsButton())) {
            graphics.m_280557_(f_96547_, saleDetailsButton.m_6035_(), mouseX, mouseY);
            return true;
        }
        int occupied = 0;
        SaleEstimate sale = saleEstimate();
        for (int slot = 0; slot < f_97732_.saleSlotCount(); slot++) {
            // Slots that fail the m_6657_ check are skipped and not counted.
            if (!f_97732_.m_38853_(slot).m_6657_()) {
                continue;
            }
            if (isInside(designX, designY, f_97735_ + f_97732_.layout().saleSlotX(slot), f_97736_ + f_97732_.layout().saleSlotY(slot), 16, 16)
                    && occupied < sale.lines().size()) {
                renderSaleLineTooltip(graphics, sale.lines().get(occupied), mouseX, mouseY);
                return true;
            }
            occupied++;
        }
        return false;
    }

    /**
     * Builds the item's tooltip, then adds a blank line, the sale details heading and the line's
     * details, plus the reason when the stack cannot be sold.
     */
    private void renderSaleLineTooltip(GuiGraphics graphics, SaleDetailsPanel.Line line, int mouseX, int mouseY) {
        List<Component> tooltip = new java.util.ArrayList<>(m_280152_(f_96541_, line.stack()));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("screen.valnerio.sale.details").m_130940_(ChatFormatting.GOLD));
        tooltip.addAll(SaleDetailsPanel.tooltip(line));
        TradeItemPolicy.SaleAssessment assessment = localSaleAssessment(line.stack());
        if (assessment == null || !assessment.accepted()) {
            tooltip.add(Component.m_237115_(assessment != null && assessment.state() == TradeItemPolicy.SaleState.NO_REMAINING_VALUE
                    ? "screen.valnerio.no_sale_value" : "screen.valnerio.not_sellable").m_130940_(ChatFormatting.RED));
        }
        graphics.renderTooltip(f_96547_, tooltip, line.stack().m_150921_(), line.stack(), mouseX, mouseY);
    }

    /**
     * Null for an empty stack or for an item without a cached base price; otherwise the
     * TradeItemPolicy assessment at that price.
     */
    @Nullable
    private TradeItemPolicy.SaleAssessment localSaleAssessment(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        OptionalLong basePrice = ClientPriceCache.find(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        return basePrice.isPresent() ? TradeItemPolicy.assessSale(stack, basePrice.getAsLong()) : null;
    }

    /**
     * Transfer routes, defined by source wallet, destination wallet scope and whether the
     * destination is another player; player routes always pay into a personal wallet.
     */
    enum TransferRoute {
        PERSONAL_TO_TEAM(WalletId.Scope.PERSONAL, WalletId.Scope.TEAM, false),
        PERSONAL_TO_PLAYER(WalletId.Scope.PERSONAL, WalletId.Scope.PERSONAL, true),
        TEAM_TO_PERSONAL(WalletId.Scope.TEAM, WalletId.Scope.PERSONAL, false),
        TEAM_TO_PLAYER(WalletId.Scope.TEAM, WalletId.Scope.PERSONAL, true);

        private final WalletId.Scope sourceScope;
        private final WalletId.Scope destinationScope;
        private final boolean playerTarget;

        TransferRoute(WalletId.Scope sourceScope, WalletId.Scope destinationScope, boolean playerTarget) {
            this.sourceScope = sourceScope;
            this.destinationScope = destinationScope;
            this.playerTarget = playerTarget;
        }

        WalletId.Scope sourceScope() { return sourceScope; }
        WalletId.Scope destinationScope() { return destinationScope; }
        boolean playerTarget() { return playerTarget; }
        boolean internalTarget() { return !playerTarget; }
        /**
         * True when either end is the team wallet; the member revision is then sent, and team
         * changes can invalidate the route.
         */
        boolean usesTeam() { return sourceScope == WalletId.Scope.TEAM || destinationScope == WalletId.Scope.TEAM; }
        /**
         * Every route uses the same confirm label.
         */
        String confirmKey() { return "screen.valnerio.transfer.confirm"; }

        String internalHintKey() {
            return destinationScope == WalletId.Scope.TEAM
                    ? "screen.valnerio.transfer.hint.team" : "screen.valnerio.transfer.hint.personal";
        }

        /**
         * Internal route out of the given source: a team source goes to personal, any other source
         * to the team.
         */
        static TransferRoute internalFor(WalletId.Scope source) {
            return source == WalletId.Scope.TEAM ? TEAM_TO_PERSONAL : PERSONAL_TO_TEAM;
        }

        /**
         * Player route paying from the given source.
         */
        static TransferRoute playerFor(WalletId.Scope source) {
            return source == WalletId.Scope.TEAM ? TEAM_TO_PLAYER : PERSONAL_TO_PLAYER;
        }
    }
}
