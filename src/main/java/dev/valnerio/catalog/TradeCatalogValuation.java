/*
 * Computes and publishes trade catalog prices. Fixed anchor prices, exclusions and the market
 * rules' processing cost go into the pricing service, and the resulting prices are filtered into
 * trade entries. Those entries are published to TradeCatalog under the anchor generation they were
 * computed from. Rebuilds, price reloads and processing cost changes all follow this path, then
 * record the server, anchor generation and cost they used, and store a ValuationReport. A recorded
 * configuration error stops rebuilds and cost changes and keeps the previous catalog; the rebuild,
 * reload, rule update and reset entry points are synchronized on the class.
 */
package dev.valnerio.catalog;

import com.mojang.logging.LogUtils;

import dev.valnerio.config.ItemValueBans;
import dev.valnerio.config.ItemValueOverrides;
import dev.valnerio.config.MarketRules;
import dev.valnerio.config.PriceConfigDiagnostics;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.pricing.PricingService;
import dev.valnerio.pricing.anchor.AnchorLoader;
import dev.valnerio.pricing.recipe.core.PriceDerivationReport;
import dev.valnerio.pricing.recipe.core.RecipePriceResult;
import dev.valnerio.pricing.recipe.core.RecipeScanReport;
import dev.valnerio.service.TradeItemPolicy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

public final class TradeCatalogValuation {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Report of the last publication, swapped atomically so latestReport can read it without
     * taking the class lock.
     */
    private static final AtomicReference<ValuationReport> LATEST_REPORT =
            new AtomicReference<>(ValuationReport.empty());
    /**
     * Together with the two fields below, these are the inputs of the last published build, which
     * rebuildIfStale compares against; the weak reference does not keep a stopped server
     * reachable.
     */
    private static WeakReference<MinecraftServer> lastServer = new WeakReference<>(null);
    private static long lastAnchorGeneration = 0L;
    private static int lastProcessingCostPercent = 0;
    /**
     * Null while the last configuration load succeeded; non-null blocks builds and processing cost
     * changes and is shown to players on join.
     */
    private static volatile String configurationError;
    /**
     * Non-blocking warning summary, shown only to administrators; the empty string means there is
     * nothing to show.
     */
    private static volatile String configurationWarning = "";

    private TradeCatalogValuation() {
    }

    /**
     * Recomputes even when the recorded inputs match the current ones.
     */
    public static synchronized TradeCatalog.Snapshot rebuild(MinecraftServer server) {
        return build(server, true);
    }

    /**
     * Returns the current snapshot untouched when the server, anchor generation and processing
     * cost match the last build and the published snapshot already belongs to the current anchor
     * generation.
     */
    public static synchronized TradeCatalog.Snapshot rebuildIfStale(MinecraftServer server) {
        return build(server, false);
    }

    /**
     * Optimistic update that returns false without changing anything when expectedRevision is
     * stale or the stored revision is Long.MAX_VALUE. When the processing cost is unchanged, the
     * result of data.updateRules is returned directly. Otherwise the catalog is recomputed and
     * published with the new cost first, so any exception thrown along the way leaves the stored
     * rules unchanged.
     */
    public static synchronized boolean updateMarketRules(MinecraftServer server, long expectedRevision,
            MarketRules replacement) {
        MarketRulesData data = MarketRulesData.get(server);
        if (expectedRevision != data.revision() || data.revision() == Long.MAX_VALUE) return false;
        if (data.rules().processingCostPercent() == replacement.processingCostPercent())
            return data.updateRules(expectedRevision, replacement);

        // A changed processing cost alters derived prices, so the catalog is recomputed before the rules change.
        TradeCatalog.AnchorSet anchors = TradeCatalog.anchors();
        // A failed or never-loaded configuration throws here instead of returning false, so the
        // caller can tell it apart from a revision conflict.
        if (configurationError != null || anchors.generation() == 0L)
            throw new IllegalStateException("A valid price configuration is required before changing processing cost");
        Map<ResourceLocation, Long> fixedPrices = new LinkedHashMap<>();
        anchors.entries().forEach((id, entry) -> fixedPrices.put(id, entry.buyPrice()));
        // The replacement cost is passed explicitly because the stored rules still hold the old
        // value at this point.
        PreparedValuation prepared = prepareValuation(server, fixedPrices, anchors.excludedItemIds(),
                replacement.processingCostPercent());
        // Publish yields empty when the anchor generation moved on while prices were computed; the
        // exception then leaves the rules unchanged.
        Optional<TradeCatalog.Snapshot> snapshot = TradeCatalog.publish(anchors.generation(),
                prepared.publication().entries());
        if (snapshot.isEmpty())
            throw new IllegalStateException("Price anchors changed during processing cost calculation");
        // Rules are written only after the new prices are published, so the catalog never reflects
        // a cost the rules do not hold.
        data.updateRules(expectedRevision, replacement);
        // Recording the new cost means a later rebuildIfStale sees matching inputs and skips
        // recomputation.
        lastServer = new WeakReference<>(server);
        lastAnchorGeneration = anchors.generation();
        lastProcessingCostPercent = replacement.processingCostPercent();
        ValuationReport report = new ValuationReport(anchors.generation(), snapshot.orElseThrow().revision(),
                snapshot.orElseThrow().entries().size(), false, prepared.publication().policyExcludedItemIds(),
                prepared.scanReport(), prepared.result().report());
        LATEST_REPORT.set(report);
        logReport(report);
        return true;
    }

