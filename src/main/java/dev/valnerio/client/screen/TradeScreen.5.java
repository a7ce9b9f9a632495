package dev.valnerio.client.screen;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.network.packet.WalletTransferReceiptS2C;
import dev.valnerio.value.CurrencyFormat;
import dev.valnerio.value.ValemAmount;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ClientTradeBridge.Listener,
        TextInputShortcuts.Host {
    private final TerminalTransition transition = new TerminalTransition();
    private final SettingsTransition settingsTransition = new SettingsTransition();
    private final SettingsRevealRenderer settingsReveal = new SettingsRevealRenderer();
    private final TradeScreenLayout ui;
    private final TransferDialogLayout transferUi = TransferDialogLayout.create();
    private final UUID playerId;
    private boolean saleDetailsOpen;
    private TradeHistoryPanel historyPanel;
    private boolean historyOpen;
    private boolean toolDropdownOpen;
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
    private @Nullable WalletStateS2C walletState;
    private boolean settingsOpen;
    private Component status = Component.m_237119_();
    private boolean purchasePending;
    private long nextRequestId;
    private long pendingTransferRequestId;
    private boolean transferDialogOpen;
    private TransferRoute transferRoute = TransferRoute.PERSONAL_TO_PLAYER;
    private final List<OnlinePlayer> transferSuggestions = new ArrayList<>();
    private @Nullable UUID transferSelectedPlayerId;
    private String transferSelectedPlayerName = "";
    private String pendingTransferTargetName = "";
    private int transferSuggestionIndex = -1;
    private Component transferMessage = Component.m_237119_();
    private UiText.Role transferMessageRole = UiText.Role.SECONDARY;
    private TradePresentation presentation = new TradePresentation(1.0, 1.0, 1.0);
    private boolean fullscreen;

    /**
     * The lines are copied so that the estimate can't change after it is built.
     */
    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        SaleEstimate {
            lines = List.copyOf(lines);
        }
    }

    private record OnlinePlayer(UUID id, String name) {
    }

    private void requestWalletTransfer() {
        WalletStateS2C current = walletState;
        long amount = transferAmount == null ? -1L : parseTransferAmount(transferAmount.m_94155_());
        // A non-zero pending id means a transfer is already in flight, so a second confirm is
        // ignored until its receipt arrives. A missing amount box parses as -1, which
        // validTransfer rejects.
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
        // The member revision is only meaningful when a team wallet takes part. Other routes send
        // 0.
        long memberRevision = transferRoute.usesTeam() ? current.memberRevision() : 0L;
        // The display name is captured now, so a later receipt can name the target even if the
        // search field or the selected player changes in the meantime.
        pendingTransferTargetName = transferRoute.destinationScope() == WalletId.Scope.TEAM
                ? current.team().orElseThrow().teamName()
                : transferRoute.internalTarget()
                        ? Component.m_237115_("screen.valnerio.wallet.personal").getString()
                        : transferSelectedPlayerName;
        // The id is stored before sending, so a receipt can be matched to this request. While it
        // is non-zero, the controls stay locked.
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

    private void transferInputChanged() {
        // While a request is pending, the pending message is kept instead of being replaced by
        // local validation text.
        if (pendingTransferRequestId == 0L) {
            updateLocalTransferMessage();
        }
        updateTransferControls();
    }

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
                && transferDestinationBalance(walletState) > 900000000000000000L - amount) {
            transferMessage = Component.m_237115_("screen.valnerio.transfer.error.balance_limit");
        } else {
            transferMessage = Component.m_237119_();
            transferMessageRole = UiText.Role.SECONDARY;
        }
    }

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
                .limit(2)
                .forEach(transferSuggestions::add);
        // The selection is set only when the whole field text matches an online name, ignoring
        // case. Clicking a suggestion sets it directly. Partial text leaves no target, and the
        // confirm button stays disabled.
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

    private void updateTransferControls() {
        if (transferConfirmButton == null || walletState == null) {
            return;
        }
        boolean pending = pendingTransferRequestId != 0L;
        boolean teamAvailable = walletState.team().isPresent();
        // Moving money between personal and team only makes sense when the player has a team.
        transferInternalTab.f_93623_ = !pending && teamAvailable;
        transferPlayerTab.f_93623_ = !pending;
        transferPlayerOnlyTab.f_93623_ = !pending;
        transferInternalTab.m_93666_(Component.m_237115_(
                transferRoute.sourceScope() == WalletId.Scope.TEAM
                        ? "screen.valnerio.transfer.to_personal"
                        : "screen.valnerio.transfer.to_team"));
        transferInternalTab.setSelected(transferRoute.internalTarget());
        transferPlayerTab.setSelected(transferRoute.playerTarget());
        // The player-only tab is always shown as selected.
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
        // On internal routes the amount box stops short of the "all" button. The 22-pixel reserve
        // is taken off the box width, and the width never drops below 1.
        int inputRight = transferRoute.internalTarget()
                ? transferUi.allButton().x() - 4 : transferUi.amountBox().right();
        transferAmount.m_93674_(Math.max(1, inputRight - transferUi.amountBox().x() - 22));
        long amount = parseTransferAmount(transferAmount.m_94155_());
        transferConfirmButton.f_93623_ = !pending && validTransfer(walletState, amount);
    }

    private boolean validTransfer(WalletStateS2C current, long amount) {
        if (amount <= 0L || amount > transferSourceBalance(current)) {
            return false;
        }
        if (transferRoute.playerTarget()) {
            // The selected player must still be in the tab list when this is checked. Someone who
            // logs off after being picked disables confirm.
            return transferSelectedPlayerId != null && onlinePlayers().stream()
                    .anyMatch(player -> player.id().equals(transferSelectedPlayerId));
        }
        // Same overflow-safe cap check as the local message: destination + amount must not exceed
        // the cap. Player routes skip it, since the target's balance isn't in the wallet state.
        return transferDestinationBalance(current) <= 900000000000000000L - amount;
    }

    private long transferSourceBalance(WalletStateS2C current) {
        return transferRoute.sourceScope() == WalletId.Scope.TEAM
                ? current.team().orElseThrow().balance() : current.personalBalance();
    }

    private long transferDestinationBalance(WalletStateS2C current) {
        return transferRoute.destinationScope() == WalletId.Scope.TEAM
                ? current.team().orElseThrow().balance() : current.personalBalance();
    }

    private WalletId transferDestination(WalletStateS2C current) {
        if (transferRoute.destinationScope() == WalletId.Scope.TEAM) {
            return WalletId.team(current.team().orElseThrow().teamId());
        }
        return WalletId.personal(transferRoute.internalTarget() ? playerId : transferSelectedPlayerId);
    }

    /**
     * Without a team, only the personal-to-player route is possible. Otherwise the internal route
     * for the active scope is the default.
     */
    static TransferRoute defaultTransferRoute(boolean teamAvailable, WalletId.Scope activeScope) {
        if (!teamAvailable) {
            return TransferRoute.PERSONAL_TO_PLAYER;
        }
        return TransferRoute.internalFor(activeScope);
    }

    static long parseTransferAmount(String value) {
        try {
            long amount = ValemAmount.parsePositive(value);
            // Anything above the cap, or anything ValemAmount rejects, becomes -1. Callers only
            // need the single "amount <= 0 means invalid" test.
            return amount <= 900000000000000000L ? amount : -1L;
        } catch (IllegalArgumentException exception) {
            return -1L;
        }
    }

    static boolean isEditableAmount(String value) {
        // The rule is at most 19 characters, at most one '.', and at most two digits after it. For
        // example, "12.5" and "12.50" are editable, and "12.345" and "1.2.3" are not. An empty
        // string passes.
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

    private static boolean isPossiblePlayerName(String value) {
        // Limited to 16 characters of letters, digits or '_'.
        return value != null && value.length() <= 16 && value.chars()
                .allMatch(character -> Character.isLetterOrDigit(character) || character == '_');
    }

    /**
     * Formats minor units as they would be typed. For example, 1200 gives "12", 1250 gives "12.5",
     * and 1205 gives "12.05".
     */
    private static String plainAmount(long minorUnits) {
        long whole = minorUnits / 100L;
        long fraction = minorUnits % 100L;
        if (fraction == 0L) {
            return Long.toString(whole);
        }
        return fraction % 10L == 0L
                ? whole + "." + (fraction / 10L)
                : whole + "." + String.format(Locale.ROOT, "%02d", fraction);
    }

    /**
     * Only failures are expected here, so SUCCESS maps to an "unexpected" key. The switch covers
     * every status, so adding a new one won't compile until it gets a key.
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

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Open/close animations swallow all scroll input before anything else sees it. The same
        // order is repeated in every input handler below.
        if (transition.blocksInput(Util.m_137550_())) {
            return true;
        }
        if (settingsBlocksInput(Util.m_137550_())) {
            return true;
        }
        // Mouse positions are converted into design space, so the layout rects, which are in
        // design units, can be hit-tested directly.
        mouseX = toDesignX(mouseX);
        mouseY = toDesignY(mouseY);
        if (settingsOpen) {
            settingsPanel.mouseScrolled(mouseX, mouseY, delta);
            return true;
        }
        // The transfer dialog is modal. Scrolling must not reach the catalog behind it.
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
            // A positive delta, meaning scroll up, goes back one page, and a negative delta goes
            // forward. Only the sign is used, so one notch moves at most one page.
            changePage(-(int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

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
        // Release events are swallowed while any overlay is open, so the widgets underneath never
        // see a click finish.
        if (transferDialogOpen || purchasePending || toolDropdownOpen || saleDetailsOpen) {
            return true;
        }
        if (historyOpen) {
            historyPanel.mouseReleased(toDesignX(mouseX), toDesignY(mouseY), button);
            return true;
        }
        return super.m_6348_(toDesignX(mouseX), toDesignY(mouseY), button);
    }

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

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UiTheme.beginFrame();
        // The presentation is recomputed only when the fullscreen setting actually changes between
        // frames.
        if (fullscreen != ClientConfig.terminalFullscreen()) {
            fullscreen = ClientConfig.terminalFullscreen();
            presentation = stockTransitionPresentation(f_96543_, f_96544_);
        }
        long now = Util.m_137550_();
        double transitionProgress = transition.sample(now);
        // Once the close animation has ended, nothing is drawn, not even the background.
        if (transition.finishedClosing(now)) {
            return;
        }
        int designMouseX = Mth.m_14107_(toDesignX(mouseX));
        int designMouseY = Mth.m_14107_(toDesignY(mouseY));
        renderFullscreenBackground(graphics);
        graphics.m_280168_().m_85836_();
        // The scaling is around the screen center. Translate to the center, scale, then move the
        // design center onto it. Changing the order would shift the content.
        graphics.m_280168_().m_85837_(f_96543_ / 2.0, f_96544_ / 2.0, 0.0);
        graphics.m_280168_().m_85841_(
                (float) presentation.contentScaleX(), (float) presentation.contentScaleY(), 1.0F);
        graphics.m_280168_().m_85837_(-designCenterX(), -designCenterY(), 0.0);
        // Every return inside the try still pops the pose pushed above, so the stack stays
        // balanced.
        try {
            if (transition.blocksInput(now)) {
                renderTransition(graphics, partialTick, transitionProgress);
                return;
            }
            if (settingsOpen) {
                double progress = settingsTransition.sample(now);
                // While the settings reveal animates, the terminal underneath and the panel are
                // both drawn by the reveal renderer.
                if (settingsTransition.active(now)) {
                    // The panel is drawn with an off-screen mouse so nothing shows as hovered during the reveal.
                    settingsReveal.render(graphics, f_96543_, f_96544_,
                            new TradeScreenLayout.Rect(f_97735_, f_97736_, ui.width(), ui.height()), progress,
                            () -> renderSettingsUnderlay(graphics, partialTick),
                            () -> settingsPanel.render(graphics, -1_000_000, -1_000_000, partialTick));
                    return;
                }
                settingsReveal.close();
                // During the closing phase after the animation ends, only the underlay is drawn,
                // so the panel doesn't flash back.
                if (settingsTransition.closing()) {
                    renderSettingsUnderlay(graphics, partialTick);
                    return;
                }
            }
            renderTerminalContents(graphics, designMouseX, designMouseY, partialTick);
        } finally {
            graphics.m_280168_().m_85849_();
        }
        // Tooltips are drawn after the scaled pose has been popped, so they use raw screen mouse
        // coordinates. Hit-testing still uses the design coordinates.
        if (saleDetailsOpen && !settingsOpen && !transferDialogOpen) {
            SaleEstimate sale = saleEstimate();
            int row = SaleDetailsPanel.rowAt(designMouseX - f_97735_, designMouseY - f_97736_,
                    sale.lines().size());
            graphics.m_280168_().m_85836_();
            // Raised on Z so the tooltip draws above the sale details panel.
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
                && insideTransferRect(designMouseX, designMouseY, transferUi.closeButton())) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
            graphics.m_280557_(f_96547_, transferCloseButton.m_6035_(), mouseX, mouseY);
            graphics.m_280168_().m_85849_();
            return;
        }
        // These overlays cover the terminal, so no tooltip from the terminal behind them should
        // appear.
        if (transferDialogOpen || settingsOpen || toolDropdownOpen) {
            return;
        }
        if (renderHeaderActionTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY)) {
            return;
        }
        if (insideTransferRect(designMouseX, designMouseY, ui.settingsButton())) {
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
            m_280072_(graphics, mouseX, mouseY);
            renderPluginTooltip(graphics, designMouseX, designMouseY, mouseX, mouseY);
            return;
        }
        // The vanilla slot tooltip is drawn only when the sale tooltip did not take this hover.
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

}
