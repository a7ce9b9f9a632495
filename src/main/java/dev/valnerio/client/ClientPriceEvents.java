/*
 * Adds prices to item tooltips. It looks up the item's price in ClientPriceCache and asks
 * TradeItemPolicy whether the stack may be sold. If so, it appends a PriceTooltip with a base row
 * and, when the personal market is enabled, a floating row. Logging in and logging out both clear
 * the two client caches so prices from an earlier session do not carry over. Logging in also
 * prepares the catalog search index.
 */
package dev.valnerio.client;

import com.mojang.datafixers.util.Either;

import dev.valnerio.client.screen.CatalogSearchIndex;
import dev.valnerio.service.MarketTradePricing;
import dev.valnerio.service.TradeItemPolicy;
import dev.valnerio.value.CurrencyFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds a price block to the tooltips of priced items that may be sold. */
@Mod.EventBusSubscriber(modid = "valnerio", value = Dist.CLIENT)
public final class ClientPriceEvents {
    private ClientPriceEvents() {
    }

    @SubscribeEvent
    public static void onGatherTooltip(RenderTooltipEvent.GatherComponents event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) {
            return;
        }
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        OptionalLong price = ClientPriceCache.find(itemId);
        if (price.isPresent()) {
            // The assessment can reject a stack whose item has a price, and then no price block is
            // added; its unit price is passed on as the adjusted price.
            TradeItemPolicy.SaleAssessment assessment = TradeItemPolicy.assessSale(stack, price.getAsLong());
            if (!assessment.accepted()) {
                return;
            }
            // Keep some clearance from the screen edge.
            int width = Math.max(1, event.getScreenWidth() - 24);
            // Example: a screen width of 400 gives 376, which a positive tooltip max width of 200
            // lowers to 200; a max width of 0 or less leaves 376.
            if (event.getMaxWidth() > 0) {
                width = Math.min(width, event.getMaxWidth());
            }
            event.getTooltipElements().add(Either.right(prices(itemId, price.getAsLong(), assessment.unitPrice(), width)));
        }
    }

    /**
     * The base row's buy side is the base price itself and its sell side comes from saleAdjustment
     * with the current sell percent. The floating row asks PersonalMarketCache for one-unit
     * quotes, which may be empty and then show as unknown.
     */
    static PriceTooltip prices(ResourceLocation item, long base, long adjusted, int maxWidth) {
        List<PriceTooltip.Row> rows = new ArrayList<>();
        rows.add(pricePair("base",
                OptionalLong.of(base),
                OptionalLong.of(MarketTradePricing.saleAdjustment(adjusted, base, base, PersonalMarketCache.sellPercent())),
                PriceTooltip.BASE_COLOR));
        if (PersonalMarketCache.enabled()) {
            rows.add(pricePair("floating",
                    PersonalMarketCache.buyTotal(item, base, 1),
                    PersonalMarketCache.sellTotal(item, base, adjusted, 1),
                    PriceTooltip.FLOATING_COLOR));
        }
        return new PriceTooltip(rows, maxWidth);
    }

    private static PriceTooltip.Row pricePair(String kind, OptionalLong buy, OptionalLong sell, int color) {
        return new PriceTooltip.Row(priceLine(kind + "_buy", buy), priceLine(kind + "_sell", sell), color);
    }

    private static Component priceLine(String kind, OptionalLong amount) {
        // The translation key is built from the kind, for example "tooltip.valnerio.base_sell",
        // and receives the formatted amount or the unknown marker as its argument.
        return Component.m_237110_("tooltip.valnerio." + kind,
                amount.isPresent() ? CurrencyFormat.exact(amount.getAsLong()) : CurrencyFormat.unknown());
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Both caches are cleared before any packets from the new connection arrive, so a lower
        // revision from the new server is not rejected as stale.
        ClientPriceCache.clear();
        PersonalMarketCache.clear();
        // Prepare the search index for the currently selected language.
        CatalogSearchIndex.prepareLanguage(Minecraft.m_91087_().m_91102_().m_264236_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientPriceCache.clear();
        PersonalMarketCache.clear();
    }
}
