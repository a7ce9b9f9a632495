/*
 * Registers the client-only pieces on the mod event bus. These are the renderer factory for
 * PriceTooltip and, during client setup, the receivers for price-index and personal-market packets
 * plus the trade menu's screen.
 */
package dev.valnerio.client;

import dev.valnerio.client.screen.TradeScreen;
import dev.valnerio.network.ClientPersonalMarketBridge;
import dev.valnerio.network.ClientPriceBridge;
import dev.valnerio.registry.ModContent;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only tooltip, receiver and menu screen registration. */
@Mod.EventBusSubscriber(modid = "valnerio", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ValnerioClient {
    private ValnerioClient() {
    }

    @SubscribeEvent
    public static void registerTooltips(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(PriceTooltip.class, PriceTooltip.Renderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers these registrations to the main thread instead of running them during
        // parallel setup.
        event.enqueueWork(() -> {
            // Incoming packets are handed straight to the caches' receive methods, which assemble
            // chunks and publish snapshots.
            ClientPriceBridge.install(ClientPriceCache::receive);
            ClientPersonalMarketBridge.install(PersonalMarketCache::receive);
            MenuScreens.m_96206_(
                    ModContent.TRADE_MENU.get(),
                    TradeScreen::new
            );
        });
    }
}
