/*
 * Holds personal balances, team balances and per-player, per-item sales statistics in one
 * saved-data object, and saves and loads the broker and bank account stores in the same root tag.
 * load reads a versioned root and migrates older schemas: balances are scaled by
 * ValemAmount.MINOR_UNITS_PER_VALEM below schema 4, and schema 2 stored a plain unlocked list.
 * m_7176_ always writes the schema 7 layout. Each mutating method checks its preconditions through
 * view, canCredit or canDebit before changing anything, then updates balances, bumps revisions and
 * ends with one m_77762_ call. Sales give items their account's next FIFO unlock ordinal,
 * purchases only count trades, and rollbacks undo exactly what the flags of an earlier result
 * report.
 */
package dev.valnerio.ledger;

import com.mojang.logging.LogUtils;

import dev.valnerio.bank.BankAccounts;
import dev.valnerio.stock.account.BrokerAccounts;
import dev.valnerio.value.ValemAmount;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/** Authoritative persistent player credit ledger and sales-unlock record. */
public final class CreditLedger extends SavedData {
    /** Maximum balance for one named Valnerio account. */
    public static final long MAX_BALANCE = 900_000_000_000_000_000L;

    /**
     * Upper bound for balances saved under schemas below 4, which stored whole units rather than
     * minor units. load checks against it before multiplying by MINOR_UNITS_PER_VALEM.
     */
    private static final long LEGACY_MAX_BALANCE = 9_000_000_000_000_000L;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * get passes this name together with load and the constructor. Saved data already stored under
     * this name is only found while the name stays the same.
     */
    private static final String DATA_NAME = "valnerio_credit_ledger";

    /**
     * Version written by m_7176_. load accepts 1 through this value, so raising it needs a
     * matching migration branch in load.
     */
    private static final int SCHEMA = 7;

    /**
     * addedOrder of an item that has trade statistics but no sales unlock. isUnlocked requires
     * addedOrder >= 0, and load accepts this value only from schema 7 data.
     */
    private static final long STATISTICS_ONLY_ORDER = -1L;

    /**
     * Personal accounts keyed by player id. They are created lazily by computeIfAbsent when a
     * credit, sale, purchase, payout or payment reaches them. A missing entry reads as a zero
     * balance and zero revision through view.
     */
    private final Map<UUID, Account> accounts = new HashMap<>();
    /**
     * Team wallets keyed by team id. Only credits, sales, contributions and load create them;
     * debits read them with get after canDebit has proved that a positive balance exists.
     */
    private final Map<UUID, TeamBalance> teamBalances = new HashMap<>();
    /**
     * Invalidated by load when the schema is unsupported, or when a schema 6+ root lacks
     * broker_accounts. For schemas 1 to 5 it stays a freshly constructed instance.
     */
    private final BrokerAccounts brokerAccounts = new BrokerAccounts();
    private final BankAccounts bankAccounts = new BankAccounts();

    /** Returns durable broker accounts stored in the same saved data as the ledger. */
    public BrokerAccounts brokerAccounts() {
        // Returns the live field rather than a copy, so callers work directly on ledger-owned
        // state.
        return brokerAccounts;
    }

    /** Returns durable bank accounts stored in the same saved data as the ledger. */
    public BankAccounts bankAccounts() {
        return bankAccounts;
    }

