/*
 * Moves a server-side map of per-item personal market pressures to the client in fixed-size
 * chunks. Every chunk repeats the same clock, revision, enabled flag and sell percent, and carries
 * its own slice of entries. createChunks builds the chunks and encode writes them. decode reads
 * the fields back in the same order and rebuilds the record, so the compact constructor enforces
 * the chunk shape on the sending and receiving sides alike. handle queues each received chunk for
 * ClientPersonalMarketBridge.
 */
package dev.valnerio.network.packet;

import dev.valnerio.network.ClientPersonalMarketBridge;
import dev.valnerio.pricing.market.PersonalMarketData;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record PersonalMarketS2C(
        long clock,
        long revision,
        boolean enabled,
        int sellPercent,
        int totalEntries,
        int chunkIndex,
        List<Entry> entries) {

    /**
     * Entries per chunk. decode also uses it as the cap on a chunk's declared size.
     */
    public static final int CHUNK_SIZE = 512;

    public PersonalMarketS2C {
        // Copying first keeps the record immutable, and the size check below then runs on that
        // copy.
        entries = List.copyOf(entries);
        int chunks = chunksFor(totalEntries);
        // Every chunk except the last must be full, and the last holds the remainder. For example,
        // 1000 entries give two chunks: index 0 holds 512 and index 1 holds 488. Zero entries
        // still give one chunk, index 0, that expects 0 entries.
        int expected = chunkIndex == chunks - 1 ? totalEntries - chunkIndex * CHUNK_SIZE : CHUNK_SIZE;
        if (clock < 0L || revision < 0L || sellPercent < 0 || sellPercent > 100
                || totalEntries < 0 || totalEntries > 1000000
                || chunkIndex < 0 || chunkIndex >= chunks || entries.size() != expected) {
            throw new IllegalArgumentException("Invalid personal market chunk");
        }
        Set<ResourceLocation> ids = new HashSet<>();
        for (Entry entry : entries) {
            // A pressure cannot be stamped later than the chunk's clock, and an item may appear
            // only once in a chunk. Repeats across different chunks are not checked here.
            if (entry.pressure().tick() > clock || !ids.add(entry.item())) {
                throw new IllegalArgumentException("Invalid or duplicate personal pressure");
            }
        }
    }

    public int chunkCount() {
        return chunksFor(totalEntries);
    }

    private static int chunksFor(int entries) {
        // Ceiling division with a floor of one chunk: 0 gives 1, 512 gives 1 and 513 gives 2.
        return entries == 0 ? 1 : 1 + (entries - 1) / CHUNK_SIZE;
    }

    public static List<PersonalMarketS2C> createChunks(
            long clock, long revision, boolean enabled, int sellPercent, Map<ResourceLocation, PersonalMarketData.Pressure> data) {
        // Entry order, and so which items land in which chunk, follows the iteration order of the
        // map passed in.
        List<Entry> entries = data.entrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getValue())).toList();
        List<PersonalMarketS2C> chunks = new ArrayList<>();
        for (int index = 0; index < chunksFor(entries.size()); index++) {
            // The subList views are copied by the constructor, so the chunks do not depend on the
            // entries list.
            chunks.add(new PersonalMarketS2C(clock, revision, enabled, sellPercent, entries.size(), index,
                    entries.subList(index * CHUNK_SIZE, Math.min(entries.size(), (index + 1) * CHUNK_SIZE))));
        }
        return List.copyOf(chunks);
    }

    /**
     * The write order here must match the read order in decode exactly. The 256 and 64 character
     * limits are the same ones decode reads with.
     */
    public static void encode(PersonalMarketS2C message, FriendlyByteBuf buffer) {
        buffer.m_130103_(message.clock);
        buffer.m_130103_(message.revision);
        buffer.writeBoolean(message.enabled);
        buffer.m_130130_(message.sellPercent);
        buffer.m_130130_(message.totalEntries);
        buffer.m_130130_(message.chunkIndex);
        buffer.m_130130_(message.entries.size());
        for (Entry entry : message.entries) {
            buffer.m_130072_(entry.item().toString(), 256);
            // The pressure travels as plain decimal text, and decode turns it back into a value
            // with PersonalMarketData.parsePressure.
            buffer.m_130072_(entry.pressure().value().toPlainString(), 64);
            buffer.m_130103_(entry.pressure().tick());
        }
    }

    public static PersonalMarketS2C decode(FriendlyByteBuf buffer) {
        try {
            long clock = buffer.m_130258_();
            long revision = buffer.m_130258_();
            boolean enabled = buffer.readBoolean();
            int sellPercent = buffer.m_130242_();
            int total = buffer.m_130242_();
            int chunk = buffer.m_130242_();
            int size = buffer.m_130242_();
            // The size is checked before the list is allocated, so a bad count from the wire
            // cannot force a large allocation.
            if (size < 0 || size > CHUNK_SIZE) {
                throw new IllegalArgumentException("Invalid chunk size");
            }
            List<Entry> entries = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                entries.add(new Entry(new ResourceLocation(buffer.m_130136_(256)),
                        new PersonalMarketData.Pressure(
                                PersonalMarketData.parsePressure(buffer.m_130136_(64)), buffer.m_130258_())));
            }
            return new PersonalMarketS2C(clock, revision, enabled, sellPercent, total, chunk, entries);
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid Valnerio personal market projection", exception);
        }
    }

    public static void handle(PersonalMarketS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The bridge call runs later on the game thread, while the packet is marked handled at
        // once.
        context.enqueueWork(() -> ClientPersonalMarketBridge.receive(message));
        context.setPacketHandled(true);
    }

    public record Entry(ResourceLocation item, PersonalMarketData.Pressure pressure) {
        public Entry {
            // The 256 character limit matches the string cap that encode and decode use for item
            // ids.
            if (item == null || pressure == null || item.toString().length() > 256) {
                throw new IllegalArgumentException("Invalid personal market entry");
            }
        }
    }
}
