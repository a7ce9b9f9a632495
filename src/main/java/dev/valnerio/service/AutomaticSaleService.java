/*
 * Sells items automatically for a player into a personal or team wallet, pricing them from the
 * trade catalog and the market rules. offer runs a chain of checks, then sizes the accepted count:
 * fixed prices use acceptedCount, and fluctuating prices use a search over pricing.sell. After
 * that it credits the ledger, commits the market change, and records quota and history in that
 * order. A failed market commit undoes the credit, and a simulated offer stops before anything
 * changes.
 */
package dev.valnerio.service;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.history.TradeHistory;
import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.team.TeamRegistry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

public final class AutomaticSaleService {
    private AutomaticSaleService() {
    }

    public static Result offer(MinecraftServer server, UUID actor, WalletId wallet,
                               ItemStack stack, boolean simulate) {
        // Every rejection in this method returns the same REJECTED value, so a caller sees only
        // zero accepted and no item, never which check failed.
        if (!server.m_18695_() || actor == null || wallet == null
                || stack.m_41619_() || !validWallet(server, actor, wallet)
                || PendingTradeService.hasPending(server, actor)) {
            return Result.REJECTED;
        }
        Optional<TradeEntry> entry = TradeCatalog.snapshot().find(stack.m_41720_());
        if (entry.isEmpty()) {
            return Result.REJECTED;
        }
        TradeItemPolicy.SaleAssessment assessment =
                TradeItemPolicy.assessSale(stack, entry.get().sellPrice());
        if (!assessment.accepted()) {
            return Result.REJECTED;
        }
        MarketRulesData quotas = MarketRulesData.get(server);
        if (quotas.rules().priceFluctuation()
                && !PersonalMarketData.get(server).available()) {
            return Result.REJECTED;
        }
        long day = MarketRulesData.worldDay(server);
        long unitPrice = quotas.rules().sellPrice(assessment.unitPrice());
        CreditLedger ledger = CreditLedger.get(server);
        MarketTradePricing pricing = MarketTradePricing.current(server, actor);
        // This count is only used on the fixed-price path; the fluctuating branch below replaces
        // it.
        int count = acceptedCount(stack.m_41613_(), stack.m_41741_(), unitPrice,
                ledger.view(wallet).balance(), quotas.rules(), quotas.previewUsage(actor, day));
        long total;

        if (quotas.rules().priceFluctuation()) {
            MarketRulesData.Usage used = quotas.previewUsage(actor, day);
            // Caps at 64 and the stack limit like acceptedCount, but ignores the fixed unit price
            // because the real value comes from pricing.sell.
            count = Math.min(stack.m_41613_(), Math.min(64, stack.m_41741_()));
            long budget = CreditLedger.MAX_BALANCE
                    - ledger.view(wallet).balance();
            if (quotas.rules().dailyOrderLimit() > 0
                    && used.orders() >= quotas.rules().dailyOrderLimit()) {
                return Result.REJECTED;
            }
            if (quotas.rules().dailyAmountLimit() > 0) {
                budget = Math.min(budget, Math.max(0,
                        quotas.rules().dailyAmountLimit() - used.amount()));
            }

            // Binary search for the largest count whose fluctuating sale value fits the budget
            int low = 0;
            int high = count;
            try {
                while (low < high) {
                    // Rounding the middle up keeps the loop moving when low becomes middle: with
                    // low 3 and high 4, middle is 4, not 3. A count whose value overflows counts
                    // as too large. The result is the largest fitting count only if the sale value
                    // never falls as the count grows.
                    int middle = (low + high + 1) / 2;
                    try {
                        long value = pricing.sell(server, entry.get().itemId(),
                                entry.get().buyPrice(), assessment.unitPrice(), middle);
                        if (value <= budget) {
                            low = middle;
                        } else {
                            high = middle - 1;
                        }
                    } catch (ArithmeticException overflow) {
                        high = middle - 1;
                    }
                }
                // If even one item's value exceeds the budget, the search ends at 0 and the sale
                // is rejected.
                count = low;
                if (count == 0) {
                    return Result.REJECTED;
                }
                total = pricing.sell(server, entry.get().itemId(),
                        entry.get().buyPrice(), assessment.unitPrice(), count);
            } catch (ArithmeticException | IllegalArgumentException invalid) {
                return Result.REJECTED;
            }
        } else {
            if (count == 0) {
                return Result.REJECTED;
            }
            // This cannot overflow, because acceptedCount capped count at budget / unitPrice,
            // which keeps the product within budget.
            total = unitPrice * count;
        }

        if (total <= 0) {
            return Result.REJECTED;
        }
        // The average per item, rounded down, used only for the history entry: a fluctuating total
        // of 100 for 3 items records 33.
        unitPrice = total / count;
        if (!ledger.canCredit(wallet, total)) {
            return Result.REJECTED;
        }
        // A simulated offer reports the count without crediting, committing or using quota, and
        // never reports a new unlock.
        if (simulate) {
            return new Result(count, entry.get().itemId(), false);
        }
        CreditLedger.SaleCreditResult credit = ledger.creditAndRecordSale(
                wallet, actor, total, entry.get().itemId(), quotas.rules().allItemsUnlocked());
        if (!credit.successful()) {
            return Result.REJECTED;
        }
        try {
            pricing.commit(server, actor, entry.get().itemId(), -count,
                    entry.get().buyPrice());
        } catch (RuntimeException failure) {
            // The rollback gets the flags from the credit result, so it undoes only what
            // creditAndRecordSale changed.
            ledger.rollbackSaleCredit(wallet, actor, total, entry.get().itemId(),
                    credit.newlyUnlocked(), credit.tradeCountIncremented(),
                    credit.statisticsCreated());
            return Result.REJECTED;
        }
        // Quota is recorded only after the market commit succeeds, so a rolled-back sale does not
        // use up the daily limits.
        quotas.record(actor, day, total);
        TradeHistory.record(server, actor, wallet, TradeKind.SELL,
                TradeHistoryEntry.Source.AUTOMATIC, stack, count, unitPrice, total,
                credit.account().balance());
        return new Result(count, entry.get().itemId(), credit.newlyUnlocked());
    }

