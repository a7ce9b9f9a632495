/*
 * Delays market buys and sells by a configured number of ticks. submitBuy and submitSell first
 * return any remembered or in-flight receipt for the request and reject stale quotes. When the
 * duration is zero they settle at once through TradeService; otherwise they preview the trade and
 * park a PENDING order. Orders live in a per-server map keyed by player UUID, so a player has at
 * most one order per server. tick rechecks every parked order against the revisions captured at
 * submission, cancels invalid ones, and settles and delivers due ones. cancel and cancelAll notify
 * online players with a CANCELLED receipt, while clear drops orders silently.
 */
package dev.valnerio.service;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.config.MarketRules;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.PersonalMarketSync;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.team.TeamRegistry;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PendingTradeService {
    /**
     * Identity-keyed so each MinecraftServer instance gets its own order table whatever its equals
     * does. Inner maps are created lazily by orders() and removed whole by cancelAll and clear.
     */
    private static final Map<MinecraftServer, Map<UUID, Order>> ORDERS =
            new IdentityHashMap<>();

    private PendingTradeService() {
    }

    /**
     * Repeats are answered without trading twice: a completed or still-pending request with this
     * id gets its earlier receipt back. A quote whose tick and revision no longer match the
     * displayed pricing yields STALE_QUOTE, which is returned but not remembered on the menu.
     */
    public static TradeReceipt submitBuy(
            ServerPlayer player, TradeMenu menu, long catalogRevision, long requestId,
            WalletId wallet, long walletRevision, ResourceLocation itemId, int count,
            long expectedRules, long quoteTick, long quoteRevision) {
        TradeReceipt existing =
                existing(player, menu, requestId, TradeKind.BUY);
        if (existing != null) {
            return existing;
        }
        MarketTradePricing pricing =
                MarketTradePricing.displayed(player, quoteTick, quoteRevision);
        if (pricing == null) {
            return failure(player, requestId, TradeKind.BUY,
                    TradeStatus.STALE_QUOTE);
        }
        // A duration of zero settles immediately; any other value previews the trade and defers
        // settlement by that many ticks.
        int ticks = MarketRulesData.get(player.f_8924_).rules()
                .durationTicks();
        if (ticks == 0) {
            return TradeService.settleBuy(player, menu, catalogRevision,
                    requestId, wallet, walletRevision, itemId, count,
                    expectedRules, pricing);
        }
        TradeReceipt quote = TradeService.previewBuy(player, menu,
                catalogRevision, requestId, wallet, walletRevision, itemId,
                count, expectedRules, pricing);
        // Buys capture no stacks, because valid() compares offered stacks only for sells.
        return schedule(player, menu, quote, wallet, walletRevision,
                expectedRules, ticks, List.of(), pricing);
    }

    public static TradeReceipt submitSell(
            ServerPlayer player, TradeMenu menu, long catalogRevision,
            long requestId, WalletId wallet, long walletRevision,
            long expectedRules, long quoteTick, long quoteRevision) {
        TradeReceipt existing =
                existing(player, menu, requestId, TradeKind.SELL);
        if (existing != null) {
            return existing;
        }
        MarketTradePricing pricing =
                MarketTradePricing.displayed(player, quoteTick, quoteRevision);
        if (pricing == null) {
            return failure(player, requestId, TradeKind.SELL,
                    TradeStatus.STALE_QUOTE);
        }
        int ticks = MarketRulesData.get(player.f_8924_).rules()
                .durationTicks();
        if (ticks == 0) {
            return TradeService.settleSell(player, menu, catalogRevision,
                    requestId, wallet, walletRevision, expectedRules, pricing);
        }
        TradeReceipt quote = TradeService.previewSell(player, menu,
                catalogRevision, requestId, wallet, walletRevision,
                expectedRules, pricing);
        // Sells snapshot the menu's current sale stacks so tick can cancel the order if the
        // offered items change before it is due.
        return schedule(player, menu, quote, wallet, walletRevision,
                expectedRules, ticks, menu.saleStacks(), pricing);
    }

    /**
     * Returns null only when the request is neither completed nor blocked by another pending
     * order. A resend of the pending request gets its PENDING receipt again. A pending order on
     * another menu or with another id makes this request fail with BUSY, and that failure is
     * remembered on this menu.
     */
    private static TradeReceipt existing(
            ServerPlayer player, TradeMenu menu, long requestId, TradeKind kind) {
        TradeReceipt completed = menu.completedRequest(requestId).orElse(null);
        if (completed != null) {
            return completed;
        }
        Order order = orders(player.f_8924_).get(player.m_20148_());
        if (order == null) {
            return null;
        }
        // Menus are compared by identity, not equals.
        if (order.menu() != menu || order.quote().requestId() != requestId) {
            TradeReceipt failure =
                    failure(player, requestId, kind, TradeStatus.BUSY);
            menu.remember(failure);
            return failure;
        }
        return order.quote();
    }

    /**
     * A non-SUCCESS preview is remembered and returned unchanged, and nothing is scheduled. A
     * successful one is rewritten with PENDING status but the same lines, totals and revisions. It
     * is stored with the revisions valid() later rechecks, replacing any earlier order of the same
     * player.
     */
    private static TradeReceipt schedule(
            ServerPlayer player, TradeMenu menu, TradeReceipt quote,
            WalletId wallet, long walletRevision, long expectedRules, int ticks,
            List<ItemStack> saleStacks, MarketTradePricing pricing) {
        if (quote.status() != TradeStatus.SUCCESS) {
            menu.remember(quote);
            return quote;
        }
        TradeReceipt pending = new TradeReceipt(quote.requestId(),
                quote.kind(), TradeStatus.PENDING, quote.items(),
                quote.total(), quote.balance(), quote.accountRevision(),
                quote.catalogRevision());
        // -1 marks a player without team membership and must match the same fallback in valid();
        // otherwise every order of such a player would fail revalidation.
        long membershipRevision = TeamRegistry.get(player.f_8924_)
                .member(player.m_20148_()).map(TeamRegistry.MemberView::revision)
                .orElse(-1L);
        // Example: with now at 1000 and a duration of 60, completeAt is 1060, and takeDue releases
        // the order on the first pass whose time is 1060 or later.
        long completeAt =
                player.f_8924_.m_129783_().m_46467_() + ticks;
        orders(player.f_8924_).put(player.m_20148_(), new Order(menu,
                pending, wallet, walletRevision, expectedRules,
                membershipRevision, completeAt, saleStacks, pricing));
        return pending;
    }

    /**
     * Does two independent jobs: it refreshes open trade screens when now is a multiple of 20,
     * then makes one pass over this server's orders that cancels invalid ones and settles due
     * ones.
     */
    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Refresh open market screens once per second, with a fresh quote as one is honoured for
        // 40 ticks.
        if (now % 20L == 0L) {
            // Rules are read once per refresh and shared by every player in the loop.
            MarketRules rules = MarketRulesData.get(server).rules();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player.f_36096_ instanceof TradeMenu menu
                        && menu.m_6875_(player)) {
                    PersonalMarketSync.send(player, rules.priceFluctuation(), rules.sellPercent());
                    TradeNetwork.sendMarketState(player, menu);
                }
            }
        }
        // Uses get rather than orders() so a server with no orders never has an empty table
        // created here.
        Map<UUID, Order> orders = ORDERS.get(server);
        if (orders == null || orders.isEmpty()) {
            return;
        }
        // Iterates a snapshot because the live map is changed inside the loop by remove and
        // takeDue.
        for (Map.Entry<UUID, Order> entry : Map.copyOf(orders).entrySet()) {
            ServerPlayer player =
                    server.m_6846_().m_11259_(entry.getKey());
            Order order = entry.getValue();
            // Validity is rechecked on every pass, not only when the order is due, so a changed
            // wallet, rule set or sale stack cancels the order early. Orders whose player is not
            // found are dropped without a receipt, since there is no one to send it to.
            if (player == null || !valid(player, order)) {
                orders.remove(entry.getKey());
                if (player != null) {
                    cancelled(player, order);
                }
                continue;
            }
            // Orders that are not yet due stay in the map. Due ones are removed before settling,
            // so a failed settlement is not retried.
            if (takeDue(orders, entry.getKey(), now) == null) {
                continue;
            }
            TradeReceipt quote = order.quote();
            // Settlement reuses the catalog revision, request id and, for buys, the item and count
            // from the previewed receipt, together with the pricing captured at submission.
            TradeReceipt result = quote.kind() == TradeKind.BUY
                    ? TradeService.settleBuy(player, order.menu(),
                            quote.catalogRevision(), quote.requestId(),
                            order.wallet(), order.walletRevision(),
                            quote.itemId(), quote.count(),
                            order.rulesRevision(), order.pricing())
                    : TradeService.settleSell(player, order.menu(),
                            quote.catalogRevision(), quote.requestId(),
                            order.wallet(), order.walletRevision(),
                            order.rulesRevision(), order.pricing());
            deliver(player, order.menu(), result);
        }
    }

    /**
     * An order stays valid only while all captured state still matches: the pricing, the menu
     * session, the market rules revision, the catalog revision, the player's active wallet and its
     * ledger revision, and the team membership revision. Sells also require the offered stacks to
     * equal the snapshot.
     */
    private static boolean valid(ServerPlayer player, Order order) {
        if (!order.pricing().valid(player.f_8924_, player.m_20148_())
                || !order.menu().matchesSession(player,
                        order.menu().f_38840_, order.menu().nonce())
                || order.rulesRevision() != MarketRulesData
                        .get(player.f_8924_).revision()
                || order.quote().catalogRevision()
                        != TradeCatalog.snapshot().revision()) {
            return false;
        }
        TeamRegistry teams = TeamRegistry.get(player.f_8924_);
        if (!order.wallet().equals(teams.activeWallet(player.m_20148_()))
                || order.walletRevision() != CreditLedger
                        .get(player.f_8924_).view(order.wallet())
                        .revision()
                || order.membershipRevision() != teams.member(
                        player.m_20148_()).map(TeamRegistry.MemberView::revision)
                        .orElse(-1L)) {
            return false;
        }
        return order.quote().kind() != TradeKind.SELL
                || sameSaleStacks(order.saleStacks(), order.menu().saleStacks());
    }

    /**
     * Position matters: the same stacks in different slots compare unequal, and lists of different
     * sizes fail at once.
     */
    static boolean sameSaleStacks(
            List<ItemStack> expected, List<ItemStack> actual) {
        if (expected.size() != actual.size()) {
            return false;
        }
        for (int index = 0; index < expected.size(); index++) {
            ItemStack left = expected.get(index);
            ItemStack right = actual.get(index);
            if (!sameSaleStack(left, right)) {
                return false;
            }
        }
        return true;
    }

    static boolean sameSaleStack(ItemStack expected, ItemStack actual) {
        return expected.m_41613_() == actual.m_41613_()
                && ItemStack.m_150942_(expected, actual);
    }

    /**
     * Cancels only the caller's order on this exact menu. A requestId of 0 matches whichever
     * request is pending; any other id must equal the pending one. Mismatches are ignored without
     * a receipt.
     */
    public static void cancel(
            ServerPlayer player, TradeMenu menu, long requestId) {
        Map<UUID, Order> orders = ORDERS.get(player.f_8924_);
        Order order = orders == null ? null : orders.get(player.m_20148_());
        if (order == null || order.menu() != menu
                || requestId != 0L && order.quote().requestId() != requestId) {
            return;
        }
        orders.remove(player.m_20148_());
        cancelled(player, order);
    }

    /**
     * Removes the server's whole table first, so orders are dropped even for offline players, who
     * simply get no CANCELLED receipt.
     */
    public static void cancelAll(MinecraftServer server) {
        Map<UUID, Order> orders = ORDERS.remove(server);
        if (orders != null) {
            orders.forEach((uuid, order) -> {
                ServerPlayer player =
                        server.m_6846_().m_11259_(uuid);
                if (player != null) {
                    cancelled(player, order);
                }
            });
        }
    }

    public static boolean hasPending(MinecraftServer server, UUID player) {
        Map<UUID, Order> orders = ORDERS.get(server);
        return orders != null && orders.containsKey(player);
    }

    /**
     * Unlike cancelAll, drops the table without sending any receipt.
     */
    public static void clear(MinecraftServer server) {
        ORDERS.remove(server);
    }

    /**
     * The CANCELLED failure keeps the order's request id and kind and is remembered on the menu
     * before it is delivered.
     */
    private static void cancelled(ServerPlayer player, Order order) {
        TradeReceipt failure = failure(player, order.quote().requestId(),
                order.quote().kind(), TradeStatus.CANCELLED);
        order.menu().remember(failure);
        deliver(player, order.menu(), failure);
    }

    /**
     * The personal market sync and the receipt are sent on every call. Catalog, wallet and market
     * state follow only while the player's open menu is this one and m_6875_ holds. A success
     * resends one catalog entry per distinct item and syncs team wallet peers. STALE_WALLET and
     * CANCELLED resend wallet state. Every other status sends only market state.
     */
    public static void deliver(
            ServerPlayer player, TradeMenu menu, TradeReceipt receipt) {
        MarketRules rules = MarketRulesData.get(player.f_8924_).rules();
        PersonalMarketSync.send(player, rules.priceFluctuation(),
                rules.sellPercent());
        TradeNetwork.sendReceipt(player, receipt);
        if (player.f_36096_ == menu && menu.m_6875_(player)) {
            if (receipt.status() == TradeStatus.SUCCESS) {
                // Example: a receipt with two lines for one item id and one line for another sends
                // two catalog entries.
                receipt.items().stream()
                        .map(TradeReceipt.Line::itemId)
                        .distinct()
                        .forEach(itemId -> TradeNetwork.sendCatalogEntry(
                                player, menu, itemId));
                TradeNetwork.syncActiveTeamWalletPeers(player);
            } else if (receipt.status() == TradeStatus.STALE_WALLET
                    || receipt.status() == TradeStatus.CANCELLED) {
                TradeNetwork.sendWalletState(player, menu);
            }
            TradeNetwork.sendMarketState(player, menu);
        }
    }

    /**
     * Failure receipts carry no lines and a zero total, with the balance and revision of the
     * player's current active wallet, which may differ from the wallet named in the request.
     */
    private static TradeReceipt failure(ServerPlayer player, long requestId,
            TradeKind kind, TradeStatus status) {
        WalletId wallet = TeamRegistry.get(player.f_8924_)
                .activeWallet(player.m_20148_());
        return TradeReceipt.failure(requestId, kind, status,
                TradeCatalog.snapshot().revision(),
                CreditLedger.get(player.f_8924_).view(wallet));
    }

    /**
     * Creates the per-server table on first use. Read-only paths call ORDERS.get instead.
     */
    private static Map<UUID, Order> orders(MinecraftServer server) {
        return ORDERS.computeIfAbsent(server, ignored -> new HashMap<>());
    }

    /**
     * Removes and returns the order only once now has reached completeAt; otherwise returns null
     * and leaves the map unchanged.
     */
    static Order takeDue(Map<UUID, Order> orders, UUID player, long now) {
        Order order = orders.get(player);
        return order != null && now >= order.completeAt()
                ? orders.remove(player) : null;
    }

    /**
     * Everything that revalidation and settlement need, captured at submission.
     */
    record Order(TradeMenu menu, TradeReceipt quote, WalletId wallet,
            long walletRevision, long rulesRevision, long membershipRevision,
            long completeAt, List<ItemStack> saleStacks,
            MarketTradePricing pricing) {
        /**
         * Maps each given stack through m_41777_ into a new unmodifiable list, so later changes to
         * the caller's list do not reach the order.
         */
        Order {
            saleStacks = saleStacks.stream().map(ItemStack::m_41777_).toList();
        }
    }
}