    /** Obtains or creates the overworld-stored ledger. */
    public static CreditLedger get(MinecraftServer server) {
        // load rebuilds an existing record, and the no-argument constructor supplies an empty
        // ledger when none exists under DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(
                CreditLedger::load,
                CreditLedger::new,
                DATA_NAME
        );
    }

    /**
     * Bad records never abort the load: each invalid or unmigratable account, commodity or team
     * entry is logged and skipped on its own, and the rest of the data still loads.
     */
    static CreditLedger load(CompoundTag root) {
        CreditLedger ledger = new CreditLedger();
        int schema = root.m_128451_("schema");
        // A schema outside 1..SCHEMA, including a newer one, yields an empty ledger with
        // invalidated broker accounts. In that case no accounts, team balances or bank accounts
        // are read.
        if (schema < 1 || schema > SCHEMA) {
            ledger.brokerAccounts.invalidate();
            LOGGER.warn("Ignoring Valnerio credit ledger with unsupported schema {}", schema);
            return ledger;
        }
        ListTag savedAccounts = root.m_128437_("accounts", 10);
        for (int index = 0; index < savedAccounts.size(); index++) {
            CompoundTag saved = savedAccounts.m_128728_(index);
            // An account record without a player id cannot be keyed, so it is dropped.
            if (!saved.m_128403_("player")) {
                continue;
            }
            long storedBalance = saved.m_128454_("balance");
            long revision = saved.m_128454_("revision");
            // The ceiling depends on the unit the schema stored. Schema 4+ stored minor units
            // capped by MAX_BALANCE; older schemas stored whole units capped by
            // LEGACY_MAX_BALANCE. Negative balances or revisions are always rejected.
            if (storedBalance < 0L || revision < 0L
                    || (schema >= 4 && storedBalance > MAX_BALANCE)
                    || (schema < 4 && storedBalance > LEGACY_MAX_BALANCE)) {
                LOGGER.warn("Skipping an invalid Valnerio account record");
                continue;
            }
            long balance;
            try {
                // Legacy whole units become minor units with an overflow check. A schema 3 balance
                // of 5 becomes 5 × MINOR_UNITS_PER_VALEM, and a schema 4+ balance is kept as
                // stored. An overflow skips the record instead of wrapping.
                balance = schema < 4 ? Math.multiplyExact(storedBalance, ValemAmount.MINOR_UNITS_PER_VALEM) : storedBalance;
            } catch (ArithmeticException exception) {
                LOGGER.warn("Skipping a Valnerio account whose legacy balance cannot be migrated safely");
                continue;
            }
            Map<ResourceLocation, CommodityStats> commodities = new HashMap<>();
            // The unlock counter is not saved. It is rebuilt from the loaded orders so that the
            // next sale hands out an ordinal above every existing one.
            long nextUnlockOrder = 0L;
            // Schema 2 kept only a list of unlocked ids. Each distinct id gets orders 0, 1, 2… in
            // list order with one trade, so ["a", "b", "a"] yields a=0, b=1 and a counter of 2.
            // Schema 1 has no item data, so those accounts start with no unlocks.
            if (schema == 2) {
                ListTag savedUnlocks = saved.m_128437_("unlocked", 8);
                for (int unlockIndex = 0; unlockIndex < savedUnlocks.size(); unlockIndex++) {
                    try {
                        ResourceLocation itemId = new ResourceLocation(savedUnlocks.m_128778_(unlockIndex));
                        if (!commodities.containsKey(itemId)) {
                            commodities.put(itemId, new CommodityStats(nextUnlockOrder, 1L));
                            nextUnlockOrder = nextOrdinal(nextUnlockOrder);
                        }
                    } catch (RuntimeException exception) {
                        LOGGER.warn("Skipping an invalid Valnerio unlocked item id");
                    }
                }
            } else if (schema >= 3) {
                ListTag savedCommodities = saved.m_128437_("commodities", 10);
                for (int commodityIndex = 0; commodityIndex < savedCommodities.size(); commodityIndex++) {
                    CompoundTag commodity = savedCommodities.m_128728_(commodityIndex);
                    // An entry missing any of its three keys with the expected tag type is ignored
                    // rather than defaulted.
                    if (!commodity.m_128425_("item", 8)
                            || !commodity.m_128425_("order", 4)
                            || !commodity.m_128425_("trades", 4)) {
                        continue;
                    }
                    long order = commodity.m_128454_("order");
                    long trades = commodity.m_128454_("trades");
                    // Orders below -1 and negative trade counts are corrupt. Statistics-only
                    // entries (order -1) are accepted only from schema 7, the first schema to
                    // write them.
                    if (order < STATISTICS_ONLY_ORDER || (order == STATISTICS_ONLY_ORDER && schema < 7)
                            || trades < 0L) {
                        continue;
                    }
                    try {
                        ResourceLocation itemId = new ResourceLocation(commodity.m_128461_("item"));
                        // The first entry for an item wins. The counter moves to one past an order
                        // only when that entry was new and its order is at least the counter, so
                        // orders 4 then 1 leave the counter at 5. An order of -1 never moves it,
                        // because the counter starts at 0.
                        if (commodities.putIfAbsent(itemId, new CommodityStats(order, trades)) == null
                                && order >= nextUnlockOrder) {
                            nextUnlockOrder = nextOrdinal(order);
                        }
                    } catch (RuntimeException exception) {
                        LOGGER.warn("Skipping an invalid Valnerio commodity statistic");
                    }
                }
            }
            // A repeated player id replaces the earlier record here, whereas repeated team ids
            // below are skipped so that the first one wins.
            ledger.accounts.put(
                    saved.m_128342_("player"),
                    new Account(balance, revision, nextUnlockOrder, commodities)
            );
        }
        // Team wallets exist only from schema 5; older data loads with none.
        if (schema >= 5) {
            ListTag savedTeamBalances = root.m_128437_("team_balances", 10);
            for (int index = 0; index < savedTeamBalances.size(); index++) {
                CompoundTag saved = savedTeamBalances.m_128728_(index);
                if (!saved.m_128403_("team")) {
                    continue;
                }
                long balance = saved.m_128454_("balance");
                long revision = saved.m_128454_("revision");
                UUID teamId = saved.m_128342_("team");
                if (balance < 0L || balance > MAX_BALANCE || revision < 0L
                        || ledger.teamBalances.containsKey(teamId)) {
                    LOGGER.warn("Skipping an invalid or duplicate Valnerio team balance record");
                    continue;
                }
                ledger.teamBalances.put(teamId, new TeamBalance(balance, revision));
            }
        }
        // Broker data exists from schema 6. A 6+ root without it invalidates the broker store
        // instead of leaving it looking empty but valid.
        if (schema >= 6) {
            if (root.m_128425_("broker_accounts", 10)) {
                ledger.brokerAccounts.load(root.m_128469_("broker_accounts"));
            } else {
                ledger.brokerAccounts.invalidate();
            }
        }
        // Bank accounts are read whenever the key is present, for any supported schema.
        if (root.m_128441_("bank_accounts")) {
            ledger.bankAccounts.load(root.m_128423_("bank_accounts"));
        }
        // A migrated older layout triggers the same m_77762_ call each mutation ends with, so the
        // converted state is handled like a change.
        if (schema < 7) {
            ledger.m_77762_();
        }
        return ledger;
    }

    /** Returns the server's current balance and revision for one player. */
    public AccountView view(UUID playerId) {
        return view(WalletId.personal(playerId));
    }

    /** Returns a wallet's balance and revision, or a zero view when the wallet has no record. */
    public AccountView view(WalletId walletId) {
        Objects.requireNonNull(walletId, "walletId");
        if (walletId.scope() == WalletId.Scope.PERSONAL) {
            Account account = accounts.get(walletId.id());
            return account == null
                    ? new AccountView(0L, 0L)
                    : new AccountView(account.balance, account.revision);
        }
        TeamBalance balance = teamBalances.get(walletId.id());
        return balance == null ? new AccountView(0L, 0L) : new AccountView(balance.balance, balance.revision);
    }

    /** Returns {@code true} only if the player has an active purchaseable item unlock. */
    public boolean isUnlocked(UUID playerId, ResourceLocation itemId) {
        Account account = accounts.get(playerId);
        CommodityStats stats = account == null ? null : account.commodities.get(itemId);
        // Purchases create statistics-only entries with order -1, so having statistics alone never
        // counts as an unlock.
        return stats != null && stats.addedOrder >= 0L;
    }

    /** Returns immutable sales statistics without granting or creating a sales entitlement. */
    public Optional<CommodityView> commodity(UUID playerId, ResourceLocation itemId) {
        Account account = accounts.get(playerId);
        if (account == null) {
            return Optional.empty();
        }
        // Statistics-only entries are returned too, with addedOrder -1; use isUnlocked or
        // commodityView to test purchaseability.
        CommodityStats stats = account.commodities.get(itemId);
        return stats == null
                ? Optional.empty()
                : Optional.of(new CommodityView(stats.addedOrder, stats.tradeCount));
    }

    /**
     * Presents unlock state, treating every item as unlocked when {@code allItemsUnlocked} is set,
     * without allocating ledger state or mutating the ledger.
     * {@link Long#MAX_VALUE} is a presentation-only order sentinel.
     */
    public Optional<CommodityView> commodityView(
            UUID playerId,
            ResourceLocation itemId,
            boolean allItemsUnlocked
    ) {
        // A real unlock is returned exactly as recorded. Otherwise the flag decides: a
        // statistics-only entry with 3 trades gives (Long.MAX_VALUE, 3) when the flag is set, and
        // empty when it is not, even though statistics exist.
        Optional<CommodityView> recorded = commodity(playerId, itemId);
        if (recorded.isPresent() && recorded.get().addedOrder() >= 0L) {
            return recorded;
        }
        return allItemsUnlocked
                ? Optional.of(new CommodityView(
                        Long.MAX_VALUE,
                        recorded.map(CommodityView::tradeCount).orElse(0L)
                ))
                : Optional.empty();
    }

    /** Returns {@code true} when a positive credit would avoid the balance ceiling. */
    public boolean canCredit(UUID playerId, long amount) {
        return canCredit(WalletId.personal(playerId), amount);
    }

    /** Returns {@code true} when the wallet can safely receive a positive amount. */
    public boolean canCredit(WalletId walletId, long amount) {
        // The subtraction form avoids overflowing the sum. With a balance of MAX_BALANCE - 10, an
        // amount of 10 passes and 11 fails. The amount bound also keeps MAX_BALANCE - amount
        // non-negative.
        if (amount <= 0L || amount > MAX_BALANCE) {
            return false;
        }
        long balance = view(walletId).balance();
        return balance <= MAX_BALANCE - amount;
    }

    /** Returns {@code true} when a positive debit would not create an overdraft. */
    public boolean canDebit(UUID playerId, long amount) {
        return canDebit(WalletId.personal(playerId), amount);
    }

    /** Returns {@code true} when the wallet can safely pay a positive amount. */
    public boolean canDebit(WalletId walletId, long amount) {
        // A wallet with no record reads as balance 0, so it can never be debited.
        return amount > 0L && view(walletId).balance() >= amount;
    }

    /** Adds a positive amount only when the player remains within the no-wrap balance ceiling. */
    public boolean credit(UUID playerId, long amount) {
        return credit(WalletId.personal(playerId), amount);
    }

    /** Adds a positive amount only when the wallet remains within the no-wrap balance ceiling. */
    public boolean credit(WalletId walletId, long amount) {
        if (!canCredit(walletId, amount)) {
            return false;
        }
        if (walletId.scope() == WalletId.Scope.PERSONAL) {
            // The pre-check already proved the sum stays within MAX_BALANCE, so addExact cannot
            // throw here.
            Account account = accounts.computeIfAbsent(walletId.id(), ignored -> newAccount());
            account.balance = Math.addExact(account.balance, amount);
            account.revision = nextRevision(account.revision);
        } else {
            TeamBalance balance = teamBalances.computeIfAbsent(walletId.id(), ignored -> new TeamBalance(0L, 0L));
            balance.balance = Math.addExact(balance.balance, amount);
            balance.revision = nextRevision(balance.revision);
        }
        m_77762_();
        return true;
    }

    /** Subtracts a positive amount only when it is fully funded. */
    public boolean debit(UUID playerId, long amount) {
        return debit(WalletId.personal(playerId), amount);
    }

    /** Subtracts a positive amount only when the wallet is fully funded. */
    public boolean debit(WalletId walletId, long amount) {
        if (!canDebit(walletId, amount)) {
            return false;
        }
        if (walletId.scope() == WalletId.Scope.PERSONAL) {
            // get rather than computeIfAbsent: canDebit proved balance >= amount > 0, so the
            // record must already exist.
            Account account = accounts.get(walletId.id());
            account.balance = Math.subtractExact(account.balance, amount);
            account.revision = nextRevision(account.revision);
        } else {
            TeamBalance balance = teamBalances.get(walletId.id());
            balance.balance = Math.subtractExact(balance.balance, amount);
            balance.revision = nextRevision(balance.revision);
        }
        m_77762_();
        return true;
    }

    /**
     * Debits a purchase and atomically records its successful trade without creating sales unlock
     * state. Brand-new statistics remain {@link #STATISTICS_ONLY_ORDER} and never become
     * purchaseable unless the player later sells a matching item.
     */
    public PurchaseDebitResult debitAndRecordTrade(
            UUID playerId,
            long amount,
            ResourceLocation itemId,
            boolean allItemsUnlocked
    ) {
        return debitAndRecordTrade(WalletId.personal(playerId), playerId, amount, itemId, allItemsUnlocked);
    }

    /** Actor-aware broker-purchase operation; team wallets resolve {@code actorId} before calling. */
    public PurchaseDebitResult debitAndRecordTrade(
            WalletId walletId,
            UUID actorId,
            long amount,
            ResourceLocation itemId,
            boolean allItemsUnlocked
    ) {
        Objects.requireNonNull(walletId, "walletId");
        Objects.requireNonNull(actorId, "actorId");
        // Unless allItemsUnlocked is set, the actor needs an active unlock, and a purchase never
        // grants one. On rejection the result carries the unchanged wallet view and all flags
        // false.
        if (!walletMatchesActor(walletId, actorId) || itemId == null || !canDebit(walletId, amount)
                || (!allItemsUnlocked && !isUnlocked(actorId, itemId))) {
            return new PurchaseDebitResult(false, false, false, view(walletId));
        }
        // Statistics always live on the acting player's account, even when a team wallet pays.
        Account actor = accounts.computeIfAbsent(actorId, ignored -> newAccount());
        // Computed before computeIfAbsent so the caller can tell rollbackPurchaseDebit to remove
        // the entry entirely.
        boolean statisticsCreated = !actor.commodities.containsKey(itemId);
        CommodityStats stats = actor.commodities.computeIfAbsent(
                itemId,
                ignored -> new CommodityStats(STATISTICS_ONLY_ORDER, 0L)
        );

        if (walletId.scope() == WalletId.Scope.PERSONAL) {
            // For a personal wallet the actor is the payer, because walletMatchesActor required
            // the ids to match. Its revision is bumped once below, together with the statistics
            // change.
            actor.balance = Math.subtractExact(actor.balance, amount);
        } else {
            TeamBalance team = teamBalances.get(walletId.id());
            team.balance = Math.subtractExact(team.balance, amount);
            team.revision = nextRevision(team.revision);
        }
        // Returns false when the count is already saturated at Long.MAX_VALUE. The caller passes
        // this flag back to rollbackPurchaseDebit so that it does not decrement a count it never
        // raised.
        boolean tradeCountIncremented = incrementTradeCount(stats);
        actor.revision = nextRevision(actor.revision);
        m_77762_();
        return new PurchaseDebitResult(true, tradeCountIncremented, statisticsCreated, view(walletId));
    }

    /**
     * Reverses a whole purchase after the downstream transaction fails. The caller must supply whether
     * this operation created statistics or incremented an existing statistic; sales sequence does not
     * advance and an incremented trade-count saturation at {@link Long#MAX_VALUE} is represented by
     * {@code tradeCountIncremented=false}.
     */
    public boolean rollbackPurchaseDebit(
            UUID playerId,
            long amount,
            ResourceLocation itemId,
            boolean tradeCountIncremented,
            boolean statisticsCreated
    ) {
        return rollbackPurchaseDebit(
                WalletId.personal(playerId),
                playerId,
                amount,
                itemId,
                tradeCountIncremented,
                statisticsCreated
        );
    }

    /** Actor-aware rollback for a purchase attempted from {@code walletId}. */
    public boolean rollbackPurchaseDebit(
            WalletId walletId,
            UUID actorId,
            long amount,
            ResourceLocation itemId,
            boolean tradeCountIncremented,
            boolean statisticsCreated
    ) {
        Objects.requireNonNull(walletId, "walletId");
        Objects.requireNonNull(actorId, "actorId");
        Account actor = accounts.get(actorId);
        CommodityStats stats = actor == null ? null : actor.commodities.get(itemId);
        AccountView wallet = view(walletId);
        // Mirrors canCredit for the refund, and rejects decrementing a zero trade count, which
        // would turn it negative. The statistics must still exist, since the purchase left them
        // there.
        if (!walletMatchesActor(walletId, actorId) || actor == null || stats == null || amount <= 0L || amount > MAX_BALANCE
                || wallet.balance > MAX_BALANCE - amount
                || (tradeCountIncremented && stats.tradeCount <= 0L)) {
            return false;
        }

        if (walletId.scope() == WalletId.Scope.PERSONAL) {
            actor.balance = Math.addExact(actor.balance, amount);
        } else {
            TeamBalance team = teamBalances.get(walletId.id());
            // A missing team reads as zero in view, so it passes the checks above; this return
            // still happens before any field changes.
            if (team == null) {
                return false;
            }
            team.balance = Math.addExact(team.balance, amount);
            team.revision = nextRevision(team.revision);
        }
        // Removing a newly created entry also discards its single trade, so the increment flag
        // needs no separate handling in that case. Unlock order is never touched, because
        // purchases do not assign one.
        if (statisticsCreated) {
            actor.commodities.remove(itemId);
        } else if (tradeCountIncremented) {
            stats.tradeCount -= 1L;
        }
        actor.revision = nextRevision(actor.revision);
        m_77762_();
        return true;
    }

    /**
     * Credits one sale and atomically assigns a durable FIFO unlock order
     * only when not all items are already unlocked. A rejected sale
     * reports no state change, including newly created item statistics.
     */
    public SaleCreditResult creditAndRecordSale(
            UUID playerId,
            long amount,
            ResourceLocation itemId,
            boolean allItemsUnlocked
    ) {
        return creditAndRecordSale(
                WalletId.personal(playerId),
                playerId,
                amount,
                itemId,
                allItemsUnlocked
        );
    }

    /** Actor-aware sale operation; team wallets resolve {@code actorId} before calling. */
    public SaleCreditResult creditAndRecordSale(
            WalletId walletId,
            UUID actorId,
            long amount,
            ResourceLocation itemId,
            boolean allItemsUnlocked
    ) {
        // Handled here because List.of throws on a null element; the batch method would reject a
        // null itemId anyway.
        if (itemId == null) {
            return new SaleCreditResult(false, false, false, false, view(walletId));
        }
        BatchSaleCreditResult result = creditAndRecordSale(
                walletId,
                actorId,
                amount,
                List.of(itemId),
                allItemsUnlocked
        );
        // A one-item list yields at most one change, and a failed batch yields none, so every flag
        // reads false on failure.
        CommodityChange change = result.changes().isEmpty() ? null : result.changes().get(0);
        return new SaleCreditResult(
                result.successful(),
                change != null && change.newlyUnlocked(),
                change != null && change.tradeCountIncremented(),
                change != null && change.statisticsCreated(),
                result.account()
        );
    }

    /**
     * Atomically credits an aggregated sale and reserves one durable FIFO ordinal per
     * newly purchaseable item in sorted item-id order.
     */
    public BatchSaleCreditResult creditAndRecordSale(
            WalletId walletId,
            UUID actorId,
            long amount,
            List<ResourceLocation> itemIds,
            boolean allItemsUnlocked
    ) {
        Objects.requireNonNull(walletId, "walletId");
        Objects.requireNonNull(actorId, "actorId");
        // Rejects null or empty item lists, a personal wallet that is not the actor's, and a
        // credit that would break the ceiling. Nothing is created before these checks pass.
        if (!walletMatchesActor(walletId, actorId) || itemIds.isEmpty()
                || itemIds.stream().anyMatch(Objects::isNull) || !canCredit(walletId, amount)) {
            return new BatchSaleCreditResult(false, List.of(), view(walletId));
        }

        Account actor = accounts.computeIfAbsent(actorId, ignored -> newAccount());
        List<CommodityChange> changes = new ArrayList<>();
        // Deduplicated, then sorted, so repeated ids count once and ordinals follow item-id order.
        // [c, a, c], both statistics-only, with a counter of 4 gives a=4, c=5, a counter of 6 and
        // one extra trade each.
        for (ResourceLocation itemId : itemIds.stream().distinct().sorted().toList()) {
            CommodityStats stats = actor.commodities.get(itemId);
            boolean statisticsCreated = stats == null;
            if (statisticsCreated) {
                stats = new CommodityStats(STATISTICS_ONLY_ORDER, 0L);
                actor.commodities.put(itemId, stats);
            }
            // Items that are already unlocked keep their original order. When allItemsUnlocked is
            // set, new entries stay statistics-only and no ordinal is spent.
            boolean newlyUnlocked = !allItemsUnlocked && stats.addedOrder == STATISTICS_ONLY_ORDER;
            if (newlyUnlocked) {
                stats.addedOrder = actor.nextUnlockOrder;
                actor.nextUnlockOrder = nextOrdinal(actor.nextUnlockOrder);
            }
            changes.add(new CommodityChange(itemId, newlyUnlocked, incrementTradeCount(stats), statisticsCreated));
        }
        if (walletId.scope() == WalletId.Scope.PERSONAL) {
            actor.balance = Math.addExact(actor.balance, amount);
        } else {
            // A team wallet receiving its first sale is created on demand, like in credit.
            TeamBalance team = teamBalances.computeIfAbsent(walletId.id(), ignored -> new TeamBalance(0L, 0L));
            team.balance = Math.addExact(team.balance, amount);
            team.revision = nextRevision(team.revision);
        }
        actor.revision = nextRevision(actor.revision);
        m_77762_();
        return new BatchSaleCreditResult(true, changes, view(walletId));
    }

    /** Reverses one sale credit. */
    public boolean rollbackSaleCredit(
            UUID playerId,
            long amount,
            ResourceLocation itemId,
            boolean newlyUnlocked,
            boolean tradeCountIncremented,
            boolean statisticsCreated
    ) {
        return rollbackSaleCredit(
                WalletId.personal(playerId),
                playerId,
                amount,
                itemId,
                newlyUnlocked,
                tradeCountIncremented,
                statisticsCreated
        );
    }

    /** Actor-aware single-item rollback for an attempted sale credit. */
    public boolean rollbackSaleCredit(
            WalletId walletId,
            UUID actorId,
            long amount,
            ResourceLocation itemId,
            boolean newlyUnlocked,
            boolean tradeCountIncremented,
            boolean statisticsCreated
    ) {
        // Wraps the flags into a single change so that one reversal path serves both the
        // single-item and the batch sale.
        return rollbackSaleCredit(
                walletId,
                actorId,
                amount,
                List.of(new CommodityChange(
                        itemId,
                        newlyUnlocked,
                        tradeCountIncremented,
                        statisticsCreated
                ))
        );
    }

    /** Actor-aware rollback for an attempted aggregated sale credit. */
    public boolean rollbackSaleCredit(WalletId walletId, UUID actorId, long amount, List<CommodityChange> changes) {
        Objects.requireNonNull(walletId, "walletId");
        Objects.requireNonNull(actorId, "actorId");
        // Duplicate item ids are rejected, since each one would undo the same statistic twice.
        Account actor = accounts.get(actorId);
        // The wallet must still hold the whole amount; a rollback never overdraws it.
        if (!walletMatchesActor(walletId, actorId) || actor == null || amount <= 0L
                || view(walletId).balance() < amount || changes.isEmpty()
                || changes.stream().map(CommodityChange::itemId).distinct().count() != changes.size()) {
            return false;
        }

        // Verify every change can be reversed before mutating anything.
        // Start from the current counter and lower it to the smallest order this sale assigned, so
        // ordinals handed out by the sale are reused. Example: counter 7 after a sale that
        // unlocked orders 5 and 6 resets to 5.
        long nextUnlockOrderBeforeSale = actor.nextUnlockOrder;
        for (CommodityChange change : changes) {
            CommodityStats stats = actor.commodities.get(change.itemId());
            // Statistics removed or drained since the sale make the change irreversible, so the
            // whole rollback fails untouched.
            if (stats == null || (change.tradeCountIncremented() && stats.tradeCount <= 0L)) {
                return false;
            }
            if (change.newlyUnlocked()) {
                nextUnlockOrderBeforeSale = Math.min(
                        nextUnlockOrderBeforeSale,
                        stats.addedOrder
                );
            }
        }

        if (walletId.scope() == WalletId.Scope.PERSONAL) {
            actor.balance = Math.subtractExact(actor.balance, amount);
        } else {
            TeamBalance team = teamBalances.get(walletId.id());
            if (team == null) {
                return false;
            }
            team.balance = Math.subtractExact(team.balance, amount);
            team.revision = nextRevision(team.revision);
        }
        for (CommodityChange change : changes) {
            // An entry the sale created is removed outright; its other flags need no separate
            // reversal.
            if (change.statisticsCreated()) {
                actor.commodities.remove(change.itemId());
                continue;
            }
            CommodityStats stats = actor.commodities.get(change.itemId());
            if (change.newlyUnlocked()) {
                // A sale-granted unlock returns to statistics-only, so the item stops being
                // purchaseable.
                stats.addedOrder = STATISTICS_ONLY_ORDER;
            }
            if (change.tradeCountIncremented()) {
                stats.tradeCount -= 1L;
            }
        }
        // Applied after the balance succeeds, so a failed team lookup leaves the counter as it
        // was.
        actor.nextUnlockOrder = nextUnlockOrderBeforeSale;
        actor.revision = nextRevision(actor.revision);
        m_77762_();
        return true;
    }

    /** Atomically moves {@code amount} from a player's personal balance into one Valnerio team wallet. */
    public TransferResult contribute(UUID playerId, UUID teamId, long amount) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(teamId, "teamId");
        WalletId personalWallet = WalletId.personal(playerId);
        WalletId teamWallet = WalletId.team(teamId);
        // Checks run in a fixed order that picks the status: amount, then funds, then the team
        // ceiling. An amount of 0 reports INVALID_AMOUNT even from an empty account.
        if (amount <= 0L || amount > MAX_BALANCE) {
            return transferFailure(TransferStatus.INVALID_AMOUNT, personalWallet, teamWallet);
        }
        if (!canDebit(personalWallet, amount)) {
            return transferFailure(TransferStatus.INSUFFICIENT_FUNDS, personalWallet, teamWallet);
        }
        if (!canCredit(teamWallet, amount)) {
            return transferFailure(TransferStatus.BALANCE_LIMIT, personalWallet, teamWallet);
        }

        // canDebit proved a positive balance, so the personal record exists. The team record may
        // be created here for its first contribution.
        Account personal = accounts.get(playerId);
        TeamBalance team = teamBalances.computeIfAbsent(teamId, ignored -> new TeamBalance(0L, 0L));
        personal.balance = Math.subtractExact(personal.balance, amount);
        team.balance = Math.addExact(team.balance, amount);
        personal.revision = nextRevision(personal.revision);
        team.revision = nextRevision(team.revision);
        m_77762_();
        return new TransferResult(TransferStatus.SUCCESS, view(personalWallet), view(teamWallet));
    }

    /** Atomically withdraws from a team wallet into one player's personal account. Authority is caller-owned. */
    public TransferResult payout(UUID teamId, UUID playerId, long amount) {
        Objects.requireNonNull(teamId, "teamId");
        Objects.requireNonNull(playerId, "playerId");
        WalletId personalWallet = WalletId.personal(playerId);
        WalletId teamWallet = WalletId.team(teamId);
        // Same check order as contribute, with the team as payer and the player as receiver.
        // Permission to withdraw is not checked here.
        if (amount <= 0L || amount > MAX_BALANCE) {
            return transferFailure(TransferStatus.INVALID_AMOUNT, personalWallet, teamWallet);
        }
        if (!canDebit(teamWallet, amount)) {
            return transferFailure(TransferStatus.INSUFFICIENT_FUNDS, personalWallet, teamWallet);
        }
        if (!canCredit(personalWallet, amount)) {
            return transferFailure(TransferStatus.BALANCE_LIMIT, personalWallet, teamWallet);
        }

        TeamBalance team = teamBalances.get(teamId);
        Account personal = accounts.computeIfAbsent(playerId, ignored -> newAccount());
        team.balance = Math.subtractExact(team.balance, amount);
        personal.balance = Math.addExact(personal.balance, amount);
        team.revision = nextRevision(team.revision);
        personal.revision = nextRevision(personal.revision);
        m_77762_();
        return new TransferResult(TransferStatus.SUCCESS, view(personalWallet), view(teamWallet));
    }

    /** Atomically moves {@code amount} between distinct personal accounts with no ledger-wallet fee. */
    public PaymentResult pay(UUID senderId, UUID recipientId, long amount) {
        Objects.requireNonNull(senderId, "senderId");
        Objects.requireNonNull(recipientId, "recipientId");
        WalletId senderWallet = WalletId.personal(senderId);
        WalletId recipientWallet = WalletId.personal(recipientId);
        if (amount <= 0L || amount > MAX_BALANCE) {
            return paymentFailure(PaymentStatus.INVALID_AMOUNT, senderWallet, recipientWallet);
        }
        // Checked after the amount, so a self-payment of -5 reports INVALID_AMOUNT rather than
        // SAME_ACCOUNT.
        if (senderId.equals(recipientId)) {
            return paymentFailure(PaymentStatus.SAME_ACCOUNT, senderWallet, recipientWallet);
        }
        if (!canDebit(senderWallet, amount)) {
            return paymentFailure(PaymentStatus.INSUFFICIENT_FUNDS, senderWallet, recipientWallet);
        }
        if (!canCredit(recipientWallet, amount)) {
            return paymentFailure(PaymentStatus.BALANCE_LIMIT, senderWallet, recipientWallet);
        }

        // get is safe because canDebit proved the sender holds funds; the recipient may be created
        // by this payment.
        Account sender = accounts.get(senderId);
        Account recipient = accounts.computeIfAbsent(recipientId, ignored -> newAccount());
        sender.balance = Math.subtractExact(sender.balance, amount);
        recipient.balance = Math.addExact(recipient.balance, amount);
        sender.revision = nextRevision(sender.revision);
        recipient.revision = nextRevision(recipient.revision);
        m_77762_();
        return new PaymentResult(PaymentStatus.SUCCESS, view(senderWallet), view(recipientWallet));
    }

    /**
     * Failures mutate nothing, so these views show the balances as they were before the call.
     */
    private TransferResult transferFailure(
            TransferStatus status,
            WalletId personalWallet,
            WalletId teamWallet
    ) {
        return new TransferResult(status, view(personalWallet), view(teamWallet));
    }

    private PaymentResult paymentFailure(PaymentStatus status, WalletId senderWallet, WalletId recipientWallet) {
        return new PaymentResult(status, view(senderWallet), view(recipientWallet));
    }

    /**
     * A personal wallet must be the actor's own, while any actor passes for a team wallet; team
     * permissions are resolved by callers.
     */
    private static boolean walletMatchesActor(WalletId walletId, UUID actorId) {
        return walletId.scope() == WalletId.Scope.TEAM || walletId.id().equals(actorId);
    }

    /**
     * Wraps to 1 rather than 0, so a wallet that has changed never reports revision 0, which view
     * shows for a wallet with no record. Long.MAX_VALUE becomes 1.
     */
    private static long nextRevision(long current) {
        return current == Long.MAX_VALUE ? 1L : current + 1L;
    }

    /**
     * Writes everything load reads except each account's unlock counter, which load recomputes
     * from the saved orders. Accounts follow map iteration order, while commodities and teams are
     * sorted.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schema", SCHEMA);
        ListTag savedAccounts = new ListTag();
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            CompoundTag saved = new CompoundTag();
            saved.m_128362_("player", entry.getKey());
            saved.m_128356_("balance", entry.getValue().balance);
            saved.m_128356_("revision", entry.getValue().revision);
            ListTag commodities = new ListTag();
            // Commodities are written by unlock order, then by item id.
            entry.getValue().commodities.entrySet().stream()
                    .sorted(Comparator.<Map.Entry<ResourceLocation, CommodityStats>>comparingLong(commodity -> commodity.getValue().addedOrder)
                            .thenComparing(commodity -> commodity.getKey().toString()))
                    .forEach(commodity -> {
                        // Every entry keeps its order, including -1 for statistics-only ones,
                        // which therefore sort first; load needs these orders to rebuild the
                        // counter.
                        CompoundTag savedCommodity = new CompoundTag();
                        savedCommodity.m_128359_("item", commodity.getKey().toString());
                        savedCommodity.m_128356_("order", commodity.getValue().addedOrder);
                        savedCommodity.m_128356_("trades", commodity.getValue().tradeCount);
                        commodities.add(savedCommodity);
                    });
            saved.m_128365_("commodities", commodities);
            savedAccounts.add(saved);
        }
        root.m_128365_("accounts", savedAccounts);
        ListTag savedTeamBalances = new ListTag();
        // Sorted by the UUID's string form so team records come out in a stable order.
        teamBalances.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
                .forEach(teamEntry -> {
                    CompoundTag savedTeam = new CompoundTag();
                    savedTeam.m_128362_("team", teamEntry.getKey());
                    savedTeam.m_128356_("balance", teamEntry.getValue().balance);
                    savedTeam.m_128356_("revision", teamEntry.getValue().revision);
                    savedTeamBalances.add(savedTeam);
                });
        root.m_128365_("team_balances", savedTeamBalances);
        root.m_128365_("broker_accounts", brokerAccounts.save());
        root.m_128365_("bank_accounts", bankAccounts.save());
        return root;
    }

    /** Read-only balance and mutation revision. */
    public record AccountView(long balance, long revision) {
    }

    /** Immutable per-player sales statistics; {@code addedOrder} is unrelated to registry order. */
    public record CommodityView(long addedOrder, long tradeCount) {
    }

    /** Purchase debit result; no changed trade count occurs unless {@code successful} is {@code true}. */
    public record PurchaseDebitResult(
            boolean successful,
            boolean tradeCountIncremented,
            boolean statisticsCreated,
            AccountView account
    ) {
    }

    /** Result of an item credit and its optional one-time sales unlock assignment. */
    public record SaleCreditResult(
            boolean successful,
            boolean newlyUnlocked,
            boolean tradeCountIncremented,
            boolean statisticsCreated,
            AccountView account
    ) {
    }

    /** One item's committed sale statistic and unlock transition. */
    public record CommodityChange(
            ResourceLocation itemId,
            boolean newlyUnlocked,
            boolean tradeCountIncremented,
            boolean statisticsCreated
    ) {
    }

    /** Result of one aggregated sale credit; changes are empty unless {@code successful}. */
    public record BatchSaleCreditResult(
            boolean successful,
            List<CommodityChange> changes,
            AccountView account
    ) {
        public BatchSaleCreditResult {
            // Copies the list so later changes to the caller's list cannot alter the result;
            // List.copyOf also throws on null elements.
            changes = List.copyOf(changes);
        }
    }

    /** Atomic personal-team transfer outcome. */
    public enum TransferStatus {
        SUCCESS,
        INVALID_AMOUNT,
        INSUFFICIENT_FUNDS,
        BALANCE_LIMIT
    }

    /** Result of an atomic move between a player's personal account and a team wallet. */
    public record TransferResult(
            TransferStatus status,
            AccountView personal,
            AccountView team
    ) {

        public boolean successful() {
            return status == TransferStatus.SUCCESS;
        }
    }

    /** Atomic transaction outcome with unchanged balances for every non-success status. */
    public enum PaymentStatus {
        SUCCESS,
        INVALID_AMOUNT,
        SAME_ACCOUNT,
        INSUFFICIENT_FUNDS,
        BALANCE_LIMIT
    }

    /** Result of an atomic account-to-account payment, including both resulting snapshots. */
    public record PaymentResult(
            PaymentStatus status,
            AccountView sender,
            AccountView recipient
    ) {

        /** Returns {@code true} only for the status that changed both balances and revisions. */
        public boolean successful() {
            return status == PaymentStatus.SUCCESS;
        }
    }

    /**
     * Balance is in minor units, kept within 0..MAX_BALANCE by the checks on every mutation path.
     * The revision changes on each mutation of the account, including statistics-only changes.
     */
    private static final class Account {
        private long balance;
        private long revision;
        /**
         * The next ordinal a sale will assign; it is held only in memory, and load rebuilds it.
         */
        private long nextUnlockOrder;
        /**
         * The map load built or a fresh HashMap from newAccount; it is mutated in place and never
         * replaced.
         */
        private final Map<ResourceLocation, CommodityStats> commodities;

        private Account(
                long balance,
                long revision,
                long nextUnlockOrder,
                Map<ResourceLocation, CommodityStats> commodities
        ) {
            this.balance = balance;
            this.revision = revision;
            this.nextUnlockOrder = nextUnlockOrder;
            this.commodities = commodities;
        }
    }

    /**
     * addedOrder is -1 for statistics-only or a unlock ordinal >= 0; tradeCount is non-negative
     * and stops at Long.MAX_VALUE.
     */
    private static final class CommodityStats {
        private long addedOrder;
        private long tradeCount;

        private CommodityStats(long addedOrder, long tradeCount) {
            this.addedOrder = addedOrder;
            this.tradeCount = tradeCount;
        }

    }

    /**
     * Holds only money; item statistics for team-paid trades stay on the acting player's Account.
     */
    private static final class TeamBalance {
        private long balance;
        private long revision;

        private TeamBalance(long balance, long revision) {
            this.balance = balance;
            this.revision = revision;
        }
    }

    private static Account newAccount() {
        // A zero account with an unlock counter of 0, so its first sale-granted unlock gets order
        // 0.
        return new Account(0L, 0L, 0L, new HashMap<>());
    }

    private static boolean incrementTradeCount(CommodityStats stats) {
        // Saturates instead of overflowing, and reports false so a rollback knows not to
        // decrement.
        if (stats.tradeCount == Long.MAX_VALUE) {
            return false;
        }
        stats.tradeCount += 1L;
        return true;
    }

    private static long nextOrdinal(long current) {
        // Saturates, so once the counter reaches Long.MAX_VALUE every later unlock receives that
        // same order.
        return current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L;
    }

}
