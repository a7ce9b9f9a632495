/*
 * Keeps exact per-owner brokerage accounts in memory. Each account holds cash, realized profit,
 * and one position slot per company with shares, cost basis, margin, direction and leverage, plus
 * a capped activity history and a queue of pending cash transfers. execute validates a request and
 * dispatches to open, deposit, withdraw, openPosition or closePosition, each of which computes its
 * next values before writing any field. settleTransfers and liquidate are batch passes over all
 * unblocked accounts, driven by a time and by per-company quotes; every account change takes a
 * fresh value from one shared revisionSequence and calls ledger.m_77762_(). load rebuilds state
 * from a tag and blocks owners whose data fails validation; save writes the state back, or returns
 * the payload load retained when the root could not be fully accepted.
 */
package dev.valnerio.stock.account;

import com.mojang.logging.LogUtils;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.stock.market.StockClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.slf4j.Logger;

/** Authoritative exact brokerage accounting backed by the server Credit ledger. */
public final class BrokerAccounts {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Sizes every per-company array and bounds every company index, both in execute and in
     * readAccount.
     */
    public static final int COMPANIES = 30;
    /**
     * Caps history both when recording live activity and when reading saved history.
     */
    public static final int HISTORY_LIMIT = 100;
    /**
     * Caps pending transfers per account; deposit and withdraw refuse new ones at this size, and
     * readAccount rejects longer saved lists.
     */
    public static final int TRANSFER_LIMIT = 128;

    /**
     * execution is null for every failure and also for successful OPEN, DEPOSIT and WITHDRAW
     * requests; only position trades return one.
     */
    public record Result(StockStatus status, StockExecution execution) {
        public static Result failure(StockStatus status) {
            return new Result(status, null);
        }

        public static Result success(StockExecution execution) {
            return new Result(StockStatus.SUCCESS, execution);
        }
    }

    /**
     * Per-company arrays share one index. An empty slot has zero shares, cost and margin,
     * direction LONG and leverage 1; closePosition restores this on a full close, and readAccount
     * enforces it.
     */
    private static final class Account {
        /**
         * Can fall below zero when a close settles with a negative cashDelta; while it is
         * negative, execute refuses opening trades and withdrawals.
         */
        long cash;
        long realized;
        /**
         * Taken from the shared revisionSequence, so revisions are unique across accounts and only
         * grow.
         */
        long revision;
        /**
         * Last transfer id issued; ids start at 1 because newTransfer adds one to this.
         */
        long transferSequence;
        final long[] shares = new long[COMPANIES];
        final long[] costs = new long[COMPANIES];
        final long[] margins = new long[COMPANIES];
        final StockDirection[] directions = new StockDirection[COMPANIES];
        final int[] leverages = new int[COMPANIES];
        /**
         * Newest entry first; record trims the oldest entries beyond HISTORY_LIMIT.
         */
        final ArrayDeque<StockActivity> history = new ArrayDeque<>();
        final ArrayList<StockTransfer> transfers = new ArrayList<>();

        Account() {
            // Defaults match the empty-slot rule that readAccount checks and that closePosition
            // restores.
            Arrays.fill(directions, StockDirection.LONG);
            Arrays.fill(leverages, 1);
        }
    }

    private final Map<UUID, Account> accounts = new HashMap<>();
    /**
     * Blocked owners fail healthy(owner) and are skipped by settleTransfers and liquidate. save
     * writes them out, so a block survives a save and load.
     */
    private final Set<UUID> blocked = new HashSet<>();
    /**
     * Holds the raw tags of accounts that failed readAccount. opened counts them, so no new
     * account can be opened over them, and save appends them unchanged.
     */
    private final Map<UUID, CompoundTag> recoveryAccounts = new HashMap<>();
    /**
     * Global switch; once cleared by invalidate or load, execute, settleTransfers and liquidate
     * all refuse work until a later load sets it again.
     */
    private boolean healthy = true;
    private long revisionSequence;
    /**
     * Set on every load and cleared only when load finishes healthy; while set, save returns it
     * instead of the live state.
     */
    private CompoundTag unavailablePayload;

    public void invalidate() { healthy = false; }