    public static ValuationReport latestReport() {
        return LATEST_REPORT.get();
    }

    static Optional<String> configurationError() {
        return Optional.ofNullable(configurationError);
    }

    /**
     * Without an error, only administrators hear about pending warnings. With an error, the
     * message depends on whether a catalog exists: for example, with a published revision of 3, a
     * regular player gets nothing and an administrator gets "retained" plus the repair message
     * carrying the error text; with revision 0, every player gets "paused" and administrators also
     * get the repair message.
     */
    public static void notifyConfigurationStatus(ServerPlayer player) {
        // Read once into a local so the checks below all see the same value even if another thread
        // replaces the field.
        String error = configurationError;
        boolean administrator = player.m_20310_(2) || player.f_8924_.m_7779_(player.m_36316_());
        if (error == null) {
            if (administrator && !configurationWarning.isEmpty())
                player.m_213846_(Component.m_237110_("message.valnerio.config.inactive", configurationWarning)
                        .m_130940_(ChatFormatting.YELLOW));
            return;
        }
        boolean hadCatalog = TradeCatalog.snapshot().revision() != 0L;
        if (hadCatalog && !administrator)
            return;
        player.m_213846_(Component.m_237115_(hadCatalog ? "message.valnerio.config.retained"
                : "message.valnerio.config.paused")
                .m_130940_(ChatFormatting.RED));
        if (administrator)
            player.m_213846_(Component.m_237110_("message.valnerio.config.repair", error)
                    .m_130940_(ChatFormatting.RED));
    }

    /**
     * Uses loadConfiguredAnchors as the reader.
     */
    static void readResourceAnchors(Map<ResourceLocation, TradeEntry> base) {
        readResourceAnchors(base, TradeCatalogValuation::loadConfiguredAnchors);
    }

    /**
     * Source of configured anchors; it receives the base anchors to merge onto and signals an
     * invalid configuration with IOException.
     */
    @FunctionalInterface
    interface AnchorReader {
        ConfiguredAnchors read(Map<ResourceLocation, TradeEntry> baseAnchors) throws IOException;
    }

    /**
     * Base anchors are installed before reading, so they are in place even if the configuration
     * fails. On success the configured anchors are installed, the error is cleared and the warning
     * replaced. On IOException installAnchors is not called and the error becomes the exception
     * message, or "IOException" when that is null. Other exceptions propagate to the caller.
     */
    static void readResourceAnchors(Map<ResourceLocation, TradeEntry> base, AnchorReader reader) {
        TradeCatalog.installBaseAnchors(base);
        try {
            ConfiguredAnchors configured = reader.read(base);
            TradeCatalog.AnchorSet anchors = TradeCatalog.installAnchors(configured.entries(),
                    configured.manualItemIds(), configured.bannedItemIds());
            configurationError = null;
            configurationWarning = configured.warningMessage();
            LOGGER.info("Loaded Valnerio anchor generation {} with {} fixed prices ({} bans)",
                    anchors.generation(), anchors.entries().size(), configured.bannedItemIds().size());
        } catch (IOException exception) {
            configurationError = exception.getMessage() == null ? "IOException" : exception.getMessage();
            LOGGER.error("Could not load Valnerio price configuration; retaining the previous catalog. "
                    + "Without a valid catalog, trading is unavailable. "
                    + "Repair the file and run /valem reload.", exception);
        }
    }

