/*
 * Sends the client one updated catalog entry plus the player's current balance and account
 * revision. It is tagged with the menu's container id, nonce and catalog revision so it can be
 * matched to an open screen. create builds it on the server from the current catalog snapshot and
 * the player's ledger. The client handler hands it to ClientTradeBridge on the main thread. The
 * entry's wire format is shared with CatalogSnapshotS2C through writeEntry and readEntry.
 */
package dev.valnerio.network.packet;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.ClientTradeBridge;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CatalogEntryDeltaS2C(int containerId, long nonce, long catalogRevision, long balance,
        long accountRevision, CatalogSnapshotS2C.EntryView entry) {
    public static Optional<CatalogEntryDeltaS2C> create(ServerPlayer player, TradeMenu menu, ResourceLocation itemId) {
        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        boolean allItemsUnlocked = MarketRulesData.get(player.f_8924_).rules().allItemsUnlocked();
        // Empty is returned when the item is not in the catalog or the ledger gives no commodity
        // view for it under the current unlock rule. Only when both exist is the account read and
        // the packet built.
        return catalog.find(itemId)
                .flatMap(entry -> ledger.commodityView(player.m_20148_(), itemId, allItemsUnlocked)
                        .map(stats -> {
                            CreditLedger.AccountView account = ledger.view(player.m_20148_());
                            return new CatalogEntryDeltaS2C(menu.f_38840_, menu.nonce(), catalog.revision(),
                                    account.balance(), account.revision(), CatalogSnapshotS2C.EntryView.from(entry, stats));
                        }));
    }

    public static void encode(CatalogEntryDeltaS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.m_130103_(message.catalogRevision);
        buffer.m_130103_(message.balance);
        buffer.m_130103_(message.accountRevision);
        CatalogSnapshotS2C.writeEntry(buffer, message.entry);
    }

    public static CatalogEntryDeltaS2C decode(FriendlyByteBuf buffer) {
        return new CatalogEntryDeltaS2C(buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(),
                buffer.m_130258_(), buffer.m_130258_(), CatalogSnapshotS2C.readEntry(buffer));
    }

    public static void handle(CatalogEntryDeltaS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientTradeBridge.receive(message));
        context.setPacketHandled(true);
    }
}
