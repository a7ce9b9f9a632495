/*
 * Bundles the published integer prices, the trace behind each resolved price and the run's report.
 * Both maps are copied into unmodifiable insertion-ordered snapshots.
 */
package dev.valnerio.pricing.recipe.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/// Published prices together with their traces and the derivation report.
public record RecipePriceResult(Map<ResourceLocation, Long> prices, Map<ResourceLocation, PriceTrace> traces,
                                PriceDerivationReport report) {
    public RecipePriceResult {
        // A null map fails with its component name before copying; the copy keeps the caller's
        // order.
        prices = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(prices, "prices")));
        traces = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(traces, "traces")));
        Objects.requireNonNull(report, "report");
    }
}