    /**
     * The configuration is read and the full valuation computed before anything is published. Any
     * IOException or RuntimeException during that phase records the error and returns a failure
     * carrying the currently installed counts. On success, anchors and entries are replaced
     * together, inputs and report are recorded, and open clients are synchronized.
     */
    public static synchronized PriceReloadResult reloadPrices(MinecraftServer server) {
        Map<ResourceLocation, TradeEntry> baseAnchors = TradeCatalog.baseAnchors();
        // readResourceAnchors must have installed base anchors first; without them nothing is
        // read.
        if (baseAnchors.isEmpty())
            return PriceReloadResult.failure("Valnerio base prices have not been loaded yet");
        ConfiguredAnchors configured;
        PreparedValuation prepared;
        try {
            configured = loadConfiguredAnchors(baseAnchors);
            Map<ResourceLocation, Long> fixedPrices = new LinkedHashMap<>();
            configured.entries().forEach((itemId, entry) -> fixedPrices.put(itemId, entry.buyPrice()));
            // The two-argument overload takes the processing cost from the currently stored market
            // rules.
            prepared = prepareValuation(server, fixedPrices, configured.excludedItemIds());
        } catch (IOException | RuntimeException exception) {
            String detail = exception.getMessage() == null ? exception.getClass().getSimpleName()
                    : exception.getMessage();
            LOGGER.error("Failed to reload Valnerio prices; retaining catalog revision {}",
                    TradeCatalog.snapshot().revision(), exception);
            configurationError = detail;
            return PriceReloadResult.failure(detail);
        }

        // Anchors and entries are swapped in one call, so no snapshot ever pairs the new anchors
        // with the old prices.
        TradeCatalog.Snapshot snapshot = TradeCatalog.replaceAnchorsAndPublish(configured.entries(),
                configured.manualItemIds(), configured.bannedItemIds(), prepared.publication().entries());
        lastServer = new WeakReference<>(server);
        lastAnchorGeneration = snapshot.anchorGeneration();
        lastProcessingCostPercent = MarketRulesData.get(server).rules().processingCostPercent();
        configurationError = null;
        configurationWarning = configured.warningMessage();
        ValuationReport report = new ValuationReport(
                snapshot.anchorGeneration(),
                snapshot.revision(),
                snapshot.entries().size(),
                false,
                prepared.publication().policyExcludedItemIds(),
                prepared.scanReport(),
                prepared.result().report());
        LATEST_REPORT.set(report);
        logReport(report);
        // Synchronization runs after publication; if it fails, the new revision stays published
        // and the result still reports success.
        try {
            TradeNetwork.syncPricesAndOpenMenus(server.m_6846_().m_11314_());
        } catch (RuntimeException exception) {
            LOGGER.error("Published Valnerio catalog revision {} but failed to synchronize some clients",
                    snapshot.revision(), exception);
        }
        return PriceReloadResult.success(configured.entries().size(), snapshot.entries().size(),
                configurationWarning);
    }

    /**
     * Does nothing when the recorded server is a different live server: after a build on server A,
     * reset(B) returns early. When the reference is empty, or points to this server, all state,
     * the catalog and the report are cleared.
     */
    public static synchronized void reset(MinecraftServer server) {
        if (lastServer.get() != null && lastServer.get() != server) return;
        lastServer = new WeakReference<>(null);
        lastAnchorGeneration = 0L;
        lastProcessingCostPercent = 0;
        configurationError = null;
        configurationWarning = "";
        TradeCatalog.reset();
        LATEST_REPORT.set(ValuationReport.empty());
    }