    public boolean healthy(UUID owner) { return healthy && !blocked.contains(owner); }
    public boolean opened(UUID owner) { return accounts.containsKey(owner) || recoveryAccounts.containsKey(owner); }
    /**
     * Unknown owners report 0, which no real account has, because revisions are pre-incremented
     * from revisionSequence.
     */
    public long revision(UUID owner) {
        Account account = accounts.get(owner);
        return account == null ? 0 : account.revision;
    }
    public long cash(UUID owner) { Account account = accounts.get(owner); return account == null ? 0 : account.cash; }
    public long realizedProfit(UUID owner) { Account account = accounts.get(owner); return account == null ? 0 : account.realized; }
    /**
     * company is not range-checked: an out-of-range index throws ArrayIndexOutOfBoundsException
     * for an existing account but returns the default for an owner with no account.
     */
    public long shares(UUID owner, int company) { Account account = accounts.get(owner); return account == null ? 0 : account.shares[company]; }
    public long cost(UUID owner, int company) { Account account = accounts.get(owner); return account == null ? 0 : account.costs[company]; }
    public long margin(UUID owner, int company) { Account account = accounts.get(owner); return account == null ? 0 : account.margins[company]; }
    public StockDirection direction(UUID owner, int company) { Account account = accounts.get(owner); return account == null ? StockDirection.LONG : account.directions[company]; }
    public int leverage(UUID owner, int company) { Account account = accounts.get(owner); return account == null ? 1 : account.leverages[company]; }
    /**
     * Returns an immutable snapshot via List.copyOf, so later activity does not show up in a list
     * handed out earlier.
     */
    public List<StockActivity> history(UUID owner) { Account account = accounts.get(owner); return account == null ? List.of() : List.copyOf(account.history); }
    public List<StockTransfer> transfers(UUID owner) { Account account = accounts.get(owner); return account == null ? List.of() : List.copyOf(account.transfers); }

    /**
     * Checks run in a fixed order: health, request shape, OPEN dispatch, account existence,
     * amount, debt, then opening parameters. A request that fails several checks reports the first
     * one.
     */
    public Result execute(CreditLedger ledger, UUID owner, StockAction action, int company, long amount,
                          long price, long time, StockDirection direction, int leverage) {
        if (!healthy(owner)) return Result.failure(StockStatus.ACCOUNT_UNAVAILABLE);
        // LIQUIDATE is refused here because only the liquidate pass may use it. The company range
        // is checked for every action, so OPEN, DEPOSIT and WITHDRAW callers must still pass an
        // index from 0 to COMPANIES-1.
        if (action == null || action == StockAction.NONE || action == StockAction.LIQUIDATE
            || company < 0 || company >= COMPANIES || time < 0) {
            return Result.failure(StockStatus.INVALID_REQUEST);
        }
        // OPEN is handled before the account lookup because its purpose is to create the account.
        if (action == StockAction.OPEN) return open(ledger, owner, time);

        Account account = accounts.get(owner);
        if (account == null) return Result.failure(StockStatus.ACCOUNT_REQUIRED);
        // CLOSE_ALL ignores the caller's amount and uses the whole share count, so an empty slot
        // yields 0 and fails at the next check.
        if (action == StockAction.CLOSE_ALL) amount = account.shares[company];
        if (amount <= 0) return Result.failure(action.isClosing()
            ? StockStatus.INSUFFICIENT_SHARES
            : StockStatus.INVALID_REQUEST);
        // Negative cash still allows closes and deposits, which can only reduce the debt, but
        // blocks anything that spends cash.
        if (account.cash < 0 && (action.isOpening() || action == StockAction.WITHDRAW)) {
            return Result.failure(StockStatus.DEBT_RESTRICTED);
        }
        // Direction and leverage are only validated for opening actions; closes take them from the
        // stored slot.
        if (action.isOpening() && (direction == null || leverage < 1
            || leverage > 3)) {
            return Result.failure(StockStatus.INVALID_REQUEST);
        }
        // The helpers run their Math.*Exact steps before writing any field, so an overflow caught
        // here reports BALANCE_LIMIT with the account unchanged.
        try {
            return switch (action) {
                case DEPOSIT -> deposit(ledger, owner, account, amount, time);
                case WITHDRAW -> withdraw(ledger, owner, account, amount, time);
                case OPEN_POSITION, OPEN_SHARES -> openPosition(
                    ledger, account, action, company, amount, price, time, direction, leverage);
                case CLOSE_POSITION, CLOSE_SHARES, CLOSE_ALL -> closePosition(
                    ledger, account, action, company, amount, price, time);
                default -> Result.failure(StockStatus.INVALID_REQUEST);
            };
        } catch (ArithmeticException overflow) {
            return Result.failure(StockStatus.BALANCE_LIMIT);
        }
    }

