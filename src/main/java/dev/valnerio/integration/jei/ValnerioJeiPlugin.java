/*
 * Registers JEI recipe-transfer handlers for TradeMenu covering crafting, smelting and fueling
 * recipes. The crafting handler fills the menu's crafting grid. The furnace handler is one generic
 * class registered twice, once per recipe type, and each instance fills a single slot. Each
 * handler accepts a transfer only while the menu reports its matching upgrade installed and its
 * view active. Both draw ingredients from the player slot range with host slots removed, through
 * one shared helper.
 */
package dev.valnerio.integration.jei;

import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.CraftingRecipe;

@JeiPlugin
public final class ValnerioJeiPlugin implements IModPlugin {
    /**
     * Fixed namespaced id under which JEI registers this plugin.
     */
    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("valnerio", "terminal_crafting");
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // The crafting handler covers only RecipeTypes.CRAFTING, so a TradeMenu gets no JEI
        // transfer for other recipe types unless a handler is registered here.
        registration.addRecipeTransferHandler(new CraftingTransferInfo(registration.getTransferHelper()));
        // Menu slot indices of the furnace input and fuel slots
        registration.addRecipeTransferHandler(new FurnaceTransferInfo<>(
                registration.getTransferHelper(), RecipeTypes.SMELTING, TradeMenu.FURNACE_INPUT_SLOT));
        // Same class as the smelting handler; only the recipe type and the target slot index
        // differ, so fuel recipes land in the fuel slot instead of the input slot.
        registration.addRecipeTransferHandler(new FurnaceTransferInfo<>(
                registration.getTransferHelper(), RecipeTypes.FUELING, TradeMenu.FURNACE_FUEL_SLOT));
    }

    /**
     * Moves crafting recipes into the menu's crafting grid when the crafting upgrade is present
     * and its view is shown.
     */
    static final class CraftingTransferInfo implements IRecipeTransferInfo<TradeMenu, CraftingRecipe> {
        /**
         * Used only to build the error tooltip returned when a transfer is refused.
         */
        private final IRecipeTransferHandlerHelper helper;

        CraftingTransferInfo(IRecipeTransferHandlerHelper helper) {
            this.helper = helper;
        }

        @Override
        public Class<TradeMenu> getContainerClass() {
            return TradeMenu.class;
        }

        @Override
        public Optional<MenuType<TradeMenu>> getMenuType() {
            return Optional.of(ModContent.TRADE_MENU.get());
        }

        @Override
        public RecipeType<CraftingRecipe> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public boolean canHandle(TradeMenu container, CraftingRecipe recipe) {
            // All three conditions must hold; the recipe must also pass m_8004_ with arguments
            // matching the 3x3 grid.
            return container.hasCraftingUpgrade()
                    && container.isCraftingViewActive()
                    && recipe.m_8004_(3, 3);
        }

        @Override
        public IRecipeTransferError getHandlingError(TradeMenu container, CraftingRecipe recipe) {
            // With the upgrade installed, a refusal means the view is inactive or the recipe
            // failed the size check, so a different key is shown than when the upgrade is missing.
            String text = container.hasCraftingUpgrade()
                    ? "screen.valnerio.crafting.jei_market"
                    : "screen.valnerio.crafting.jei_install";
            return helper.createUserErrorWithTooltip(Component.m_237115_(text));
        }

        @Override
        public List<Slot> getRecipeSlots(TradeMenu container, CraftingRecipe recipe) {
            // The 3x3 crafting grid occupies menu slots 47 to 55
            return List.copyOf(container.f_38839_.subList(TradeMenu.CRAFT_SLOT_START, TradeMenu.CRAFT_SLOT_END));
        }

        @Override
        public List<Slot> getInventorySlots(TradeMenu container, CraftingRecipe recipe) {
            return playerInventorySlots(container);
        }
    }

    /**
     * Generic over the recipe class so one implementation serves both smelting and fueling;
     * canHandle ignores the recipe itself.
     */
    static final class FurnaceTransferInfo<R> implements IRecipeTransferInfo<TradeMenu, R> {
        private final IRecipeTransferHandlerHelper helper;
        private final RecipeType<R> type;
        /**
         * Menu slot index fixed at registration; the only slot this handler fills.
         */
        private final int inputSlot;

        FurnaceTransferInfo(
                IRecipeTransferHandlerHelper helper, RecipeType<R> type, int inputSlot
        ) {
            this.helper = helper;
            this.type = type;
            this.inputSlot = inputSlot;
        }

        @Override
        public Class<TradeMenu> getContainerClass() {
            return TradeMenu.class;
        }

        @Override
        public Optional<MenuType<TradeMenu>> getMenuType() {
            return Optional.of(ModContent.TRADE_MENU.get());
        }

        @Override
        public RecipeType<R> getRecipeType() {
            return type;
        }

        @Override
        public boolean canHandle(TradeMenu container, R recipe) {
            // Unlike crafting, there is no recipe-specific check, so any recipe of the registered
            // type is accepted once the upgrade and view conditions hold.
            return container.hasFurnaceUpgrade() && container.isFurnaceViewActive();
        }

        @Override
        public IRecipeTransferError getHandlingError(TradeMenu container, R recipe) {
            String text = container.hasFurnaceUpgrade()
                    ? "screen.valnerio.furnace.jei_market"
                    : "screen.valnerio.furnace.jei_install";
            return helper.createUserErrorWithTooltip(Component.m_237115_(text));
        }

        @Override
        public List<Slot> getRecipeSlots(TradeMenu container, R recipe) {
            // Exactly one target slot, looked up from the menu by the index given at construction.
            return List.of(container.m_38853_(inputSlot));
        }

        @Override
        public List<Slot> getInventorySlots(TradeMenu container, R recipe) {
            return playerInventorySlots(container);
        }
    }

    /**
     * Walks START to END, end exclusive, and drops every index the menu flags as a host slot, so
     * JEI never takes ingredients from those; the resulting list is unmodifiable.
     */
    private static List<Slot> playerInventorySlots(TradeMenu menu) {
        return IntStream.range(TradeMenu.PLAYER_SLOT_START, TradeMenu.PLAYER_SLOT_END)
                .filter(index -> !menu.isHostSlot(index))
                .mapToObj(menu::m_38853_)
                .toList();
    }
}