    /**
     * Returns the current snapshot without work on a configuration error, before anchors exist, or
     * when nothing changed and force is false. Otherwise it computes and publishes the full
     * valuation; if that throws, it either keeps the existing catalog or falls back to publishing
     * anchors alone.
     */
    private static TradeCatalog.Snapshot build(MinecraftServer server, boolean force) {
        TradeCatalog.AnchorSet anchors = TradeCatalog.anchors();
        TradeCatalog.Snapshot current = TradeCatalog.snapshot();
        // Returns silently; the error was already logged when it was recorded.
        if (configurationError != null) return current;
        if (anchors.generation() == 0L) {
            LOGGER.warn("Cannot build the Valnerio catalog before its fixed anchors are loaded");
            return current;
        }

        int processingCostPercent = MarketRulesData.get(server).rules().processingCostPercent();
        if (!force && lastServer.get() == server
                && lastAnchorGeneration == anchors.generation()
                && lastProcessingCostPercent == processingCostPercent
                && current.anchorGeneration() == anchors.generation()) {
            return current;
        }

        // Only buy prices are needed because TradeEntry requires buy and sell prices to be equal.
        Map<ResourceLocation, Long> fixedPrices = new LinkedHashMap<>();
        anchors.entries().forEach((itemId, entry) -> fixedPrices.put(itemId, entry.buyPrice()));
        try {
            PreparedValuation prepared = prepareValuation(server, fixedPrices, anchors.excludedItemIds());
            Optional<TradeCatalog.Snapshot> published = TradeCatalog.publish(anchors.generation(),
                    prepared.publication().entries());
            // A generation change during the calculation makes this result obsolete, so whatever
            // snapshot is current now is returned instead.
            if (published.isEmpty()) {
                LOGGER.warn("Discarded a completed Valnerio value build because its anchor generation changed");
                return TradeCatalog.snapshot();
            }
            TradeCatalog.Snapshot snapshot = published.orElseThrow();
            lastServer = new WeakReference<>(server);
            lastAnchorGeneration = anchors.generation();
            lastProcessingCostPercent = processingCostPercent;
            ValuationReport report = new ValuationReport(
                    anchors.generation(),
                    snapshot.revision(),
                    snapshot.entries().size(),
                    false,
                    prepared.publication().policyExcludedItemIds(),
                    prepared.scanReport(),
                    prepared.result().report());
            LATEST_REPORT.set(report);
            logReport(report);
            return snapshot;
        } catch (RuntimeException exception) {
            // A catalog already published for this same server is kept rather than replaced with
            // anchors alone.
            if (shouldRetainCompleteSnapshot(server, lastServer.get(), current.revision())) {
                LOGGER.error("Failed to derive Valnerio recipe prices; retaining complete catalog revision {}",
                        current.revision(), exception);
                return current;
            }
            LOGGER.error("Failed to derive initial Valnerio recipe prices; publishing validated anchors only",
                    exception);
            // The anchors pass through the same item filter as derived prices. The fallback report
            // has no scan or derivation, so logReport, which requires both, is not called for it.
            Publication fallbackPublication = preparePublication(fixedPrices, anchors.excludedItemIds());
            Optional<TradeCatalog.Snapshot> fallback = TradeCatalog.publish(anchors.generation(),
                    fallbackPublication.entries());
            if (fallback.isEmpty()) return TradeCatalog.snapshot();
            TradeCatalog.Snapshot snapshot = fallback.orElseThrow();
            lastServer = new WeakReference<>(server);
            lastAnchorGeneration = anchors.generation();
            lastProcessingCostPercent = processingCostPercent;
            ValuationReport report = ValuationReport.fallback(anchors.generation(), snapshot.revision(),
                    snapshot.entries().size(), fallbackPublication.policyExcludedItemIds());
            LATEST_REPORT.set(report);
            return snapshot;
        }
    }

    /**
     * True only when the completed build came from the same server and a catalog is published. For
     * example, the same server with revision 5 gives true; a first build on a new server gives
     * false even when revision 5 is still published.
     */
    static boolean shouldRetainCompleteSnapshot(Object activeServer, Object completedServer,
            long currentRevision) {
        return activeServer == completedServer && currentRevision != 0L;
    }

    private static PreparedValuation prepareValuation(MinecraftServer server,
            Map<ResourceLocation, Long> fixedPrices, Set<ResourceLocation> excludedItemIds) {
        return prepareValuation(server, fixedPrices, excludedItemIds,
                MarketRulesData.get(server).rules().processingCostPercent());
    }

    /**
     * Runs the pricing calculation over the server's data with the given fixed prices, exclusions
     * and cost. It then filters the resulting prices into publishable entries, keeping the scan
     * report and result for the valuation report.
     */
    private static PreparedValuation prepareValuation(MinecraftServer server,
            Map<ResourceLocation, Long> fixedPrices, Set<ResourceLocation> excludedItemIds,
            int processingCostPercent) {
        PricingService.Calculation calculation = PricingService.INSTANCE.calculate(
                server.m_129894_(), server.m_206579_(), fixedPrices, excludedItemIds,
                processingCostPercent);
        Publication publication = preparePublication(calculation.result().prices(), excludedItemIds);
        return new PreparedValuation(calculation.scanReport(), calculation.result(), publication);
    }