    /** Creates an account after debiting the fixed opening fee from the ledger. */
    private Result open(CreditLedger ledger, UUID owner, long time) {
        // opened also counts recovery tags, so an owner whose saved account failed validation
        // cannot open a fresh one over it.
        if (opened(owner)) return Result.failure(StockStatus.ALREADY_OPEN);
        // The balance threshold is checked separately from the fee, so the ledger must hold at
        // least OPENING_THRESHOLD even though only OPENING_FEE is debited.
        if (ledger.view(owner).balance() < StockAmounts.OPENING_THRESHOLD) {
            return Result.failure(StockStatus.THRESHOLD_REQUIRED);
        }
        // The account is built before the debit but stored only after the debit succeeds, so a
        // failed debit leaves no account behind.
        Account account = new Account();
        if (!ledger.debit(owner, StockAmounts.OPENING_FEE)) return Result.failure(StockStatus.INSUFFICIENT_FUNDS);
        accounts.put(owner, account);
        // The fee is recorded as a negative cash activity although account cash stays 0, because
        // the fee comes from the ledger, not from brokerage cash.
        record(account, cashActivity(time, StockAction.OPEN, -StockAmounts.OPENING_FEE));
        ledger.m_77762_();
        return Result.success(null);
    }

    /** Debits the ledger now and stages the deposit for later settlement. */
    private Result deposit(CreditLedger ledger, UUID owner, Account account, long amount, long time) {
        // Written as a subtraction so that cash + amount is never computed and cannot overflow.
        // Only current cash is counted, not other pending deposits; settlement checks the limit
        // again.
        if (amount > CreditLedger.MAX_BALANCE
            || account.cash > CreditLedger.MAX_BALANCE - amount) {
            return Result.failure(StockStatus.BALANCE_LIMIT);
        }
        if (account.transfers.size() >= TRANSFER_LIMIT) {
            return Result.failure(StockStatus.TRANSFER_LIMIT);
        }
        // Built before the debit so that an addExact overflow on the id throws before the ledger
        // is charged.
        StockTransfer transfer = newTransfer(account, StockAction.DEPOSIT, amount, time);
        if (!ledger.debit(owner, amount)) return Result.failure(StockStatus.INSUFFICIENT_FUNDS);
        queueTransfer(ledger, account, transfer);
        return Result.success(null);
    }

    /** Deducts account cash now and stages the ledger credit for later settlement. */
    private Result withdraw(CreditLedger ledger, UUID owner, Account account, long amount, long time) {
        if (amount > CreditLedger.MAX_BALANCE) return Result.failure(StockStatus.BALANCE_LIMIT);
        // Cash is reserved immediately, so a later withdrawal or position cannot spend money
        // already promised to the ledger.
        if (amount > account.cash) return Result.failure(StockStatus.INSUFFICIENT_FUNDS);
        if (account.transfers.size() >= TRANSFER_LIMIT) {
            return Result.failure(StockStatus.TRANSFER_LIMIT);
        }
        StockTransfer transfer = newTransfer(account, StockAction.WITHDRAW, amount, time);
        account.cash -= amount;
        queueTransfer(ledger, account, transfer);
        return Result.success(null);
    }

    private static StockTransfer newTransfer(Account account, StockAction action, long amount, long time) {
        // Due time comes from StockClock.nextTransferTime; readAccount later requires this exact
        // relation between submitted and due.
        return new StockTransfer(Math.addExact(account.transferSequence, 1L), time,
            StockClock.nextTransferTime(time), action, amount, StockStatus.NONE);
    }

    private void queueTransfer(CreditLedger ledger, Account account, StockTransfer transfer) {
        account.transfers.add(transfer);
        // The sequence advances only when a transfer is actually queued, so a deposit whose debit
        // fails does not use up an id.
        account.transferSequence = transfer.id();
        account.revision = ++revisionSequence;
        ledger.m_77762_();
    }

    /** Applies matured transfers in queue order. */
    public int settleTransfers(CreditLedger ledger, long time) {
        // Returns the number of transfers that settled in this pass.
        if (!healthy || time < 0) return 0;
        int settled = 0;
        for (var entry : accounts.entrySet()) {
            if (blocked.contains(entry.getKey())) continue;
            // Deposits settle before withdrawals so that matured deposits can lift negative cash
            // before the debt check on withdrawals runs.
            settled += settleTransfers(ledger, entry.getKey(), entry.getValue(), time, StockAction.DEPOSIT);
            settled += settleTransfers(ledger, entry.getKey(), entry.getValue(), time, StockAction.WITHDRAW);
        }
        return settled;
    }

