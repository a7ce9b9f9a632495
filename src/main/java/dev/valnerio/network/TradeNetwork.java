/*
 * Sets up the mod's trade SimpleChannel, registers its message types and provides the send and
 * handle helpers that carry catalog, price, wallet, market-rule and history data between client
 * and server. Client-side request methods wrap the open TradeMenu's f_38840_ and nonce into C2S
 * packets. Server-side methods read world data (MarketRulesData, TeamRegistry, CreditLedger,
 * TradeCatalog) and answer with S2C packets addressed to one player. register has to run before
 * any message can be encoded, and message ids come from a fixed registration order that both sides
 * share. Rule-update and wallet-transfer handlers also refresh other online players whose open
 * container is a TradeMenu.
 */
package dev.valnerio.network;

import com.mojang.logging.LogUtils;

import dev.valnerio.Valnerio;
import dev.valnerio.bank.BankNetwork;
import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.config.MarketRules;
import dev.valnerio.history.TradeHistory;
import dev.valnerio.history.TradeHistoryStore;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.packet.BuyRequestC2S;
import dev.valnerio.network.packet.CancelPendingTradeC2S;
import dev.valnerio.network.packet.CatalogEntryDeltaS2C;
import dev.valnerio.network.packet.CatalogRequestC2S;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketRulesUpdateC2S;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.PersonalMarketS2C;
import dev.valnerio.network.packet.PriceIndexS2C;
import dev.valnerio.network.packet.SellRequestC2S;
import dev.valnerio.network.packet.TradeHistoryPageS2C;
import dev.valnerio.network.packet.TradeHistoryRequestC2S;
import dev.valnerio.network.packet.TradeReceiptS2C;
import dev.valnerio.network.packet.WalletSelectionC2S;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.network.packet.WalletTransferReceiptS2C;
import dev.valnerio.network.packet.WalletTransferRequestC2S;
import dev.valnerio.network.pricing.ItemPricingNetwork;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.WalletTransferReceipt;
import dev.valnerio.service.WalletTransferService;
import dev.valnerio.stock.network.StockNetwork;
import dev.valnerio.team.TeamRegistry;
import dev.valnerio.value.CurrencyFormat;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