    /**
     * Overrides and bans are read into one diagnostics object, and any error there throws
     * IOException before merging. Banned ids also serve as the excluded set. Manual ids are
     * override ids that survived the merge: overrides for a and b with only a in the merged
     * entries give manual {a}.
     */
    private static ConfiguredAnchors loadConfiguredAnchors(Map<ResourceLocation, TradeEntry> baseAnchors)
            throws IOException {
        PriceConfigDiagnostics diagnostics = new PriceConfigDiagnostics();
        ItemValueOverrides.Directives directives = ItemValueOverrides.read(diagnostics);
        Set<ResourceLocation> banned = ItemValueBans.read(diagnostics);
        diagnostics.throwIfErrors();
        diagnostics.logWarnings();
        Set<ResourceLocation> excluded = banned;
        Map<ResourceLocation, TradeEntry> entries = AnchorLoader.mergeConfiguredAnchors(baseAnchors,
                directives.values(), excluded);
        Set<ResourceLocation> manual = new LinkedHashSet<>(directives.values().keySet());
        manual.retainAll(entries.keySet());
        return new ConfiguredAnchors(entries, manual, banned, excluded, diagnostics.warningSummary());
    }

    /**
     * Ids not in the item registry resolve to the same sentinel item that the filter below
     * rejects.
     */
    private static Publication preparePublication(Map<ResourceLocation, Long> prices,
            Set<ResourceLocation> excludedItemIds) {
        return preparePublication(prices, excludedItemIds,
                itemId -> BuiltInRegistries.f_257033_.m_7804_(itemId)
                        ? BuiltInRegistries.f_257033_.m_7745_(itemId)
                        : Items.f_41852_);
    }

    /**
     * Sorts each priced id, in the map's order, into either an entry or the policy-excluded set.
     * An id is excluded if it is in excludedItemIds, if it resolves to the sentinel item, if its
     * default stack is not a catalog commodity, or if its id is not allowed. For example, prices
     * {a=4, b=7} with b excluded give entry a at buy and sell price 4, and policy exclusions {b}.
     */
    static Publication preparePublication(Map<ResourceLocation, Long> prices,
            Set<ResourceLocation> excludedItemIds, Function<ResourceLocation, Item> resolveItem) {
        Map<ResourceLocation, TradeEntry> entries = new LinkedHashMap<>();
        Set<ResourceLocation> policyExcluded = new LinkedHashSet<>();
        prices.forEach((itemId, price) -> {
            if (excludedItemIds.contains(itemId)) {
                policyExcluded.add(itemId);
                return;
            }
            Item item = resolveItem.apply(itemId);
            if (item == Items.f_41852_) {
                policyExcluded.add(itemId);
                return;
            }
            ItemStack defaultStack = item.m_7968_();
            if (!TradeItemPolicy.isCatalogCommodity(defaultStack)
                    || !AnchorLoader.isAllowedCatalogId(itemId)) {
                policyExcluded.add(itemId);
                return;
            }
            entries.put(itemId, new TradeEntry(itemId, item, price, price));
        });
        return new Publication(entries, policyExcluded);
    }

    /**
     * Both optionals must be present, so this is only called for reports built from a full
     * valuation.
     */
    private static void logReport(ValuationReport report) {
        RecipeScanReport scan = report.recipeScan().orElseThrow();
        PriceDerivationReport derivation = report.derivation().orElseThrow();
        LOGGER.info("Published Valnerio catalog revision {}: {} anchors + {} recipe-derived exact values, "
                        + "{} tradable entries; scanned {} recipes ({} accepted, {} skipped); "
                        + "{} unresolved recipes, {} cyclic candidates, {} anchor undercuts, "
                        + "{} sub-unit values, {} overflows, {} policy exclusions",
                report.catalogRevision(), derivation.anchorCount(), derivation.derivedItemCount(),
                report.publishedTradeItemCount(), scan.totalRecipes(), scan.acceptedRecipes(),
                scan.skippedRecipesCount(), derivation.unresolvedRecipeIds().size(),
                derivation.cyclicCandidateRecipeIds().size(),
                derivation.anchorUndercutRecipeIds().size(), derivation.belowMinimumItemIds().size(),
                derivation.aboveMaximumItemIds().size(), report.policyExcludedItemIds().size());
        if (!scan.skippedCounts().isEmpty())
            LOGGER.info("Valnerio recipe skip reasons: {}", scan.skippedCounts());
        if (!derivation.anchorUndercutRecipeIds().isEmpty())
            LOGGER.warn("Valnerio fixed prices with cheaper recipe paths: {}",
                    derivation.anchorUndercutRecipeIds());
    }

