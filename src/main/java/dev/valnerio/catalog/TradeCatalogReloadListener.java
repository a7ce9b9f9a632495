/*
 * Feeds trade-catalog JSON resources into the catalog on each resource reload. The superclass
 * collects files under the trade_catalog directory; this subclass turns them into entries with
 * AnchorLoader and passes the result to TradeCatalogValuation.
 */
package dev.valnerio.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import dev.valnerio.pricing.anchor.AnchorLoader;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reads trade-catalog anchor resources through AnchorLoader and hands them to
 * TradeCatalogValuation.
 */
public final class TradeCatalogReloadListener extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final TradeCatalogReloadListener INSTANCE = new TradeCatalogReloadListener();

    private TradeCatalogReloadListener() {
        // The superclass collects JSON files under this directory name, and the private
        // constructor leaves INSTANCE as the only listener.
        super(GSON, "trade_catalog");
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources,
                         ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        // Receives each collected resource keyed by its id; parsing and handing over happen in one
        // step, with no state kept in this listener.
        Map<ResourceLocation, TradeEntry> parsed = AnchorLoader.parse(resources);
        TradeCatalogValuation.readResourceAnchors(parsed);
    }
}
