/*
 * Sends the trade catalog's buy prices to the client in chunks of up to 512 entries, each tagged
 * with the catalog revision. fits is the single validity rule: the constructor and encode both
 * call it, and decode checks the chunk shape first and then, through the constructor, the full
 * rule. fits estimates each chunk's encoded size so it stays under a fixed byte budget. An
 * invalidation message is a valid empty single chunk that carries only a revision.
 */
package dev.valnerio.network.packet;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.network.ClientPriceBridge;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/**
 * Chunked price projection of the trade catalog, with each chunk's encoded size bounded.
 */
public record PriceIndexS2C(long catalogRevision, int totalEntries, int chunkIndex, int chunkCount,
        List<Entry> entries) {

    public static final int MAX_ENTRIES_PER_CHUNK = 512;

    /**
     * A 256 KiB ceiling on a chunk's encoded size. fits enforces it before sending, and decode
     * enforces it while reading.
     */
    private static final int MAX_PAYLOAD_BYTES = 256 * 1024;
    private static final int MAX_ITEM_ID_CHARS = 256;
    /** Worst-case size of the varlong revision plus the four varint header fields. */
    private static final int HEADER_BUDGET = 30;
    /** Per-entry allowance for the string length prefix and the varlong price. */
    private static final int ENTRY_BUDGET = 15;

    public PriceIndexS2C {
        entries = List.copyOf(entries);
        // Running the same check as encode means an oversized or misshaped chunk cannot exist as a
        // value.
        if (!fits(catalogRevision, totalEntries, chunkIndex, chunkCount, entries)) {
            throw new IllegalArgumentException("Invalid Valnerio price index chunk");
        }
    }

    public static List<PriceIndexS2C> createChunks(TradeCatalog.Snapshot snapshot) {
        // Each entry's market price comes from the catalog entry's buy price.
        List<Entry> source = snapshot.entries().stream().map(Entry::from).toList();
        int chunks = chunksFor(source.size());
        List<PriceIndexS2C> result = new ArrayList<>(chunks);
        for (int index = 0; index < chunks; index++) {
            int from = index * MAX_ENTRIES_PER_CHUNK;
            // For 1100 entries this gives chunks 0 to 511, 512 to 1023 and 1024 to 1099, so the
            // last chunk holds 76 entries.
            int to = Math.min(source.size(), from + MAX_ENTRIES_PER_CHUNK);
            result.add(new PriceIndexS2C(snapshot.revision(), source.size(), index, chunks, source.subList(from, to)));
        }
        return List.copyOf(result);
    }

    public static PriceIndexS2C invalidation(long catalogRevision) {
        // Zero entries, index 0 and count 1 is the only shape validChunkShape accepts for an empty
        // catalog.
        return new PriceIndexS2C(catalogRevision, 0, 0, 1, List.of());
    }

    public static void encode(PriceIndexS2C packet, FriendlyByteBuf buffer) {
        // The check is repeated here so that a bad chunk fails as an encoder error.
        if (!fits(packet.catalogRevision, packet.totalEntries, packet.chunkIndex, packet.chunkCount,
                packet.entries)) {
            throw new EncoderException("Invalid Valnerio price index chunk");
        }
        buffer.m_130103_(packet.catalogRevision);
        buffer.m_130130_(packet.totalEntries);
        buffer.m_130130_(packet.chunkIndex);
        buffer.m_130130_(packet.chunkCount);
        buffer.m_130130_(packet.entries.size());
        for (Entry entry : packet.entries) {
            buffer.m_130072_(entry.itemId.toString(), MAX_ITEM_ID_CHARS);
            buffer.m_130103_(entry.marketPrice);
        }
    }

    public static PriceIndexS2C decode(FriendlyByteBuf buffer) {
        // The starting index lets the loop below measure how many bytes this chunk has used so
        // far.
        int startedAt = buffer.readerIndex();
        long revision = buffer.m_130258_();
        int total = buffer.m_130242_();
        int chunkIndex = buffer.m_130242_();
        int chunkCount = buffer.m_130242_();
        int entryCount = buffer.m_130242_();
        // The metadata is validated before any list is sized from entryCount.
        if (!validChunkShape(total, chunkIndex, chunkCount, entryCount)) {
            throw new DecoderException("Invalid Valnerio price index chunk metadata");
        }

        List<Entry> entries = new ArrayList<>(entryCount);
        Set<ResourceLocation> seen = new HashSet<>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            ResourceLocation itemId;
            String rawId = buffer.m_130136_(MAX_ITEM_ID_CHARS);
            try {
                // A malformed id string is reported as a decoder failure.
                itemId = new ResourceLocation(rawId);
            } catch (RuntimeException exception) {
                throw new DecoderException("Invalid item id in Valnerio price index", exception);
            }
            long price = buffer.m_130258_();
            if (price <= 0L) {
                throw new DecoderException("Invalid market price for " + itemId);
            }
            if (!seen.add(itemId)) {
                throw new DecoderException("Duplicate item in Valnerio price index chunk: " + itemId);
            }
            entries.add(new Entry(itemId, price));
            // The byte count is checked after every entry, so reading stops as soon as the budget
            // is passed rather than after the whole chunk.
            if (buffer.readerIndex() - startedAt > MAX_PAYLOAD_BYTES) {
                throw new DecoderException("Valnerio price index chunk exceeds its payload limit");
            }
        }
        // The constructor runs fits again on the decoded data.
        return new PriceIndexS2C(revision, total, chunkIndex, chunkCount, entries);
    }

    public static void handle(PriceIndexS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPriceBridge.receive(packet));
        context.setPacketHandled(true);
    }

    private static boolean fits(long revision, int totalEntries, int chunkIndex, int chunkCount,
            List<Entry> entries) {
        if (revision < 0L || !validChunkShape(totalEntries, chunkIndex, chunkCount, entries.size())) {
            return false;
        }
        // This is an estimate, not an exact size. For example, "minecraft:stone" is 15 UTF-8 bytes
        // plus 15 for ENTRY_BUDGET, so it counts as 30 bytes on top of the 30-byte header.
        long projectedBytes = HEADER_BUDGET;
        for (Entry entry : entries) {
            String encodedId = entry.itemId.toString();
            if (encodedId.length() > MAX_ITEM_ID_CHARS || entry.marketPrice <= 0L) {
                return false;
            }
            projectedBytes += encodedId.getBytes(StandardCharsets.UTF_8).length + ENTRY_BUDGET;
            if (projectedBytes > MAX_PAYLOAD_BYTES) return false;
        }
        return true;
    }

    private static boolean validChunkShape(int totalEntries, int chunkIndex, int chunkCount, int entryCount) {
        if (totalEntries < 0) return false;
        int expectedChunks = chunksFor(totalEntries);
        // chunkCount is not free: it must equal the count derived from totalEntries.
        if (chunkCount != expectedChunks || chunkIndex < 0 || chunkIndex >= chunkCount) return false;
        int expectedEntries = chunkIndex == chunkCount - 1
                ? totalEntries - chunkIndex * MAX_ENTRIES_PER_CHUNK
                : MAX_ENTRIES_PER_CHUNK;
        return entryCount == expectedEntries;
    }

    private static int chunksFor(int totalEntries) {
        return totalEntries == 0 ? 1 : 1 + (totalEntries - 1) / MAX_ENTRIES_PER_CHUNK;
    }

    public record Entry(ResourceLocation itemId, long marketPrice) {
        public Entry {
            // A price must be positive. decode rejects zero or negative prices with a clearer
            // error before this constructor is reached.
            if (itemId == null || marketPrice <= 0L) {
                throw new IllegalArgumentException("Price index entries require an item id and positive price");
            }
        }

        private static Entry from(TradeEntry entry) {
            return new Entry(entry.itemId(), entry.buyPrice());
        }
    }
}
