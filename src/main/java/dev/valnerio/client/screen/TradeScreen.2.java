package dev.valnerio.client.screen;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.CenteredNumberEditBox;
import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.config.MarketRules;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.ledger.WalletId;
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
import dev.valnerio.service.TradeStatus;
import dev.valnerio.stock.client.StockLayout;
import dev.valnerio.stock.client.StockScreen;
import dev.valnerio.value.CurrencyFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ClientTradeBridge.Listener, TextInputShortcuts.Host {
    private final TerminalTransition transition = new TerminalTransition();
    private final SettingsTransition settingsTransition = new SettingsTransition();
    private final SettingsRevealRenderer settingsReveal = new SettingsRevealRenderer();

    private final TradeScreenLayout ui;
    private TradeScreenLayout.Header header;
    private final UUID playerId;

    private final List<CatalogSnapshotS2C.EntryView> filtered = new ArrayList<>();
    private final CatalogSearchIndex searchIndex = new CatalogSearchIndex();
    private EditBox search;
    private CenteredNumberEditBox customQuantity;
    private final Map<TerminalShortcutPreferences.Entry, TerminalActionButton> shortcutButtons =
            new EnumMap<>(TerminalShortcutPreferences.Entry.class);
    private TradeHistoryPanel historyPanel;
    private boolean historyOpen;
    private boolean openingWorkspace;
    private StockScreen stockWorkspace;
    private boolean toolDropdownOpen;
    private int preferredTool;
    private TerminalSettingsPanel settingsPanel;
    private EditBox transferPlayerSearch;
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
    private boolean purchasePending;
    private long nextRequestId;
    private long pendingWalletRequestId;
    private long pendingTransferRequestId;
    private long requiredCatalogRevision;
    private boolean transferDialogOpen;
    private TransferRoute transferRoute = TransferRoute.PERSONAL_TO_PLAYER;
    private String pendingTransferTargetName = "";
    private Component transferMessage = Component.m_237119_();
    private UiText.Role transferMessageRole = UiText.Role.SECONDARY;

    private TradePresentation presentation = new TradePresentation(1.0, 1.0, 1.0);
    private boolean fullscreen;

    @Override
    public void onCatalog(CatalogSnapshot incoming) {
        // Packets for another menu instance or an earlier opening of this container are ignored;
        // both the container id and the nonce must match.
        if (incoming.containerId() != f_97732_.f_38840_ || incoming.nonce() != f_97732_.nonce()) return;
        // An older catalog than one already seen (from a delta or receipt) is discarded and a
        // fresh one requested, so the list never moves backwards.
        if (incoming.catalogRevision() < requiredCatalogRevision) {
            TradeNetwork.requestCatalog(f_97732_);
            return;
        }
        snapshot = incoming;
        rebuildSearchIndex(incoming.entries());
        requiredCatalogRevision = incoming.catalogRevision();
        rebuildFilter(false);
    }

    @Override
    public void onCatalogEntry(CatalogEntryDeltaS2C delta) {
        CatalogSnapshot current = snapshot;
        if (delta.containerId() != f_97732_.f_38840_ || delta.nonce() != f_97732_.nonce()) return;
        // Deltas carrying an older account revision than the current snapshot arrive out of order
        // and are dropped, so the balance does not go back.
        if (current != null && delta.accountRevision() < current.accountRevision()) return;
        // A delta only applies on top of the exact catalog revision it was built from. With no
        // snapshot or a revision mismatch, all local catalog state is dropped and a full catalog
        // is requested instead of patching a stale list.
        if (current == null || delta.catalogRevision() != current.catalogRevision()) {
            snapshot = null;
            selected = null;
            filtered.clear();
            searchIndex.clear();
            TradeNetwork.requestCatalog(f_97732_);
            return;
        }

        // The snapshot's list is copied before the change, so the previous snapshot object is
        // never modified.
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
        snapshot = new CatalogSnapshot(
                current.containerId(),
                current.nonce(),
                delta.catalogRevision(),
                delta.balance(),
                delta.accountRevision(),
                entries
        );
        // Only new item ids are added to the search index; a replaced entry keeps its existing id,
        // so its indexed name stays valid.
        if (existing < 0) {
            searchIndex.add(delta.entry().itemId(), localizedName(delta.entry().itemId()));
        }
        requiredCatalogRevision = delta.catalogRevision();
        rebuildFilter(false);
    }

    @Override
    public void onReceipt(TradeReceiptS2C receipt) {
        // Receipts are matched against the one outstanding trade; a zero id means nothing is
        // pending, so every receipt is ignored then.
        if (pendingTradeRequestId == 0L || receipt.requestId() != pendingTradeRequestId) return;
        CatalogSnapshot current = snapshot;
        // PENDING is an interim update: the request stays open and the start time is reset, so the
        // trade remains cancellable.
        if (receipt.status() == TradeStatus.PENDING) {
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
        // Max keeps the required revision from dropping if an older receipt arrives after a newer
        // catalog.
        requiredCatalogRevision = Math.max(requiredCatalogRevision, receipt.catalogRevision());
        // The cached snapshot is kept only when the receipt refers to the same catalog revision;
        // otherwise the list is cleared and a full catalog is requested below.
        if (current != null && receipt.catalogRevision() == current.catalogRevision()) {
            snapshot = new CatalogSnapshot(
                    current.containerId(),
                    current.nonce(),
                    receipt.catalogRevision(),
                    current.balance(),
                    current.accountRevision(),
                    current.entries()
            );
        } else {
            snapshot = null;
            selected = null;
            filtered.clear();
            searchIndex.clear();
        }
        status = receiptMessage(receipt);
        statusRole = receipt.successful() ? UiText.Role.ACCENT : UiText.Role.WARNING;
        if (snapshot == null) TradeNetwork.requestCatalog(f_97732_);
        updateButtons();
    }

    @Override
    public void onMarketState(MarketStateS2C incoming) {
        if (incoming.containerId() != f_97732_.f_38840_ || incoming.nonce() != f_97732_.nonce()) return;
        // Rule states with an older rules revision are ignored, so a late packet cannot undo a
        // newer save.
        if (marketState != null && incoming.rulesRevision() < marketState.rulesRevision()) return;
        marketState = incoming;
        if (settingsOpen) settingsPanel.syncRules(incoming.rules(), incoming.canEdit(), incoming.rulesRevision());
        // The stored tool choice is read once, on the first market state, because the world key
        // only becomes known then; later states do not override choices made in this session.
        if (!toolPreferenceRestored) {
            preferredTool = "FURNACE".equals(ClientConfig.terminalTool(incoming.worldKey(), playerId)) ? 1 : 0;
            toolPreferenceRestored = true;
        }
        // Only the state that acknowledges our own pending save ends the saving spinner; states
        // pushed for other reasons leave it running.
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

    private void rebuildShortcutButtons() {
        // Old buttons are removed from the screen before the map is cleared; otherwise they would
        // stay drawn and clickable.
        shortcutButtons.values().forEach(this::m_169411_);
        shortcutButtons.clear();
        List<TerminalShortcutPreferences.Entry> entries = TerminalShortcutPreferences.load();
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

    private void layoutHistoryPanel() {
        TradeScreenLayout.Rect bounds = ui.historyPanel();
        historyPanel.setBounds(f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(), bounds.height());
    }

    private void toggleHistory() {
        // History is blocked while settings or the transfer dialog is open, or while the cursor
        // holds an item.
        if (settingsOpen || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        if (historyOpen) {
            closeHistory();
            return;
        }
        // Opening another view cancels an in-flight trade and closes the plugin center (button 21)
        // first, so no two overlays are active together.
        cancelPendingTrade();
        if (f_97732_.isPluginCenterOpen()) sendMenuButton(21);
        toolDropdownOpen = false;
        m_7522_(null);
        search.m_93692_(false);
        customQuantity.m_93692_(false);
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

    private void openBankScreen() {
        if (settingsOpen || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        cancelPendingTrade();
        if (historyOpen) closeHistory();
        if (f_97732_.isPluginCenterOpen()) sendMenuButton(21);
        // The flag is set only during the screen switch, so code reacting to this screen being
        // removed can tell it is a workspace swap, not a real close; finally clears it even if the
        // switch throws.
        openingWorkspace = true;
        try {
            f_96541_.m_91152_(new BankScreen(this, f_97732_));
        } finally {
            openingWorkspace = false;
        }
    }

    private void openStockScreen() {
        if (settingsOpen || transferDialogOpen || !f_97732_.m_142621_().m_41619_()) return;
        cancelPendingTrade();
        if (historyOpen) closeHistory();
        if (f_97732_.isPluginCenterOpen()) sendMenuButton(21);
        // The stock screen is created once and reused, so its state survives between visits.
        if (stockWorkspace == null) stockWorkspace = new StockScreen(this, f_97732_, marketState == null ? null : marketState.worldKey());
        stockWorkspace.beginOpeningTransition();
        openingWorkspace = true;
        try {
            f_96541_.m_91152_(stockWorkspace);
        } finally {
            openingWorkspace = false;
        }
    }

    public StockLayout.Rect stockTransitionBounds(int viewportWidth, int viewportHeight) {
        TradePresentation view = stockTransitionPresentation(viewportWidth, viewportHeight);
        int x = (int) Math.round(view.toScreenX(f_97735_, viewportWidth, designCenterX()));
        int y = (int) Math.round(view.toScreenY(f_97736_, viewportHeight, designCenterY()));
        int right = (int) Math.round(view.toScreenX(f_97735_ + ui.width(), viewportWidth, designCenterX()));
        int bottom = (int) Math.round(view.toScreenY(f_97736_ + ui.height(), viewportHeight, designCenterY()));
        // Corners are rounded separately and width and height taken as differences, so the
        // rectangle edges line up exactly with the rendered corners.
        return new StockLayout.Rect(x, y, right - x, bottom - y);
    }

    /**
     * The screen is temporarily rendered at the stock screen's viewport size and presentation,
     * then the width, height and presentation are always restored, even if rendering throws.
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
     * Input is blocked while the settings panel animates in or is closing.
     */
    private boolean settingsBlocksInput(long now) {
        return settingsOpen && (settingsTransition.closing() || settingsTransition.active(now));
    }

    @Override
    public void m_7400_(List<Path> files) {
        if (transition.blocksInput(Util.m_137550_()) || settingsBlocksInput(Util.m_137550_())) return;
        // Only a single dropped file is imported, and only while settings is open.
        if (settingsOpen && files.size() == 1) settingsPanel.importImage(files.get(0));
    }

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

    private void closeSettings() {
        // Settings cannot close while a save is outstanding or a close animation is already
        // running.
        if (!settingsOpen || pendingRulesRequestId != 0L || settingsTransition.closing()) return;
        settingsTransition.close(Util.m_137550_(), UiTheme.current().terminalEffects());
        // With effects off the close may finish at once; otherwise finishing happens later.
        if (settingsTransition.finishedClosing(Util.m_137550_())) finishCloseSettings();
    }

    private void finishCloseSettings() {
        settingsReveal.close();
        settingsOpen = false;
        settingsPanel.close();
        // Shortcut buttons are rebuilt because settings may have changed the shortcut preferences.
        rebuildShortcutButtons();
        updateButtons();
    }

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
     * The click is sent to the server only if the local menu accepted the button id.
     */
    private void sendMenuButton(int id) {
        if (f_96541_.f_91074_ != null
                && f_96541_.f_91072_ != null
                && f_97732_.m_6366_(f_96541_.f_91074_, id)) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        }
    }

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

    static int availableTool(int preferred, boolean craftingInstalled, boolean furnaceInstalled) {
        // Prefer the furnace (1) only when it is installed; otherwise crafting (0) if installed,
        // then furnace, else 0. E.g. preferred 1 with only crafting installed gives 0.
        return preferred == 1 && furnaceInstalled ? 1 : craftingInstalled ? 0 : furnaceInstalled ? 1 : 0;
    }

    private void saveMarketRules(MarketRules rules) {
        if (marketState == null || !marketState.canEdit()) {
            settingsPanel.setSaving(false);
            settingsPanel.setResult(Component.m_237115_("screen.valnerio.settings.error.forbidden"), true);
            return;
        }
        // Only one rules save may be in flight; repeated saves are ignored until it is
        // acknowledged.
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

    private void cancelPendingTrade() {
        // A cancel is sent at most once per pending trade.
        if (pendingTradeRequestId == 0L || cancellationRequested) return;
        cancellationRequested = true;
        TradeNetwork.cancelPendingTrade(f_97732_, pendingTradeRequestId);
    }

    @Override
    public void onWalletState(WalletStateS2C incoming) {
        if (incoming.containerId() != f_97732_.f_38840_ || incoming.nonce() != f_97732_.nonce()) return;
        WalletStateS2C previous = walletState;
        // Wallet states that are not at least as new as the held one are discarded.
        if (previous != null && !incoming.isAtLeastAsNewAs(previous)) return;
        walletState = incoming;
        if (pendingWalletRequestId != 0L && incoming.acknowledgedRequestId() == pendingWalletRequestId) {
            pendingWalletRequestId = 0L;
        }
        // A team change counts only when both states have a team and the ids differ; losing the
        // team entirely is handled separately below.
        boolean teamIdentityChanged = previous != null
                && previous.team().isPresent()
                && incoming.team().isPresent()
                && !previous.team().orElseThrow().teamId().equals(incoming.team().orElseThrow().teamId());
        // A team transfer route becomes invalid if the team is gone or replaced, so the dialog
        // falls back to a personal-to-player transfer and warns.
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

    @Override
    public void onWalletTransfer(WalletTransferReceiptS2C receipt) {
        // Only the receipt for the current pending transfer in this menu instance is handled.
        if (receipt.containerId() != f_97732_.f_38840_
                || receipt.nonce() != f_97732_.nonce()
                || receipt.requestId() != pendingTransferRequestId) return;
        pendingTransferRequestId = 0L;
        if (receipt.successful()) {
            Component target = Component.m_237113_(pendingTransferTargetName);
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

}
