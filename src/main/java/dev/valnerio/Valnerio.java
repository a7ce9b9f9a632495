/*
 * Registers content, bank content, the client config and the network channel when Forge constructs
 * the mod. It then adds listeners to the Forge event bus. Catalog valuation is rebuilt if stale on
 * server start and after a data pack reload. On each server tick the personal market moves forward
 * one tick and pending trades, the bank and stock are ticked. Players receive the price index and
 * personal market settings on login, and their sync entry is cleared on logout. All per-server
 * state is cleared when the server stops, so nothing carries over to a server started later.
 */
package dev.valnerio;

import dev.valnerio.bank.BankContent;
import dev.valnerio.bank.BankRuntime;
import dev.valnerio.catalog.TradeCatalogReloadListener;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.command.DefaultValemCommandBackend;
import dev.valnerio.command.ValemCommands;
import dev.valnerio.config.ClientConfig;
import dev.valnerio.config.MarketRules;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.network.PersonalMarketSync;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.stock.StockRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The mod's entry point: registers content, the channel and config, and joins the server hooks. */
@Mod(Valnerio.MOD_ID)
public final class Valnerio {
    public static final String MOD_ID = "valnerio";

    public Valnerio() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModContent.register(modBus);
        BankContent.register(modBus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        TradeNetwork.register();

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener((AddReloadListenerEvent event) -> event.addListener(TradeCatalogReloadListener.INSTANCE));
        forgeBus.addListener((RegisterCommandsEvent event) ->
                ValemCommands.register(event.getDispatcher(), event.getBuildContext(), DefaultValemCommandBackend.INSTANCE));
        forgeBus.addListener((ServerStartedEvent event) -> TradeCatalogValuation.rebuildIfStale(event.getServer()));
        forgeBus.addListener(Valnerio::onDatapackSync);
        forgeBus.addListener(Valnerio::onServerTick);
        forgeBus.addListener(Valnerio::onSleepFinished);
        forgeBus.addListener(Valnerio::onLoggedIn);
        forgeBus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> PersonalMarketSync.clear(event.getEntity().m_20148_()));
        forgeBus.addListener(Valnerio::onServerStopped);
    }

    public static ResourceLocation id(String path) {
        // id("bank") gives valnerio:bank.
        return new ResourceLocation(MOD_ID, path);
    }

    private static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means the data packs were reloaded, not that one player joined.
        if (event.getPlayer() != null) return;
        TradeCatalogValuation.rebuildIfStale(event.getPlayerList().m_7873_());
    }

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so this work runs once per server tick. The order is
        // personal market, then pending trades, bank and stock.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        PersonalMarketData.get(server).advanceTicks(1);
        PendingTradeService.tick(server);
        BankRuntime.tick(server);
        StockRuntime.tick(server);
    }

    private static void onSleepFinished(SleepFinishedTimeEvent event) {
        // Only sleep in the level the server returns from m_129783_ counts; the day time before
        // the change and the event's new time go to advanceSleep.
        if (event.getLevel() instanceof ServerLevel level && level == level.m_7654_().m_129783_())
            PersonalMarketData.get(level.m_7654_()).advanceSleep(level.m_46468_(), event.getNewTime());
    }

    private static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Entities that are not server players are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The price index goes out first, then the market settings and the configuration status.
        TradeNetwork.sendPriceIndex(player);
        // Tooltips read the sell percent and floating prices from the personal market.
        MarketRules rules = MarketRulesData.get(player.f_8924_).rules();
        PersonalMarketSync.send(player, rules.priceFluctuation(), rules.sellPercent());
        TradeCatalogValuation.notifyConfigurationStatus(player);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        MinecraftServer server = event.getServer();
        // Pending trades, the valuation state and every player's market sync entry are dropped.
        PendingTradeService.clear(server);
        TradeCatalogValuation.reset(server);
        PersonalMarketSync.clear();
    }
}