    /**
     * Walks the queue in insertion order and touches only matured transfers of one action. A
     * transfer that cannot settle stays queued and is retried on the next pass.
     */
    private int settleTransfers(CreditLedger ledger, UUID owner, Account account, long time, StockAction action) {
        int settled = 0;
        var iterator = account.transfers.listIterator();
        while (iterator.hasNext()) {
            StockTransfer transfer = iterator.next();
            if (transfer.action() != action || transfer.dueTime() > time) continue;
            StockStatus status;
            if (action == StockAction.DEPOSIT) {
                // Same overflow-safe form as deposit, since other deposits may have settled since
                // this one was queued.
                status = account.cash > CreditLedger.MAX_BALANCE - transfer.amount()
                    ? StockStatus.BALANCE_LIMIT : StockStatus.NONE;
                if (status == StockStatus.NONE) account.cash += transfer.amount();
            } else {
                // The withdrawn cash was already deducted when queued, so it stays deducted while
                // the credit is refused.
                if (account.cash < 0) status = StockStatus.DEBT_RESTRICTED;
                else status = ledger.credit(owner, transfer.amount())
                    ? StockStatus.NONE : StockStatus.BALANCE_LIMIT;
            }
            if (status == StockStatus.NONE) {
                iterator.remove();
                record(account, cashActivity(time, action,
                    action == StockAction.DEPOSIT ? transfer.amount() : -transfer.amount()));
                ledger.m_77762_();
                settled++;
            } else if (status != transfer.status()) {
                iterator.set(new StockTransfer(transfer.id(), transfer.submittedTime(), transfer.dueTime(),
                    action, transfer.amount(), status));
                account.revision = ++revisionSequence;
                ledger.m_77762_();
            }
        }
        return settled;
    }

    /** Commits at most one exact server execution; neither cash nor position is changed on failure. */
    private Result openPosition(CreditLedger ledger, Account account, StockAction action, int company,
                                long amount, long price, long time, StockDirection direction, int leverage) {
        // A non-positive quote means no usable price, so no trade is attempted.
        if (price <= 0) return Result.failure(StockStatus.MARKET_UNAVAILABLE);
        // Adding to a held position requires the same direction and leverage, because one slot
        // stores a single direction, leverage, cost and margin.
        if (account.shares[company] > 0
            && (account.directions[company] != direction
            || account.leverages[company] != leverage)) {
            return Result.failure(StockStatus.POSITION_MISMATCH);
        }
        // For OPEN_POSITION the amount is a cash budget, checked against cash up front; for
        // OPEN_SHARES it is a share count converted below.
        if (action == StockAction.OPEN_POSITION && amount > account.cash) {
            return Result.failure(StockStatus.INSUFFICIENT_FUNDS);
        }
        long shares = action == StockAction.OPEN_SHARES
            ? amount
            : StockPositionMath.sharesForOpeningBudget(direction, amount, price, leverage);
        // Both zero checks reject budgets too small to buy anything and trades whose notional
        // rounds to nothing.
        if (shares == 0) return Result.failure(StockStatus.AMOUNT_TOO_SMALL);
        long notional = StockPositionMath.openingNotional(direction, shares, price);
        if (notional == 0) return Result.failure(StockStatus.AMOUNT_TOO_SMALL);
        long collateral = StockPositionMath.requiredMargin(notional, leverage);
        long fee = StockPositionMath.transactionFee(notional);
        // readAccount accepts an opening entry only if its amount equals the negated sum of
        // requiredMargin and fee, so saved history reloads only when this payment equals margin
        // plus fee.
        long payment = StockPositionMath.openingPayment(notional, leverage);
        if (payment > account.cash) return Result.failure(StockStatus.INSUFFICIENT_FUNDS);

        long nextShares = Math.addExact(account.shares[company], shares);
        long nextCost = Math.addExact(account.costs[company], notional);
        long nextMargin = Math.addExact(account.margins[company], collateral);
        long nextCash = Math.subtractExact(account.cash, payment);
        long nextRealized = Math.subtractExact(account.realized, fee);
        // Total exposure is the new notional plus every slot's cost, including this company's; it
        // must stay within MAX_BALANCE, the same bound readAccount enforces.
        long portfolioNotional = notional;
        for (long existingCost : account.costs) {
            portfolioNotional = Math.addExact(portfolioNotional, existingCost);
        }
        if (portfolioNotional > CreditLedger.MAX_BALANCE) {
            return Result.failure(StockStatus.BALANCE_LIMIT);
        }
        // Refuses a trade that would leave the merged position already eligible for liquidation at
        // this price.
        if (StockPositionMath.shouldLiquidate(direction, leverage, nextShares,
            nextCost, nextMargin, price)) {
            return Result.failure(StockStatus.POSITION_AT_RISK);
        }

        // Every check and exact step has passed, so the fields are written together and no failure
        // leaves a partial change.
        account.cash = nextCash;
        account.realized = nextRealized;
        account.shares[company] = nextShares;
        account.costs[company] = nextCost;
        account.margins[company] = nextMargin;
        account.directions[company] = direction;
        account.leverages[company] = leverage;
        // Cash activity is the negated payment and profit is the negated fee, matching what
        // readAccount checks for opening entries.
        record(account, new StockActivity(time, action, company, shares, price, -payment,
            -fee, direction, leverage, notional, fee));
        ledger.m_77762_();
        return Result.success(new StockExecution(company, shares, price, -payment,
            account.cash, direction, leverage, notional, fee));
    }

