/*
 * Holds one reassembled catalog snapshot; List.copyOf makes entries an unmodifiable copy and
 * throws on a null list or element.
 */
package dev.valnerio.network;

import dev.valnerio.network.packet.CatalogSnapshotS2C;

import java.util.List;

public record CatalogSnapshot(
        int containerId,
        long nonce,
        long catalogRevision,
        long balance,
        long accountRevision,
        List<CatalogSnapshotS2C.EntryView> entries
) {
    public CatalogSnapshot {
        entries = List.copyOf(entries);
    }
}
