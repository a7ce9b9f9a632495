/*
 * Keeps the trade catalog as two layers behind atomic references: an anchor set (fixed entries,
 * manual overrides, bans) stamped with a generation, and a published snapshot stamped with a
 * revision and the generation it came from. Writers synchronize on the class, and each anchor
 * install draws a fresh generation. publish accepts derived entries only while that generation is
 * still installed, so a rebuild that raced a newer install is dropped. Readers use lock-free
 * getters, and a separate base-anchor map sits alongside without touching generations.
 */
package dev.valnerio.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Immutable published catalog plus synchronized, grouped anchor mutations. */
public final class TradeCatalog {
    /**
     * Generations and revisions use separate counters, both advanced only through next(), so
     * neither ever yields 0, the value the empty states use.
     */
    private static final AtomicLong NEXT_REVISION = new AtomicLong();
    private static final AtomicLong NEXT_ANCHOR_GENERATION = new AtomicLong();
    private static final AtomicReference<Snapshot> CURRENT =
            new AtomicReference<>(Snapshot.empty());
    private static final AtomicReference<AnchorSet> ANCHORS =
            new AtomicReference<>(AnchorSet.empty());
    private static final AtomicReference<Map<ResourceLocation, TradeEntry>> BASE_ANCHORS =
            new AtomicReference<>(Map.of());

    private TradeCatalog() {}

    public static Snapshot snapshot() {
        return CURRENT.get();
    }

    /**
     * Counters are not reset, so a generation captured by a rebuild before this call never equals
     * the empty set's 0, and its later publish is refused.
     */
    static synchronized void reset() {
        CURRENT.set(Snapshot.empty());
        ANCHORS.set(AnchorSet.empty());
        BASE_ANCHORS.set(Map.of());
    }

    /** Publishes the ordered base-anchor layer; it never affects the fixed-anchor set. */
    static synchronized void installBaseAnchors(
            Map<ResourceLocation, TradeEntry> parsed) {
        // No generation is drawn here, so a rebuild already in progress can still publish after
        // the base anchors change.
        BASE_ANCHORS.set(immutableOrderedEntries(parsed));
    }

    static Map<ResourceLocation, TradeEntry> baseAnchors() {
        return BASE_ANCHORS.get();
    }

    /** Replaces the complete synchronized anchor set under one new generation. */
    static synchronized AnchorSet installAnchors(
            Map<ResourceLocation, TradeEntry> parsed) {
        return installAnchors(parsed, Set.of(), Set.of());
    }

    /** Installs custom anchors with explicit manual overrides and bans. */
    static synchronized AnchorSet installAnchors(
            Map<ResourceLocation, TradeEntry> parsed,
            Set<ResourceLocation> manualItemIds,
            Set<ResourceLocation> bannedItemIds) {
        // A new generation makes any rebuild holding the previous one stale; its publish call will
        // now return empty.
        long generation = next(NEXT_ANCHOR_GENERATION);
        AnchorSet anchors = new AnchorSet(generation, parsed, manualItemIds, bannedItemIds);
        ANCHORS.set(anchors);
        return anchors;
    }

    /**
     * Installs the next fixed-anchor generation and publishes the corresponding
     * derived snapshot under the same lock.
     */
    static synchronized Snapshot replaceAnchorsAndPublish(
            Map<ResourceLocation, TradeEntry> fixedEntries,
            Set<ResourceLocation> manualItemIds,
            Set<ResourceLocation> bannedItemIds,
            Map<ResourceLocation, TradeEntry> publishedEntries) {
        long generation = next(NEXT_ANCHOR_GENERATION);
        AnchorSet anchors = new AnchorSet(
                generation,
                fixedEntries,
                manualItemIds,
                bannedItemIds
        );
        // The snapshot carries the new anchor set's generation, so a later publish against this
        // generation is accepted.
        Snapshot snapshot = new Snapshot(
                next(NEXT_REVISION),
                generation,
                orderedEntries(publishedEntries)
        );
        // Anchors are set before the snapshot, so a reader outside the lock may briefly see the
        // new anchor set with the previous snapshot.
        ANCHORS.set(anchors);
        CURRENT.set(snapshot);
        return snapshot;
    }

    static AnchorSet anchors() {
        return ANCHORS.get();
    }

    /**
     * Reads the current anchor set without the lock; the set is unmodifiable, so the answer comes
     * from one whole generation.
     */
    public static boolean isBanned(ResourceLocation itemId) {
        return ANCHORS.get().bannedItemIds().contains(itemId);
    }

    public static boolean isManualOverride(ResourceLocation itemId) {
        return ANCHORS.get().manualItemIds().contains(itemId);
    }

    /** True only for base anchors, not every fixed anchor. */
    public static boolean isBaseAnchor(ResourceLocation itemId) {
        return BASE_ANCHORS.get().containsKey(itemId);
    }

    public static boolean isFixedAnchor(ResourceLocation itemId) {
        return ANCHORS.get().entries().containsKey(itemId);
    }

