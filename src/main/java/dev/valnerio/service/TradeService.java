/*
 * Buys and sells catalog items for a player against the wallet that player is currently using, and
 * returns a TradeReceipt for every outcome, failures included. Each public or package entry point
 * funnels into one private buy or sell routine. That routine first replays any receipt the menu
 * already holds for the request id, then checks the client's quote, rules, wallet and catalog
 * revisions, and only then runs executeBuy or executeSell. With commit false those routines stop
 * after pricing and capacity checks and return a would-be receipt. With commit true they move
 * items, change the ledger and market state and write history, undoing each finished step if a
 * RuntimeException escapes.
 */
package dev.valnerio.service;

import com.mojang.logging.LogUtils;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.history.TradeHistory;
import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.team.TeamRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Stateless holder of static entry points; the private constructor keeps it from being
 * instantiated.
 */
public final class TradeService {
    /**
     * 36 slots times 64 gives 2304, the most a single purchase may request. A request for 2305
     * fails with INVALID_REQUEST before the catalog is consulted.
     */
    public static final int MAX_PURCHASE_QUANTITY = 36 * 64;

    private static final Logger LOGGER =
            LogUtils.getLogger();

    private TradeService() {}

    public static TradeReceipt buy(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            ResourceLocation itemId,
            int quantity,
            long rulesRevision
    ) {
        // Live purchase priced with MarketTradePricing.current for this player, with commit true
        // so the trade is applied and remembered.
        return buy(
                player,
                menu,
                catalogRevision,
                requestId,
                wallet,
                walletRevision,
                itemId,
                quantity,
                rulesRevision,
                true,
                MarketTradePricing.current(player.f_8924_, player.m_20148_())
        );
    }

    /**
     * Dry run with caller-supplied pricing and commit false, so no inventory, ledger, market,
     * history or daily total is touched and the menu does not remember the receipt.
     */
    static TradeReceipt previewBuy(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            ResourceLocation itemId,
            int quantity,
            long rulesRevision,
            MarketTradePricing pricing
    ) {
        return buy(
                player,
                menu,
                catalogRevision,
                requestId,
                wallet,
                walletRevision,
                itemId,
                quantity,
                rulesRevision,
                false,
                pricing
        );
    }

