package dev.valnerio.client.screen;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.SettingsIcon;
import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.config.TerminalShortcutPreferences;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.value.CurrencyFormat;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Screen for the trade terminal; it also receives trade bridge callbacks and hosts text input
 * shortcuts. Drawing is done in a design space whose origin is offset by the container's left and
 * top position.
 */
public final class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ClientTradeBridge.Listener,
        TextInputShortcuts.Host {
    private final TerminalTransition transition = new TerminalTransition();
    private final TradeScreenLayout ui;
    private final TransferDialogLayout transferUi = TransferDialogLayout.create();
    private boolean saleDetailsOpen;

    private TerminalButton previousPageButton;
    private TerminalButton nextPageButton;
    private TerminalActionButton transferButton;
    private final Map<TerminalShortcutPreferences.Entry, TerminalActionButton> shortcutButtons = new EnumMap<>(
            TerminalShortcutPreferences.Entry.class
    );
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
    @Nullable
    private WalletStateS2C walletState;
    @Nullable
    private MarketStateS2C marketState;
    private boolean settingsOpen;
    @Nullable
    private CatalogSnapshotS2C.EntryView selected;
    private boolean purchasePending;
    private long pendingTransferRequestId;
    private boolean transferDialogOpen;
    private TransferRoute transferRoute = TransferRoute.PERSONAL_TO_PLAYER;
    private Component transferMessage = Component.m_237119_();
    private UiText.Role transferMessageRole = UiText.Role.SECONDARY;
    private TradePresentation presentation = new TradePresentation(1.0, 1.0, 1.0);

    /**
     * Sale estimate shown in the sale details panel; the total is empty when no exact figure can
     * be given, and the tooltip then shows only the duration.
     */
    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        SaleEstimate {
            // The lines are copied into an unmodifiable list, so later changes to the caller's
            // list do not reach the estimate and the record cannot be mutated through it.
            lines = List.copyOf(lines);
        }
    }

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
     * Draws the workspace behind the settings panel with button presentation switched off, then
     * switches it back on in the finally block, so an exception while drawing cannot leave the
     * buttons in the underlay state.
     */
    private void renderSettingsUnderlay(GuiGraphics graphics, float partialTick) {
        this.refreshButtonPresentation(false);
        try {
            // A mouse position far outside the screen keeps every widget from drawing as hovered
            // while it is only a backdrop.
            this.renderWorkspaceContents(graphics, -1_000_000, -1_000_000, partialTick);
        } finally {
            this.refreshButtonPresentation(true);
        }
    }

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
            // The same timestamp is passed to the sort button layout so that every sort button is
            // placed from one clock reading in this frame.
            long nowMillis = Util.m_137550_();
            this.layoutSortButtons(nowMillis);
            super.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            // The plugin centre owns the workspace, so the catalogue is not drawn while it is open.
            if (!this.f_97732_.isPluginCenterOpen()) {
                this.renderCatalogCards(graphics, designMouseX, designMouseY);
                this.renderOrder(graphics);
                if (this.saleDetailsOpen) {
                    TradeScreen.SaleEstimate sale = this.saleEstimate();
                    // Pending draws are flushed before the pose is lifted, so the panel is not
                    // batched together with the content beneath it.
                    graphics.m_280262_();
                    graphics.m_280168_().m_85836_();
                    // A z offset of 500 raises the sale details above the cards and the order; the
                    // panel is given mouse coordinates relative to the container origin.
                    graphics.m_280168_().m_252880_(this.f_97735_, this.f_97736_, 500.0F);
                    SaleDetailsPanel.render(graphics, this.f_96547_, sale.lines(), sale.total(),
                            designMouseX - this.f_97735_, designMouseY - this.f_97736_);
                    graphics.m_280168_().m_85849_();
                }
            }
            this.renderSettingsIcon(graphics);
        }
        // The transfer dialog and the tool dropdown are drawn after both branches, so they sit on
        // top whether or not history is open. The dropdown comes last and is drawn above the
        // dialog.
        if (this.transferDialogOpen) {
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
            this.renderTransferDialog(graphics, designMouseX, designMouseY, partialTick);
            graphics.m_280168_().m_85849_();
        }
        if (this.toolDropdownOpen) {
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
            this.craftingToolOption.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            this.furnaceToolOption.m_88315_(graphics, designMouseX, designMouseY, partialTick);
            graphics.m_280168_().m_85849_();
        }
    }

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
        // Shell, reveal and glow are all taken from the same progress value, so the frame, the
        // visible content band and the light stay in step with each other.
        TerminalTransition.Rect shell = TerminalTransition.shell(contentBounds, progress);
        TerminalTransition.Rect reveal = TerminalTransition.reveal(contentBounds, progress);
        double glow = TerminalTransition.glow(progress);
        // Two strips decorate the part of the shell above the revealed band and the part below it;
        // a strip with no height is skipped.
        this.renderTransitionShellStrip(graphics, shell, shell.y(), reveal.y(), glow);
        this.renderTransitionShellStrip(graphics, shell, reveal.bottom(), shell.bottom(), glow);

        if (reveal.height() > 0) {
            // The scissor is set only while the band is shorter than the full content height; once
            // the reveal is complete, content is drawn without clipping.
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
                // Content is drawn with the mouse far off screen, so nothing shows hover state and
                // no tooltip logic reacts during the animation.
                this.renderTerminalContents(graphics, -1_000_000, -1_000_000, partialTick);
                // Cover the revealed content with a floor that fades out as the transition progresses.
                graphics.m_280262_();
                graphics.m_280168_().m_85836_();
                try {
                    graphics.m_280168_().m_252880_(0.0F, 0.0F, 600.0F);
                    // The floor becomes more transparent as content opacity rises. For example, an
                    // opacity of 0.25 gives round(255 × 0.75) = 191, and full opacity gives 0, in
                    // which case the fill is skipped.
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
                // Flushing before the scissor is disabled makes sure batched draws are still
                // clipped.
                graphics.m_280262_();
                if (clipped) {
                    graphics.m_280618_();
                }
            }
        }
        // The light uses z 600, the same level as the floor, and is drawn after it, so it is never
        // hidden by the fading cover.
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
        if (bottom <= top || shell.width() == 0) {
            return;
        }
        this.transitionScissor(graphics, shell.x(), top, shell.right(), bottom);
        try {
            // The strip reaches at most alpha 220 when glow is 1. The full shell is filled, but
            // the scissor limits it to the strip between top and bottom.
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
            // The flush comes before the scissor is removed in the finally block, so the batched
            // fill is still clipped.
            graphics.m_280262_();
        } finally {
            graphics.m_280618_();
        }
    }

    /** Clips drawing to a design-space rectangle converted to screen coordinates. */
    private void transitionScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.m_280262_();
        // Each edge is converted through the presentation transform around the design centre.
        double scaledLeft = this.presentation.toScreenX(left, this.f_96543_, this.designCenterX());
        double scaledTop = this.presentation.toScreenY(top, this.f_96544_, this.designCenterY());
        double scaledRight = this.presentation.toScreenX(right, this.f_96543_, this.designCenterX());
        double scaledBottom = this.presentation.toScreenY(bottom, this.f_96544_, this.designCenterY());
        // Edges that lie on the container bounds are rounded outward, using floor for the left and
        // top and ceil for the right and bottom, so the full content is never trimmed by a pixel.
        // Inner edges are rounded to the nearest pixel.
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
        if (glow <= 0.0 || shell.width() == 0 || shell.height() == 0) {
            return;
        }
        int alpha = (int) Math.round(230.0 * glow);
        // Three halo rings are drawn outside the outline, each fainter the further out it lies.
        // For example, at glow 1, spread 1 has alpha 20, spread 2 has 10, and spread 3 has 7.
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
        int trackWidth = shell.width() - inset * 2;
        if (trackWidth <= 0) {
            return;
        }
        // A trail is one sixth of the shell width but never shorter than 12 and never longer than
        // the track. For example, a 240 wide shell with an inset of 11 has a track of 218 and a
        // trail of 40.
        int length = Math.min(trackWidth, Math.max(12, shell.width() / 6));
        // As progress runs from 0 to 1, the top trail travels left to right and the bottom trail
        // travels the opposite way, each ending at the far end of the track.
        int travel = (int) Math.round((trackWidth - length) * progress);
        int left = shell.x() + inset + travel;
        int mirror = shell.right() - inset - travel - length;
        UiTheme.fill(graphics, left, shell.y(), length, 1, alpha << 24 | 0x00E8_F6F8, 0.0F);
        UiTheme.fill(graphics, mirror, shell.bottom() - 1, length, 1, alpha << 24 | 0x00E8_F6F8, 0.0F);

        // The edge glow appears only while the reveal is partial. Each band is at most 10 pixels,
        // and no more than half the reveal height, so the top and bottom bands never overlap.
        if (reveal.height() > 0 && reveal.height() < this.ui.height()) {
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
     * The crafting grid shows only when the crafting tool, index 0, is selected with the crafting
     * upgrade present, and no transition, overlay, pending purchase or dropdown is in the way.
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

    private void renderPluginTooltip(
            GuiGraphics graphics,
            int designMouseX,
            int designMouseY,
            int screenMouseX,
            int screenMouseY
    ) {
        // The locked binding tooltip applies to plugin 2 on a console that has the pipe upgrade
        // but cannot configure automation. It shows while the mouse is over either the personal or
        // the team binding button.
        if (this.selectedPlugin == 2
                && this.f_97732_.isConsole()
                && this.f_97732_.hasPipeUpgrade()
                && !this.f_97732_.canConfigureAutomation()
                && (this.insideTransferRect(designMouseX, designMouseY, this.ui.pluginPersonalButton())
                || this.insideTransferRect(designMouseX, designMouseY, this.ui.pluginTeamButton()))) {
            graphics.m_280557_(
                    this.f_96547_,
                    Component.m_237115_("screen.valnerio.plugins.binding_locked"),
                    screenMouseX,
                    screenMouseY
            );
        }
    }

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
     * Returns true when a tooltip was drawn. Page buttons are checked first and show their message
     * only when visible. The buy and sell buttons need a market state to show anything.
     */
    private boolean renderTradeButtonTooltip(
            GuiGraphics graphics,
            int designX,
            int designY,
            int mouseX,
            int mouseY
    ) {
        TerminalButton pageButton = this.insideTransferRect(designX, designY, this.ui.previousPageButton())
                ? this.previousPageButton
                : this.insideTransferRect(designX, designY, this.ui.nextPageButton())
                ? this.nextPageButton
                : null;
        if (pageButton != null && pageButton.f_93624_) {
            graphics.m_280557_(this.f_96547_, pageButton.m_6035_(), mouseX, mouseY);
            return true;
        }

        if (this.marketState == null
                || !this.insideTransferRect(designX, designY, this.ui.confirmBuyButton())
                && !this.insideTransferRect(designX, designY, this.ui.sellButton())) {
            return false;
        }

        int durationTicks = this.marketState.rules().durationTicks();
        // The duration is given in ticks and converted at 20 ticks per second. For example, 30
        // ticks shows as "1.5"; the root locale keeps the decimal point the same in every
        // language.
        Component duration = durationTicks == 0
                ? Component.m_237115_("screen.valnerio.trade.instant")
                : Component.m_237110_(
                "screen.valnerio.trade.duration_hint",
                String.format(Locale.ROOT, "%.1f", durationTicks / 20.0D)
        );
        // Over the sell button the sale estimate total is used; otherwise the buy total for the
        // selection is used, or an empty total when nothing is selected.
        OptionalLong exactTotal = this.insideTransferRect(designX, designY, this.ui.sellButton())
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

    private void renderTransferDialog(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        int screenX = this.f_97735_;
        int screenY = this.f_97736_;
        UiTheme.fill(graphics, screenX, screenY, this.ui.width(), this.ui.height(), -737735920, 10.0F);
        TradeScreenLayout.Rect panel = this.transferUi.panel();
        int x = screenX + panel.x();
        int y = screenY + panel.y();
        if (UiTheme.rounded()) {
            UiTheme.window(graphics, x, y, panel.width(), panel.height(), -14624277);
        } else {
            frame(graphics, x, y, panel.width(), panel.height(), -14624277, -16182501);
            graphics.m_280024_(x + 1, y + 1, x + panel.width() - 1, y + panel.height() - 1, -15719891, -16182501);
        }
        graphics.m_280509_(
                x + 1,
                screenY + this.transferUi.dividerY(),
                x + panel.width() - 1,
                screenY + this.transferUi.dividerY() + 1,
                UiTheme.color(-15308936)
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
        // The personal and team source choices and the internal tab appear only when the wallet
        // has a team; otherwise there is a single personal source with a balance of 0 until the
        // wallet state arrives.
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
                        ? -14624277 : -15308936, -16245719);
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
        // For internal routes the amount box is narrowed to stop 4 pixels before the All button,
        // which is drawn only for those routes.
        int amountWidth = this.transferRoute.internalTarget()
                ? this.transferUi.allButton().x() - 4 - amount.x()
                : amount.width();
        frame(graphics, screenX + amount.x(), screenY + amount.y(), amountWidth, amount.height(),
                this.transferAmount.m_93696_() ? -14624277 : -15308936, -16245719);
        graphics.m_280056_(this.f_96547_, "$", screenX + amount.x() + 6,
                screenY + amount.y() + (amount.height() - this.f_96547_.f_92710_ + 1) / 2, UiText.accent(), false);
        this.transferAmount.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (this.transferRoute.internalTarget()) {
            this.transferAllButton.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        if (!this.transferMessage.getString().isEmpty()) {
            List<FormattedCharSequence> message = this.f_96547_.m_92923_(this.transferMessage, panel.width() - 24);
            // At most two wrapped lines of the message are drawn, 9 pixels apart and centred in
            // the panel; any further lines are dropped.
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

    private void renderTransferSource(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            TradeScreenLayout.Rect rect,
            WalletId.Scope sourceScope,
            long balance
    ) {
        boolean selected = this.transferRoute.sourceScope() == sourceScope;
        // Source selection is disabled while a transfer request is pending, which is marked by a
        // non-zero request id. Hovering highlights a source only when a team makes switching
        // possible.
        boolean enabled = this.pendingTransferRequestId == 0;
        boolean canChange = this.walletState != null && this.walletState.team().isPresent();
        boolean hovered = enabled && canChange && insideTransferRect(mouseX, mouseY, rect);
        int border = enabled && (selected || hovered) ? -14624277 : -15308936;
        int fill = selected
                ? hovered ? -15120813 : -15583936
                : hovered ? -14535616 : -16245719;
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
}
