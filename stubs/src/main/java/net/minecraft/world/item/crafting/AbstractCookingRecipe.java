// Stand-in of net.minecraft.world.item.crafting.AbstractCookingRecipe for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace-like recipe: the input in slot 0 becomes the result after the cooking time. */
public abstract class AbstractCookingRecipe implements Recipe<Container> {
    private final RecipeType<?> type;
    private final ResourceLocation id;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    /**
     * The group argument is dropped, unlike the game's class, which stores it and returns it from
     * getGroup, so recipe-book grouping is lost.
     */
    protected AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, String group, Ingredient ingredient,
                                    ItemStack result, float experience, int cookingTime) {
        this.type = type;
        this.id = id;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override public boolean m_5818_(Container container, Level level) { return ingredient.test(container.m_8020_(0)); }

    @Override public ItemStack m_5874_(Container container, RegistryAccess registries) { return result.m_41777_(); }

    @Override public boolean m_8004_(int width, int height) { return true; }

    @Override
    public List<Ingredient> m_7527_() {
        List<Ingredient> ingredients = new ArrayList<>();
        ingredients.add(ingredient);
        return ingredients;
    }

    /** getExperience */
    public float m_43750_() { return experience; }

    @Override public ItemStack m_8043_(RegistryAccess registries) { return result; }

    /** getCookingTime */
    public int m_43753_() { return cookingTime; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public RecipeType<?> m_6671_() { return type; }
}