    /**
     * Shared buy path; the order of the checks decides which status a client sees when several
     * things are wrong at once, e.g. a stale quote is reported even if the quantity is also
     * invalid.
     */
    private static TradeReceipt buy(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            ResourceLocation itemId,
            int quantity,
            long rulesRevision,
            boolean commit,
            MarketTradePricing pricing
    ) {
        // A request id already answered returns its stored receipt before any check, so a resent
        // request is never executed or counted twice.
        Optional<TradeReceipt> completed = menu.completedRequest(requestId);

        if (completed.isPresent()) {
            return completed.get();
        }

        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        WalletId activeWallet = TeamRegistry.get(player.f_8924_)
                .activeWallet(player.m_20148_());
        CreditLedger.AccountView account = ledger.view(activeWallet);
        TradeReceipt receipt;

        // A null pricing object, or one that no longer reports valid for this player, rejects the
        // trade before anything else is compared.
        if (pricing == null || !pricing.valid(player.f_8924_, player.m_20148_())) {
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.STALE_QUOTE,
                    catalog.revision(),
                    account
            );
        } else if (rulesRevision != MarketRulesData.get(player.f_8924_).revision()) {
            // The client's rules revision must equal the current MarketRulesData revision exactly;
            // any difference, older or newer, is stale.
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.STALE_RULES,
                    catalog.revision(),
                    account
            );
        } else if (!activeWallet.equals(wallet)
                || account.revision() != walletRevision) {
            // Fails both when the player has switched to another wallet and when the same wallet
            // has changed revision since the client saw it.
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.STALE_WALLET,
                    catalog.revision(),
                    account
            );
        } else if (requestId <= 0L || quantity <= 0 || quantity > MAX_PURCHASE_QUANTITY) {
            // Id and quantity are validated only after the revision checks, so a non-positive
            // request id still yields a stale status if a revision is also off.
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.INVALID_REQUEST,
                    catalog.revision(),
                    account
            );
        } else if (catalogRevision != catalog.revision()) {
            // Compared against the snapshot taken at the start of this call, so one call sees one
            // catalog revision throughout.
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.STALE_CATALOG,
                    catalog.revision(),
                    account
            );
        } else {
            // Only items present in the current catalog snapshot can be bought.
            Optional<TradeEntry> entry = catalog.find(itemId);

            if (entry.isEmpty()) {
                receipt = TradeReceipt.failure(
                        requestId,
                        TradeKind.BUY,
                        TradeStatus.ITEM_NOT_TRADED,
                        catalog.revision(),
                        account
                );
            } else if (
                    !MarketRulesData.get(player.f_8924_)
                            .rules()
                            .allItemsUnlocked()
                            && !ledger.isUnlocked(player.m_20148_(), itemId)
            ) {
                // Item unlocking is checked per player id, and the check is skipped entirely when
                // the rules unlock all items.
                receipt = TradeReceipt.failure(
                        requestId,
                        TradeKind.BUY,
                        TradeStatus.ITEM_NOT_UNLOCKED,
                        catalog.revision(),
                        account
                );
            } else {
                // Every request-level check has passed here; pricing, allowance, balance and
                // inventory space are checked inside executeBuy.
                receipt = executeBuy(
                        player,
                        entry.get(),
                        quantity,
                        requestId,
                        catalog,
                        ledger,
                        activeWallet,
                        commit,
                        pricing
                );
            }
        }

        // Only committed calls count toward the daily total and are remembered, so later previews
        // or resends of the same id see this receipt; failures are remembered too.
        if (commit) {
            recordCompletedTrade(player, receipt);
            menu.remember(receipt);
        }

        return receipt;
    }

    /**
     * Live sale of whatever the menu's sale slots hold, priced with the current market pricing and
     * committed.
     */
    public static TradeReceipt sell(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            long rulesRevision
    ) {
        return sell(
                player,
                menu,
                catalogRevision,
                requestId,
                wallet,
                walletRevision,
                rulesRevision,
                true,
                MarketTradePricing.current(player.f_8924_, player.m_20148_())
        );
    }

    /**
     * Dry-run sale: quotes the current sale stacks without removing them or crediting the wallet.
     */
    static TradeReceipt previewSell(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            long rulesRevision,
            MarketTradePricing pricing
    ) {
        return sell(
                player,
                menu,
                catalogRevision,
                requestId,
                wallet,
                walletRevision,
                rulesRevision,
                false,
                pricing
        );
    }

    /**
     * Shared sell path; unlike buy it carries no item or quantity, since what is sold comes from
     * the menu's sale stacks.
     */
    private static TradeReceipt sell(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            long rulesRevision,
            boolean commit,
            MarketTradePricing pricing
    ) {
        // Same replay rule as buy: an already completed request id returns its stored receipt
        // unchanged.
        Optional<TradeReceipt> completed = menu.completedRequest(requestId);

        if (completed.isPresent()) {
            return completed.get();
        }

        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        WalletId activeWallet = TeamRegistry.get(player.f_8924_)
                .activeWallet(player.m_20148_());
        CreditLedger.AccountView account = ledger.view(activeWallet);
        // Fetched once so the revision, sell percent and fluctuation checks below all read the
        // same object.
        MarketRulesData rules = MarketRulesData.get(player.f_8924_);
        TradeReceipt receipt;

        if (pricing == null || !pricing.valid(player.f_8924_, player.m_20148_())) {
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.STALE_QUOTE,
                    catalog.revision(),
                    account
            );
        } else if (rulesRevision != rules.revision()) {
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.STALE_RULES,
                    catalog.revision(),
                    account
            );
        } else if (!activeWallet.equals(wallet)
                || account.revision() != walletRevision) {
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.STALE_WALLET,
                    catalog.revision(),
                    account
            );
        } else if (requestId <= 0L) {
            // Sell has no client quantity to bound, so only the request id is checked.
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.INVALID_REQUEST,
                    catalog.revision(),
                    account
            );
        } else if (catalogRevision != catalog.revision()) {
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.STALE_CATALOG,
                    catalog.revision(),
                    account
            );
        } else if (rules.rules().sellPercent() == 0) {
            // A sell percent of exactly zero turns selling off for every item, reported before any
            // slot is inspected.
            receipt = TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.SELLING_DISABLED,
                    catalog.revision(),
                    account
            );
        } else {
            // expected is kept as the stack list the quote is based on; executeSell later compares
            // it with what it actually removes.
            List<ItemStack> expected = menu.saleStacks();
            List<SaleQuote.Input> inputs = new ArrayList<>();
            TradeStatus failure = null;

            // The loop stops at the first bad slot, so only one failure status is reported even
            // when several slots are wrong.
            for (int slot = 0; slot < expected.size(); slot++) {
                ItemStack stack = expected.get(slot);

                // Empty slots are skipped and produce no input, so inputs holds only the filled
                // slots, in slot order.
                if (stack.m_41619_()) {
                    continue;
                }

                if (
                        slot >= menu.saleSlotCount()
                                || stack.m_41613_() > Math.min(
                                        64,
                                        stack.m_41741_()
                                )
                ) {
                    // A stack beyond the menu's sale slot count, or with m_41613_() above the
                    // smaller of 64 and its own m_41741_(), fails; e.g. a count of 65 is always
                    // rejected.
                    failure = TradeStatus.INVALID_REQUEST;
                    break;
                }

                Optional<TradeEntry> entry = catalog.find(stack.m_41720_());

                if (entry.isEmpty()) {
                    failure = TradeStatus.ITEM_NOT_TRADED;
                    break;
                }

                // TradeItemPolicy decides whether this particular stack is sellable and what
                // per-unit value it keeps, starting from the catalog sell price.
                var assessment = TradeItemPolicy.assessSale(
                        stack,
                        entry.get().sellPrice()
                );

                if (!assessment.accepted()) {
                    // Only NO_REMAINING_VALUE maps to NO_SALE_VALUE; every other rejected state is
                    // reported as UNSUPPORTED_ITEM_STATE.
                    failure = assessment.state() ==
                            TradeItemPolicy.SaleState.NO_REMAINING_VALUE
                            ? TradeStatus.NO_SALE_VALUE
                            : TradeStatus.UNSUPPORTED_ITEM_STATE;
                    break;
                }

                if (
                        !rules.rules().priceFluctuation()
                                && rules.rules().sellPrice(
                                        assessment.unitPrice()
                                ) <= 0L
                ) {
                    // With fluctuation off, a unit price the rules turn into zero or less is
                    // rejected here; with fluctuation on, the batch quote in executeSell decides
                    // value instead.
                    failure = TradeStatus.NO_SALE_VALUE;
                    break;
                }

                // Each input keeps the catalog buy price along with the assessed unit price and
                // the stack's m_41613_() count for the batch quote.
                inputs.add(new SaleQuote.Input(
                        entry.get().itemId(),
                        entry.get().buyPrice(),
                        assessment.unitPrice(),
                        stack.m_41613_()
                ));
            }

            if (failure != null) {
                receipt = TradeReceipt.failure(
                        requestId,
                        TradeKind.SELL,
                        failure,
                        catalog.revision(),
                        account
                );
            } else if (inputs.isEmpty()) {
                // A tray that is entirely empty reaches this branch, since no failure was set and
                // no input was added.
                receipt = TradeReceipt.failure(
                        requestId,
                        TradeKind.SELL,
                        TradeStatus.EMPTY_SALE_TRAY,
                        catalog.revision(),
                        account
                );
            } else {
                receipt = executeSell(
                        player,
                        menu,
                        expected,
                        inputs,
                        requestId,
                        catalog,
                        ledger,
                        activeWallet,
                        commit,
                        pricing
                );
            }
        }

        if (commit) {
            recordCompletedTrade(player, receipt);
            menu.remember(receipt);
        }

        return receipt;
    }

    /**
     * Commits a buy with pricing supplied by the caller instead of the current market pricing; it
     * is the same path buy takes with commit true.
     */
    static TradeReceipt settleBuy(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            ResourceLocation itemId,
            int quantity,
            long ruleRevision,
            MarketTradePricing pricing
    ) {
        return buy(
                player,
                menu,
                catalogRevision,
                requestId,
                wallet,
                walletRevision,
                itemId,
                quantity,
                ruleRevision,
                true,
                pricing
        );
    }

    /**
     * Commits a sale with caller-supplied pricing, mirroring settleBuy.
     */
    static TradeReceipt settleSell(
            ServerPlayer player,
            TradeMenu menu,
            long catalogRevision,
            long requestId,
            WalletId wallet,
            long walletRevision,
            long ruleRevision,
            MarketTradePricing pricing
    ) {
        return sell(
                player,
                menu,
                catalogRevision,
                requestId,
                wallet,
                walletRevision,
                ruleRevision,
                true,
                pricing
        );
    }

    /**
     * Adds a successful receipt's total to the player's record for the current world day in
     * MarketRulesData, which the allowance checks read later.
     */
    private static void recordCompletedTrade(
            ServerPlayer player,
            TradeReceipt receipt
    ) {
        // Failed receipts do not count toward the daily record.
        if (receipt.status() == TradeStatus.SUCCESS) {
            MarketRulesData.get(player.f_8924_).record(
                    player.m_20148_(),
                    MarketRulesData.worldDay(player.f_8924_),
                    receipt.total()
            );
        }
    }

    /**
     * Builds an INVALID_SESSION failure that still carries the current catalog revision and the
     * active wallet's view, so the client can resynchronise; nothing is recorded or remembered.
     */
    public static TradeReceipt sessionFailure(
            ServerPlayer player,
            TradeKind kind,
            long requestId
    ) {
        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
        WalletId wallet = TeamRegistry.get(player.f_8924_)
                .activeWallet(player.m_20148_());
        CreditLedger.AccountView account = CreditLedger.get(player.f_8924_).view(wallet);

        return TradeReceipt.failure(
                requestId,
                kind,
                TradeStatus.INVALID_SESSION,
                catalog.revision(),
                account
        );
    }

    /**
     * Prices and checks a purchase; with commit true it then places the items, debits the wallet,
     * updates the market and writes history, undoing completed steps if any of them throws.
     */
    private static TradeReceipt executeBuy(
            ServerPlayer player,
            TradeEntry entry,
            int quantity,
            long requestId,
            TradeCatalog.Snapshot catalog,
            CreditLedger ledger,
            WalletId wallet,
            boolean commit,
            MarketTradePricing pricing
    ) {
        // The view taken before any change is what every early failure and the preview receipt
        // report.
        CreditLedger.AccountView beforePurchase = ledger.view(wallet);
        long total;

        try {
            // The pricing object computes the whole total for the quantity, so unit price is not
            // multiplied here.
            total = pricing.buy(
                    player.f_8924_,
                    entry.itemId(),
                    entry.buyPrice(),
                    quantity
            );

            // A zero or negative total is turned into the same exception as an arithmetic failure,
            // so both end as INVALID_REQUEST.
            if (total <= 0L) {
                throw new ArithmeticException("No executable value");
            }
        } catch (ArithmeticException | IllegalArgumentException exception) {
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.INVALID_REQUEST,
                    catalog.revision(),
                    beforePurchase
            );
        }

        // Daily allowance is checked against the same total that will be charged; any non-SUCCESS
        // status is passed to the client as is.
        TradeStatus allowance = MarketRulesData.get(player.f_8924_).allowance(
                player.m_20148_(),
                MarketRulesData.worldDay(player.f_8924_),
                total
        );

        if (allowance != TradeStatus.SUCCESS) {
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    allowance,
                    catalog.revision(),
                    beforePurchase
            );
        }

        if (!ledger.canDebit(wallet, total)) {
            // This receipt reports the price the buy would have cost; unit price is total /
            // quantity with integer division, e.g. total 10 for 3 items shows 3.
            return new TradeReceipt(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.INSUFFICIENT_BALANCE,
                    entry.itemId(),
                    quantity,
                    total / quantity,
                    total,
                    beforePurchase.balance(),
                    beforePurchase.revision(),
                    catalog.revision()
            );
        }

        // Planning only reads the inventory, so a plan that does not fit can be rejected without
        // changing anything.
        InventoryPlacementPlan placement = InventoryPlacementPlan.create(
                player.m_150109_(),
                new ItemStack(entry.item()),
                quantity
        );

        if (!placement.complete()) {
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.INVENTORY_FULL,
                    catalog.revision(),
                    beforePurchase
            );
        }

        if (!commit) {
            // A preview success returns the pre-purchase balance and revision, since nothing was
            // charged.
            return new TradeReceipt(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.SUCCESS,
                    entry.itemId(),
                    quantity,
                    total / quantity,
                    total,
                    beforePurchase.balance(),
                    beforePurchase.revision(),
                    catalog.revision()
            );
        }

        // These flags record which steps finished so the catch block undoes exactly those steps.
        boolean placed = false;
        boolean debited = false;
        boolean tradeCountIncremented = false;
        boolean statisticsCreated = false;
        boolean marketChanged = false;

        try {
            // Compares the planned slots with the live inventory again and refuses if any slot no
            // longer matches the plan's before stack.
            if (!placement.isStillApplicable(player.m_150109_())) {
                return TradeReceipt.failure(
                        requestId,
                        TradeKind.BUY,
                        TradeStatus.INVENTORY_FULL,
                        catalog.revision(),
                        ledger.view(wallet)
                );
            }

            // Set before apply so a failure partway through apply still rolls back every planned
            // slot.
            placed = true;
            placement.apply(player.m_150109_());
            // Debit, trade count and statistics are done in one ledger call; the returned flags
            // say which side effects happened so they can be reversed.
            CreditLedger.PurchaseDebitResult debit = ledger.debitAndRecordTrade(
                    wallet,
                    player.m_20148_(),
                    total,
                    entry.itemId(),
                    MarketRulesData.get(player.f_8924_).rules().allItemsUnlocked()
            );

            if (!debit.successful()) {
                // A refused debit leaves no charge, so only the placed items are taken back.
                placement.rollback(player.m_150109_());
                CreditLedger.AccountView current = ledger.view(wallet);

                // Reports the live balance and revision after rollback, not the earlier view,
                // since they may have moved.
                return new TradeReceipt(
                        requestId,
                        TradeKind.BUY,
                        TradeStatus.INSUFFICIENT_BALANCE,
                        entry.itemId(),
                        quantity,
                        total / quantity,
                        total,
                        current.balance(),
                        current.revision(),
                        catalog.revision()
                );
            }

            debited = true;
            tradeCountIncremented = debit.tradeCountIncremented();
            statisticsCreated = debit.statisticsCreated();
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();

            CreditLedger.AccountView afterPurchase = debit.account();
            pricing.commit(
                    player.f_8924_,
                    player.m_20148_(),
                    entry.itemId(),
                    quantity,
                    entry.buyPrice()
            );
            // marketChanged is true only when fluctuation rules are on, and it is set after
            // pricing.commit returns.
            marketChanged = MarketRulesData.get(player.f_8924_)
                    .rules()
                    .priceFluctuation();
            TradeHistory.record(
                    player.f_8924_,
                    player.m_20148_(),
                    wallet,
                    TradeKind.BUY,
                    TradeHistoryEntry.Source.MANUAL,
                    new ItemStack(entry.item()),
                    quantity,
                    total / quantity,
                    total,
                    afterPurchase.balance()
            );

            // Success reports the balance and revision returned by the debit itself.
            return new TradeReceipt(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.SUCCESS,
                    entry.itemId(),
                    quantity,
                    total / quantity,
                    total,
                    afterPurchase.balance(),
                    afterPurchase.revision(),
                    catalog.revision()
            );
        } catch (RuntimeException exception) {
            // Restores the market snapshot the pricing was built from, using the snapshot's
            // revision plus one as the new revision.
            if (marketChanged) {
                PersonalMarketData.get(player.f_8924_).restore(
                        player.m_20148_(),
                        pricing.snapshot(),
                        pricing.snapshot().revision() + 1L
                );
            }

            if (placed) {
                placement.rollback(player.m_150109_());
            }

            // The debit is reversed only if it happened; if the reversal itself fails, the error
            // is logged and an INTERNAL_ERROR receipt is still returned.
            if (
                    debited && !ledger.rollbackPurchaseDebit(
                            wallet,
                            player.m_20148_(),
                            total,
                            entry.itemId(),
                            tradeCountIncremented,
                            statisticsCreated
                    )
            ) {
                LOGGER.error(
                        "Could not restore debited Valnerio credit after a failed purchase"
                );
            }

            LOGGER.error("Failed to complete a Valnerio purchase", exception);

            return TradeReceipt.failure(
                    requestId,
                    TradeKind.BUY,
                    TradeStatus.INTERNAL_ERROR,
                    catalog.revision(),
                    ledger.view(wallet)
            );
        }
    }

    /**
     * Prices a batch sale, checks allowance and credit room, then with commit true removes the
     * tray, credits the wallet, updates the market and records history, undoing finished steps on
     * a RuntimeException.
     */
    private static TradeReceipt executeSell(
            ServerPlayer player,
            TradeMenu menu,
            List<ItemStack> expected,
            List<SaleQuote.Input> inputs,
            long requestId,
            TradeCatalog.Snapshot catalog,
            CreditLedger ledger,
            WalletId wallet,
            boolean commit,
            MarketTradePricing pricing
    ) {
        CreditLedger.AccountView beforeSale = ledger.view(wallet);
        SaleQuote saleQuote;

        try {
            // saleBatch prices all inputs together and yields per-input subtotals in input order
            // plus a total.
            saleQuote = pricing.saleBatch(player.f_8924_, inputs);

            if (saleQuote.total() <= 0L) {
                return TradeReceipt.failure(
                        requestId,
                        TradeKind.SELL,
                        TradeStatus.NO_SALE_VALUE,
                        catalog.revision(),
                        beforeSale
                );
            }
        } catch (SaleQuote.NoSaleValueException exception) {
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.NO_SALE_VALUE,
                    catalog.revision(),
                    beforeSale
            );
        } catch (ArithmeticException | IllegalArgumentException exception) {
            // Arithmetic or argument failures while quoting are reported as BALANCE_LIMIT, not
            // INVALID_REQUEST as in a buy.
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.BALANCE_LIMIT,
                    catalog.revision(),
                    beforeSale
            );
        }

        long total = saleQuote.total();
        // Same daily allowance rule as buying, applied to the sale total.
        TradeStatus allowance = MarketRulesData.get(player.f_8924_).allowance(
                player.m_20148_(),
                MarketRulesData.worldDay(player.f_8924_),
                total
        );

        if (allowance != TradeStatus.SUCCESS) {
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    allowance,
                    catalog.revision(),
                    beforeSale
            );
        }

        // Refuses a credit the ledger reports it cannot accept, before anything is removed from
        // the menu.
        if (!ledger.canCredit(wallet, total)) {
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.BALANCE_LIMIT,
                    catalog.revision(),
                    beforeSale
            );
        }

        // Pairs each input with the subtotal at the same index, which requires subtotals to have
        // one entry per input in the same order.
        List<TradeReceipt.Line> lines = new ArrayList<>();

        for (int index = 0; index < inputs.size(); index++) {
            SaleQuote.Input input = inputs.get(index);
            lines.add(new TradeReceipt.Line(
                    input.item(),
                    input.quantity(),
                    saleQuote.subtotals().get(index)
            ));
        }

        if (!commit) {
            // Preview success carries the quoted lines and total with the unchanged balance.
            return new TradeReceipt(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.SUCCESS,
                    lines,
                    total,
                    beforeSale.balance(),
                    beforeSale.revision(),
                    catalog.revision()
            );
        }
        // From here the menu's sale stacks are removed, so every failure below puts them back.
        List<ItemStack> removed = menu.removeSaleStacks();

        // If the stacks removed differ from the ones quoted, they are returned and the sale
        // aborts, so the price always matches the goods taken.
        if (!PendingTradeService.sameSaleStacks(removed, expected)) {
            menu.restoreSaleStacks(removed);
            return TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.INTERNAL_ERROR,
                    catalog.revision(),
                    ledger.view(wallet)
            );
        }

        // Held outside try so the catch block can tell whether a credit succeeded and must be
        // reversed.
        CreditLedger.BatchSaleCreditResult credit = null;
        boolean marketChanged = false;

        try {
            // Credits the total and records the sold item ids in one ledger call; its changes are
            // what rollbackSaleCredit later reverses.
            credit = ledger.creditAndRecordSale(
                    wallet,
                    player.m_20148_(),
                    total,
                    inputs.stream().map(SaleQuote.Input::item).toList(),
                    MarketRulesData.get(player.f_8924_).rules().allItemsUnlocked()
            );

            if (!credit.successful()) {
                // No credit happened, so returning the stacks is the only undo needed.
                menu.restoreSaleStacks(removed);

                return TradeReceipt.failure(
                        requestId,
                        TradeKind.SELL,
                        TradeStatus.BALANCE_LIMIT,
                        catalog.revision(),
                        ledger.view(wallet)
                );
            }

            // Applies the quoted sale to market state; marketChanged follows, set only when
            // fluctuation rules are on.
            pricing.commit(player.f_8924_, player.m_20148_(), saleQuote);
            marketChanged = MarketRulesData.get(player.f_8924_)
                    .rules()
                    .priceFluctuation();
            // Empty removed stacks are filtered out so the remaining stacks line up with the
            // subtotals, which were built from the same non-empty slots in slot order.
            TradeHistory.recordBatch(
                    player.f_8924_,
                    player.m_20148_(),
                    wallet,
                    TradeHistoryEntry.Source.MANUAL,
                    removed.stream().filter(stack -> !stack.m_41619_()).toList(),
                    saleQuote.subtotals(),
                    total,
                    credit.account().balance()
            );

            return new TradeReceipt(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.SUCCESS,
                    lines,
                    total,
                    credit.account().balance(),
                    credit.account().revision(),
                    catalog.revision()
            );
        } catch (RuntimeException exception) {
            // Market state is restored to the pricing snapshot with the next revision, as in
            // executeBuy.
            if (marketChanged) {
                PersonalMarketData.get(player.f_8924_).restore(
                        player.m_20148_(),
                        pricing.snapshot(),
                        pricing.snapshot().revision() + 1L
                );
            }

            // A credit is reversed only if it was made and succeeded; a failed reversal is logged
            // but the stacks are still restored.
            if (
                    credit != null && credit.successful()
                            && !ledger.rollbackSaleCredit(
                                    wallet,
                                    player.m_20148_(),
                                    total,
                                    credit.changes()
                            )
            ) {
                LOGGER.error(
                        "Could not reverse credited Valnerio balance after a failed batch sale"
                );
            }

            // The removed stacks are returned in every failure path after removal, including this
            // one.
            menu.restoreSaleStacks(removed);

            LOGGER.error("Failed to complete a Valnerio sale", exception);

            return TradeReceipt.failure(
                    requestId,
                    TradeKind.SELL,
                    TradeStatus.INTERNAL_ERROR,
                    catalog.revision(),
                    ledger.view(wallet)
            );
        }
    }

    /**
     * One slot's planned change; before and after let a plan be applied or reversed slot by slot.
     */
    private record SlotChange(int slot, ItemStack before, ItemStack after) {}

    /**
     * Plans how a purchase fits into the first 36 inventory slots on copies, then applies or
     * reverses only the slots that differ.
     */
    private static final class InventoryPlacementPlan {
        /**
         * Matches the 36 in MAX_PURCHASE_QUANTITY; with a limit of 64 per slot, 36 empty slots
         * hold exactly the largest allowed purchase.
         */
        private static final int TRADE_INVENTORY_SLOTS = 36;

        private final List<SlotChange> changes;
        private final boolean complete;

        private InventoryPlacementPlan(
                List<SlotChange> changes,
                boolean complete
        ) {
            this.changes = changes;
            this.complete = complete;
        }

        // Tops up matching stacks first, then fills empty slots.
        static InventoryPlacementPlan create(
                Inventory inventory,
                ItemStack template,
                int quantity
        ) {
            // before keeps the starting state of each slot and after is edited, so the live
            // inventory is not touched while planning.
            ItemStack[] before = new ItemStack[TRADE_INVENTORY_SLOTS];
            ItemStack[] after = new ItemStack[TRADE_INVENTORY_SLOTS];

            for (int slot = 0; slot < TRADE_INVENTORY_SLOTS; slot++) {
                before[slot] = inventory.m_8020_(slot).m_41777_();
                after[slot] = before[slot].m_41777_();
            }

            // inventoryLimit is read once from the inventory and caps every slot along with each
            // stack's own m_41741_().
            int remaining = quantity;
            int inventoryLimit = inventory.m_6893_();

            // First pass adds only to non-empty slots where m_150942_ matches the template; e.g. a
            // slot limit of 64 with m_41613_() 60 and 10 remaining takes 4 and leaves 6.
            for (int slot = 0; slot < TRADE_INVENTORY_SLOTS && remaining > 0; slot++) {
                ItemStack current = after[slot];

                if (
                        current.m_41619_()
                                || !ItemStack.m_150942_(current, template)
                ) {
                    continue;
                }

                // Math.max(0, ...) stops a slot already above its limit from giving a negative
                // amount.
                int slotLimit = Math.min(
                        current.m_41741_(),
                        inventoryLimit
                );
                int transferable = Math.min(
                        remaining,
                        Math.max(0, slotLimit - current.m_41613_())
                );

                current.m_41769_(transferable);
                remaining -= transferable;
            }

            // Second pass puts new stacks into slots that are still empty, from the lowest slot
            // upward, until nothing remains.
            for (int slot = 0; slot < TRADE_INVENTORY_SLOTS && remaining > 0; slot++) {
                if (!after[slot].m_41619_()) {
                    continue;
                }

                // Each empty slot takes at most the smaller of the template's m_41741_() and the
                // inventory limit, e.g. 64 of a 100 remainder, then 36 in the next empty slot.
                int transferable = Math.min(
                        remaining,
                        Math.min(template.m_41741_(), inventoryLimit)
                );
                ItemStack placed = template.m_41777_();
                placed.m_41764_(transferable);
                after[slot] = placed;
                remaining -= transferable;
            }

            // Only slots whose before and after differ are kept, so apply and rollback leave every
            // other slot alone.
            List<SlotChange> changes = new ArrayList<>();

            for (int slot = 0; slot < TRADE_INVENTORY_SLOTS; slot++) {
                if (!sameStackOrEmpty(before[slot], after[slot])) {
                    changes.add(new SlotChange(
                            slot,
                            before[slot],
                            after[slot]
                    ));
                }
            }

            // The plan is complete only when the whole quantity found room; a partly fitting plan
            // is still built but the purchase is refused.
            return new InventoryPlacementPlan(
                    List.copyOf(changes),
                    remaining == 0
            );
        }

        boolean complete() {
            return complete;
        }

        /**
         * True only if every slot the plan would change still matches its before stack; slots the
         * plan leaves alone are not compared.
         */
        boolean isStillApplicable(Inventory inventory) {
            for (SlotChange change : changes) {
                if (!sameStackOrEmpty(
                        inventory.m_8020_(change.slot()),
                        change.before()
                )) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Writes each changed slot from m_41777_() of its after stack, leaving untouched slots as
         * they are.
         */
        void apply(Inventory inventory) {
            for (SlotChange change : changes) {
                inventory.m_6836_(change.slot(), change.after().m_41777_());
            }
        }

        /**
         * Writes each changed slot back from its before stack, then calls m_6596_() on the
         * inventory, which apply leaves to its caller.
         */
        void rollback(Inventory inventory) {
            for (SlotChange change : changes) {
                inventory.m_6836_(change.slot(), change.before().m_41777_());
            }

            inventory.m_6596_();
        }

        /**
         * Two stacks where m_41619_() holds match only if both do; otherwise the comparison is
         * left to PendingTradeService.sameSaleStack.
         */
        private static boolean sameStackOrEmpty(
                ItemStack first,
                ItemStack second
        ) {
            if (first.m_41619_() || second.m_41619_()) {
                return first.m_41619_() && second.m_41619_();
            }

            return PendingTradeService.sameSaleStack(first, second);
        }
    }
}
