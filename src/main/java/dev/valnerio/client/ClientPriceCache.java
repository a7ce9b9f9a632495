/*
 * Assembles chunked price-index packets into an immutable item-to-price snapshot and publishes it
 * atomically, so find and revision see either the previous complete snapshot or the new one, never
 * a partial one. The synchronized receive keeps the in-progress Pending between calls. Chunks must
 * arrive in order starting at index 0, and an out-of-order or mismatched chunk is dropped. clear
 * drops both the published snapshot and any partial assembly.
 */
package dev.valnerio.client;

import dev.valnerio.network.packet.PriceIndexS2C;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;

/** Atomic client-side item-id price snapshot, complete only after every chunk arrives. */
public final class ClientPriceCache {
    private static final Snapshot EMPTY = new Snapshot(0, Map.of());
    private static final AtomicReference<Snapshot> CURRENT = new AtomicReference<>(EMPTY);
    private static Pending pending;

    private ClientPriceCache() {
    }

    public static synchronized void receive(PriceIndexS2C index) {
        Snapshot previous = CURRENT.get();
        // Only packets older than the published revision are ignored; an equal revision is
        // accepted, so the same revision can be sent again and replace the snapshot.
        if (index.catalogRevision() < previous.revision()) {
            return;
        }
        // A chunk 0 always discards any partial assembly and starts a new one, even for the same
        // revision.
        if (index.chunkIndex() == 0) {
            pending = new Pending(index);
        } else if (pending == null || !pending.matches(index) || index.chunkIndex() != pending.nextChunkIndex) {
            return;
        }
        pending.entries.addAll(index.entries());
        pending.nextChunkIndex++;
        // Example: with chunkCount 3, chunks 0, 1 and 2 raise nextChunkIndex to 3, and only then
        // does the code build the snapshot.
        if (pending.nextChunkIndex != pending.chunkCount) {
            return;
        }
        // A total that disagrees with the header abandons the whole assembly and keeps the old
        // snapshot; duplicate ids still count toward this size.
        if (pending.entries.size() != pending.totalEntries) {
            pending = null;
            return;
        }
        Map<ResourceLocation, Long> prices = new LinkedHashMap<>();
        for (PriceIndexS2C.Entry entry : pending.entries) {
            // If an item id repeats, the later entry's price wins.
            prices.put(entry.itemId(), entry.marketPrice());
        }
        CURRENT.set(new Snapshot(index.catalogRevision(), Map.copyOf(prices)));
        pending = null;
    }

    public static OptionalLong find(ResourceLocation itemId) {
        // A lock-free read of the current snapshot; an unknown item gives an empty result.
        Long price = CURRENT.get().prices().get(itemId);
        return price == null ? OptionalLong.empty() : OptionalLong.of(price);
    }

    public static long revision() {
        return CURRENT.get().revision();
    }

    public static synchronized void clear() {
        CURRENT.set(EMPTY);
        pending = null;
    }

    private record Snapshot(long revision, Map<ResourceLocation, Long> prices) {
    }

    private static final class Pending {
        private final long revision;
        private final int totalEntries;
        private final int chunkCount;
        private final List<PriceIndexS2C.Entry> entries = new ArrayList<>();
        /**
         * The index the next accepted chunk must carry; it also counts chunks received so far.
         */
        private int nextChunkIndex;

        private Pending(PriceIndexS2C first) {
            this.revision = first.catalogRevision();
            this.totalEntries = first.totalEntries();
            this.chunkCount = first.chunkCount();
        }

        private boolean matches(PriceIndexS2C chunk) {
            return revision == chunk.catalogRevision()
                    && totalEntries == chunk.totalEntries()
                    && chunkCount == chunk.chunkCount();
        }
    }
}
