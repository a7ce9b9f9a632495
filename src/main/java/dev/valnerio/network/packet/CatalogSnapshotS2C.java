/*
 * Transfers the whole catalog, as priced entries joined with the player's per-item stats, from
 * server to client in chunks of at most MAX_ENTRIES_PER_CHUNK entries. createChunks builds the
 * entry list once and slices it. Every chunk carries the same transfer id, catalog revision,
 * balance, account revision and total, so the chunks of one transfer can be grouped. Both the
 * compact constructor and decode call validateChunk, so chunk count, index and size must agree
 * with the total before a packet exists.
 */
package dev.valnerio.network.packet;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.ClientTradeBridge;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CatalogSnapshotS2C(int containerId, long nonce, long transferId, long catalogRevision,
        long balance, long accountRevision, int totalEntries, int chunkIndex, int chunkCount,
        List<CatalogSnapshotS2C.EntryView> entries) {
    /**
     * Size limit for one chunk; chunksFor and validateChunk both require every chunk except the
     * last to hold exactly this many entries.
     */
    public static final int MAX_ENTRIES_PER_CHUNK = 512;

    public CatalogSnapshotS2C {
        // Copying first keeps the record from holding the caller's list, including the subList
        // views made in createChunks, and rejects null elements.
        entries = List.copyOf(entries);
        validateChunk(totalEntries, chunkIndex, chunkCount, entries.size());
    }

    public static List<CatalogSnapshotS2C> createChunks(ServerPlayer player, TradeMenu menu, long transferId) {
        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        CreditLedger.AccountView account = ledger.view(player.m_20148_());
        boolean allItemsUnlocked = MarketRulesData.get(player.f_8924_).rules().allItemsUnlocked();
        // Catalog entries with no commodity view for this player are dropped, so the total counts
        // the entries actually sent, not the catalog size.
        List<EntryView> views = catalog.entries().stream()
                .flatMap(entry -> ledger.commodityView(player.m_20148_(), entry.itemId(), allItemsUnlocked)
                        .map(stats -> EntryView.from(entry, stats)).stream())
                .toList();
        // An empty list still gives one chunk with zero entries, so a transfer always consists of
        // at least one packet.
        int chunkCount = chunksFor(views.size());
        List<CatalogSnapshotS2C> chunks = new ArrayList<>(chunkCount);
        for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
            // Example: 1,100 views give 3 chunks covering indexes 0..511, 512..1023 and
            // 1024..1099, and the last chunk holds 76.
            int start = chunkIndex * MAX_ENTRIES_PER_CHUNK;
            int end = Math.min(views.size(), start + MAX_ENTRIES_PER_CHUNK);
            chunks.add(new CatalogSnapshotS2C(menu.f_38840_, menu.nonce(), transferId,
                    catalog.revision(), account.balance(), account.revision(), views.size(),
                    chunkIndex, chunkCount, views.subList(start, end)));
        }
        return List.copyOf(chunks);
    }

    public static void encode(CatalogSnapshotS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.writeLong(message.transferId);
        buffer.m_130103_(message.catalogRevision);
        buffer.m_130103_(message.balance);
        buffer.m_130103_(message.accountRevision);
        buffer.m_130130_(message.totalEntries);
        buffer.m_130130_(message.chunkIndex);
        buffer.m_130130_(message.chunkCount);
        buffer.m_130130_(message.entries.size());
        for (EntryView entry : message.entries) {
            writeEntry(buffer, entry);
        }
    }

    public static CatalogSnapshotS2C decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        long nonce = buffer.readLong();
        long transferId = buffer.readLong();
        long catalogRevision = buffer.m_130258_();
        long balance = buffer.m_130258_();
        long accountRevision = buffer.m_130258_();
        int totalEntries = buffer.m_130242_();
        int chunkIndex = buffer.m_130242_();
        int chunkCount = buffer.m_130242_();
        // The metadata is validated before any entry is read, so a bad count fails without
        // allocating or reading that many entries.
        int count = buffer.m_130242_();
        validateChunk(totalEntries, chunkIndex, chunkCount, count);
        List<EntryView> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            entries.add(readEntry(buffer));
        }
        return new CatalogSnapshotS2C(containerId, nonce, transferId, catalogRevision, balance,
                accountRevision, totalEntries, chunkIndex, chunkCount, entries);
    }

    public static void handle(CatalogSnapshotS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientTradeBridge.receive(message));
        context.setPacketHandled(true);
    }

    static void writeEntry(FriendlyByteBuf buffer, EntryView entry) {
        buffer.m_130085_(entry.itemId);
        buffer.m_130103_(entry.buyPrice);
        buffer.m_130103_(entry.sellPrice);
        buffer.m_130103_(entry.addedOrder);
        buffer.m_130103_(entry.tradeCount);
    }

    static EntryView readEntry(FriendlyByteBuf buffer) {
        return new EntryView(buffer.m_130281_(), buffer.m_130258_(), buffer.m_130258_(),
                buffer.m_130258_(), buffer.m_130258_());
    }

    static int chunksFor(int totalEntries) {
        if (totalEntries < 0) {
            throw new DecoderException("Negative Valnerio catalog size");
        }
        // Ceiling division written as 1 + (n - 1) / 512 so it cannot overflow on large totals. For
        // example, 512 gives 1 chunk, 513 gives 2, and 0 is forced to 1.
        return totalEntries == 0 ? 1 : 1 + (totalEntries - 1) / MAX_ENTRIES_PER_CHUNK;
    }

    private static void validateChunk(int totalEntries, int chunkIndex, int chunkCount, int entriesInChunk) {
        int expectedChunks = chunksFor(totalEntries);
        if (chunkCount != expectedChunks || chunkIndex < 0 || chunkIndex >= chunkCount) {
            throw new DecoderException("Invalid Valnerio catalog chunk metadata");
        }
        // Every chunk but the last must be full, and the last holds the remainder. For example, a
        // total of 1,100 in 3 chunks expects 76 entries in chunk 2, and a total of 0 expects 0.
        int expectedEntries = chunkIndex == chunkCount - 1
                ? totalEntries - chunkIndex * MAX_ENTRIES_PER_CHUNK : MAX_ENTRIES_PER_CHUNK;
        if (entriesInChunk != expectedEntries || entriesInChunk < 0
                || entriesInChunk > MAX_ENTRIES_PER_CHUNK) {
            throw new DecoderException("Invalid Valnerio catalog chunk size " + entriesInChunk);
        }
    }

    public record EntryView(ResourceLocation itemId, long buyPrice, long sellPrice, long addedOrder,
            long tradeCount) {
        /**
         * Joins the catalog's buy and sell prices with the player's ledger stats (added order,
         * trade count) into the value sent over the wire.
         */
        static EntryView from(TradeEntry entry, CreditLedger.CommodityView stats) {
            return new EntryView(entry.itemId(), entry.buyPrice(), entry.sellPrice(),
                    stats.addedOrder(), stats.tradeCount());
        }
    }
}
