// Stand-in of net.minecraft.world.item.crafting.SmeltingRecipe for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(ResourceLocation id, String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.f_44108_, id, group, ingredient, result, experience, cookingTime);
    }

    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44091_; }

    /** {"ingredient": ..., "result": id or {"item": id, "count": n}, "experience": x, "cookingtime": t (200)} */
    static SmeltingRecipe fromJson(ResourceLocation id, JsonObject json) {
        Ingredient ingredient = Ingredient.m_43917_(json.get("ingredient"));
        // A missing "result" throws NullPointerException here, not the game's JsonSyntaxException;
        // the loader logs either and skips the file.
        JsonElement result = json.get("result");
        ItemStack stack = result.isJsonObject() ? ShapedRecipe.m_151274_(result.getAsJsonObject())
                : new ItemStack(Ingredient.itemFromJson(result.getAsString()));
        float experience = json.has("experience") ? json.get("experience").getAsFloat() : 0.0F;
        int cookingTime = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200;
        String group = json.has("group") ? json.get("group").getAsString() : "";
        return new SmeltingRecipe(id, group, ingredient, stack, experience, cookingTime);
    }
}