    /** Commits a full or partial close of a position. */
    private Result closePosition(CreditLedger ledger, Account account, StockAction action, int company,
                                 long amount, long price, long time) {
        if (price <= 0) return Result.failure(StockStatus.MARKET_UNAVAILABLE);
        long owned = account.shares[company];
        StockDirection direction = account.directions[company];
        int leverage = account.leverages[company];
        // For CLOSE_POSITION the amount is a value budget, capped at the position's current
        // notional, then converted to shares; other closes pass a share count directly.
        if (action == StockAction.CLOSE_POSITION
            && amount > StockPositionMath.currentNotional(direction, owned, price)) {
            return Result.failure(StockStatus.INSUFFICIENT_SHARES);
        }
        long shares = action == StockAction.CLOSE_POSITION
            ? StockAmounts.sharesForBudget(amount, price) : amount;
        if (shares == 0) return Result.failure(StockStatus.AMOUNT_TOO_SMALL);
        if (shares > owned) return Result.failure(StockStatus.INSUFFICIENT_SHARES);
        StockPositionMath.Settlement settlement = StockPositionMath.closeSettlement(
            direction, owned, account.costs[company], account.margins[company],
            shares, price);
        // A partial close whose notional rounds to zero is refused, but a full close is always
        // allowed so that a residual position can still be cleared.
        if (settlement.notional() == 0 && shares != owned) {
            return Result.failure(StockStatus.AMOUNT_TOO_SMALL);
        }
        // Both exact additions run before any write, so an overflow leaves the position untouched.
        long nextCash = Math.addExact(account.cash, settlement.cashDelta());
        long nextRealized = Math.addExact(account.realized, settlement.profit());

        account.cash = nextCash;
        account.shares[company] -= shares;
        account.costs[company] -= settlement.allocatedBasis();
        account.margins[company] -= settlement.releasedMargin();
        account.realized = nextRealized;
        // A fully closed slot returns to LONG and leverage 1 so that it meets the empty-slot rule
        // readAccount checks.
        if (account.shares[company] == 0) {
            account.directions[company] = StockDirection.LONG;
            account.leverages[company] = 1;
        }
        record(account, new StockActivity(time, action, company, shares, price,
            settlement.cashDelta(), settlement.profit(), direction, leverage,
            settlement.notional(), settlement.fee()));
        ledger.m_77762_();
        return Result.success(new StockExecution(company, shares, price,
            settlement.cashDelta(), nextCash, direction, leverage,
            settlement.notional(), settlement.fee()));
    }

    /** Closes positions that should be liquidated at the quoted prices; blocks owners whose close fails. */
    public int liquidate(CreditLedger ledger, long time, IntToLongFunction quotes) {
        // Returns the number of positions closed. It calls closePosition directly and so skips
        // execute's debt and request checks.
        if (!healthy || time < 0) return 0;
        int closed = 0;
        for (var entry : accounts.entrySet()) {
            UUID owner = entry.getKey();
            Account account = entry.getValue();
            if (blocked.contains(owner)) continue;
            for (int company = 0; company < COMPANIES; company++) {
                if (account.shares[company] == 0) continue;
                // Quotes are requested only for held slots; a non-positive quote skips that slot
                // for this pass.
                long price = quotes.applyAsLong(company);
                if (price <= 0 || !StockPositionMath.shouldLiquidate(account.directions[company],
                    account.leverages[company], account.shares[company], account.costs[company],
                    account.margins[company], price)) continue;
                boolean settled = false;
                try {
                    // The whole position is closed, never a part of it.
                    Result result = closePosition(ledger, account, StockAction.LIQUIDATE, company,
                        account.shares[company], price, time);
                    if (result.status() == StockStatus.SUCCESS) {
                        closed++;
                        settled = true;
                    }
                } catch (ArithmeticException ignored) {
                    // The overflow is raised before the account is mutated.
                }
                if (!settled) {
                    // Retain the original position and block only this owner rather than crashing.
                    blocked.add(owner);
                    LOGGER.error("Brokerage settlement exceeds the exact accounting range for owner {} and company {}; original position retained",
                        owner, company);
                    account.revision = ++revisionSequence;
                    ledger.m_77762_();
                    // Stops this owner's remaining companies for this pass; being blocked, the
                    // owner is also skipped by later passes and by execute until a load that no
                    // longer lists them.
                    break;
                }
            }
        }
        return closed;
    }

