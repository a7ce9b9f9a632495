// Stand-in of net.minecraft.world.item.crafting.ShapelessRecipe for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe whose ingredients may lie anywhere in the grid, one stack each. */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    /**
     * The group argument is dropped, unlike the game's class, which stores it and returns it from
     * getGroup, so recipe-book grouping is lost.
     */
    public ShapelessRecipe(ResourceLocation id, String group, ItemStack result, List<Ingredient> ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44077_; }

    @Override public ItemStack m_8043_(RegistryAccess registries) { return result; }

    @Override public List<Ingredient> m_7527_() { return ingredients; }

    @Override public boolean m_8004_(int width, int height) { return width * height >= ingredients.size(); }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_()) inputs.add(stack);
        }
        return inputs.size() == ingredients.size() && assign(inputs, 0, new boolean[inputs.size()]);
    }

    /** Gives each ingredient from index on a different input it accepts. */
    private boolean assign(List<ItemStack> inputs, int index, boolean[] used) {
        if (index == ingredients.size()) return true;
        for (int i = 0; i < inputs.size(); i++) {
            if (!used[i] && ingredients.get(index).test(inputs.get(i))) {
                used[i] = true;
                if (assign(inputs, index + 1, used)) return true;
                used[i] = false;
            }
        }
        return false;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
        return result.m_41777_();
    }

    static ShapelessRecipe fromJson(ResourceLocation id, JsonObject json) {
        List<Ingredient> ingredients = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("ingredients")) {
            Ingredient ingredient = Ingredient.m_43917_(element);
            if (!ingredient.m_43947_()) ingredients.add(ingredient);
        }
        if (ingredients.isEmpty()) throw new JsonSyntaxException("No ingredients for shapeless recipe");
        if (ingredients.size() > 9) throw new JsonSyntaxException("Too many ingredients for shapeless recipe. The maximum is 9");
        String group = json.has("group") ? json.get("group").getAsString() : "";
        return new ShapelessRecipe(id, group, ShapedRecipe.m_151274_(json.getAsJsonObject("result")), ingredients);
    }
}
