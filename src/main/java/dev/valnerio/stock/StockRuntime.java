/*
 * Advances the stock market each server tick and settles broker account work as market time
 * passes. tick loads market data and the ledger, calls advance with overworld.m_46468_() as
 * dayTime, and when anything settled sends wallet state to each listed player whose f_36096_ is a
 * TradeMenu.
 */
package dev.valnerio.stock;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.stock.market.StockMarketData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class StockRuntime {
    private StockRuntime() {
    }

    public static void tick(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        StockMarketData market = StockMarketData.get(overworld);
        CreditLedger ledger = CreditLedger.get(server);
        int settled = advance(market, ledger, overworld.m_46468_());
        if (settled > 0) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player.f_36096_ instanceof TradeMenu menu) {
                    TradeNetwork.sendWalletState(player, menu);
                }
            }
        }
    }

    /**
     * For each time market.advance passes to the callback, liquidation at that time's quotes runs
     * before transfer settlement; once the market is caught up exactly at dayTime, transfers
     * settle again for it. The one-element array lets the lambda add to the count.
     */
    public static int advance(StockMarketData market, CreditLedger ledger, long dayTime) {
        int[] settled = {0};
        market.advance(dayTime, time -> {
            ledger.brokerAccounts().liquidate(ledger, time, market::quote);
            settled[0] += ledger.brokerAccounts().settleTransfers(ledger, time);
        });
        if (market.isCaughtUp() && market.currentTime() == dayTime) {
            settled[0] += ledger.brokerAccounts().settleTransfers(ledger, dayTime);
        }
        return settled[0];
    }
}
