/*
 * Implements the command backend as a stateless singleton over the static trade catalog and the
 * config stores. inspect classifies an item in a fixed order: ineligible, then banned, then
 * unpriced, then by where its catalog entry came from. The four mutating methods write config
 * through ItemValueOverrides or ItemValueBans and reload runtime prices only when the write
 * reports a change. IO and argument errors from the writes, as well as failed reloads, reach the
 * caller as BackendFailure.
 */
package dev.valnerio.command;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.ItemValueBans;
import dev.valnerio.config.ItemValueOverrides;
import dev.valnerio.pricing.anchor.AnchorLoader;
import dev.valnerio.service.TradeItemPolicy;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Items;

public final class DefaultValemCommandBackend implements ValemCommandBackend {
    public static final DefaultValemCommandBackend INSTANCE = new DefaultValemCommandBackend();

    private DefaultValemCommandBackend() {
    }

    @Override
    public PriceView inspect(MinecraftServer server, ResourceLocation itemId) {
        if (!eligible(itemId)) {
            return PriceView.withoutPrice(PriceSource.INELIGIBLE);
        }
        if (TradeCatalog.isBanned(itemId)) {
            return PriceView.withoutPrice(PriceSource.BANNED);
        }
        Optional<TradeEntry> entry = TradeCatalog.snapshot().find(itemId);
        if (entry.isEmpty()) {
            return PriceView.withoutPrice(PriceSource.UNPRICED);
        }
        PriceSource source;
        if (TradeCatalog.isManualOverride(itemId)) {
            source = PriceSource.MANUAL;
        } else if (TradeCatalog.isBaseAnchor(itemId)) {
            source = PriceSource.BUILT_IN;
        } else {
            source = PriceSource.RECIPE_DERIVED;
        }
        return PriceView.priced(source, entry.orElseThrow().buyPrice());
    }

    /**
     * True only for a non-null id that passes the registry's m_7804_ check, does not resolve to
     * Items.f_41852_, is allowed by AnchorLoader, and whose m_7968_ result passes TradeItemPolicy.
     * The && chain stops at the first false, so the later registry lookups run only for ids that
     * passed the earlier checks.
     */
    public static boolean eligible(ResourceLocation itemId) {
        return itemId != null
                && BuiltInRegistries.f_257033_.m_7804_(itemId)
                && BuiltInRegistries.f_257033_.m_7745_(itemId) != Items.f_41852_
                && AnchorLoader.isAllowedCatalogId(itemId)
                && TradeItemPolicy.isCatalogCommodity(BuiltInRegistries.f_257033_.m_7745_(itemId).m_7968_());
    }

    @Override
    public boolean setPrice(MinecraftServer server, ResourceLocation itemId, long price)
            throws BackendFailure {
        try {
            // Eligibility and the ban are checked before any write, so a rejected call leaves the
            // config unchanged.
            if (!eligible(itemId)) {
                throw new BackendFailure("This item is not eligible for trading");
            }
            if (ItemValueBans.isBanned(itemId)) {
                throw new BackendFailure("The item is value-banned; remove the ban before setting a price");
            }
            // When set returns false, nothing changed, so the reload is skipped and false is
            // returned.
            boolean changed = ItemValueOverrides.set(itemId, price);
            if (changed) {
                reloadAfterMutation(server);
            }
            return changed;
        } catch (IOException | IllegalArgumentException exception) {
            throw configurationFailure(exception);
        }
    }

    @Override
    public boolean resetPrice(MinecraftServer server, ResourceLocation itemId) throws BackendFailure {
        try {
            // Unlike setPrice, resetting does no eligibility or ban check, so an override can be
            // removed for any id the store accepts.
            boolean changed = ItemValueOverrides.reset(itemId);
            if (changed) {
                reloadAfterMutation(server);
            }
            return changed;
        } catch (IOException | IllegalArgumentException exception) {
            throw configurationFailure(exception);
        }
    }

    @Override
    public boolean addBan(MinecraftServer server, ResourceLocation itemId) throws BackendFailure {
        try {
            boolean changed = ItemValueBans.add(itemId);
            if (changed) {
                reloadAfterMutation(server);
            }
            return changed;
        } catch (IOException | IllegalArgumentException exception) {
            throw configurationFailure(exception);
        }
    }

    @Override
    public boolean removeBan(MinecraftServer server, ResourceLocation itemId) throws BackendFailure {
        try {
            boolean changed = ItemValueBans.remove(itemId);
            if (changed) {
                reloadAfterMutation(server);
            }
            return changed;
        } catch (IOException | IllegalArgumentException exception) {
            throw configurationFailure(exception);
        }
    }

    @Override
    public List<ResourceLocation> bannedItems(MinecraftServer server) {
        // Streams the registry's m_6566_ set and keeps the ids TradeCatalog reports as banned,
        // sorted by their string form; ids outside the registry are never listed.
        return BuiltInRegistries.f_257033_.m_6566_().stream()
                .filter(TradeCatalog::isBanned)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    @Override
    public ReloadResult reloadPrices(MinecraftServer server) throws BackendFailure {
        TradeCatalogValuation.PriceReloadResult result = TradeCatalogValuation.reloadPrices(server);
        // Here the failure carries only the reload's own message, without the saved-config wording
        // used after a mutation.
        if (!result.success()) {
            throw new BackendFailure(result.errorMessage());
        }
        return new ReloadResult(result.anchorCount(), result.catalogEntryCount(), result.warningMessage());
    }

    private static void reloadAfterMutation(MinecraftServer server) throws BackendFailure {
        // Runs only after the config write has succeeded, so the failure text states that the
        // saved change stands.
        TradeCatalogValuation.PriceReloadResult result = TradeCatalogValuation.reloadPrices(server);
        if (!result.success()) {
            throw new BackendFailure(
                    "Configuration was saved, but price reload failed; previous runtime prices remain active: "
                            + result.errorMessage());
        }
    }

    private static BackendFailure configurationFailure(Exception exception) {
        // Falls back to the simple class name when the exception has no message, since
        // BackendFailure rejects a null message.
        String detail = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        return new BackendFailure(detail, exception);
    }
}