    /**
     * Publishes derived quotes only if the anchor set observed by rebuild is still
     * current.
     */
    static synchronized Optional<Snapshot> publish(long expectedAnchorGeneration,
                                                   Map<ResourceLocation, TradeEntry> entries) {
        // Example: a rebuild reads anchors() at generation 5, then installAnchors moves it to 6;
        // publish(5, ...) returns empty and CURRENT keeps the old snapshot. The check and the set
        // hold the same lock as every install, so no install can slip between them.
        if (ANCHORS.get().generation() != expectedAnchorGeneration) {
            return Optional.empty();
        }
        long revision = next(NEXT_REVISION);
        Snapshot snapshot = new Snapshot(revision, expectedAnchorGeneration,
                orderedEntries(entries));
        CURRENT.set(snapshot);
        return Optional.of(snapshot);
    }

    private static List<TradeEntry> orderedEntries(
            Map<ResourceLocation, TradeEntry> entries) {
        List<TradeEntry> ordered = new ArrayList<>(entries.values());
        // Sorting by each itemId's text makes the published order independent of map iteration
        // order; the list stays mutable until Snapshot copies it.
        ordered.sort(Comparator.comparing(entry -> entry.itemId().toString()));
        return ordered;
    }

    private static Map<ResourceLocation, TradeEntry> immutableOrderedEntries(
            Map<ResourceLocation, TradeEntry> source) {
        // Keep insertion in key-sorted order instead of Map.copyOf().
        Map<ResourceLocation, TradeEntry> ordered = new LinkedHashMap<>();
        // Keys are ordered by their string form, and the unmodifiable view wraps a map no other
        // code holds, so its contents stay fixed.
        source.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(
                        Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
        return Collections.unmodifiableMap(ordered);
    }

    private static long next(AtomicLong counter) {
        // From 0 the first value is 1, and at Long.MAX_VALUE it wraps to 1 instead of overflowing,
        // keeping 0 reserved for the empty states.
        return counter.updateAndGet(current ->
                current == Long.MAX_VALUE ? 1L : current + 1L);
    }

    /**
     * Immutable anchor input for one generation.
     */
    static final class AnchorSet {
        private final long generation;
        private final Map<ResourceLocation, TradeEntry> entries;
        private final Set<ResourceLocation> manualItemIds;
        private final Set<ResourceLocation> bannedItemIds;

        /**
         * All three inputs are copied into sorted unmodifiable collections, so later changes to
         * the caller's map or sets do not reach an installed generation.
         */
        private AnchorSet(long generation, Map<ResourceLocation, TradeEntry> source,
                   Set<ResourceLocation> manualItemIds, Set<ResourceLocation> bannedItemIds) {
            this.generation = generation;
            this.entries = immutableOrderedEntries(source);
            this.manualItemIds = immutableOrderedIds(manualItemIds);
            this.bannedItemIds = immutableOrderedIds(bannedItemIds);
        }

        private static AnchorSet empty() {
            // No generation handed out by next() equals 0, so a rebuild's captured generation
            // never matches this empty set.
            return new AnchorSet(0L, Map.of(), Set.of(), Set.of());
        }

        long generation() {
            return generation;
        }

        Map<ResourceLocation, TradeEntry> entries() {
            return entries;
        }

        Set<ResourceLocation> manualItemIds() {
            return manualItemIds;
        }

        Set<ResourceLocation> bannedItemIds() {
            return bannedItemIds;
        }

        /** Same set as {@link #bannedItemIds()}. */
        Set<ResourceLocation> excludedItemIds() {
            return bannedItemIds;
        }
    }

    private static Set<ResourceLocation> immutableOrderedIds(
            Set<ResourceLocation> source) {
        LinkedHashSet<ResourceLocation> ordered = new LinkedHashSet<>();
        source.stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(ordered::add);
        return Collections.unmodifiableSet(ordered);
    }

    /**
     * One published catalog state: entries in itemId order plus two lookup maps built from them,
     * all unmodifiable once constructed.
     */
    public static final class Snapshot {
        private final long revision;
        private final long anchorGeneration;
        private final List<TradeEntry> entries;
        private final Map<ResourceLocation, TradeEntry> byId;
        private final Map<Item, TradeEntry> byItem;

        private Snapshot(long revision, long anchorGeneration, List<TradeEntry> source) {
            this.revision = revision;
            this.anchorGeneration = anchorGeneration;
            this.entries = List.copyOf(source);
            Map<ResourceLocation, TradeEntry> ids = new LinkedHashMap<>();
            Map<Item, TradeEntry> items = new LinkedHashMap<>();
            // If two entries share an itemId or an Item, entries keeps both, but each lookup map
            // keeps the one that comes later in sorted order.
            for (TradeEntry entry : source) {
                ids.put(entry.itemId(), entry);
                items.put(entry.item(), entry);
            }
            this.byId = Collections.unmodifiableMap(ids);
            this.byItem = Collections.unmodifiableMap(items);
        }

        private static Snapshot empty() {
            // Revision 0 marks the initial or reset catalog; each snapshot made through publish or
            // replaceAnchorsAndPublish has a revision of at least 1.
            return new Snapshot(0L, 0L, List.of());
        }

        public long revision() {
            return revision;
        }

        public long anchorGeneration() {
            return anchorGeneration;
        }

        public List<TradeEntry> entries() {
            return entries;
        }

        public Optional<TradeEntry> find(ResourceLocation itemId) {
            return Optional.ofNullable(byId.get(itemId));
        }

        public Optional<TradeEntry> find(Item item) {
            return Optional.ofNullable(byItem.get(item));
        }
    }
}
