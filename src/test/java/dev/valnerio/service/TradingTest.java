/*
 * Drives the server's trading rules directly through PendingTradeService, TradeService and
 * TradeNetwork, with players joined by name. The first test runs a five-item sale that settles
 * after 40 ticks, replays it by request id, and cancels orders by a tray change or by cancel. The
 * second checks buys refused for their quantity or a stale wallet revision, and that nothing
 * moves. The third selects the team wallet and moves money between personal, team and another
 * player's wallet, with one chat notice to the payee. Each request carries catalog, wallet and
 * rules revisions read fresh, so only the value a test alters on purpose causes a refusal.
 */
package dev.valnerio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.WalletSelectionC2S;
import dev.valnerio.network.packet.WalletTransferRequestC2S;
import dev.valnerio.registry.ModContent;
import dev.valnerio.team.TeamRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The server's rules under the terminal: delayed orders, replays, refusals and wallet transfers. */
class TradingTest {
    private static final ResourceLocation DIAMOND = new ResourceLocation("minecraft", "diamond");

    @Test
    void delayedSaleSettlesOnTickReplaysAndIsCancelledByChangesAndCancel() {
        ServerPlayer bea = player("TradeBea");
        TradeMenu menu = openLink(bea);
        MinecraftServer server = bea.f_8924_;
        // Five items in the sale slot; the sale later pays 50,000 in hundredths, 10,000 per item,
        // matching the one-item sale of $100 in the next test.
        menu.m_38853_(TradeMenu.SALE_SLOT).m_5852_(new ItemStack(Items.f_42415_, 5));
        long before = balance(bea);
        // The first send queues request 1; sending id 1 again answers PENDING again without a
        // second order, and id 2 while one is waiting is BUSY.
        assertEquals(TradeStatus.PENDING, sell(bea, menu, 1).status());
        assertEquals(TradeStatus.PENDING, sell(bea, menu, 1).status());
        assertEquals(TradeStatus.BUSY, sell(bea, menu, 2).status());
        // Nothing is paid after 39 ticks; the 40th settles the order, and a replay of id 1 then
        // answers SUCCESS without paying twice.
        tick(39);
        assertEquals(before, balance(bea));
        tick(1);
        assertEquals(before + 50_000L, balance(bea));
        assertEquals(TradeStatus.SUCCESS, sell(bea, menu, 1).status());
        assertEquals(before + 50_000L, balance(bea));

        // A tray changed while the order waits cancels it on the next tick; nothing is sold.
        menu.m_38853_(TradeMenu.SALE_SLOT).m_5852_(new ItemStack(Items.f_42415_, 3));
        assertEquals(TradeStatus.PENDING, sell(bea, menu, 3).status());
        menu.m_38853_(TradeMenu.SALE_SLOT).m_5852_(new ItemStack(Items.f_42415_, 2));
        tick(1);
        // The tray change found on that tick cancels the order, and the menu keeps request 3's
        // outcome as CANCELLED.
        assertFalse(PendingTradeService.hasPending(server, bea.m_20148_()));
        assertEquals(TradeStatus.CANCELLED, menu.completedRequest(3).orElseThrow().status());

        assertEquals(TradeStatus.PENDING, sell(bea, menu, 4).status());
        // cancel by request id records CANCELLED at once, with no tick in between.
        PendingTradeService.cancel(bea, menu, 4);
        assertEquals(TradeStatus.CANCELLED, menu.completedRequest(4).orElseThrow().status());

        bea.m_6915_();
    }

