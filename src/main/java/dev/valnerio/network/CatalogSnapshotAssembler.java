/*
 * Rebuilds a catalog snapshot from numbered chunks that arrive one at a time. Chunk 0 opens a
 * Pending record holding the header fields. Each later chunk must repeat that header and arrive in
 * order, and the last chunk yields a snapshot only if the entry count matches.
 */
package dev.valnerio.network;

import dev.valnerio.network.packet.CatalogSnapshotS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class CatalogSnapshotAssembler {
    private Pending pending;

    public Optional<CatalogSnapshot> accept(CatalogSnapshotS2C chunk) {
        // Chunk 0 always starts over and drops any partial transfer, so a resent snapshot replaces
        // a stalled one.
        if (chunk.chunkIndex() == 0) {
            pending = new Pending(chunk);
        } else if (pending == null || !pending.matches(chunk)) {
            // A chunk carrying a different header is ignored and leaves the pending transfer
            // untouched.
            return Optional.empty();
        }
        // An out-of-order chunk is dropped without a reset: with chunkCount 3, if chunk 2 arrives
        // before 1, chunk 2 must come again after chunk 1, or a new chunk 0 must restart the
        // transfer.
        if (chunk.chunkIndex() != pending.nextChunkIndex) {
            return Optional.empty();
        }
        pending.entries.addAll(chunk.entries());
        pending.nextChunkIndex++;
        if (pending.nextChunkIndex != pending.chunkCount) {
            return Optional.empty();
        }
        // A count mismatch discards the whole transfer instead of returning a partial catalog.
        if (pending.entries.size() != pending.totalEntries) {
            pending = null;
            return Optional.empty();
        }
        CatalogSnapshot complete = pending.complete();
        pending = null;
        return Optional.of(complete);
    }

    public void reset() {
        pending = null;
    }

    private static final class Pending {
        private final int containerId;
        private final long nonce;
        /**
         * Compared in matches but not copied into the snapshot, so it only keeps chunks of
         * separate transfers apart.
         */
        private final long transferId;
        private final long catalogRevision;
        private final long balance;
        private final long accountRevision;
        private final int totalEntries;
        private final int chunkCount;
        private final List<CatalogSnapshotS2C.EntryView> entries = new ArrayList<>();
        private int nextChunkIndex;

        private Pending(CatalogSnapshotS2C first) {
            this.containerId = first.containerId();
            this.nonce = first.nonce();
            this.transferId = first.transferId();
            this.catalogRevision = first.catalogRevision();
            this.balance = first.balance();
            this.accountRevision = first.accountRevision();
            this.totalEntries = first.totalEntries();
            this.chunkCount = first.chunkCount();
        }

        private boolean matches(CatalogSnapshotS2C chunk) {
            return containerId == chunk.containerId()
                    && nonce == chunk.nonce()
                    && transferId == chunk.transferId()
                    && catalogRevision == chunk.catalogRevision()
                    && balance == chunk.balance()
                    && accountRevision == chunk.accountRevision()
                    && totalEntries == chunk.totalEntries()
                    && chunkCount == chunk.chunkCount();
        }

        private CatalogSnapshot complete() {
            return new CatalogSnapshot(
                    containerId, nonce, catalogRevision, balance, accountRevision, entries);
        }
    }
}
