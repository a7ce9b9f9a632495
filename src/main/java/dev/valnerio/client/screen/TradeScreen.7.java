package dev.valnerio.client.screen;
import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.NavigationIcon;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.CatalogSnapshot;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.value.CurrencyFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ClientTradeBridge.Listener, TextInputShortcuts.Host {
    private static final List<String> PLUGIN_NAMES = List.of("crafting", "furnace", "pipe", "batch_selling");
    private record OnlinePlayer(UUID id, String name) {}
    private final TradeScreenLayout ui;
    private TradeScreenLayout.Header header;
    private final TransferDialogLayout transferUi = TransferDialogLayout.create();
    private final List<CatalogSnapshotS2C.EntryView> filtered = new ArrayList<>();
    private EditBox search;
    private final Map<WalletId.Scope, CenteredLabel> walletText = new EnumMap<>(WalletId.Scope.class);
    private final CenteredLabel pageLabel = new CenteredLabel();
    private int selectedPlugin = -1;
    private TerminalButton toolSelectorButton;
    private EditBox transferPlayerSearch;
    @Nullable private CatalogSnapshot snapshot;
    @Nullable private WalletStateS2C walletState;
    private Component status = Component.m_237119_();
    private UiText.Role statusRole = UiText.Role.SECONDARY;
    private int currentPage;
    private boolean customQuantitySelected;
    private final List<OnlinePlayer> transferSuggestions = new ArrayList<>();
    @Nullable private UUID transferSelectedPlayerId;
    private int transferSuggestionIndex = -1;
    private boolean fullscreen;

    private void renderTransferSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        // With no matches, the hint depends on whether the search box is empty: an empty box
        // prompts the user to choose a player, while typed text with no hits gives the no-results
        // message.
        if (transferSuggestions.isEmpty()) { Component empty = Component.m_237115_(transferPlayerSearch.m_94155_().isEmpty() ? "screen.valnerio.transfer.choose_player" : "screen.valnerio.transfer.no_player_results");
            graphics.m_280653_(f_96547_, empty, f_97735_ + transferUi.panel().x() + transferUi.panel().width() / 2, f_97736_ + transferUi.suggestionRow(0).y() + 4, UiText.secondary()); return; }
        for (int index = 0; index < transferSuggestions.size(); index++) { OnlinePlayer player = transferSuggestions.get(index); TradeScreenLayout.Rect row = transferUi.suggestionRow(index);
            int x = f_97735_ + row.x(), y = f_97736_ + row.y(); boolean hover = isInside(mouseX, mouseY, x, y, row.width(), row.height()); boolean highlighted = index == transferSuggestionIndex;
            // Hover takes priority over keyboard highlight for both the fill and the border, so
            // the row under the mouse always looks hot even when another row is highlighted.
            int fill = hover ? -14926777 : highlighted ? -15520200 : -15984608;
            frame(graphics, x, y, row.width(), row.height(), hover ? -14624277 : highlighted ? -15308936 : -14272189, fill);
            // Vertical centring of the name; the +1 rounds an odd spare height downward, toward
            // the lower pixel.
            int height = row.height(); int baseline = y + (height - f_96547_.f_92710_ + 1) / 2;
            graphics.m_280056_(f_96547_, player.name(), x + 6, baseline, transferSelectedPlayerId != null && transferSelectedPlayerId.equals(player.id()) ? UiText.accent() : UiText.primary(), false); }
    }

    @Override protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { int x = f_97735_, y = f_97736_;
        renderShell(graphics);
        drawPanel(graphics, x, y, ui.inventoryPanel(), -13351602, -16051945); drawPanel(graphics, x, y, ui.statusPanel(), -15308936, -16050915); renderCraftingBackground(graphics);
        // While the plugin centre is open, only its cards, upgrade slots and the inventory are
        // drawn; the early return skips the sell, catalog and order panels.
        if (f_97732_.isPluginCenterOpen()) { drawPanel(graphics, x, y, ui.pluginCenterPanel(), -15308936, -16050915);
            for (int index = 0; index < PLUGIN_NAMES.size(); index++) { TradeScreenLayout.Rect card = ui.pluginCard(index); boolean hot = card.contains(mouseX - x, mouseY - y);
                drawPanel(graphics, x, y, card, selectedPlugin == index ? -14624277 : -15308936, selectedPlugin == index ? -15583936 : hot ? -15261398 : -16245719);
                // Card 2 draws an upgrade slot only on a console menu; every other card always
                // draws one.
                if (index != 2 || f_97732_.isConsole()) { TradeScreenLayout.Rect slot = ui.pluginUpgradeSlot(index); drawSlot(graphics, x + slot.x(), y + slot.y(), -14624277); } }
            renderInventorySlotBackgrounds(graphics); return; }
        drawPanel(graphics, x, y, ui.sellPanel(), -15308936, -16050915); drawPanel(graphics, x, y, ui.catalogPanel(), -15308936, -16181986); drawPanel(graphics, x, y, ui.orderPanel(), -15308936, -16050915);
        TradeScreenLayout.Rect searchBounds = ui.searchBox();
        if (UiTheme.rounded()) UiTheme.frame(graphics, x + searchBounds.x() - 2, y + searchBounds.y() - 2, searchBounds.width() + 4, searchBounds.height() + 4, search.m_93696_() ? -14624277 : -15308936, -16245719, 6.0F);
        else { graphics.m_280509_(x + searchBounds.x() - 2, y + searchBounds.y() - 2, x + searchBounds.right() + 2, y + searchBounds.bottom() + 2, UiTheme.color(-14405061)); graphics.m_280509_(x + searchBounds.x() - 1, y + searchBounds.y() - 1, x + searchBounds.right() + 1, y + searchBounds.bottom() + 1, UiTheme.color(-16245719)); graphics.m_280509_(x + searchBounds.x() - 1, y + searchBounds.bottom(), x + searchBounds.right() + 1, y + searchBounds.bottom() + 1, UiTheme.color(-15308936)); }
        TradeScreenLayout.Rect quantityBounds = ui.customQuantityBox();
        int quantityFrame = customQuantitySelected ? -14624277 : -15308936;
        frame(graphics, x + quantityBounds.x(), y + quantityBounds.y(), quantityBounds.width(), quantityBounds.height(), quantityFrame, -16245719);
        for (int index = 0; index < f_97732_.saleSlotCount(); index++) drawSlot(graphics, x + f_97732_.layout().saleSlotX(index), y + f_97732_.layout().saleSlotY(index), -1007318);
        // The scan line steps one pixel every 55 ms and wraps around scanHeight; it is drawn only
        // while the filtered catalog has entries.
        renderInventorySlotBackgrounds(graphics); if (!filtered.isEmpty()) { int scan = (int) ((System.currentTimeMillis() / 55L) % ui.scanHeight()); graphics.m_280509_(x + ui.scanX(), y + ui.scanY() + scan, x + ui.scanX() + ui.scanWidth(), y + ui.scanY() + scan + 1, UiTheme.color(404543464)); }
    }

    private void renderInventorySlotBackgrounds(GuiGraphics graphics) {
        int x = f_97735_, y = f_97736_;
        // The player inventory is 3 rows by 9 columns on an 18-pixel grid, with the 9-slot hotbar
        // on its own row at hotbarY.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) drawSlot(graphics, x + f_97732_.layout().inventoryX() + column * 18, y + f_97732_.layout().inventoryY() + row * 18, -13351602);
        for (int column = 0; column < 9; column++) drawSlot(graphics, x + f_97732_.layout().inventoryX() + column * 18, y + f_97732_.layout().hotbarY(), -15308936);
    }

    private void renderCraftingBackground(GuiGraphics graphics) { drawPanel(graphics, f_97735_, f_97736_, ui.craftingPanel(), -15308936, -16050915);
        // A selected tool of 1 with the furnace upgrade shows the furnace instead of the crafting
        // grid; without the crafting upgrade only the empty panel is drawn.
        if (f_97732_.selectedTool() == 1 && f_97732_.hasFurnaceUpgrade()) { renderFurnaceBackground(graphics); return; } if (!f_97732_.hasCraftingUpgrade()) return; for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
            TradeScreenLayout.Rect slot = ui.craftingInputSlot(row, column);
            drawSlot(graphics, f_97735_ + slot.x(), f_97736_ + slot.y(), -13351602);
        }
        TradeScreenLayout.Rect result = ui.craftingResultSlot(); drawSlot(graphics, f_97735_ + result.x(), f_97736_ + result.y(), -15308936);
        NavigationIcon.DOWN.draw(graphics, f_97735_ + result.x() + result.width() / 2.0F, f_97736_ + result.y() - 4.5F, -8941158);
    }

    private void renderFurnaceBackground(GuiGraphics graphics) {
        for (TradeScreenLayout.Rect slot : List.of(ui.furnaceInputSlot(), ui.furnaceFuelSlot(), ui.furnaceResultSlot())) drawSlot(graphics, f_97735_ + slot.x(), f_97736_ + slot.y(), -15308936);
        int arrowX = f_97735_ + 47, arrowY = f_97736_ + 279; int progress = furnaceArrowProgressPixels(f_97732_.furnaceCookProgress());
        // Each of the nine rows is drawn first as the unlit outline colour, then overdrawn from
        // its own start up to the progress width; rows whose start lies at or past the progress
        // stay unlit, so the head only fills once progress passes column 9.
        for (int row = 0; row < 9; row++) { TradeScreenLayout.Rect strip = furnaceArrowRow(row);
            graphics.m_280509_(arrowX + strip.x(), arrowY + row, arrowX + strip.right(), arrowY + row + 1, UiTheme.color(-8941158));
            // Capping at the row's right edge keeps the fill inside the arrow outline, since head
            // rows end short of 14 (row 0 ends at 10, row 4 at 14).
            int filledRight = Math.min(strip.right(), progress);
            if (filledRight > strip.x()) graphics.m_280509_(arrowX + strip.x(), arrowY + row, arrowX + filledRight, arrowY + row + 1, UiTheme.color(-14624277)); }
        // Flame height is lit progress clamped to 0..1 times 9, rounded up, and drawn upward from
        // the bottom edge at y 288, so the flame shrinks toward the bottom as fuel burns down.
        int burn = Mth.m_14167_(Mth.m_14036_(f_97732_.furnaceLitProgress(), 0.0F, 1.0F) * 9.0F);
        UiTheme.frame(graphics, f_97735_ + 31, f_97736_ + 278, 8, 11, -15308936, -15986408, 1.5F);
        if (burn > 0) graphics.m_280509_(f_97735_ + 32, f_97736_ + 288 - burn, f_97735_ + 38, f_97736_ + 288, UiTheme.color(-1007318));
    }

    // One row of the progress arrow: the three middle rows form the shaft from x 0, the others only the narrowing head.
    static TradeScreenLayout.Rect furnaceArrowRow(int row) { int distance = Math.abs(row - 4); int start = distance <= 1 ? 0 : 9; return new TradeScreenLayout.Rect(start, row, 14 - distance - start, 1); }
    /**
     * Scales cook progress, clamped to 0..1, onto the 14-pixel arrow and rounds up, so any
     * progress above zero lights at least one column: 0.5 gives 7, 0.01 gives 1, and values below
     * 0 or above 1 give 0 or 14.
     */
    static int furnaceArrowProgressPixels(float progress) { return Mth.m_14167_(Mth.m_14036_(progress, 0.0F, 1.0F) * 14.0F); }

    private void renderFullscreenBackground(GuiGraphics graphics) { if (fullscreen) UiTheme.background(graphics, 0, 0, f_96543_, f_96544_); }

    private void renderShell(GuiGraphics graphics) {
        int x = f_97735_, y = f_97736_;
        // The framed window is skipped in fullscreen, where the full-screen background is drawn
        // instead.
        if (!fullscreen) UiTheme.window(graphics, x, y, ui.width(), ui.height(), -15308936);
        TradeScreenLayout.Rect band = ui.headerBand();
        if (UiTheme.rounded()) UiTheme.fill(graphics, x + band.x(), y + band.y(), band.width(), band.height(), -15721692, 6.0F);
        else { graphics.m_280509_(x + 1, y + band.y(), x + ui.width() - 1, y + band.bottom(), UiTheme.color(-15721692));
            graphics.m_280509_(x + 1, y + band.bottom() - 1, x + ui.width() - 1, y + band.bottom(), UiTheme.color(-15308936)); }
        TradeScreenLayout.Rect divider = ui.headerDivider(); graphics.m_280509_(x + divider.x(), y + divider.y(), x + divider.right(), y + divider.bottom(), UiTheme.color(-13351602));
        for (TradeScreenLayout.Rect separator : header.transferSeparators()) graphics.m_280509_(x + separator.x(), y + separator.y(), x + separator.right(), y + separator.bottom(), UiTheme.color(-2144058034));
        renderWalletBackgrounds(graphics, x, y);
    }

    private void renderWalletBackgrounds(GuiGraphics graphics, int originX, int originY) {
        WalletStateS2C current = walletState; boolean hasTeam = current != null && current.team().isPresent();
        drawWalletBackground(graphics, originX, originY, walletBounds(hasTeam, WalletId.Scope.PERSONAL), current != null && current.activeScope() == WalletId.Scope.PERSONAL);
        // The team wallet background is drawn only when the wallet state carries a team, so
        // current cannot be null here.
        if (hasTeam) drawWalletBackground(graphics, originX, originY, walletBounds(hasTeam, WalletId.Scope.TEAM), current.activeScope() == WalletId.Scope.TEAM);
    }

    private static void drawWalletBackground(GuiGraphics graphics, int originX, int originY, TradeScreenLayout.Rect bounds, boolean active) {
        int x = originX + bounds.x(), y = originY + bounds.y();
        if (UiTheme.rounded()) UiTheme.frame(graphics, x + 2, y, bounds.width() - 4, bounds.height(), -13351602, active ? -15455435 : -15721692, 6.0F);
        else { graphics.m_280509_(x, y, x + bounds.width(), y + bounds.height() - 2, UiTheme.color(active ? -15455435 : -15721692));
            graphics.m_280509_(x, y + 3, x + 1, y + bounds.height() - 3, UiTheme.color(-15308936));
            if (active) graphics.m_280509_(x, y + bounds.height() - 2, x + bounds.width(), y + bounds.height(), UiTheme.color(-14624277)); }
    }

    private void renderWalletLabels(GuiGraphics graphics, boolean hasTeam) {
        renderWalletLabel(graphics, walletBounds(hasTeam, WalletId.Scope.PERSONAL), WalletId.Scope.PERSONAL);
        if (hasTeam) renderWalletLabel(graphics, walletBounds(hasTeam, WalletId.Scope.TEAM), WalletId.Scope.TEAM);
    }

    private TradeScreenLayout.Rect walletBounds(boolean hasTeam, WalletId.Scope scope) {
        TradeScreenLayout.Rect slot = scope == WalletId.Scope.TEAM ? header.teamWallet() : header.personalWallet(hasTeam);
        TradeScreenLayout.Rect bounds = TradeScreenLayout.fitWallet(slot, f_96547_.m_92852_(walletLabel(scope)), f_96547_.m_92895_(walletAmount(scope)));
        // With a team wallet the personal box is placed 6 pixels left of the fitted team box,
        // keeping its own fitted width and height, so the pair stays right-aligned against the
        // team slot whatever the amount widths are.
        if (hasTeam && scope == WalletId.Scope.PERSONAL) { TradeScreenLayout.Rect team = walletBounds(true, WalletId.Scope.TEAM);
            return new TradeScreenLayout.Rect(team.x() - 6 - bounds.width(), bounds.y(), bounds.width(), bounds.height()); }
        return bounds;
    }

    private static Component walletLabel(WalletId.Scope scope) { return Component.m_237115_(scope == WalletId.Scope.PERSONAL ? "screen.valnerio.wallet.personal" : "screen.valnerio.wallet.team"); }
    /**
     * With no wallet state yet, or a team scope while no team is present, this shows the unknown
     * placeholder instead of a balance; that makes the orElseThrow below reachable only when a
     * team exists.
     */
    private String walletAmount(WalletId.Scope scope) { WalletStateS2C current = walletState; if (current == null || scope == WalletId.Scope.TEAM && current.team().isEmpty()) return CurrencyFormat.unknown();
        return CurrencyFormat.compact(scope == WalletId.Scope.PERSONAL ? current.personalBalance() : current.team().orElseThrow().balance()); }

    private void renderWalletLabel(GuiGraphics graphics, TradeScreenLayout.Rect bounds, WalletId.Scope scope) {
        boolean active = walletState != null && walletState.activeScope() == scope; int padding = 12;
        String amount = walletAmount(scope); String label = labelBesideValue(walletLabel(scope).getString(), amount, bounds.width() - padding * 2, f_96547_.m_92865_());
        // Vertical centring is measured on the combined label and amount text, so both parts of
        // the row share one baseline; one CenteredLabel is kept per scope and created on first
        // use.
        float textY = bounds.y() + walletText.computeIfAbsent(scope, ignored -> new CenteredLabel()).y(f_96547_, label + " " + amount, bounds.height());
        // The pose push is paired with the pop in the finally block, so an exception while drawing
        // cannot leave the translation applied to later rendering.
        graphics.m_280168_().m_85836_();
        try { graphics.m_280168_().m_252880_(0.0F, textY, 0.0F);
            renderValueRow(graphics, label, amount, bounds.x() + padding, 0, bounds.width() - padding * 2, active ? UiText.primary() : UiText.secondary(), active ? UiText.accent() : UiText.secondary());
        } finally { graphics.m_280168_().m_85849_(); }
    }

    @Override protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) { renderTopLabels(graphics); renderLowerPanelLabels(graphics);
        if (f_97732_.isPluginCenterOpen()) { renderPluginCenterLabels(graphics); return; }
        // The dock heading is used only if it fits the sell panel width minus both insets and,
        // with the batch selling upgrade, a further 18 pixels; otherwise the shorter sell label is
        // shown.
        Component sellDock = Component.m_237115_("screen.valnerio.sell_dock"); int sellLabelWidth = ui.sellPanel().width() - ui.panelInset() * 2 - (f_97732_.hasBatchSellingUpgrade() ? 18 : 0); Component sellHeading = f_96547_.m_92852_(sellDock) <= sellLabelWidth ? sellDock : Component.m_237115_("screen.valnerio.sell");
        graphics.m_280614_(f_96547_, sellHeading, ui.sellLabelX(), ui.mainLabelY(), UiTheme.color(-1007318), false);
        int catalogSize = snapshot == null ? 0 : snapshot.entries().size(); graphics.m_280614_(f_96547_, Component.m_237110_("screen.valnerio.catalog_count", catalogSize), ui.catalogLabelX(), ui.mainLabelY(), UiText.accent(), false);
        // The page label shows currentPage + 1, so the zero-based page index appears one-based;
        // the scale comes from the text width, so long page strings shrink to fit their bounds.
        String page = Component.m_237110_("screen.valnerio.page", currentPage + 1, pageCount()).getString(); TradeScreenLayout.Rect pageBounds = ui.pageLabelBounds(); int pageWidth = f_96547_.m_92895_(page); float pageScale = ui.pageLabelScale(pageWidth);
        graphics.m_280168_().m_85836_();
        // Centring is worked out in unscaled coordinates: horizontally from the scaled width,
        // vertically by dividing the box height by the scale and scaling the offset back, so the
        // label stays centred after the scale is applied.
        try { graphics.m_280168_().m_252880_(pageBounds.x() + (pageBounds.width() - pageWidth * pageScale) / 2.0F, pageBounds.y() + pageLabel.y(f_96547_, page, pageBounds.height() / pageScale) * pageScale, 0.0F); graphics.m_280168_().m_85841_(pageScale, pageScale, 1.0F); graphics.m_280056_(f_96547_, page, 0, 0, UiText.secondary(), false); }
        finally { graphics.m_280168_().m_85849_(); }
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.order"), ui.orderLabelX(), ui.mainLabelY(), UiText.accent(), false);
        renderSaleEstimate(graphics);
    }

    private void renderLowerPanelLabels(GuiGraphics graphics) { CatalogSnapshot current = snapshot; graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, UiText.secondary(), false);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.valnerio.status"), ui.statusLabelX(), ui.statusLabelY(), UiText.accent(), false);
        TradeScreenLayout.Rect crafting = ui.craftingPanel();
        if (!toolSelectorButton.f_93624_) { String key = f_97732_.selectedTool() == 1 && f_97732_.hasFurnaceUpgrade() ? "screen.valnerio.plugins.furnace" : f_97732_.hasCraftingUpgrade() ? "screen.valnerio.plugins.crafting" : "screen.valnerio.tool.title";
            graphics.m_280653_(f_96547_, Component.m_237115_(key), crafting.x() + crafting.width() / 2, ui.toolSelector().y() + 4, UiText.accent()); }
        if (!f_97732_.hasCraftingUpgrade() && !f_97732_.hasFurnaceUpgrade()) graphics.m_280554_(f_96547_, Component.m_237115_("screen.valnerio.tool.install_hint"), crafting.x() + 8, crafting.y() + 31, crafting.width() - 16, UiText.secondary());
        renderMarketLimits(graphics);
        // Until a catalog snapshot arrives and while no status text has been set, the connecting
        // message stands in for the status.
        Component feedback = current == null && status.getString().isEmpty() ? Component.m_237115_("screen.valnerio.connecting") : status;
        List<FormattedCharSequence> lines = f_96547_.m_92923_(feedback, ui.statusTextWidth());
        // Wrapped status text is cut off at statusMaxLines; lines past that are not drawn.
        for (int line = 0; line < Math.min(ui.statusMaxLines(), lines.size()); line++) graphics.m_280649_(f_96547_, lines.get(line), ui.statusTextX(), ui.statusTextY() + line * ui.statusLineHeight(), statusRole.color(), false);
    }
}