    @Test
    void refusedBuysChangeNothing() {
        ServerPlayer bea = player("TradeBea");
        TradeMenu menu = openLink(bea);
        // A sale unlocks the diamond and pays $100.
        menu.m_38853_(TradeMenu.SALE_SLOT).m_5852_(new ItemStack(Items.f_42415_, 1));
        WalletId wallet = WalletId.personal(bea.m_20148_());
        // TradeService.sell settles at once, with no waiting, so the diamond is sold before the
        // buys below.
        assertEquals(TradeStatus.SUCCESS, TradeService.sell(bea, menu, TradeCatalog.snapshot().revision(), 10,
                wallet, CreditLedger.get(bea.f_8924_).view(wallet).revision(), MarketRulesData.get(bea.f_8924_).revision()).status());
        long before = balance(bea);
        // Quantities 0 and 2,305 are both refused as invalid.
        assertEquals(TradeStatus.INVALID_REQUEST, buy(bea, menu, 11, 0).status());
        assertEquals(TradeStatus.INVALID_REQUEST, buy(bea, menu, 12, 2305).status());
        // A wallet revision one below the current one is refused as STALE_WALLET.
        assertEquals(TradeStatus.STALE_WALLET, PendingTradeService.submitBuy(bea, menu, TradeCatalog.snapshot().revision(), 14,
                wallet, CreditLedger.get(bea.f_8924_).view(wallet).revision() - 1, DIAMOND, 1,
                MarketRulesData.get(bea.f_8924_).revision(), 0, 0).status());
        // Forty-five ticks pass the 40-tick delay, so any refused buy that had been queued would
        // have settled by now; instead nothing is pending, the balance is unchanged and the
        // inventory holds none.
        tick(45);
        assertFalse(PendingTradeService.hasPending(bea.f_8924_, bea.m_20148_()));
        assertEquals(before, balance(bea));
        assertEquals(0, bea.m_150109_().m_18947_(Items.f_42415_));
        bea.m_6915_();
    }

    @Test
    void walletsChooseAndTransferToTeamBackAndToAnotherPlayer() {
        ServerPlayer bea = player("TradeBea");
        ServerPlayer cal = player("TradeCal");
        MinecraftServer server = bea.f_8924_;
        CreditLedger ledger = CreditLedger.get(server);
        // 10,000 is credited so that the personal wallet can cover the 4,500 it loses in transfers
        // below.
        ledger.credit(bea.m_20148_(), 10_000L);
        bea.f_8906_.handleChatCommand("valem team create T8Crew");
        TeamRegistry teams = TeamRegistry.get(server);
        // The team made by the chat command gives the team wallet's id.
        WalletId team = WalletId.team(teams.teamForPlayer(bea.m_20148_()).orElseThrow().id());
        WalletId personal = WalletId.personal(bea.m_20148_());
        TradeMenu menu = openLink(bea);
        try {
            // The selection carries the member's current revision, so it is accepted and the
            // active wallet becomes the team wallet.
            TradeNetwork.handleWalletSelection(bea, menu, new WalletSelectionC2S(menu.f_38840_, menu.nonce(), 1,
                    teams.member(bea.m_20148_()).orElseThrow().revision(), WalletId.Scope.TEAM));
            assertEquals(team, teams.activeWallet(bea.m_20148_()));

            // balance() always reads the personal wallet, not the active one, so these baselines
            // are unaffected by the selection.
            long beaBefore = balance(bea), calBefore = balance(cal);
            List<String> told = new ArrayList<>();
            BiConsumer<String, String> chat = MinecraftServer.CHAT;
            // Records "name: text" so that the assert can also check who received the notice.
            MinecraftServer.CHAT = (name, text) -> told.add(name + ": " + text);
            try {
                // The source is named as personal even though the team wallet is active.
                assertEquals(WalletTransferStatus.SUCCESS, transfer(bea, menu, 2, personal, WalletId.personal(cal.m_20148_()), 2_500L));
                // The same request again moves nothing.
                transfer(bea, menu, 2, personal, WalletId.personal(cal.m_20148_()), 2_500L);
            } finally {
                MinecraftServer.CHAT = chat;
            }
            assertEquals(beaBefore - 2_500L, balance(bea));
            assertEquals(calBefore + 2_500L, balance(cal));
            // 2,500 hundredths is shown as "$25."; only one notice is sent, because the replay
            // moves nothing.
            assertEquals(List.of("TradeCal: TradeBea paid you $25."), told);

            // 3,000 in and 1,000 out leave 2,000 in the team wallet, and personal is down 2,500 +
            // 3,000 - 1,000 = 4,500.
            assertEquals(WalletTransferStatus.SUCCESS, transfer(bea, menu, 3, personal, team, 3_000L));
            assertEquals(WalletTransferStatus.SUCCESS, transfer(bea, menu, 4, team, personal, 1_000L));
            assertEquals(2_000L, ledger.view(team).balance());
            assertEquals(beaBefore - 4_500L, balance(bea));
            // 2,001 is one more than the team holds, so it is refused and the team balance stays
            // at 2,000.
            assertEquals(WalletTransferStatus.INSUFFICIENT_FUNDS, transfer(bea, menu, 5, team, personal, 2_001L));
            assertEquals(2_000L, ledger.view(team).balance());
        } finally {
            bea.m_6915_();
            // Empties the team wallet before the team is disbanded; afterwards the active wallet
            // is personal again, as checked below.
            bea.f_8906_.handleChatCommand("valem team wallet withdraw all");
            bea.f_8906_.handleChatCommand("valem team disband");
        }
        assertEquals(personal, teams.activeWallet(bea.m_20148_()));
    }