    /**
     * Copies both collections into insertion-ordered, unmodifiable views, so later changes to the
     * caller's collections do not reach the record.
     */
    record Publication(Map<ResourceLocation, TradeEntry> entries,
            Set<ResourceLocation> policyExcludedItemIds) {
        Publication {
            entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
            policyExcludedItemIds = Collections.unmodifiableSet(new LinkedHashSet<>(policyExcludedItemIds));
        }
    }

    private record PreparedValuation(RecipeScanReport scanReport, RecipePriceResult result,
            Publication publication) {
    }

    /**
     * Copies each collection into an insertion-ordered, unmodifiable view, so later changes to the
     * caller's collections do not reach the record.
     */
    record ConfiguredAnchors(Map<ResourceLocation, TradeEntry> entries,
            Set<ResourceLocation> manualItemIds, Set<ResourceLocation> bannedItemIds,
            Set<ResourceLocation> excludedItemIds, String warningMessage) {
        ConfiguredAnchors {
            entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
            manualItemIds = Collections.unmodifiableSet(new LinkedHashSet<>(manualItemIds));
            bannedItemIds = Collections.unmodifiableSet(new LinkedHashSet<>(bannedItemIds));
            excludedItemIds = Collections.unmodifiableSet(new LinkedHashSet<>(excludedItemIds));
        }
    }

    /**
     * A success has an empty error message. A failure has an empty warning and reports the anchor
     * and entry counts still installed.
     */
    public record PriceReloadResult(boolean success, int anchorCount, int catalogEntryCount,
            String errorMessage, String warningMessage) {
        private static PriceReloadResult success(int anchors, int catalog, String warningMessage) {
            return new PriceReloadResult(true, anchors, catalog, "", warningMessage);
        }

        private static PriceReloadResult failure(String errorMessage) {
            return new PriceReloadResult(false, TradeCatalog.anchors().entries().size(),
                    TradeCatalog.snapshot().entries().size(), errorMessage, "");
        }
    }

    /**
     * Null optionals become empty. anchorOnlyFallback marks the anchors-only fallback, whose scan
     * and derivation are always empty.
     */
    public record ValuationReport(long anchorGeneration, long catalogRevision,
            int publishedTradeItemCount, boolean anchorOnlyFallback,
            Set<ResourceLocation> policyExcludedItemIds,
            Optional<RecipeScanReport> recipeScan,
            Optional<PriceDerivationReport> derivation) {
        public ValuationReport {
            policyExcludedItemIds = Collections.unmodifiableSet(
                    new LinkedHashSet<>(policyExcludedItemIds));
            recipeScan = recipeScan == null ? Optional.empty() : recipeScan;
            derivation = derivation == null ? Optional.empty() : derivation;
        }

        /**
         * Wraps both reports with Optional.of, so a null argument throws NullPointerException
         * here.
         */
        private ValuationReport(long anchorGeneration, long catalogRevision,
                int publishedTradeItemCount, boolean anchorOnlyFallback,
                Set<ResourceLocation> policyExcludedItemIds,
                RecipeScanReport recipeScan, PriceDerivationReport derivation) {
            this(anchorGeneration, catalogRevision, publishedTradeItemCount, anchorOnlyFallback,
                    policyExcludedItemIds, Optional.of(recipeScan), Optional.of(derivation));
        }

        /**
         * The state before any build and after reset: zero generation and revision, with nothing
         * excluded.
         */
        private static ValuationReport empty() {
            return new ValuationReport(0L, 0L, 0, false, Set.of(), Optional.empty(), Optional.empty());
        }

        private static ValuationReport fallback(long anchorGeneration, long catalogRevision,
                int entries, Set<ResourceLocation> policyExcludedItemIds) {
            return new ValuationReport(anchorGeneration, catalogRevision, entries, true,
                    policyExcludedItemIds, Optional.empty(), Optional.empty());
        }
    }
}
