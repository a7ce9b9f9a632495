/*
 * Loads the theme when the player logs in and restyles tooltips, but only while a TradeScreen or
 * StockScreen is open. The Color event swaps in themed background and border colors. The Pre event
 * wraps the tooltip font in UiFont. Both tooltip handlers check the current screen at render time,
 * so tooltips on every other screen keep their default look.
 */
package dev.valnerio.client.theme;

import dev.valnerio.client.screen.TradeScreen;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.stock.client.StockScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client event hooks that load the theme and apply it to tooltips on the mod's own screens. */
@Mod.EventBusSubscriber(modid = "valnerio", value = Dist.CLIENT)
public final class ClientThemeEvents {
    private ClientThemeEvents() {}

    @SubscribeEvent
    public static void prepareTheme(ClientPlayerNetworkEvent.LoggingIn event) {
        // beginFrame loads preferences only while no settings are held, so a later login keeps
        // whatever settings use last applied.
        UiTheme.beginFrame();
    }

    @SubscribeEvent
    public static void tooltipColors(RenderTooltipEvent.Color event) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (!(screen instanceof TradeScreen) && !(screen instanceof StockScreen)) return;
        // fixedAlphaColor keeps this value's own alpha, so the wallpaper's dark-surface alpha
        // factor in color() never thins the tooltip background.
        event.setBackground(UiTheme.fixedAlphaColor(0xfa081822));
        event.setBorderStart(UiTheme.color(0xff20d9eb));
        event.setBorderEnd(UiTheme.color(0xff166778));
    }

    @SubscribeEvent
    public static void tooltipFont(RenderTooltipEvent.Pre event) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen instanceof TradeScreen || screen instanceof StockScreen) {
            event.setFont(UiFont.of(event.getFont()));
        }
    }
}
