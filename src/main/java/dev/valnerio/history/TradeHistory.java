/*
 * Routes completed item trades into a per-server TradeHistoryStore and reads pages of them back.
 * record builds one single-stack TradeHistoryEntry, and recordBatch builds one batch entry from
 * parallel stack and subtotal lists, or hands a single stack to record. Stores are created lazily
 * per server and cached in a WeakHashMap keyed by the server. Each entry point throws internally
 * unless server.m_18695_() is true. Most failures are absorbed: writes become an incomplete mark
 * for the actor, and reads return an empty page flagged incomplete.
 */
package dev.valnerio.history;

import com.mojang.logging.LogUtils;

import dev.valnerio.ledger.WalletId;
import dev.valnerio.service.TradeKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** Server-bound coordinator for completed item-trade journals. */
public final class TradeHistory {
    /**
     * Weak keys let a store be dropped once its server object is no longer referenced elsewhere.
     */
    private static final Map<MinecraftServer, TradeHistoryStore> STORES = new WeakHashMap<>();

    private TradeHistory() {}

    /**
     * Builds the store under m_129843_(LevelResource.f_78182_)/data/valnerio/trade_history the
     * first time a server is seen and reuses it afterwards, so the store's in-memory incomplete
     * flags last as long as the cached entry.
     */
    private static TradeHistoryStore store(MinecraftServer server) {
        return STORES.computeIfAbsent(server, key -> new TradeHistoryStore(key
                .m_129843_(LevelResource.f_78182_).resolve("data").resolve("valnerio")
                .resolve("trade_history")));
    }

    /**
     * The entry constructor rejects a unitPrice that is not total / count, so callers must pass
     * matching values. That rejection, the thread check and store failures all end in
     * markIncomplete for the actor instead of an exception.
     */
    public static void record(
            MinecraftServer server, UUID actor, WalletId wallet, TradeKind kind,
            TradeHistoryEntry.Source source,
            ItemStack stack, int count, long unitPrice, long total, long balanceAfter) {
        try {
            if (!server.m_18695_()) throw new IllegalStateException("Item history requires the server thread");
            // Only the item id and NBT text are taken from the specimen; the traded quantity comes
            // from the count argument.
            ItemStack specimen = stack.m_255036_(1);
            // World time is clamped to zero because the entry constructor rejects negative values.
            TradeHistoryEntry entry = new TradeHistoryEntry(UUID.randomUUID(), System
                    .currentTimeMillis(), Math.max(0L, server.m_129783_().m_46468_()), actor,
                    kind, source, BuiltInRegistries.f_257033_.m_7981_(specimen
                    .m_41720_()).toString(), specimen.m_41739_(new CompoundTag()).toString(),
                    count, unitPrice, total, wallet, balanceAfter);
            store(server).append(entry);
        } catch (RuntimeException failure) {
            try {
                // If marking the actor incomplete also fails, the original failure is only logged
                // and then swallowed.
                store(server).markIncomplete(actor, failure);
            } catch (RuntimeException unavailable) {
                LogUtils.getLogger().error(
                        "Completed item trade could not be recorded for {}", actor, failure);
            }
        }
    }

    /** Records a multi-stack sell as one journal entry; a single stack is recorded as a plain trade. */
    public static void recordBatch(
            MinecraftServer server, UUID actor, WalletId wallet,
            TradeHistoryEntry.Source source, List<ItemStack> stacks,
            List<Long> subtotals, long total,
            long balanceAfter) {
        // A batch needs at least two items, so a single stack goes through record with unit price
        // total / count. For example, 64 items sold for 200 give 3 by integer division, which is
        // exactly what the entry constructor checks. Subtotals are ignored on this path.
        if (stacks.size() == 1) {
            ItemStack stack = stacks.get(0);
            record(server, actor, wallet, TradeKind.SELL, source,
                    stack, stack.m_41613_(), total / stack.m_41613_(), total,
                    balanceAfter);
            return;
        }
        try {
            if (!server.m_18695_()) throw new IllegalStateException("Item history requires the server thread");
            ArrayList<TradeHistoryEntry.Item> items = new ArrayList<>();
            // stacks and subtotals are parallel lists: each index pairs a stack with its subtotal.
            // A shorter subtotals list throws here and is treated as a recording failure.
            for (int index = 0; index < stacks.size(); index++) {
                ItemStack stack = stacks.get(index);
                items.add(new TradeHistoryEntry.Item(
                        BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(),
                        stack.m_255036_(1).m_41739_(new CompoundTag()).toString(),
                        stack.m_41613_(), subtotals.get(index)));
            }
            // The summary fields reuse the first item's id and NBT, sum all counts and set
            // unitPrice to 0, as the batch rules require. An empty stacks list throws at get(0)
            // and is caught like any other failure.
            TradeHistoryEntry.Item first = items.get(0);
            store(server).append(new TradeHistoryEntry(UUID.randomUUID(), System
                    .currentTimeMillis(), Math.max(0L, server.m_129783_().m_46468_()), actor,
                    TradeKind.SELL, source, first.itemId(), first.itemNbt(),
                    items.stream().mapToInt(TradeHistoryEntry.Item::count).sum(), 0L, total,
                    wallet, balanceAfter, items));
        } catch (RuntimeException failure) {
            try {
                store(server).markIncomplete(actor, failure);
            } catch (RuntimeException unavailable) {
                LogUtils.getLogger().error(
                        "Completed batch could not be recorded for {}", actor, failure);
            }
        }
    }

    /**
     * Returns one page of the actor's history, newest first. On failure the page is empty, has no
     * next cursor and is flagged incomplete.
     */
    public static TradeHistoryStore.Page page(
            MinecraftServer server, UUID actor, TradeHistoryStore.Cursor before, int limit) {
        try {
            if (!server.m_18695_()) throw new IllegalStateException("Item history requires the server thread");
            return store(server).page(actor, before, limit);
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn(
                    "Item trade history is unavailable for {}", actor, failure);
            return new TradeHistoryStore.Page(List.of(), null, true);
        }
    }
}
