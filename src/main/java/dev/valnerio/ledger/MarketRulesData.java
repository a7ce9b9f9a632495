/*
 * Stores the server's market rules, a revision counter, a random world key and per-player daily
 * usage, persisted as saved data under a fixed name. Trades are checked with allowance and counted
 * with record once complete. Both go through usage, which resets a player's counters to zero when
 * a later day arrives. Rule edits go through updateRules, an optimistic check against the revision
 * that refuses stale writes. load validates the schema and each rule field, falling back to
 * defaults on malformed rules, and m_7176_ writes the same layout back.
 */
package dev.valnerio.ledger;

import com.mojang.logging.LogUtils;

import dev.valnerio.config.MarketRules;
import dev.valnerio.service.TradeStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MarketRulesData extends SavedData {
    /**
     * Storage name passed to the server's data storage lookup in get.
     */
    private static final String DATA_NAME = "valnerio_market_rules";
    /**
     * load keeps nothing but a fresh instance when the stored value differs, so raising this
     * resets saved rules, revision, world key and usage.
     */
    private static final int SCHEMA = 1;

    /**
     * Entries exist only for players who have recorded a trade or were loaded from disk; reads for
     * other players return unsaved zero usage.
     */
    private final Map<UUID, Usage> usage = new HashMap<>();
    private MarketRules rules = MarketRules.DEFAULTS;
    /**
     * Starts at 0, rises by one only when updateRules actually changes the rules, and stops
     * accepting updates at Long.MAX_VALUE.
     */
    private long revision;
    /**
     * Random for a new instance; load replaces it with the saved key when one is stored.
     */
    private UUID worldKey = UUID.randomUUID();

    public MarketRulesData() {
        // Called here as on every mutating path below, so even a freshly created or loaded
        // instance calls m_77762_.
        m_77762_();
    }

    public static MarketRulesData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                MarketRulesData::load,
                MarketRulesData::new,
                DATA_NAME);
    }

    public MarketRules rules() {
        return rules;
    }

    public long revision() {
        return revision;
    }

    public UUID worldKey() {
        return worldKey;
    }

    public boolean updateRules(long expectedRevision, MarketRules replacement) {
        // Example: a caller that read revision 4 gets false if another update has already moved it
        // to 5. Refusing at Long.MAX_VALUE keeps the increment from overflowing.
        if (expectedRevision != revision || revision == Long.MAX_VALUE) return false;
        // An equal replacement still returns true without bumping the revision; a null replacement
        // reaches requireNonNull and throws, because equals(null) is false.
        if (!rules.equals(replacement)) {
            rules = Objects.requireNonNull(replacement);
            revision++;
            m_77762_();
        }
        return true;
    }

    public static long worldDay(MinecraftServer server) {
        // Integer division by 24,000: a value of 50,000 gives day 2, and negative values clamp to
        // 0.
        return Math.max(0L, server.m_129783_().m_46468_() / 24_000L);
    }

    /**
     * Returns the player's usage for the given day. When a new day has begun,
     * the stored counters are reset and the data is marked for saving.
     */
    public Usage usage(UUID player, long worldDay) {
        long day = Math.max(0L, worldDay);
        Usage current = usage.get(player);
        // An unknown player gets zero usage that is not stored, so nothing is written until record
        // runs.
        if (current == null) return new Usage(day, 0L, 0L);
        // Only a later day resets; an earlier day returns the stored usage unchanged.
        if (day > current.day()) {
            current = new Usage(day, 0L, 0L);
            usage.put(player, current);
            m_77762_();
        }
        return current;
    }

    public Usage previewUsage(UUID player, long worldDay) {
        long day = Math.max(0L, worldDay);
        Usage current = usage.get(player);
        // Same result as usage, but never stores the reset or calls m_77762_, so repeated previews
        // leave the data untouched.
        return current == null || day > current.day() ? new Usage(day, 0L, 0L) : current;
    }

    /**
     * A limit of 0 means unlimited. Because this calls usage, checking a player on a new day
     * already stores their reset counters.
     */
    public TradeStatus allowance(UUID player, long worldDay, long amount) {
        if (amount <= 0L) return TradeStatus.INVALID_REQUEST;
        Usage current = usage(player, worldDay);
        // Example: with a limit of 5, a player who has placed 5 orders today is refused.
        if (rules.dailyOrderLimit() != 0L && current.orders() >= rules.dailyOrderLimit()) {
            return TradeStatus.DAILY_ORDER_LIMIT;
        }
        // Compared as amount > limit − used rather than used + amount > limit so the sum cannot
        // overflow. Example: limit 1000, used 900, amount 150 gives 150 > 100, so it is refused.
        if (rules.dailyAmountLimit() != 0L
                && (current.amount() > rules.dailyAmountLimit()
                || amount > rules.dailyAmountLimit() - current.amount())) {
            return TradeStatus.DAILY_AMOUNT_LIMIT;
        }
        return TradeStatus.SUCCESS;
    }

    /**
     * Adds one order and the trade amount, both saturating at Long.MAX_VALUE. It keeps the stored
     * day when the given day is earlier.
     */
    public void record(UUID player, long worldDay, long amount) {
        if (amount <= 0L) throw new IllegalArgumentException("A completed trade must have positive value");
        Usage current = usage(player, worldDay);
        usage.put(player, new Usage(
                current.day(),
                saturatedAdd(current.orders(), 1L),
                saturatedAdd(current.amount(), amount)));
        m_77762_();
    }

    private static long saturatedAdd(long first, long second) {
        // Callers pass only positive second values. Example: first = Long.MAX_VALUE − 1 and second
        // = 5 yields Long.MAX_VALUE instead of wrapping negative.
        return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
    }

    static MarketRulesData load(CompoundTag root) {
        MarketRulesData data = new MarketRulesData();
        if (root.m_128451_("schema") != SCHEMA) return data;
        // The random key from the constructor stays unless the stored entry passes m_128403_.
        if (root.m_128403_("world")) data.worldKey = root.m_128342_("world");
        // A negative stored revision is clamped to 0.
        data.revision = Math.max(0L, root.m_128454_("revision"));

        CompoundTag savedRules = root.m_128469_("rules");
        // A failed check here, or any IllegalArgumentException raised inside the block, resets
        // only the rules to defaults; the world key, revision and usage still load.
        try {
            // NBT tag types: 1 = byte, 3 = int, 4 = long
            if (!savedRules.m_128425_("sellPercent", 3)
                    || !savedRules.m_128425_("dailyOrderLimit", 4)
                    || !savedRules.m_128425_("dailyAmountLimit", 4)
                    || !savedRules.m_128425_("durationTicks", 3)
                    || (savedRules.m_128441_("processingCostPercent")
                    && !savedRules.m_128425_("processingCostPercent", 3))
                    || (savedRules.m_128441_("priceFluctuation")
                    && (!savedRules.m_128425_("priceFluctuation", 1)
                    || savedRules.m_128445_("priceFluctuation") < 0
                    || savedRules.m_128445_("priceFluctuation") > 1))
                    || (savedRules.m_128441_("allItemsUnlocked")
                    && (!savedRules.m_128425_("allItemsUnlocked", 1)
                    || savedRules.m_128445_("allItemsUnlocked") < 0
                    || savedRules.m_128445_("allItemsUnlocked") > 1))) {
                throw new IllegalArgumentException("Incomplete market settings");
            }
            long orders = savedRules.m_128454_("dailyOrderLimit");
            long amount = savedRules.m_128454_("dailyAmountLimit");
            // A save with both limits set keeps the order limit and drops the amount limit to 0
            // (unlimited). Example: 10 orders and 5000 amount become 10 and 0.
            if (orders > 0L && amount > 0L) {
                amount = 0L;
                LogUtils.getLogger().warn("Migrated Valnerio dual daily limits to order-count mode; other settings and usage preserved");
            }
            data.rules = new MarketRules(
                    savedRules.m_128451_("sellPercent"),
                    orders,
                    amount,
                    savedRules.m_128451_("durationTicks"),
                    savedRules.m_128451_("processingCostPercent"),
                    savedRules.m_128471_("priceFluctuation"),
                    savedRules.m_128471_("allItemsUnlocked"));
        } catch (IllegalArgumentException ignored) {
            data.rules = MarketRules.DEFAULTS;
        }

        // 10 = compound tag type
        ListTag entries = root.m_128437_("usage", 10);
        // Entries without a valid player id or with any negative counter are skipped; a later
        // entry for the same player overwrites an earlier one.
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.m_128728_(index);
            long day = entry.m_128454_("day");
            long orders = entry.m_128454_("orders");
            long amount = entry.m_128454_("amount");
            if (entry.m_128403_("player") && day >= 0L && orders >= 0L && amount >= 0L) {
                data.usage.put(entry.m_128342_("player"), new Usage(day, orders, amount));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schema", SCHEMA);
        root.m_128362_("world", worldKey);
        root.m_128356_("revision", revision);
        CompoundTag savedRules = new CompoundTag();
        savedRules.m_128405_("sellPercent", rules.sellPercent());
        savedRules.m_128356_("dailyOrderLimit", rules.dailyOrderLimit());
        savedRules.m_128356_("dailyAmountLimit", rules.dailyAmountLimit());
        savedRules.m_128405_("durationTicks", rules.durationTicks());
        savedRules.m_128405_("processingCostPercent", rules.processingCostPercent());
        savedRules.m_128379_("priceFluctuation", rules.priceFluctuation());
        savedRules.m_128379_("allItemsUnlocked", rules.allItemsUnlocked());
        root.m_128365_("rules", savedRules);

        ListTag entries = new ListTag();
        // One compound per player, in HashMap iteration order.
        usage.forEach((player, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", player);
            entry.m_128356_("day", value.day());
            entry.m_128356_("orders", value.orders());
            entry.m_128356_("amount", value.amount());
            entries.add(entry);
        });
        root.m_128365_("usage", entries);
        return root;
    }

    /**
     * A player's counters for a single day: orders placed and total amount traded.
     */
    public record Usage(long day, long orders, long amount) {
    }
}
