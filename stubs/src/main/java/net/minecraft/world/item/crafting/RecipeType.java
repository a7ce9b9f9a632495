// Stand-in of net.minecraft.world.item.crafting.RecipeType for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /** CRAFTING */
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting");
    /** SMELTING */
    RecipeType<SmeltingRecipe> f_44108_ = m_44119_("smelting");

    /** register: a recipe type known by its id */
    static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) {
        RecipeType<T> type = new RecipeType<T>() {
            @Override
            public String toString() {
                return id;
            }
        };
        return Registry.m_122961_(BuiltInRegistries.f_256990_, new ResourceLocation("minecraft", id), type);
    }
}
