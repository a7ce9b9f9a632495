/*
 * Tests editing MarketRules from the terminal. The first test drives the settings panel through
 * TerminalClient as an operator and saves a new sell percent. The second sends updates straight to
 * TradeNetwork and checks that an accepted save reaches another open terminal through
 * ClientTradeBridge. In the same test, a save at an old revision returns STALE and a save by a
 * non-operator returns FORBIDDEN, and neither changes anything. The third checks the daily order
 * limit against a player's recorded usage. Each test puts back the rules and operator status it
 * found.
 */
package dev.valnerio.network;

import static dev.valnerio.network.TerminalClient.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.client.PersonalMarketCache;
import dev.valnerio.config.MarketRules;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.packet.MarketRulesUpdateC2S;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.MarketStateS2C.SaveStatus;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J11: market rules saved from the terminal's settings panel, and the rules such a save rests on. */
class MarketRulesTest {
    @Test
    void operatorSavesSellPercentInTheSettingsPanel() {
        ServerPlayer alex = TerminalClient.player();
        MinecraftServer server = alex.f_8924_;
        MarketRulesData data = MarketRulesData.get(server);
        MarketRules before = data.rules();
        // op returns the previous operator status, kept so the finally block can restore it.
        boolean wasOp = TerminalClient.op(alex, true);
        TerminalClient.open(alex);
        try {
            TerminalClient.press("");
            TerminalClient.click(text("screen.valnerio.settings.page.rules"));
            // The sell percent field is found by clicking the text of its current value.
            TerminalClient.click(Integer.toString(before.sellPercent()));
            TerminalClient.retype("50");
            TerminalClient.click(text("screen.valnerio.settings.save_trading"));
            assertEquals(50, data.rules().sellPercent());
            // After the save, the panel shows the saved notice and the sell example filled in with
            // 50.
            assertTrue(TerminalClient.frame().contains(text("screen.valnerio.settings.saved")));
            assertTrue(TerminalClient.frame().contains(text("screen.valnerio.settings.sell_example", "50")));
        } finally {
            restore(server, before);
            TerminalClient.close(alex);
            TerminalClient.op(alex, wasOp);
        }
    }

    @Test
    void aSaveReachesOpenTerminalsWhileStaleAndForbiddenSavesChangeNothing() {
        ServerPlayer alex = TerminalClient.player();
        ServerPlayer bea = TerminalClient.serverPlayer("RulesBea");
        MinecraftServer server = alex.f_8924_;
        MarketRulesData data = MarketRulesData.get(server);
        MarketRules before = data.rules();
        boolean wasOp = TerminalClient.op(alex, true);
        TradeMenu alexMenu = TerminalClient.open(alex);
        TradeMenu beaMenu = TerminalClient.openLink(bea);
        List<MarketStateS2C> seen = new ArrayList<>();
        // Collects every MarketStateS2C the client receives; removed again in the finally block.
        ClientTradeBridge.Listener listener = new ClientTradeBridge.Listener() {
            @Override
            public void onMarketState(MarketStateS2C state) {
                seen.add(state);
            }
        };
        ClientTradeBridge.install(listener);
        try {
            // Copies every field of before except the sell percent, which becomes 50.
            MarketRules halved = new MarketRules(50, before.dailyOrderLimit(), before.dailyAmountLimit(), before.durationTicks(),
                    before.processingCostPercent(), before.priceFluctuation(), before.allItemsUnlocked());
            TerminalClient.op(bea, true);
            long revision = data.revision();
            // Bea, now an operator, submits request 1 through her link menu at the current
            // revision, handled directly on the server.
            TradeNetwork.handleMarketRulesUpdate(bea, beaMenu, update(beaMenu, 1, revision, halved));
            TerminalClient.tick(1);
            assertEquals(halved, data.rules());
            assertEquals(revision + 1, data.revision());
            // Alex's open terminal is told, and its quotes now use the new sell percent.
            assertTrue(seen.stream().anyMatch(state -> state.rules().equals(halved) && state.acknowledgedRequestId() == 0));
            assertEquals(50, PersonalMarketCache.sellPercent());

            seen.clear();
            // Request 2 uses the old revision, one behind the save above, so it is acknowledged as
            // STALE.
            TradeNetwork.requestMarketRulesUpdate(alexMenu, 2, revision, before);
            TerminalClient.tick(1);
            assertEquals(SaveStatus.STALE, acknowledged(seen, 2).status());
            TerminalClient.op(alex, false);
            // Request 3 has the current revision, but Alex is no longer an operator, so it is
            // FORBIDDEN and reports that he cannot edit.
            TradeNetwork.requestMarketRulesUpdate(alexMenu, 3, revision + 1, before);
            TerminalClient.tick(1);
            assertEquals(SaveStatus.FORBIDDEN, acknowledged(seen, 3).status());
            assertFalse(acknowledged(seen, 3).canEdit());
            // Neither refused request changed the rules or the revision.
            assertEquals(halved, data.rules());
            assertEquals(revision + 1, data.revision());
        } finally {
            ClientTradeBridge.clear(listener);
            restore(server, before);
            TerminalClient.op(bea, false);
            bea.m_6915_();
            TerminalClient.close(alex);
            TerminalClient.op(alex, wasOp);
        }
    }

