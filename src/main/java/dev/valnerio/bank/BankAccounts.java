package dev.valnerio.bank;

import com.mojang.logging.LogUtils;

import dev.valnerio.ledger.CreditLedger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

/**
 * Fixed-term deposits of every player, kept inside the Credit ledger's saved data. Deposits move
 * money only between a player's personal wallet and the bank, never a team wallet.
 *
 * <p>The bank has its own clock. It moves forward by however far the overworld day time moved
 * forward since the last call; when the day time is set back, the clock stays where it is and only
 * the reference point moves. So bank time never goes backwards, every deposit's opening time stays
 * at or below it, and a term always needs that many days of day time to pass after opening.</p>
 */
public final class BankAccounts {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** A player may hold at most this many open deposits; the snapshot decoder refuses more. */
    private static final int DEPOSIT_LIMIT = 128;
    /**
     * Saved as "schema"; data carrying any other value is refused and kept unread.
     */
    private static final int SCHEMA = 1;

    /** Deposits per owner in opening order; owners without deposits are removed. */
    private final Map<UUID, List<BankDeposit>> deposits = new TreeMap<>();
    /**
     * Bank time in day-time ticks. It never decreases and stops at Long.MAX_VALUE.
     */
    private long time;
    /** The day time seen by the last advance, or -1 before the first one. */
    private long lastDayTime = -1L;
    /** The last id handed out; ids are positive and never reused. */
    private long lastId;
    /**
     * False after a failed load. Every action then returns BANK_UNAVAILABLE and advance does
     * nothing.
     */
    private boolean available = true;
    /**
     * The raw saved data when it could not be read. It is written back unchanged, so a bank that
     * failed to load is never overwritten by an empty one.
     */
    private Tag unavailablePayload;

    public boolean available() {
        return available;
    }

    public long time() {
        return time;
    }

    public boolean hasDeposits() {
        return !deposits.isEmpty();
    }

    public List<BankDeposit> deposits(UUID owner) {
        List<BankDeposit> owned = deposits.get(owner);
        // A copy, so callers cannot change the stored list.
        return owned == null ? List.of() : List.copyOf(owned);
    }

    /**
     * Brings the bank clock up to the overworld day time. Matured deposits stay until their owner
     * claims them.
     */
    public void advance(CreditLedger ledger, long dayTime) {
        // A negative day time is not a reading this clock can use; it is ignored.
        if (!available || dayTime < 0L) return;
        // Example: last reading 1000, now 1600, so time grows by 600. A setback to 200 only moves
        // the reference; a later 500 adds 300. The first call only records the reading.
        if (lastDayTime >= 0L && dayTime > lastDayTime) {
            long passed = dayTime - lastDayTime;
            // Saturates instead of wrapping, so the clock cannot turn negative.
            time = passed > Long.MAX_VALUE - time ? Long.MAX_VALUE : time + passed;
        }
        // The ledger call runs only when the stored reading changes.
        if (dayTime != lastDayTime) {
            lastDayTime = dayTime;
            ledger.m_77762_();
        }
    }

    /**
     * Debits the principal from the owner's personal wallet and opens a deposit at the current
     * bank time. Every check runs before the debit, so a rejection changes nothing.
     */
    public BankStatus open(CreditLedger ledger, UUID owner, long amount, int days) {
        if (!available) return BankStatus.BANK_UNAVAILABLE;
        var term = BankTerm.forDays(days);
        // Rejects a day count with no term, a non-positive amount, or more than a wallet can hold.
        if (ledger == null || owner == null || term.isEmpty()
                || amount <= 0L || amount > CreditLedger.MAX_BALANCE) {
            return BankStatus.INVALID_REQUEST;
        }
        // getOrDefault avoids creating an empty list for a request that is then rejected.
        List<BankDeposit> owned = deposits.getOrDefault(owner, List.of());
        if (owned.size() >= DEPOSIT_LIMIT) return BankStatus.DEPOSIT_LIMIT;
        long interest = term.get().interest(amount);
        // Principal plus interest must fit in a wallet, or the deposit could never be paid out.
        if (interest > CreditLedger.MAX_BALANCE - amount) return BankStatus.BALANCE_LIMIT;
        if (!ledger.canDebit(owner, amount)) return BankStatus.INSUFFICIENT_BALANCE;
        BankDeposit deposit;
        try {
            deposit = new BankDeposit(lastId + 1L, amount, days, term.get().rateBasisPoints(),
                    time, time + term.get().durationTicks(), interest);
        } catch (IllegalArgumentException invalid) {
            // Only a bank clock at the very end of the long range can get here.
            return BankStatus.INVALID_REQUEST;
        }
        // The debit is checked again even after canDebit passed; a failure here still leaves
        // nothing changed.
        if (!ledger.debit(owner, amount)) return BankStatus.INSUFFICIENT_BALANCE;
        // The id advances only after the debit succeeded, so a rejected open uses no id.
        lastId = deposit.id();
        deposits.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(deposit);
        ledger.m_77762_();
        return BankStatus.SUCCESS;
    }

