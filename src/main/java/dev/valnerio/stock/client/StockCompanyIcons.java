/*
 * Draws a company's square icon from a texture whose location is built once per company from its
 * lowercased ticker under the "valnerio" namespace.
 */
package dev.valnerio.stock.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.valnerio.stock.market.StockCompany;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class StockCompanyIcons {
    /**
     * Indexed by company id; every company's location is filled in the static block.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[StockCompany.COUNT];

    static {
        for (StockCompany company : StockCompany.values()) {
            TEXTURES[company.id()] = new ResourceLocation("valnerio",
                    "textures/gui/stocks/" + company.ticker().toLowerCase(Locale.ROOT) + ".png");
        }
    }

    private StockCompanyIcons() {
    }

    public static void render(GuiGraphics graphics, int company, int x, int y, int size) {
        // An invalid company id or a non-positive size draws nothing.
        if (!StockCompany.valid(company) || size <= 0) {
            return;
        }
        graphics.m_280262_();
        // Blending is switched on for the draw so icon transparency shows, and switched off again
        // afterwards.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280411_(TEXTURES[company], x, y, size, size, 0, 0, 64, 64, 64, 64);
        RenderSystem.disableBlend();
    }
}