    /**
     * Company -1 and zero shares, price, notional and fee are exactly what readAccount requires
     * for non-trade entries.
     */
    private static StockActivity cashActivity(long time, StockAction action, long amount) {
        return new StockActivity(time, action, -1, 0, 0, amount, 0,
            StockDirection.LONG, 1, 0, 0);
    }

    private void record(Account account, StockActivity activity) {
        // Every recorded activity also marks the account as changed through the shared revision
        // counter.
        account.revision = ++revisionSequence;
        account.history.addFirst(activity);
        while (account.history.size() > HISTORY_LIMIT) account.history.removeLast();
    }

    public void load(CompoundTag root) {
        // State is reset before validation, so an early return leaves no accounts, no blocks and
        // healthy false.
        accounts.clear();
        blocked.clear();
        recoveryAccounts.clear();
        healthy = true;
        // Captured before any check so that every early exit keeps it; save then returns it
        // instead of the partial state.
        unavailablePayload = root.m_6426_();
        if (root.m_128451_("schema") != 2
            || !compoundList(root, "accounts") || !compoundList(root, "blocked")) {
            healthy = false;
            return;
        }
        // Restores a saved unavailable flag, so an invalidated store stays invalid after a reload.
        healthy = !root.m_128471_("unavailable");
        ListTag blockedTags = root.m_128437_("blocked", 10);
        for (int index = 0; index < blockedTags.size(); index++) {
            CompoundTag account = blockedTags.m_128728_(index);
            // A malformed blocked entry aborts the whole load, unlike a malformed account, which
            // is contained.
            if (!account.m_128403_("owner")) {
                healthy = false;
                return;
            }
            blocked.add(account.m_128342_("owner"));
        }
        Set<UUID> owners = new HashSet<>();
        ListTag saved = root.m_128437_("accounts", 10);
        for (int index = 0; index < saved.size(); index++) {
            CompoundTag tag = saved.m_128728_(index);
            // An entry without an owner, or with a repeated owner, is dropped and marks the store
            // unhealthy; the retained payload still holds it, so save writes it back.
            if (!tag.m_128403_("owner")) { healthy = false; continue; }
            UUID owner = tag.m_128342_("owner");
            if (!owners.add(owner)) { healthy = false; continue; }
            try {
                Account account = readAccount(tag);
                // revisionSequence is not reset by load, so reloaded accounts get revisions higher
                // than any issued before.
                account.revision = ++revisionSequence;
                accounts.put(owner, account);
            } catch (IllegalArgumentException | ArithmeticException invalid) {
                // Corruption is contained to its owner; the original data is kept for recovery.
                blocked.add(owner);
                // The owner is both blocked and kept as a raw tag, so save preserves the data and
                // opened still reports the account.
                recoveryAccounts.put(owner, tag.m_6426_());
            }
        }
        if (healthy) unavailablePayload = null;
    }

