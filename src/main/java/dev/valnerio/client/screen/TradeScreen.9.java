package dev.valnerio.client.screen;

import dev.valnerio.client.ClientPriceCache;
import dev.valnerio.client.PersonalMarketCache;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.CenteredNumberEditBox;
import dev.valnerio.client.widget.TerminalButton;
import dev.valnerio.client.widget.TerminalIconButton;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.ClientTradeBridge;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.TradeReceiptS2C;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.service.TradeItemPolicy;
import dev.valnerio.service.TradeKind;
import dev.valnerio.value.CurrencyFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class TradeScreen extends AbstractContainerScreen<TradeMenu> implements ClientTradeBridge.Listener, TextInputShortcuts.Host {
    private final TradeScreenLayout ui;
    private final EnumMap<CatalogSort, TerminalIconButton> sortButtons = new EnumMap<>(CatalogSort.class);
    private CenteredNumberEditBox customQuantity;
    private TerminalButton saleDetailsButton;
    private SaleEstimate pendingSale;

    @Nullable
    private MarketStateS2C marketState;
    private int currentPage;
    private CatalogSort sortMode = CatalogSort.fromConfig(ClientConfig.catalogSort());
    private boolean sortAscending = ClientConfig.catalogSortAscending();
    private boolean purchasePending;
    private long pendingOrderTotal;
    private int pendingOrderQuantity;
    @Nullable
    private ResourceLocation pendingOrderItem;
    @Nullable
    private TradeKind pendingOrderKind;
    private TradePresentation presentation = new TradePresentation(1.0, 1.0, 1.0);

    private boolean renderSortTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        for (CatalogSort mode : CatalogSort.values()) {
            TerminalIconButton button = sortButtons.get(mode);
            if (button == null || !isInside(designMouseX, designMouseY, button.m_252754_(), button.m_252907_(), button.m_5711_(), button.m_93694_())) {
                continue;
            }
            // Clicking the active mode flips direction, clicking another mode selects it; the
            // third tooltip line says which will happen.
            String actionKey = sortMode == mode ? "tooltip.valnerio.sort.toggle" : "tooltip.valnerio.sort.select";
            graphics.m_280677_(f_96547_, List.of(Component.m_237115_(mode.labelKey()).m_130940_(ChatFormatting.AQUA),
                    Component.m_237115_(mode.tooltipKey(sortAscending)).m_130940_(ChatFormatting.GRAY),
                    Component.m_237115_(actionKey).m_130940_(ChatFormatting.DARK_GRAY)), Optional.empty(), screenMouseX, screenMouseY);
            return true;
        }
        return false;
    }

    private boolean renderCustomQuantityTooltip(GuiGraphics graphics, int designMouseX, int designMouseY, int screenMouseX, int screenMouseY) {
        TradeScreenLayout.Rect bounds = ui.customQuantityBox();
        // No tooltip while the box has focus, so it does not cover the text being typed.
        if (customQuantity.m_93696_() || !isInside(designMouseX, designMouseY, f_97735_ + bounds.x(), f_97736_ + bounds.y(), bounds.width(), bounds.height())) {
            return false;
        }
        graphics.m_280557_(f_96547_, Component.m_237115_("screen.valnerio.custom_quantity"), screenMouseX, screenMouseY);
        return true;
    }

    /**
     * Returns a catalog-wide index (page offset included) or -1 when the point is left of or above
     * the grid, beyond the visible columns or rows, or in the gap between cards.
     */
    private int cardIndexAt(double mouseX, double mouseY) {
        int relativeX = (int) mouseX - (f_97735_ + ui.catalogX());
        int relativeY = (int) mouseY - (f_97736_ + ui.catalogY());
        if (relativeX < 0 || relativeY < 0) {
            return -1;
        }
        int column = relativeX / ui.cardStepX();
        int row = relativeY / ui.cardStepY();
        // The remainder checks reject clicks in the spacing between cards, since the step size
        // exceeds the card size.
        if (column >= ui.columns() || row >= ui.visibleRows()
                || relativeX % ui.cardStepX() >= ui.cardWidth()
                || relativeY % ui.cardStepY() >= ui.cardHeight()) {
            return -1;
        }
        // Not bounded by the catalog length; callers must check the index against the entry count.
        return currentPage * ui.visibleCards() + row * ui.columns() + column;
    }

    /**
     * Successful receipts report count and total; failures map each status to its message, with
     * any unlisted status falling back to a generic failure.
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
            // Stale catalog and stale quote share one message since both mean the shown price was
            // outdated.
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
     * Slot frame is drawn one pixel outside the 16x16 item area, giving 18x18.
     */
    private static void drawSlot(GuiGraphics graphics, int x, int y, int border) {
        UiTheme.frame(graphics, x - 1, y - 1, 18, 18, border, 0xFF111A21, 1.5F);
    }

    /**
     * Right and bottom edges are exclusive, so adjacent regions never both claim a point.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Converts mouse coordinates into the unscaled layout space, scaling around the panel centre.
     */
    private double toDesignX(double screenX) {
        return presentation.toDesignX(screenX, f_96543_, designCenterX());
    }

    private double toDesignY(double screenY) {
        return presentation.toDesignY(screenY, f_96544_, designCenterY());
    }

    private double designCenterX() {
        return f_97735_ + ui.width() / 2.0;
    }

    private double designCenterY() {
        return f_97736_ + ui.height() / 2.0;
    }

    /**
     * Rounds total/quantity half up without floating point, e.g. total 10, quantity 4: 10/4 = 2,
     * remainder 2 >= (4+1)/2 = 2, so 3. A negative total or non-positive quantity yields 0 rather
     * than dividing.
     */
    static long averagePrice(long total, int quantity) {
        return total < 0L || quantity <= 0 ? 0L
                : total / quantity + (total % quantity >= (quantity + 1L) / 2L ? 1L : 0L);
    }

    /**
     * Local prices are trusted only when the server's market rules match what PersonalMarketCache
     * was built with; a mismatch in fluctuation or sell percent means cached totals would disagree
     * with the server, so estimates are hidden until they agree.
     */
    private boolean pricingReady() {
        return marketState != null
                && marketState.rules().priceFluctuation() == PersonalMarketCache.enabled()
                && marketState.rules().sellPercent() == PersonalMarketCache.sellPercent();
    }

    /**
     * While a buy for this same item and quantity is in flight, the total sent with the order is
     * shown instead of a fresh estimate, so the displayed price cannot drift while awaiting the
     * receipt.
     */
    private OptionalLong buyTotal(CatalogSnapshotS2C.EntryView choice, int quantity) {
        if (purchasePending
                && pendingOrderKind == TradeKind.BUY
                && quantity == pendingOrderQuantity
                && choice.itemId().equals(pendingOrderItem)) {
            return OptionalLong.of(pendingOrderTotal);
        }
        // Quantities outside 1..2304 produce no estimate; an empty result means "price unknown"
        // rather than zero.
        return pricingReady() && quantity > 0 && quantity <= 2304
                ? PersonalMarketCache.buyTotal(choice.itemId(), choice.buyPrice(), quantity)
                : OptionalLong.empty();
    }

    /**
     * Lines are copied to an unmodifiable list so a cached estimate cannot be altered by later
     * edits to the source list.
     */
    record SaleEstimate(List<SaleDetailsPanel.Line> lines, OptionalLong total) {
        SaleEstimate {
            lines = List.copyOf(lines);
        }
    }

    /**
     * A pending sale freezes the estimate that was sent, so the tray contents shown during
     * processing keep their quoted subtotals.
     */
    private SaleEstimate saleEstimate() {
        if (purchasePending && pendingOrderKind == TradeKind.SELL && pendingSale != null) {
            return pendingSale;
        }
        // Empty stacks are dropped first so that line indexes match the batch quote's subtotal
        // indexes one to one.
        List<ItemStack> stacks = f_97732_.saleStacks().stream().filter(candidate -> !candidate.m_41619_()).toList();
        List<SaleQuote.Input> inputs = new java.util.ArrayList<>();
        if (pricingReady()) {
            for (ItemStack stack : stacks) {
                ResourceLocation item = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
                OptionalLong base = ClientPriceCache.find(item);
                TradeItemPolicy.SaleAssessment assessment = localSaleAssessment(stack);
                // Stops at the first stack that has no base price or that the policy rejects; the
                // size check below then treats the whole batch as unpriced rather than quoting a
                // partial total.
                if (base.isEmpty() || assessment == null || !assessment.accepted()) {
                    break;
                }
                inputs.add(new SaleQuote.Input(item, base.getAsLong(), assessment.unitPrice(), stack.m_41613_()));
            }
        }
        // A quote exists only when every non-empty stack produced an input, which guarantees
        // subtotals has an entry for each index read below.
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
        if (saleDetailsButton.f_93624_ && insideTransferRect(designX, designY, ui.saleDetailsButton())) {
            graphics.m_280557_(f_96547_, saleDetailsButton.m_6035_(), mouseX, mouseY);
            return true;
        }
        // Counts only occupied sale slots, mirroring the empty-stack filter in saleEstimate, so
        // the Nth occupied slot maps to the Nth estimate line.
        int occupied = 0;
        SaleEstimate sale = saleEstimate();
        for (int slot = 0; slot < f_97732_.saleSlotCount(); slot++) {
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

    private void renderSaleLineTooltip(GuiGraphics graphics, SaleDetailsPanel.Line line, int mouseX, int mouseY) {
        List<Component> tooltip = new java.util.ArrayList<>(m_280152_(f_96541_, line.stack()));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("screen.valnerio.sale.details").m_130940_(ChatFormatting.GOLD));
        tooltip.addAll(SaleDetailsPanel.tooltip(line));
        TradeItemPolicy.SaleAssessment assessment = localSaleAssessment(line.stack());
        // NO_REMAINING_VALUE gets its own message; any other refusal, including a missing price,
        // is reported as not sellable.
        if (assessment == null || !assessment.accepted()) {
            tooltip.add(Component.m_237115_(assessment != null && assessment.state() == TradeItemPolicy.SaleState.NO_REMAINING_VALUE
                    ? "screen.valnerio.no_sale_value" : "screen.valnerio.not_sellable").m_130940_(ChatFormatting.RED));
        }
        graphics.renderTooltip(f_96547_, tooltip, line.stack().m_150921_(), line.stack(), mouseX, mouseY);
    }

    /**
     * Null means the stack is empty or has no known base price; callers treat null the same as a
     * rejected assessment.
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
     * A player target always receives into a personal wallet; only internal routes move between
     * the user's own personal and team wallets.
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
        boolean usesTeam() { return sourceScope == WalletId.Scope.TEAM || destinationScope == WalletId.Scope.TEAM; }
        String confirmKey() { return "screen.valnerio.transfer.confirm"; }

        String internalHintKey() {
            return destinationScope == WalletId.Scope.TEAM
                    ? "screen.valnerio.transfer.hint.team" : "screen.valnerio.transfer.hint.personal";
        }

        /**
         * Internal transfers always go to the other scope of the same user: team to personal,
         * personal to team.
         */
        static TransferRoute internalFor(WalletId.Scope source) {
            return source == WalletId.Scope.TEAM ? TEAM_TO_PERSONAL : PERSONAL_TO_TEAM;
        }

        static TransferRoute playerFor(WalletId.Scope source) {
            return source == WalletId.Scope.TEAM ? TEAM_TO_PLAYER : PERSONAL_TO_PLAYER;
        }
    }

    private record OnlinePlayer(UUID id, String name) {
    }
}