    /**
     * Reuses a player who is already online under that name, so tests that share a name share one
     * player.
     */
    private static ServerPlayer player(String name) {
        MinecraftServer server = TestGame.server();
        ServerPlayer online = server.m_6846_().m_11255_(name);
        return online != null ? online : StandIn.join(name);
    }

    /** Opens the terminal with a Trade Link held in an otherwise empty inventory. */
    private static TradeMenu openLink(ServerPlayer player) {
        // Clears the 36 inventory slots so that only the link is held and item counts start at
        // zero.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        player.m_150109_().m_6836_(8, new ItemStack(ModContent.TRADE_LINK.get()));
        player.m_150109_().f_35977_ = 8;
        player.f_8941_.m_6261_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND);
        return (TradeMenu) player.f_36096_;
    }

    /**
     * Uses the player's active wallet and that wallet's current revision, with the current catalog
     * and rules revisions.
     */
    private static TradeReceipt sell(ServerPlayer player, TradeMenu menu, long requestId) {
        WalletId wallet = TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());
        return PendingTradeService.submitSell(player, menu, TradeCatalog.snapshot().revision(), requestId, wallet,
                CreditLedger.get(player.f_8924_).view(wallet).revision(), MarketRulesData.get(player.f_8924_).revision(), 0, 0);
    }

    private static TradeReceipt buy(ServerPlayer player, TradeMenu menu, long requestId, int quantity) {
        WalletId wallet = TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());
        return PendingTradeService.submitBuy(player, menu, TradeCatalog.snapshot().revision(), requestId, wallet,
                CreditLedger.get(player.f_8924_).view(wallet).revision(), DIAMOND, quantity,
                MarketRulesData.get(player.f_8924_).revision(), 0, 0);
    }

    /**
     * Passes the member revision, or 0 for a player without a team, and reads the outcome the menu
     * keeps for that request id, which a replay leaves unchanged.
     */
    private static WalletTransferStatus transfer(ServerPlayer player, TradeMenu menu, long requestId,
            WalletId source, WalletId destination, long amount) {
        TradeNetwork.handleWalletTransfer(player, menu, new WalletTransferRequestC2S(menu.f_38840_, menu.nonce(), requestId,
                source, CreditLedger.get(player.f_8924_).view(source).revision(),
                TeamRegistry.get(player.f_8924_).member(player.m_20148_()).map(TeamRegistry.MemberView::revision).orElse(0L),
                destination, amount));
        return menu.completedWalletTransfer(requestId).orElseThrow().status();
    }

    private static long balance(ServerPlayer player) {
        // Always the personal wallet, whichever wallet is active.
        return CreditLedger.get(player.f_8924_).view(WalletId.personal(player.m_20148_())).balance();
    }

    private static void tick(int count) {
        for (int i = 0; i < count; i++) StandIn.tick();
    }
}