    public static boolean validWallet(MinecraftServer server, UUID actor, WalletId wallet) {
        return wallet.scope() == WalletId.Scope.PERSONAL
                ? wallet.id().equals(actor)
                : TeamRegistry.get(server).teamForPlayer(actor)
                .map(team -> team.id().equals(wallet.id())).orElse(false);
    }

    /**
     * Returns zero for non-positive inputs, a negative or full balance, a zero sell percent or a
     * reached order limit; a daily limit of zero or less means no limit. Otherwise the count is
     * the smallest of offered, 64, stackLimit and budget / unitPrice. Budget is the room left
     * under MAX_BALANCE, capped by the daily amount left. Example: offered 64, stackLimit 64,
     * unitPrice 10 and 250 of room gives 25.
     */
    public static int acceptedCount(int offered, int stackLimit, long unitPrice,
                                    long balance, MarketRules rules,
                                    MarketRulesData.Usage used) {
        if (offered <= 0 || stackLimit <= 0 || unitPrice <= 0
                || balance < 0 || balance >= CreditLedger.MAX_BALANCE
                || rules.sellPercent() == 0
                || (rules.dailyOrderLimit() > 0 && used.orders() >= rules.dailyOrderLimit())) {
            return 0;
        }
        long budget = CreditLedger.MAX_BALANCE - balance;
        if (rules.dailyAmountLimit() > 0) {
            budget = Math.min(budget, Math.max(0, rules.dailyAmountLimit() - used.amount()));
        }
        return (int) Math.min(Math.min(offered, Math.min(64, stackLimit)), budget / unitPrice);
    }

    public record Result(int accepted, ResourceLocation itemId, boolean newlyUnlocked) {
        /**
         * A shared rejection value with zero accepted, no item and no unlock.
         */
        private static final Result REJECTED = new Result(0, null, false);
    }
}
