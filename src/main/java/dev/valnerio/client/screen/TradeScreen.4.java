package dev.valnerio.client.screen;
import com.mojang.blaze3d.platform.InputConstants;
import dev.valnerio.client.widget.CenteredNumberEditBox;
import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ClientTradeBridge.Listener, TextInputShortcuts.Host {
    private static final List<String> PLUGIN_NAMES = List.of("crafting", "furnace", "pipe", "batch_selling");
    private final TerminalTransition transition = new TerminalTransition();
    private final SettingsTransition settingsTransition = new SettingsTransition();
    private final TradeScreenLayout ui;
    private final TransferDialogLayout transferUi = TransferDialogLayout.create();
    private final List<CatalogSnapshotS2C.EntryView> filtered = new ArrayList<>();
    private EditBox search;
    private CenteredNumberEditBox customQuantity;
    private TerminalButton saleDetailsButton;
    private boolean saleDetailsOpen;
    private TerminalActionButton transferButton;
    private final Map<TerminalShortcutPreferences.Entry, TerminalActionButton> shortcutButtons = new EnumMap<>(TerminalShortcutPreferences.Entry.class);
    private TerminalButton settingsButton;
    private TerminalActionButton pluginCenterButton;
    private TerminalActionButton historyButton;
    private TradeHistoryPanel historyPanel;
    private boolean historyOpen;
    private int selectedPlugin = -1;
    private TerminalButton craftingToolOption;
    private TerminalButton furnaceToolOption;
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
    private @Nullable CatalogSnapshotS2C.EntryView selected;
    private boolean purchasePending;
    private long nextRequestId;
    private long pendingWalletRequestId;
    private long pendingTransferRequestId;
    private boolean transferDialogOpen;
    private TransferRoute transferRoute = TransferRoute.PERSONAL_TO_PLAYER;
    private final List<OnlinePlayer> transferSuggestions = new ArrayList<>();
    private @Nullable UUID transferSelectedPlayerId;
    private String transferSelectedPlayerName = "";
    private String pendingTransferTargetName = "";
    private int transferSuggestionIndex = -1;
    private Component transferMessage = Component.m_237119_();

    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        SaleEstimate {
            lines = List.copyOf(lines);
        }
    }

    /**
     * Input is routed to exactly one layer, checked in priority order: any running transition,
     * then settings, the transfer dialog, sale details, the tool dropdown, and finally the main
     * terminal. An open overlay always consumes the click, so nothing behind it reacts.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (transition.blocksInput(Util.m_137550_()) || settingsBlocksInput(Util.m_137550_())) return true;
        // Coordinates are converted to design space once here. Every bounds check below and every
        // click forwarded to a widget uses these converted values.
        mouseX = toDesignX(mouseX); mouseY = toDesignY(mouseY);
        if (settingsOpen) { settingsPanel.mouseClicked(mouseX, mouseY, button); return true; }
        if (transferDialogOpen) {
            return handleTransferMouseClicked(mouseX, mouseY, button);
        }
        if (saleDetailsOpen) {
            SaleEstimate sale = saleEstimate();
            double localX = mouseX - f_97735_, localY = mouseY - f_97736_;
            // A left click outside the panel, or on its close area, dismisses sale details. Any
            // other click inside the panel is swallowed.
            if (button == 0 && (!SaleDetailsPanel.bounds(sale.lines().size()).contains(localX, localY) || SaleDetailsPanel.closeBounds(sale.lines().size()).contains(localX, localY))) {
                saleDetailsOpen = false;
            }
            return true;
        }
        if (toolDropdownOpen) {
            // Only a left click landing on one of the two options keeps the dropdown open for that
            // option to handle. Any other click closes the dropdown and is consumed, so it cannot
            // also trigger whatever lies beneath.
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
        // Clicking a wallet switches the active scope. This is tested before the history and
        // plugin views, so wallets stay selectable while those views cover the main area.
        WalletId.Scope walletScope = walletScopeAt(mouseX, mouseY);
        if (walletScope != null) { requestWalletSelection(walletScope); return true; }
        if (historyOpen) { historyPanel.mouseClicked(mouseX, mouseY, button); return true; }
            if (f_97732_.isPluginCenterOpen()) {
                // The card lookup uses coordinates relative to the screen origin (leftPos/topPos),
                // while most other checks in this method use absolute coordinates.
                int plugin = ui.pluginCardAt(mouseX - f_97735_, mouseY - f_97736_, PLUGIN_NAMES.size(), 0);
                if (plugin >= 0) {
                    // The sound and the button refresh happen only when the selection actually
                    // changes, so repeated clicks on the same card stay silent.
                    if (selectedPlugin != plugin) {
                        selectedPlugin = plugin;
                        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1));
                        updateButtons();
                    }
                    // A click on a card outside its upgrade slot stops here. A click inside the
                    // upgrade slot falls through to super, so slot interaction still works there.
                    if (!insideTransferRect(mouseX, mouseY, ui.pluginUpgradeSlot(plugin))) {
                        return true;
                    }
                }
                return super.m_6375_(mouseX, mouseY, button);
            }
            TradeScreenLayout.Rect searchBox = ui.searchBox();
            if (isInside(mouseX, mouseY, f_97735_ + searchBox.x(), f_97736_ + searchBox.y(), searchBox.width(), searchBox.height())) {
                // Clamp the click onto the edit box itself so the whole search area focuses it.
                double forwardX = Mth.m_14008_(mouseX, search.m_252754_(), search.m_252754_() + search.m_5711_() - 1.0D);
                // The upper bound is one less than the far edge because the widget's own hit test
                // excludes that edge. For example, a box at x=10 with width 100 accepts 10 through
                // 109.
                double forwardY = Mth.m_14008_(mouseY, search.m_252907_(), search.m_252907_() + search.m_93694_() - 1.0D);
                return super.m_6375_(forwardX, forwardY, button);
            }
            int index = cardIndexAt(mouseX, mouseY);
            if (index >= 0 && index < filtered.size()) {
                selected = filtered.get(index);
                updateButtons();
                return true;
            }
        }
        // Non-left clicks, and left clicks that hit nothing above, reach here. While a purchase is
        // pending they are swallowed, so slot interaction cannot run during the purchase.
        if (purchasePending) return true;
        if (historyOpen) {
            historyPanel.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean handleTransferMouseClicked(double mouseX, double mouseY, int button) {
        // While a transfer request is in flight, every click is swallowed and focus is left
        // unchanged. Otherwise both fields lose focus first, and only the control that was hit
        // re-focuses its own field.
        if (button == 0 && pendingTransferRequestId == 0L) {
            transferPlayerSearch.m_93692_(false);
            transferAmount.m_93692_(false);
            if (transferRoute.playerTarget()) {
                // Suggestion rows are tested before the target box, so a row that overlaps the box
                // takes the click.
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
            if (transferCloseButton.m_6375_(mouseX, mouseY, button)
                || transferCancelButton.m_6375_(mouseX, mouseY, button)
                || transferConfirmButton.m_6375_(mouseX, mouseY, button)) return true;
            WalletStateS2C current = walletState;
            // Source selection and the internal/player tabs exist only when the wallet state
            // reports a team. Without a team, only the player-only tab is clickable.
            boolean teamAvailable = current != null && current.team().isPresent();
            if (teamAvailable) {
                if (insideTransferRect(mouseX, mouseY, transferUi.sourcePersonal())) {
                    selectTransferSource(WalletId.Scope.PERSONAL);
                    return true;
                }
                if (insideTransferRect(mouseX, mouseY, transferUi.sourceTeam())) {
                    selectTransferSource(WalletId.Scope.TEAM);
                    return true;
                }
            }
            if (teamAvailable && (transferInternalTab.m_6375_(mouseX, mouseY, button)
                || transferPlayerTab.m_6375_(mouseX, mouseY, button))) return true;
            if (!teamAvailable && transferPlayerOnlyTab.m_6375_(mouseX, mouseY, button)) return true;
            // The return value is ignored because the method returns true whatever was hit. The
            // dialog is modal.
            if (transferRoute.internalTarget()) transferAllButton.m_6375_(mouseX, mouseY, button);
        }
        return true;
    }

    private boolean insideTransferRect(double mouseX, double mouseY, TradeScreenLayout.Rect rect) {
        return isInside(mouseX, mouseY, f_97735_ + rect.x(), f_97736_ + rect.y(), rect.width(), rect.height());
    }

    @Override public EditBox activeTextInput() {
        // Returning null disables text shortcuts whenever input is blocked, a request is pending,
        // or an overlay that has no text field of its own is open.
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

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (transition.blocksInput(Util.m_137550_())) {
            // During a transition, Escape or the inventory key still closes the screen. Every
            // other key is consumed.
            if (keyCode == 256 || f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))) m_7379_();
            return true;
        }
        if (settingsBlocksInput(Util.m_137550_())) {
            // Escape is passed on only while the settings panel is opening, never while it is
            // closing, so a second close cannot start mid-animation.
            if (keyCode == 256 && !settingsTransition.closing()) settingsPanel.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (settingsOpen) { settingsPanel.keyPressed(keyCode, scanCode, modifiers); return true; }
        if (saleDetailsOpen) { if (keyCode == 256) saleDetailsOpen = false; return true; }
        // The inventory key closes the screen from history only when no transfer dialog is open.
        // Inside the dialog, typing in a field must not close the screen.
        if (historyOpen && !transferDialogOpen) {
            if (f_96541_.f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))) m_7379_();
            else historyPanel.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (!transferDialogOpen) {
            if (keyCode == 256 && toolDropdownOpen) { toolDropdownOpen = false; updateButtons(); return true; }
            if (keyCode == 256 && f_97732_.isPluginCenterOpen()) { togglePluginCenter(); return true; }
            if (keyCode == 256) { this.m_7379_(); return true; }
            // A pending purchase or an open dropdown swallows keys that would otherwise reach the
            // container, such as inventory or drop keys.
            return purchasePending || toolDropdownOpen || super.m_7933_(keyCode, scanCode, modifiers);
        }
        // Escape always tries to close the dialog. closeTransferDialog refuses to do so while a
        // request is pending.
        if (keyCode == 256) { closeTransferDialog(); return true; }
        if (pendingTransferRequestId != 0L) return true;
        if (transferRoute.playerTarget() && transferPlayerSearch.m_93696_()) {
            if ((keyCode == 264 || keyCode == 265) && !transferSuggestions.isEmpty()) {
                int direction = keyCode == 264 ? 1 : -1;
                // floorMod wraps in both directions. From -1 (no highlight), Down goes to 0 and Up
                // goes to the last entry. For example, with 3 suggestions, Up from 0 gives 2.
                transferSuggestionIndex = Math.floorMod(transferSuggestionIndex + direction, transferSuggestions.size());
                return true;
            }
            if (keyCode == 258) {
                // With no player chosen yet, Tab accepts the highlighted suggestion, or the first
                // one if none is highlighted. Once a player is chosen, Tab moves focus to the
                // amount field.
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
            // Enter in the amount field submits the transfer. Outside the fields, it also submits,
            // as the last line of this method does.
            if (keyCode == 257 || keyCode == 335) { requestWalletTransfer(); return true; }
            transferAmount.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        if (keyCode == 257 || keyCode == 335) requestWalletTransfer();
        return true;
    }

    @Override public boolean m_5534_(char codePoint, int modifiers) {
        if (transition.blocksInput(Util.m_137550_()) || settingsBlocksInput(Util.m_137550_())) return true;
        if (settingsOpen) { settingsPanel.charTyped(codePoint, modifiers); return true; }
        if (saleDetailsOpen) return true;
        if (historyOpen && !transferDialogOpen) { historyPanel.charTyped(codePoint, modifiers); return true; }
        // The plugin center, a pending purchase and the dropdown each swallow typed characters, so
        // they never reach the search or quantity boxes underneath.
        if (!transferDialogOpen) return f_97732_.isPluginCenterOpen() || purchasePending || toolDropdownOpen || saleDetailsOpen || super.m_5534_(codePoint, modifiers);
        if (pendingTransferRequestId != 0L) return true;
        if (transferRoute.playerTarget() && transferPlayerSearch.m_93696_()) {
            transferPlayerSearch.m_5534_(codePoint, modifiers);
            return true;
        }
        if (transferAmount.m_93696_()) transferAmount.m_5534_(codePoint, modifiers);
        return true;
    }

    private @Nullable WalletId.Scope walletScopeAt(double mouseX, double mouseY) {
        WalletStateS2C current = walletState;
        // The personal wallet's bounds depend on whether a team exists, so both wallet rectangles
        // are laid out from the same flag.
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

    private void requestWalletSelection(WalletId.Scope requestedScope) {
        WalletStateS2C current = walletState;
        // Only one wallet switch can be in flight at a time. The request is skipped if it would
        // change nothing, or if it asks for a team wallet that does not exist.
        if (current == null || pendingWalletRequestId != 0L || purchasePending
            || current.activeScope() == requestedScope
            || requestedScope == WalletId.Scope.TEAM && current.team().isEmpty()) return;
        long requestId = nextRequestId();
        // The pending id is recorded before the packet is sent. The reply is matched against it,
        // and while it is non-zero further wallet clicks are blocked.
        pendingWalletRequestId = requestId;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        // The member revision is sent along so the server can reject a switch that is based on
        // stale membership.
        TradeNetwork.requestWalletSelection(f_97732_, requestId, current.memberRevision(), requestedScope);
        updateButtons();
    }

    private void openTransferDialog() {
        if (walletState == null || purchasePending || pendingWalletRequestId != 0L
            || pendingTransferRequestId != 0L || !f_97732_.m_142621_().m_41619_()) return;
        transferDialogOpen = true;
        // The dialog state is fully reset on every open, so no target, amount or message carries
        // over from an earlier transfer.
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

    private void closeTransferDialog() {
        if (!transferDialogOpen || pendingTransferRequestId != 0L) return;
        transferDialogOpen = false;
        transferPlayerSearch.m_93692_(false);
        transferAmount.m_93692_(false);
        transferMessage = Component.m_237119_();
        updateButtons();
    }

    private void selectTransferSource(WalletId.Scope requested) {
        if (pendingTransferRequestId != 0L || walletState == null
            || requested == WalletId.Scope.TEAM && walletState.team().isEmpty()) return;
        // Changing the source keeps the current target kind (player or internal) and swaps only
        // the source scope.
        transferRoute = transferRoute.playerTarget()
            ? TransferRoute.playerFor(requested)
            : TransferRoute.internalFor(requested);
        focusTransferField(transferRoute.playerTarget());
        updateLocalTransferMessage();
        updateTransferControls();
    }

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

    private void focusTransferField(boolean playerField) {
        transferPlayerSearch.m_93692_(playerField);
        // Exactly one of the two fields holds focus after this call.
        transferAmount.m_93692_(!playerField);
    }

    private void fillAllSourceBalance() {
        WalletStateS2C current = walletState;
        if (current == null || !transferRoute.internalTarget()
            || pendingTransferRequestId != 0L || transferSourceBalance(current) <= 0L) return;
        transferAmount.m_94144_(plainAmount(transferSourceBalance(current)));
        transferAmount.m_93692_(true);
        transferPlayerSearch.m_93692_(false);
    }
}
