/*
 * Routes each client-bound trade packet type to one listener method. Catalog chunks first pass
 * through a shared assembler, so the listener only ever sees complete snapshots. install and clear
 * both reset the assembler, so chunks meant for one listener never complete into another's
 * snapshot.
 */
package dev.valnerio.network;

import dev.valnerio.network.packet.CatalogEntryDeltaS2C;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.network.packet.TradeReceiptS2C;
import dev.valnerio.network.packet.WalletStateS2C;
import dev.valnerio.network.packet.WalletTransferReceiptS2C;

import java.util.Objects;

/** Forwards trade packets to the installed client listener, assembling catalog snapshots from their chunks. */
public final class ClientTradeBridge {
    private static final Listener NOOP = new Listener() {};
    private static volatile Listener listener = NOOP;
    private static final CatalogSnapshotAssembler ASSEMBLER = new CatalogSnapshotAssembler();

    private ClientTradeBridge() {}

    public static void install(Listener next) {
        ASSEMBLER.reset();
        listener = Objects.requireNonNull(next, "listener");
    }

    /**
     * Clears only when the caller is still the installed listener, compared by identity, so a
     * listener that is closing cannot remove one installed after it.
     */
    public static void clear(Listener expected) {
        if (listener == expected) {
            listener = NOOP;
            ASSEMBLER.reset();
        }
    }

    public static void receive(CatalogSnapshotS2C chunk) {
        // Chunks keep assembling while the no-op listener is installed, and a snapshot completed
        // then is discarded.
        ASSEMBLER.accept(chunk).ifPresent(snapshot -> listener.onCatalog(snapshot));
    }

    public static void receive(CatalogEntryDeltaS2C delta) {
        listener.onCatalogEntry(delta);
    }

    public static void receive(TradeReceiptS2C receipt) {
        listener.onReceipt(receipt);
    }

    public static void receive(WalletStateS2C state) {
        listener.onWalletState(state);
    }

    public static void receive(WalletTransferReceiptS2C receipt) {
        listener.onWalletTransfer(receipt);
    }

    public static void receive(MarketStateS2C state) {
        listener.onMarketState(state);
    }

    /**
     * Every method does nothing by default, so a listener overrides only the packets it needs.
     */
    public interface Listener {
        default void onMarketState(MarketStateS2C state) {}

        default void onCatalog(CatalogSnapshot snapshot) {}

        default void onCatalogEntry(CatalogEntryDeltaS2C delta) {}

        default void onReceipt(TradeReceiptS2C receipt) {}

        default void onWalletState(WalletStateS2C state) {}

        default void onWalletTransfer(WalletTransferReceiptS2C receipt) {}
    }
}