public final class TradeNetwork {
    /**
     * Client and server acceptors both compare with equals, so a peer advertising any other
     * protocol string is refused by this channel.
     */
    private static final String PROTOCOL = "27";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(Valnerio.id("trade"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Only read and written inside the synchronized register, so concurrent or repeated calls
     * cannot register the messages twice.
     */
    private static boolean registered;
    /**
     * Starts at 0, so the first catalog transfer gets id 1; after the wrap in sendCatalog, ids
     * stay positive and are never 0.
     */
    private static final AtomicLong NEXT_CATALOG_TRANSFER = new AtomicLong();

    private TradeNetwork() {
    }

    /**
     * Each registerMessage call takes the next id, so these seventeen messages get ids 0 to 16 in
     * the order written, and id reaches 17 before the sub-networks register. Reordering or
     * inserting a line shifts every later id.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        int id = 0;
        CHANNEL.registerMessage(id++, CatalogRequestC2S.class, CatalogRequestC2S::encode, CatalogRequestC2S::decode, CatalogRequestC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BuyRequestC2S.class, BuyRequestC2S::encode, BuyRequestC2S::decode, BuyRequestC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SellRequestC2S.class, SellRequestC2S::encode, SellRequestC2S::decode, SellRequestC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, CatalogSnapshotS2C.class, CatalogSnapshotS2C::encode, CatalogSnapshotS2C::decode, CatalogSnapshotS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, CatalogEntryDeltaS2C.class, CatalogEntryDeltaS2C::encode, CatalogEntryDeltaS2C::decode, CatalogEntryDeltaS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TradeReceiptS2C.class, TradeReceiptS2C::encode, TradeReceiptS2C::decode, TradeReceiptS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PersonalMarketS2C.class, PersonalMarketS2C::encode, PersonalMarketS2C::decode, PersonalMarketS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PriceIndexS2C.class, PriceIndexS2C::encode, PriceIndexS2C::decode, PriceIndexS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, WalletStateS2C.class, WalletStateS2C::encode, WalletStateS2C::decode, WalletStateS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, WalletSelectionC2S.class, WalletSelectionC2S::encode, WalletSelectionC2S::decode, WalletSelectionC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, WalletTransferRequestC2S.class, WalletTransferRequestC2S::encode, WalletTransferRequestC2S::decode, WalletTransferRequestC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, WalletTransferReceiptS2C.class, WalletTransferReceiptS2C::encode, WalletTransferReceiptS2C::decode, WalletTransferReceiptS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MarketStateS2C.class, MarketStateS2C::encode, MarketStateS2C::decode, MarketStateS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MarketRulesUpdateC2S.class, MarketRulesUpdateC2S::encode, MarketRulesUpdateC2S::decode, MarketRulesUpdateC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, CancelPendingTradeC2S.class, CancelPendingTradeC2S::encode, CancelPendingTradeC2S::decode, CancelPendingTradeC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TradeHistoryRequestC2S.class, TradeHistoryRequestC2S::encode, TradeHistoryRequestC2S::decode, TradeHistoryRequestC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TradeHistoryPageS2C.class, TradeHistoryPageS2C::encode, TradeHistoryPageS2C::decode, TradeHistoryPageS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // StockNetwork receives id 17, and its return value is not used, so the increment below
        // has to equal the number of ids it registers. Otherwise ItemPricingNetwork would reuse or
        // skip ids.
        StockNetwork.register(CHANNEL, id);
        // The stock network takes two message ids.
        id += 2;
        // ItemPricingNetwork returns the next free id, which is then handed to BankNetwork, the
        // last registration on this channel.
        id = ItemPricingNetwork.register(CHANNEL, id);
        BankNetwork.register(CHANNEL, id);
    }

    public static void requestHistory(TradeMenu menu, long requestId, TradeHistoryStore.Cursor cursor, int limit) {
        // The container id and nonce tie the request to this menu session, and requestId is echoed
        // back in the history page so the client can match the reply.
        CHANNEL.sendToServer(new TradeHistoryRequestC2S(menu.f_38840_, menu.nonce(), requestId, cursor, limit));
    }

    public static void sendHistory(ServerPlayer player, TradeMenu menu, long requestId, TradeHistoryStore.Cursor cursor, int limit) {
        // The page comes from TradeHistory.page for this player's UUID, with cursor and limit
        // passed through unchanged. Container id, nonce and requestId are copied from the request.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TradeHistoryPageS2C(menu.f_38840_, menu.nonce(), requestId,
                TradeHistory.page(player.f_8924_, player.m_20148_(), cursor, limit)));
    }

    public static void requestCatalog(TradeMenu menu) {
        CHANNEL.sendToServer(new CatalogRequestC2S(menu.f_38840_, menu.nonce()));
    }

    public static void sendPersonalMarket(ServerPlayer player, PersonalMarketS2C packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void requestBuy(TradeMenu menu, long catalogRevision, long requestId, WalletId expectedWallet,
            long expectedWalletRevision, ResourceLocation itemId, int quantity,
            long expectedRulesRevision, long quoteTick, long quoteRevision) {
        // The expected revisions, quote tick and quote revision are the values the client last
        // received, and they travel unchanged inside the packet.
        CHANNEL.sendToServer(new BuyRequestC2S(menu.f_38840_, menu.nonce(), catalogRevision, requestId, expectedWallet,
                expectedWalletRevision, itemId, quantity, expectedRulesRevision, quoteTick, quoteRevision));
    }

    public static void requestSell(TradeMenu menu, long catalogRevision, long requestId, WalletId expectedWallet,
            long expectedWalletRevision, long expectedRulesRevision, long quoteTick, long quoteRevision) {
        // Unlike a buy, the sell packet carries no item id or quantity, only the session, request
        // id and expected revisions.
        CHANNEL.sendToServer(new SellRequestC2S(menu.f_38840_, menu.nonce(), catalogRevision, requestId,
                expectedWallet, expectedWalletRevision, expectedRulesRevision, quoteTick, quoteRevision));
    }

    public static void cancelPendingTrade(TradeMenu menu, long requestId) {
        CHANNEL.sendToServer(new CancelPendingTradeC2S(menu.f_38840_, menu.nonce(), requestId));
    }

    public static void requestMarketRulesUpdate(TradeMenu menu, long requestId, long expectedRevision, MarketRules rules) {
        CHANNEL.sendToServer(new MarketRulesUpdateC2S(menu.f_38840_, menu.nonce(), requestId, expectedRevision, rules));
    }

    public static void requestWalletSelection(TradeMenu menu, long requestId, long expectedMemberRevision, WalletId.Scope scope) {
        CHANNEL.sendToServer(new WalletSelectionC2S(menu.f_38840_, menu.nonce(), requestId, expectedMemberRevision, scope));
    }

    public static void requestWalletTransfer(TradeMenu menu, long requestId, WalletId source,
            long expectedSourceRevision, long expectedMemberRevision, WalletId destination, long amount) {
        CHANNEL.sendToServer(new WalletTransferRequestC2S(menu.f_38840_, menu.nonce(), requestId, source,
                expectedSourceRevision, expectedMemberRevision, destination, amount));
    }

    public static void sendCatalog(ServerPlayer player, TradeMenu menu) {
        // Each call gets a fresh id shared by all chunks of this snapshot. For example, a counter
        // at 5 yields 6, and a counter at Long.MAX_VALUE wraps to 1.
        long transferId = NEXT_CATALOG_TRANSFER.updateAndGet(current -> current == Long.MAX_VALUE ? 1L : current + 1L);
        for (CatalogSnapshotS2C packet : CatalogSnapshotS2C.createChunks(player, menu, transferId)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
        // The snapshot chunks are sent first, then personal market settings from the current
        // rules, then wallet state, then market state, all to the same player.
        MarketRules rules = MarketRulesData.get(player.f_8924_).rules();
        PersonalMarketSync.send(player, rules.priceFluctuation(), rules.sellPercent());
        sendWalletState(player, menu);
        sendMarketState(player, menu);
    }

    public static boolean canEditMarketRules(ServerPlayer player) {
        // The result of m_20310_(2) gates rule updates in handleMarketRulesUpdate and is also
        // reported to the client inside MarketStateS2C.
        return player.m_20310_(2);
    }

    public static void sendMarketState(ServerPlayer player, TradeMenu menu) {
        // Request id 0 with SaveStatus.NONE marks an unsolicited refresh rather than a reply to a
        // rule update.
        sendMarketState(player, menu, 0L, MarketStateS2C.SaveStatus.NONE);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Usage is looked up for this player on the current world day and flattened into day, orders
     * and amount. The world key is sent as a string.
     */
    private static void sendMarketState(ServerPlayer player, TradeMenu menu, long requestId, MarketStateS2C.SaveStatus status) {
        MarketRulesData data = MarketRulesData.get(player.f_8924_);
        MarketRulesData.Usage usage = data.usage(player.m_20148_(), MarketRulesData.worldDay(player.f_8924_));
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MarketStateS2C(menu.f_38840_, menu.nonce(),
                requestId, status, data.rules(), data.revision(), canEditMarketRules(player),
                data.worldKey().toString(), usage.day(), usage.orders(), usage.amount()));
    }

    /**
     * Status is decided in order: INVALID_SESSION when menu.m_6875_(player) is false, FORBIDDEN
     * without edit rights, otherwise the save attempt's result. Any status other than SAVED gets
     * one reply carrying the request id, and nothing else is broadcast.
     */
    public static void handleMarketRulesUpdate(ServerPlayer player, TradeMenu menu, MarketRulesUpdateC2S request) {
        MarketRulesData data = MarketRulesData.get(player.f_8924_);
        MarketStateS2C.SaveStatus status;
        if (!menu.m_6875_(player)) {
            status = MarketStateS2C.SaveStatus.INVALID_SESSION;
        } else if (!canEditMarketRules(player)) {
            status = MarketStateS2C.SaveStatus.FORBIDDEN;
        } else {
            // Captured before the update, so a different revision afterwards means the catalog
            // snapshot was replaced while the rules were being applied.
            long catalogRevision = TradeCatalog.snapshot().revision();
            // The previous flag is kept so the viewer loop can detect whether this update toggled
            // allItemsUnlocked.
            boolean allItemsUnlocked = data.rules().allItemsUnlocked();
            try {
                // A true result maps to SAVED and false to STALE. The expected revision from the
                // request is passed as is.
                status = TradeCatalogValuation.updateMarketRules(player.f_8924_, request.expectedRevision(), request.rules())
                        ? MarketStateS2C.SaveStatus.SAVED : MarketStateS2C.SaveStatus.STALE;
            } catch (RuntimeException exception) {
                LOGGER.error("Could not calculate processing costs; retaining market rules and prices", exception);
                status = MarketStateS2C.SaveStatus.FAILED;
            }
            if (status != MarketStateS2C.SaveStatus.SAVED) {
                sendMarketState(player, menu, request.requestId(), status);
                return;
            }
            // Pending trades are cancelled server-wide once the new rules are saved and before any
            // refresh goes out.
            PendingTradeService.cancelAll(player.f_8924_);
            // Persist the overworld's saved data right away.
            player.f_8924_.m_129783_().m_8895_().m_78151_();
            // Quotes and tooltips read the sell percent and fluctuation from the personal market.
            for (ServerPlayer viewer : player.f_8924_.m_6846_().m_11314_()) {
                PersonalMarketSync.send(viewer, data.rules().priceFluctuation(), data.rules().sellPercent());
            }
            // When the catalog revision moved, every online player gets the new price index, and
            // those with a TradeMenu open get the full catalog, which already includes market
            // state.
            if (TradeCatalog.snapshot().revision() != catalogRevision) {
                syncPricesAndOpenMenus(player.f_8924_.m_6846_().m_11314_());
            } else {
                for (ServerPlayer viewer : player.f_8924_.m_6846_().m_11314_()) {
                    if (viewer.f_36096_ instanceof TradeMenu openMenu) {
                        // A toggled unlock flag changes what the catalog shows, so the whole
                        // catalog is resent. The continue prevents a second market-state packet,
                        // since sendCatalog already sends one.
                        if (allItemsUnlocked != data.rules().allItemsUnlocked()) {
                            sendCatalog(viewer, openMenu);
                            continue;
                        }
                        // The requester is skipped here because the final send below replies with
                        // the request id and SAVED status.
                        if (viewer != player) {
                            sendMarketState(viewer, openMenu);
                        }
                    }
                }
            }
        }
        sendMarketState(player, menu, request.requestId(), status);
    }

    public static void sendCatalogEntry(ServerPlayer player, TradeMenu menu, ResourceLocation itemId) {
        // Sends a single-item delta plus refreshed wallet state. When no delta can be built, it
        // falls back to resending the full catalog.
        CatalogEntryDeltaS2C.create(player, menu, itemId).ifPresentOrElse(packet -> {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            sendWalletState(player, menu);
        }, () -> sendCatalog(player, menu));
    }

    public static void sendReceipt(ServerPlayer player, TradeReceipt receipt) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TradeReceiptS2C(receipt));
    }

    public static void sendWalletState(ServerPlayer player, TradeMenu menu) {
        // Acknowledged request id 0 marks a wallet refresh not tied to any client request.
        sendWalletState(player, menu, 0);
    }

    public static void sendWalletState(ServerPlayer player, TradeMenu menu, long acknowledgedRequestId) {
        // Member revision is 0 when the player has no member entry, team is empty when the player
        // has no team, and the active scope comes from the registry's active wallet.
        TeamRegistry teams = TeamRegistry.get(player.f_8924_);
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        Optional<TeamRegistry.MemberView> member = teams.member(player.m_20148_());
        CreditLedger.AccountView personal = ledger.view(WalletId.personal(player.m_20148_()));
        // Team identity and revision come from TeamRegistry, while balance and account revision
        // come from the ledger entry for the team wallet.
        Optional<WalletStateS2C.TeamWalletState> team = teams.teamForPlayer(player.m_20148_()).map(teamView -> {
            CreditLedger.AccountView teamAccount = ledger.view(WalletId.team(teamView.id()));
            return new WalletStateS2C.TeamWalletState(teamView.id(), teamView.name(), teamView.revision(),
                    teamAccount.balance(), teamAccount.revision());
        });
        WalletId.Scope activeScope = teams.activeWallet(player.m_20148_()).scope();
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new WalletStateS2C(menu.f_38840_, menu.nonce(),
                acknowledgedRequestId, member.map(TeamRegistry.MemberView::revision).orElse(0L), activeScope,
                personal.balance(), personal.revision(), team));
    }

    public static void handleWalletSelection(ServerPlayer player, TradeMenu menu, WalletSelectionC2S request) {
        // The return value of setActiveWallet is not checked. The reply always reports the current
        // state with the request id, so the client sees whether the scope actually changed.
        TeamRegistry.get(player.f_8924_).setActiveWallet(player.m_20148_(), request.requestedScope(),
                request.expectedMemberRevision());
        sendWalletState(player, menu, request.requestId());
    }

    public static void handleWalletTransfer(ServerPlayer player, TradeMenu menu, WalletTransferRequestC2S request) {
        WalletTransferService.Execution execution = WalletTransferService.transfer(player, menu, request.requestId(),
                request.source(), request.expectedSourceRevision(), request.expectedMemberRevision(),
                request.destination(), request.amount());
        WalletTransferReceipt receipt = execution.receipt();
        // Notifications, peer syncs and the log entry happen only for a first, successful
        // execution. Otherwise only the requester's wallet state is refreshed. Either way the
        // receipt is sent last.
        if (execution.firstExecution() && receipt.successful()) {
            if (receipt.source().scope() == WalletId.Scope.TEAM) {
                TeamRegistry.get(player.f_8924_).find(receipt.source().id()).ifPresent(team -> {
                    // Paying from a team wallet to a personal wallet notifies the recipient when
                    // online, unless the recipient is the acting player.
                    if (receipt.destination().scope() == WalletId.Scope.PERSONAL
                            && !receipt.destination().id().equals(player.m_20148_())) {
                        ServerPlayer teamRecipient = player.f_8924_.m_6846_().m_11259_(receipt.destination().id());
                        if (teamRecipient != null) {
                            teamRecipient.m_213846_(Component.m_237110_(
                                    "commands.valnerio.team.wallet.pay.received", team.name(),
                                    CurrencyFormat.exact(receipt.amount())));
                        }
                    }
                    // All team members plus the destination are refreshed, and distinct drops
                    // duplicates. With members A and B and destination B, the list is A, B. Ids
                    // with no online player are skipped by syncWalletStates.
                    syncWalletStates(player.f_8924_, Stream.concat(team.members().stream()
                            .map(TeamRegistry.MemberView::playerId), Stream.of(receipt.destination().id()))
                            .distinct().toList());
                });
            } else if (receipt.destination().scope() == WalletId.Scope.PERSONAL) {
                ServerPlayer recipient = player.f_8924_.m_6846_().m_11259_(receipt.destination().id());
                if (recipient != null) {
                    recipient.m_213846_(Component.m_237110_("commands.valnerio.pay.received",
                            player.m_5446_(), CurrencyFormat.exact(receipt.amount())));
                }
                syncWalletStates(player.f_8924_, List.of(player.m_20148_(), receipt.destination().id()));
            } else {
                // A transfer into a team wallet refreshes every member of that team, if the team
                // is found.
                TeamRegistry.get(player.f_8924_).find(receipt.destination().id()).ifPresent(team ->
                        syncWalletStates(player.f_8924_, team.members().stream()
                                .map(TeamRegistry.MemberView::playerId).toList()));
            }
            // The amount is logged in minor units, the same value CurrencyFormat.exact formats for
            // the chat notifications.
            LOGGER.info("Valnerio wallet transfer: {}:{} -> {}:{}, {} minor units", receipt.source().scope(),
                    receipt.source().id(), receipt.destination().scope(), receipt.destination().id(),
                    receipt.amount());
        } else {
            sendWalletState(player, menu);
        }
        // Sent after any wallet-state refresh, tagged with this menu's container id and nonce.
        sendWalletTransferReceipt(player, menu.f_38840_, menu.nonce(), receipt);
    }

    public static void sendWalletTransferReceipt(ServerPlayer player, int containerId, long nonce,
            WalletTransferReceipt receipt) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new WalletTransferReceiptS2C(containerId, nonce, receipt));
    }

    public static void syncWalletStates(MinecraftServer server, Iterable<UUID> playerIds) {
        for (UUID playerId : playerIds) {
            // Players who are offline or whose open container is not a TradeMenu are skipped
            // silently.
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null && player.f_36096_ instanceof TradeMenu menu) {
                sendWalletState(player, menu);
            }
        }
    }

    public static void syncActiveTeamWalletPeers(ServerPlayer actor) {
        // Does nothing unless the actor's active wallet is a team wallet. It then refreshes every
        // other member of that team, leaving out the actor.
        TeamRegistry teams = TeamRegistry.get(actor.f_8924_);
        WalletId activeWallet = teams.activeWallet(actor.m_20148_());
        if (activeWallet.scope() != WalletId.Scope.TEAM) {
            return;
        }
        teams.find(activeWallet.id()).ifPresent(team -> syncWalletStates(actor.f_8924_, team.members().stream()
                .map(TeamRegistry.MemberView::playerId).filter(playerId -> !playerId.equals(actor.m_20148_())).toList()));
    }

    public static void sendPriceIndex(ServerPlayer player) {
        // Chunks are built from a fresh snapshot on each call.
        for (PriceIndexS2C packet : PriceIndexS2C.createChunks(TradeCatalog.snapshot())) {
            sendPriceIndex(player, packet);
        }
    }

    public static void sendPriceIndex(Iterable<ServerPlayer> players) {
        // The snapshot and chunks are built once, so every player in the iterable gets the same
        // catalog revision.
        List<PriceIndexS2C> chunks = PriceIndexS2C.createChunks(TradeCatalog.snapshot());
        for (ServerPlayer player : players) {
            for (PriceIndexS2C packet : chunks) {
                sendPriceIndex(player, packet);
            }
        }
    }

    public static void syncPricesAndOpenMenus(Iterable<ServerPlayer> players) {
        // Each player first gets the full price index, then the full catalog if a TradeMenu is
        // open. The chunks are shared across all players.
        List<PriceIndexS2C> chunks = PriceIndexS2C.createChunks(TradeCatalog.snapshot());
        for (ServerPlayer player : players) {
            for (PriceIndexS2C packet : chunks) {
                sendPriceIndex(player, packet);
            }
            if (player.f_36096_ instanceof TradeMenu menu) {
                sendCatalog(player, menu);
            }
        }
    }

    private static void sendPriceIndex(ServerPlayer player, PriceIndexS2C packet) {
        // Single-packet send shared by the price-index helpers above.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