    /**
     * Pays a deposit back to its owner's personal wallet: principal and interest once mature, the
     * principal alone before that. Another player's id is not found.
     */
    public BankStatus claim(CreditLedger ledger, UUID owner, long depositId) {
        if (!available) return BankStatus.BANK_UNAVAILABLE;
        if (ledger == null || owner == null) return BankStatus.INVALID_REQUEST;
        List<BankDeposit> owned = deposits.get(owner);
        // Only the owner's own list is searched.
        BankDeposit deposit = owned == null ? null : owned.stream()
                .filter(candidate -> candidate.id() == depositId).findFirst().orElse(null);
        if (deposit == null) return BankStatus.DEPOSIT_NOT_FOUND;
        // The payout depends on the current bank time, so claiming before maturity returns the
        // principal only.
        long payout = deposit.payout(time);
        // A wallet too full to take the payout keeps the deposit open.
        if (!ledger.credit(owner, payout)) return BankStatus.BALANCE_LIMIT;
        owned.remove(deposit);
        // Keeps owners without deposits out of the map.
        if (owned.isEmpty()) deposits.remove(owner);
        ledger.m_77762_();
        return BankStatus.SUCCESS;
    }

    /** A fresh tag every call, so a saved copy is not changed by later actions. */
    public Tag save() {
        if (unavailablePayload != null) return unavailablePayload.m_6426_();
        CompoundTag root = new CompoundTag();
        root.m_128405_("schema", SCHEMA);
        root.m_128356_("time", time);
        // The -1 meaning "no reading yet" is saved as is; read accepts it.
        root.m_128356_("day_time", lastDayTime);
        root.m_128356_("last_id", lastId);
        ListTag list = new ListTag();
        deposits.forEach((owner, owned) -> {
            for (BankDeposit deposit : owned) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("owner", owner);
                entry.m_128356_("id", deposit.id());
                entry.m_128356_("principal", deposit.principal());
                entry.m_128405_("term", deposit.termDays());
                entry.m_128405_("rate", deposit.rateBasisPoints());
                entry.m_128356_("opened", deposit.openedAt());
                entry.m_128356_("matures", deposit.maturesAt());
                entry.m_128356_("interest", deposit.interest());
                list.add(entry);
            }
        });
        root.m_128365_("deposits", list);
        return root;
    }

    /**
     * Replaces the whole state. Anything unreadable leaves the bank unavailable with the raw tag
     * kept for save, rather than loading part of it.
     */
    public void load(Tag tag) {
        // State and availability are reset first, so an earlier failed load does not carry over.
        clear();
        available = true;
        unavailablePayload = null;
        try {
            read(tag);
        } catch (IllegalArgumentException invalid) {
            // Nothing half-read stays; the clock reads 0, which every client accepts.
            clear();
            available = false;
            // A null tag is kept as an empty compound, so save always has a tag to return.
            unavailablePayload = tag == null ? new CompoundTag() : tag.m_6426_();
            LOGGER.warn("Valnerio bank accounts are unavailable: {}", invalid.getMessage());
        }
    }

    private void clear() {
        deposits.clear();
        time = 0L;
        lastDayTime = -1L;
        lastId = 0L;
    }

    private void read(Tag tag) {
        if (!(tag instanceof CompoundTag root) || root.m_128451_("schema") != SCHEMA) {
            throw new IllegalArgumentException("unknown bank data");
        }
        // NBT type 4 is long and 3 is int; a list element type of 10 is compound.
        for (String key : List.of("time", "day_time", "last_id")) require(root, key, 4);
        // An empty list may carry no element type; a filled one must hold compounds.
        if (!(root.m_128423_("deposits") instanceof ListTag list) || !list.isEmpty() && list.m_7264_() != 10) {
            throw new IllegalArgumentException("missing deposits");
        }
        time = root.m_128454_("time");
        lastDayTime = root.m_128454_("day_time");
        lastId = root.m_128454_("last_id");
        // A lastDayTime of -1 is allowed and means no reading has been taken yet.
        if (time < 0L || lastDayTime < -1L || lastId < 0L) throw new IllegalArgumentException("invalid clock");
        Set<Long> ids = new HashSet<>();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            if (!entry.m_128403_("owner")) throw new IllegalArgumentException("deposit without owner");
            for (String key : List.of("id", "principal", "opened", "matures", "interest")) {
                require(entry, key, 4);
            }
            require(entry, "term", 3);
            require(entry, "rate", 3);
            // The record itself checks term, rate, maturity and interest.
            BankDeposit deposit = new BankDeposit(entry.m_128454_("id"), entry.m_128454_("principal"),
                    entry.m_128451_("term"), entry.m_128451_("rate"), entry.m_128454_("opened"),
                    entry.m_128454_("matures"), entry.m_128454_("interest"));
            // Ids are unique and never above the last one handed out, so new ids cannot collide;
            // no deposit may be opened after the bank time the client will be shown.
            if (!ids.add(deposit.id()) || deposit.id() > lastId || deposit.openedAt() > time) {
                throw new IllegalArgumentException("invalid deposit " + deposit.id());
            }
            List<BankDeposit> owned = deposits.computeIfAbsent(entry.m_128342_("owner"), ignored -> new ArrayList<>());
            // The same limit open enforces, so a loaded bank never holds more than a player could
            // have opened.
            if (owned.size() >= DEPOSIT_LIMIT) throw new IllegalArgumentException("too many deposits");
            owned.add(deposit);
        }
    }

    private static void require(CompoundTag tag, String key, int type) {
        if (!tag.m_128425_(key, type)) throw new IllegalArgumentException("missing or mistyped " + key);
    }
}
