/*
 * Supplies sixteen fixed value recipes, one per color in DYE_COLORS, each turning any shulker box
 * plus one dye of that color into one box of that color. scan ignores the recipe manager and
 * registries, reports every built relation under both counts and passes two empty maps.
 */
package dev.valnerio.pricing.recipe.vanilla;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.RecipeScanReport;
import dev.valnerio.pricing.recipe.core.RecipeSource;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

public final class VanillaDynamicRecipeRelations implements RecipeSource {
    private static final String MOD_ID = "valnerio";
    /**
     * The order of this list sets the order of relations() and of the box options in each recipe;
     * adding a color adds one recipe and one more box option to every recipe.
     */
    private static final List<String> DYE_COLORS = List.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    );

    @Override
    public RecipeScan scan(RecipeManager recipes, RegistryAccess registries) {
        // Built once per call so both report counts come from the same list.
        List<ValueRecipe> relations = relations();
        return new RecipeScan(relations, new RecipeScanReport(
                relations.size(),
                relations.size(),
                Map.of(),
                Map.of()
        ));
    }

    public static List<ValueRecipe> relations() {
        // A new list is built on each call, and Stream.toList() makes it unmodifiable.
        return DYE_COLORS.stream().map(VanillaDynamicRecipeRelations::shulkerColoring).toList();
    }

    /**
     * Example for "red": id valnerio:vanilla_dynamic/shulker_box_red, output one
     * minecraft:red_shulker_box from any box plus one red_dye.
     */
    private static ValueRecipe shulkerColoring(String color) {
        return new ValueRecipe(
                new ResourceLocation(MOD_ID, "vanilla_dynamic/shulker_box_" + color),
                RecipeKind.VANILLA_SPECIAL,
                minecraft(color + "_shulker_box"),
                1,
                List.of(anyShulkerBox(), ingredient(color + "_dye", 1))
        );
    }

    private static RecipeIngredient anyShulkerBox() {
        // The options are the uncolored box followed by the sixteen colored ones, seventeen in
        // all, each needing one item; a box already of the target color is among them.
        var boxes = Stream.concat(
                Stream.of("shulker_box"),
                DYE_COLORS.stream().map(color -> color + "_shulker_box"));
        List<IngredientOption> options = boxes.map(
                item -> new IngredientOption(minecraft(item), 1)).toList();
        return new RecipeIngredient(options);
    }

    private static RecipeIngredient ingredient(String item, int amount) {
        return RecipeIngredient.of(new IngredientOption(minecraft(item), amount));
    }

    private static ResourceLocation minecraft(String path) {
        return new ResourceLocation("minecraft", path);
    }
}
