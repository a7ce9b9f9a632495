// Stand-in of net.minecraft.world.item.crafting.RecipeSerializer for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Reads a recipe of one kind from its data-pack JSON. Recipes stay in one process, so there is no network form. */
public interface RecipeSerializer<T extends Recipe<?>> {
    /** SHAPED_RECIPE */
    RecipeSerializer<ShapedRecipe> f_44076_ = m_44098_("crafting_shaped", (RecipeSerializer<ShapedRecipe>) ShapedRecipe::fromJson);
    /** SHAPELESS_RECIPE */
    RecipeSerializer<ShapelessRecipe> f_44077_ = m_44098_("crafting_shapeless", (RecipeSerializer<ShapelessRecipe>) ShapelessRecipe::fromJson);
    /** SMELTING_RECIPE */
    RecipeSerializer<SmeltingRecipe> f_44091_ = m_44098_("smelting", (RecipeSerializer<SmeltingRecipe>) SmeltingRecipe::fromJson);

    /** fromJson */
    T m_6729_(ResourceLocation id, JsonObject json);

    /** register */
    static <S extends RecipeSerializer<T>, T extends Recipe<?>> S m_44098_(String id, S serializer) {
        return Registry.m_122961_(BuiltInRegistries.f_256769_, new ResourceLocation("minecraft", id), serializer);
    }
}