    private static Account readAccount(CompoundTag tag) {
        require(tag, "cash", 4);
        require(tag, "realized", 4);
        require(tag, "shares", 12);
        require(tag, "costs", 12);
        require(tag, "margins", 12);
        require(tag, "directions", 11);
        require(tag, "leverages", 11);
        Account account = new Account();
        account.cash = tag.m_128454_("cash");
        account.realized = tag.m_128454_("realized");
        long[] shares = tag.m_128467_("shares");
        long[] costs = tag.m_128467_("costs");
        long[] margins = tag.m_128467_("margins");
        int[] directions = tag.m_128465_("directions");
        int[] leverages = tag.m_128465_("leverages");
        // Each array must hold exactly one entry per company, or indexing later would misalign or
        // go out of range.
        if (shares.length != COMPANIES || costs.length != COMPANIES
            || margins.length != COMPANIES || directions.length != COMPANIES
            || leverages.length != COMPANIES) {
            throw new IllegalArgumentException("Invalid positions");
        }
        long exposed = 0;
        for (int company = 0; company < COMPANIES; company++) {
            // Per-slot rules: no negatives; shares, cost and margin are either all zero or all
            // nonzero; margin is at most cost; an empty slot has direction index 0 and leverage 1;
            // leverage 1 means margin equals cost.
            if (shares[company] < 0 || costs[company] < 0 || margins[company] < 0
                || (shares[company] == 0) != (costs[company] == 0)
                || (shares[company] == 0) != (margins[company] == 0)
                || directions[company] < 0 || directions[company] >= StockDirection.values().length
                || leverages[company] < 1 || leverages[company] > 3
                || margins[company] > costs[company]
                || (shares[company] == 0 && (directions[company] != 0 || leverages[company] != 1))
                || (leverages[company] == 1 && margins[company] != costs[company])) {
                throw new IllegalArgumentException("Invalid collateral or direction");
            }
            // An addExact overflow here throws ArithmeticException, which load handles like any
            // other invalid account.
            exposed = Math.addExact(exposed, costs[company]);
            account.shares[company] = shares[company];
            account.costs[company] = costs[company];
            account.margins[company] = margins[company];
            account.directions[company] = StockDirection.values()[directions[company]];
            account.leverages[company] = leverages[company];
        }
        if (exposed > CreditLedger.MAX_BALANCE) {
            throw new IllegalArgumentException("Position limit exceeded");
        }
        if (!compoundList(tag, "history")) throw new IllegalArgumentException("Invalid history collection");
        ListTag entries = tag.m_128437_("history", 10);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.m_128728_(index);
            for (String key : List.of("time", "shares", "price", "amount", "profit", "notional")) {
                require(entry, key, 4);
            }
            for (String key : List.of("action", "company", "direction", "leverage")) {
                require(entry, key, 3);
            }
            // save omits a zero fee, so the key is optional; when it is present it must pass
            // require.
            if (entry.m_128441_("fee")) require(entry, "fee", 4);
            long fee = entry.m_128454_("fee");
            int action = entry.m_128451_("action");
            int company = entry.m_128451_("company");
            int directionIndex = entry.m_128451_("direction");
            int leverage = entry.m_128451_("leverage");
            // Action index 0 is rejected along with out-of-range ones; company -1 is allowed
            // because cash entries use it.
            if (action <= 0 || action >= StockAction.values().length || company < -1 || company >= COMPANIES
                || entry.m_128454_("time") < 0 || entry.m_128454_("shares") < 0 || entry.m_128454_("price") < 0
                || entry.m_128454_("notional") < 0 || directionIndex < 0
                || directionIndex >= StockDirection.values().length
                || leverage < 1 || leverage > 3
                || fee < 0 || fee > entry.m_128454_("notional")) {
                throw new IllegalArgumentException("Invalid account history");
            }
            StockAction intent = StockAction.values()[action];
            // Trades must name a company with nonzero shares and price; cash entries must carry
            // none of these; openings must match the payment rule; deposits must be positive;
            // opening fees and withdrawals must be negative.
            if ((intent.isTrade() && (
                    company < 0 || entry.m_128454_("shares") == 0 || entry.m_128454_("price") == 0))
                || (!intent.isTrade() && (
                    company != -1 || entry.m_128454_("shares") != 0 || entry.m_128454_("price") != 0
                    || entry.m_128454_("notional") != 0 || fee != 0))
                || (intent.isOpening() && (
                    entry.m_128454_("notional") == 0
                    || entry.m_128454_("profit") != -fee
                    || entry.m_128454_("amount") != -Math.addExact(
                        StockPositionMath.requiredMargin(entry.m_128454_("notional"), leverage),
                        fee)))
                || (intent == StockAction.DEPOSIT && entry.m_128454_("amount") <= 0)
                || ((intent == StockAction.OPEN || intent == StockAction.WITHDRAW)
                    && entry.m_128454_("amount") >= 0)) {
                throw new IllegalArgumentException("Invalid history semantics");
            }
            // Entries past HISTORY_LIMIT are still validated but not kept. Saved order is newest
            // first, so appending keeps that order.
            if (index >= HISTORY_LIMIT) continue;
            account.history.addLast(new StockActivity(entry.m_128454_("time"), intent,
                company, entry.m_128454_("shares"), entry.m_128454_("price"),
                entry.m_128454_("amount"), entry.m_128454_("profit"),
                StockDirection.values()[directionIndex], leverage,
                entry.m_128454_("notional"), fee));
        }
        // When both keys are absent the account loads with no transfers and sequence 0; save
        // always writes both keys.
        if (tag.m_128441_("transfers") || tag.m_128441_("transfer_sequence")) {
            require(tag, "transfer_sequence", 4);
            if (!compoundList(tag, "transfers")) {
                throw new IllegalArgumentException("Invalid transfers collection");
            }
            account.transferSequence = tag.m_128454_("transfer_sequence");
            ListTag pending = tag.m_128437_("transfers", 10);
            if (account.transferSequence < 0
                || pending.size() > TRANSFER_LIMIT) {
                throw new IllegalArgumentException("Invalid transfer sequence or count");
            }
            Set<Long> ids = new HashSet<>();
            for (int index = 0; index < pending.size(); index++) {
                CompoundTag entry = pending.m_128728_(index);
                for (String key : List.of("id", "submitted", "due", "amount")) {
                    require(entry, key, 4);
                }
                require(entry, "action", 3);
                require(entry, "status", 3);
                long id = entry.m_128454_("id");
                long submitted = entry.m_128454_("submitted");
                long due = entry.m_128454_("due");
                long amount = entry.m_128454_("amount");
                int action = entry.m_128451_("action");
                int status = entry.m_128451_("status");
                // Ids must be unique and no larger than the saved sequence, so new ids cannot
                // collide. due must equal the recomputed time. DEBT_RESTRICTED is accepted only on
                // withdrawals, mirroring what settlement can produce.
                if (id <= 0 || id > account.transferSequence || !ids.add(id)
                    || submitted < 0 || due != StockClock.nextTransferTime(submitted)
                    || amount <= 0
                    || amount > CreditLedger.MAX_BALANCE
                    || (action != StockAction.DEPOSIT.ordinal()
                    && action != StockAction.WITHDRAW.ordinal())
                    || (status != StockStatus.NONE.ordinal()
                    && status != StockStatus.BALANCE_LIMIT.ordinal()
                    && (status != StockStatus.DEBT_RESTRICTED.ordinal()
                    || action != StockAction.WITHDRAW.ordinal()))) {
                    throw new IllegalArgumentException("Invalid transfer");
                }
                account.transfers.add(new StockTransfer(id, submitted, due,
                    StockAction.values()[action], amount, StockStatus.values()[status]));
            }
        }
        return account;
    }

    private static void require(CompoundTag tag, String key, int type) {
        // Every validation failure surfaces as IllegalArgumentException, which load treats as a
        // corrupt account.
        if (!tag.m_128425_(key, type)) throw new IllegalArgumentException("Missing or mistyped " + key);
    }

    private static boolean compoundList(CompoundTag root, String key) {
        // Accepts an empty list or one whose m_7264_ equals 10, the same value the list reads in
        // load and readAccount pass.
        return root.m_128423_(key) instanceof ListTag list
            && (list.isEmpty() || list.m_7264_() == 10);
    }

    public CompoundTag save() {
        // While load's retained payload exists, the live state is never written, so unvalidated
        // data is returned rather than replaced.
        if (unavailablePayload != null) return unavailablePayload.m_6426_();
        CompoundTag root = new CompoundTag();
        root.m_128405_("schema", 2);
        root.m_128379_("unavailable", !healthy);
        ListTag list = new ListTag();
        // Accounts are written in UUID order, so the same state always produces the same output.
        accounts.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            Account account = entry.getValue();
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("owner", entry.getKey());
            tag.m_128356_("cash", account.cash);
            tag.m_128356_("realized", account.realized);
            tag.m_128388_("shares", account.shares);
            tag.m_128388_("costs", account.costs);
            tag.m_128388_("margins", account.margins);
            tag.m_128385_("directions", Arrays.stream(account.directions)
                .mapToInt(Enum::ordinal).toArray());
            tag.m_128385_("leverages", account.leverages);
            ListTag history = new ListTag();
            for (StockActivity event : account.history) {
                CompoundTag item = new CompoundTag();
                item.m_128356_("time", event.time());
                item.m_128405_("action", event.action().ordinal());
                item.m_128405_("company", event.company());
                item.m_128356_("shares", event.microShares());
                item.m_128356_("price", event.price());
                item.m_128356_("amount", event.amount());
                item.m_128356_("profit", event.realizedProfit());
                item.m_128356_("notional", event.notional());
                // The fee key is written only when nonzero; readAccount treats it as optional to
                // match.
                if (event.fee() != 0) item.m_128356_("fee", event.fee());
                item.m_128405_("direction", event.direction().ordinal());
                item.m_128405_("leverage", event.leverage());
                history.add(item);
            }
            tag.m_128365_("history", history);
            tag.m_128356_("transfer_sequence", account.transferSequence);
            ListTag transfers = new ListTag();
            for (StockTransfer pending : account.transfers) {
                CompoundTag item = new CompoundTag();
                item.m_128356_("id", pending.id());
                item.m_128356_("submitted", pending.submittedTime());
                item.m_128356_("due", pending.dueTime());
                item.m_128405_("action", pending.action().ordinal());
                item.m_128356_("amount", pending.amount());
                item.m_128405_("status", pending.status().ordinal());
                transfers.add(item);
            }
            tag.m_128365_("transfers", transfers);
            list.add(tag);
        });
        // Recovery tags follow the live accounts unchanged, so their data survives until it can be
        // fixed.
        recoveryAccounts.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEach(entry -> list.add(entry.getValue().m_6426_()));
        root.m_128365_("accounts", list);
        ListTag unavailable = new ListTag();
        // Blocked owners are sorted too, and written even when their account saved normally, so
        // the block persists across reloads.
        blocked.stream().sorted().forEach(owner -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("owner", owner);
            unavailable.add(tag);
        });
        root.m_128365_("blocked", unavailable);
        return root;
    }
}