    @Test
    void dailyOrderLimitRefusesTradesBeyondIt() {
        ServerPlayer bea = TerminalClient.serverPlayer("RulesBea");
        MinecraftServer server = bea.f_8924_;
        MarketRulesData data = MarketRulesData.get(server);
        MarketRules before = data.rules();
        TradeMenu menu = TerminalClient.openLink(bea);
        try {
            // Daily order limit 2, no amount limit, sell percent 100 and fluctuation off.
            restore(server, new MarketRules(100, 2L, 0L, 0, before.processingCostPercent(), false, false));
            long day = MarketRulesData.worldDay(server);
            long used = data.usage(bea.m_20148_(), day).orders();
            long balance = balance(bea);
            // Earlier sales on this world day count toward the limit; for example, with 1 used
            // only one sale succeeds before request 20 is refused, and with 2 or more none do.
            int allowed = (int) Math.max(0, 2 - used);
            for (int sale = 0; sale < allowed; sale++) assertEquals(TradeStatus.SUCCESS, sellDiamond(bea, menu, 10 + sale));
            assertEquals(TradeStatus.DAILY_ORDER_LIMIT, sellDiamond(bea, menu, 20));
            // Each accepted sale adds 10,000 to the balance.
            assertEquals(balance + allowed * 10_000L, balance(bea));
            assertEquals(2, data.usage(bea.m_20148_(), day).orders());
        } finally {
            restore(server, before);
            bea.m_6915_();
        }
    }

    private static MarketStateS2C acknowledged(List<MarketStateS2C> states, long requestId) {
        // Returns the first state acknowledging the request id and throws if none has arrived.
        return states.stream().filter(state -> state.acknowledgedRequestId() == requestId).findFirst().orElseThrow();
    }

    private static MarketRulesUpdateC2S update(TradeMenu menu, long requestId, long revision, MarketRules rules) {
        // Carries the menu's f_38840_ and nonce() along with the request id, the expected revision
        // and the rules.
        return new MarketRulesUpdateC2S(menu.f_38840_, menu.nonce(), requestId, revision, rules);
    }

    static void restore(MinecraftServer server, MarketRules rules) {
        // Reads the revision at the moment of the call, so restoring never goes stale, and asserts
        // that the update was accepted.
        assertTrue(TradeCatalogValuation.updateMarketRules(server, MarketRulesData.get(server).revision(), rules));
    }

    private static TradeStatus sellDiamond(ServerPlayer player, TradeMenu menu, long requestId) {
        // Puts a single item into the sale slot and submits it with 0 for the market clock and
        // market revision.
        menu.m_38853_(TradeMenu.SALE_SLOT).m_5852_(new ItemStack(Items.f_42415_, 1));
        WalletId wallet = WalletId.personal(player.m_20148_());
        return PendingTradeService.submitSell(player, menu, TradeCatalog.snapshot().revision(), requestId, wallet,
                CreditLedger.get(player.f_8924_).view(wallet).revision(), MarketRulesData.get(player.f_8924_).revision(), 0, 0).status();
    }

    private static long balance(ServerPlayer player) {
        // Balance of the player's personal wallet.
        return CreditLedger.get(player.f_8924_).view(WalletId.personal(player.m_20148_())).balance();
    }
}
