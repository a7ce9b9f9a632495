/*
 * Adds recipe readers for three mods to a ModRecipeRegistry. One reader is a direct builder for a
 * single recipe class, and three are class-filtered extra sources. Each source walks the recipe
 * list the registry passes in and picks recipes by exact runtime class name. It then hands them to
 * OtherRecipeAdapters.appendExtra with a reader that turns one recipe into ValueRecipe entries.
 * The readers share candidates(), which builds per-slot candidate lists, and each reshapes those
 * slots before CraftingRelations.expand. The foreign classes and fields are reached by name
 * through RecipeAccess, so the string prefixes below must match those classes exactly.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.registries.RegistryObject;

/** Reads Alex's Caves, allthemodium and blue_skies adapter recipes. */
final class OtherCraftingRecipes {
    private OtherCraftingRecipes() {}

    /**
     * The first entry builds a value recipe from unit inputs and the recipe's default output; the
     * other three go through source(), which filters by class name.
     */
    static void register(ModRecipeRegistry recipes) {
        recipes.register("alexscaves",
                "com.github.alexmodguy.alexscaves.server.recipe.NuclearFurnaceRecipe",
                (recipe, builder, access) -> builder.unitInputs((Recipe<?>) recipe)
                        .defaultOutput((Recipe<?>) recipe, access));
        source(recipes, "alexscaves",
                List.of("com.github.alexmodguy.alexscaves.server.recipe.RecipeCaveMap"),
                (recipe, access) -> {
                    // The codex item and biome list are looked up each time the reader runs, so
                    // once per matching recipe.
                    Item codex = (Item) ((RegistryObject<?>) RecipeAccess.staticField(
                            AC_ITEM + "ACItemRegistry", "CAVE_CODEX")).get();
                    // The biome registry class name is derived from AC_RECIPE: "...server.recipe."
                    // becomes "...server.level.biome.", then "ACBiomeRegistry" is appended; each
                    // biome becomes one stack from CaveInfoItem.create(codex, biome).
                    List<ItemStack> encoded = RecipeAccess.list(RecipeAccess.staticField(
                            AC_RECIPE.replace("recipe.", "level.biome.") + "ACBiomeRegistry",
                            "ALEXS_CAVES_BIOMES")).stream()
                            .map(biome -> (ItemStack) RecipeAccess.staticCall(
                                    AC_ITEM + "CaveInfoItem", "create", codex, biome))
                            .toList();
                    return caveMaps(recipe, access, codex, encoded);
                });
        // These recipes wrap an inner recipe, fetched with getInternal and passed to atmCrafting
        // as the layout source.
        source(recipes, "allthemodium", List.of(ATM + "ATMShapedRecipe", ATM + "ATMShapelessRecipe"),
                (recipe, access) -> atmCrafting(recipe,
                        (Recipe<?>) RecipeAccess.call(recipe, "getInternal"), access));
        source(recipes, "blue_skies", List.of(BLUE_TOOL), (recipe, access) -> {
            // The data class name swaps the ".crafting.ToolRecipe" suffix of BLUE_TOOL for
            // ".data.BlueSkiesData".
            Object handles = RecipeAccess.staticField(
                    BLUE_TOOL.replace(".crafting.ToolRecipe", ".data.BlueSkiesData"),
                    "TOOL_HANDLE_TYPES");
            return tools(recipe, access,
                    item -> (boolean) RecipeAccess.call(handles, "hasHandle", item));
        });
    }

    /**
     * Each prefix ends in "." so a simple class name can be appended directly.
     */
    private static final String AC_RECIPE = "com.github.alexmodguy.alexscaves.server.recipe.";
    private static final String AC_ITEM = "com.github.alexmodguy.alexscaves.server.item.";
    private static final String ATM = "com.thevortex.allthemodium.crafting.";
    private static final String BLUE_TOOL = "com.legacy.blue_skies.crafting.ToolRecipe";

    private static void source(ModRecipeRegistry recipes, String mod, List<String> classes,
            BiFunction<Recipe<?>, RegistryAccess, List<ValueRecipe>> reader) {
        recipes.extra(mod, (all, access, temporary, skipped) -> {
            for (Recipe<?> recipe : all.m_44051_()) {
                // The match is on the exact class name, so subclasses of the listed classes are
                // not read.
                if (!classes.contains(recipe.getClass().getName())) continue;
                OtherRecipeAdapters.appendExtra(recipe.m_6423_(), temporary, skipped,
                        local -> local.addAll(reader.apply(recipe, access)));
            }
        });
    }

    /** Replaces every untagged Cave Codex candidate with each encoded codex. */
    static List<ValueRecipe> caveMaps(Recipe<?> recipe, RegistryAccess access, Item codex,
            List<ItemStack> encoded) {
        List<List<ItemStack>> slots = candidates(recipe);
        for (int slot = 0; slot < slots.size(); slot++) {
            List<ItemStack> next = new ArrayList<>();
            for (ItemStack stack : slots.get(slot)) {
                // A codex stack for which m_41782_() is false is replaced by every encoded stack;
                // for example, slot [codex, stone] with three encoded stacks becomes [e1, e2, e3,
                // stone], and an empty encoded list drops the codex candidate entirely.
                if (stack.m_150930_(codex) && !stack.m_41782_())
                    encoded.forEach(value -> next.add(value.m_255036_(1)));
                else next.add(stack);
            }
            // Slots is the mutable list from candidates(), so each slot is replaced in place.
            slots.set(slot, List.copyOf(next));
        }
        return CraftingRelations.expand(recipe, access, slots);
    }

    /**
     * Uses the output of one sample craft unless some input carries enchantments;
     * then expands all candidates, padding shaped inner recipes to a 3x3 grid.
     */
    static List<ValueRecipe> atmCrafting(Recipe<?> recipe, Recipe<?> inner,
            RegistryAccess access) {
        List<List<ItemStack>> slots = candidates(recipe);
        // A slot with no candidates means no craft can be formed, so nothing is produced.
        if (slots.stream().anyMatch(List::isEmpty)) return List.of();
        boolean enchanted = slots.stream().flatMap(List::stream)
                .anyMatch(stack -> !stack.m_41785_().isEmpty());
        if (!enchanted) {
            Recipe<CraftingContainer> crafting = (Recipe<CraftingContainer>) recipe;
            // The sample takes the first candidate of each slot; matching is checked with a null
            // level before assembling, and an empty result also yields nothing.
            List<ItemStack> sample = slots.stream().map(slot -> slot.get(0)).toList();
            if (!crafting.m_5818_(CraftingRelations.grid(inner, sample), null)) return List.of();
            ItemStack result = crafting.m_5874_(CraftingRelations.grid(inner, sample), access);
            if (result.m_41619_()) return List.of();
            return new ProcessingRecipe(recipe.m_6423_()).craftingInputs(recipe)
                    .output(result).finish();
        }
        // A shapeless inner recipe keeps its slot list unchanged; only shaped ones are laid out on
        // the full grid.
        if (inner instanceof ShapedRecipe shaped) {
            List<List<ItemStack>> padded = new ArrayList<>();
            // Shaped inner recipes list only width times height ingredients; for a 2x2 recipe,
            // cell (1,0) maps to slot 1*2+0=2, and every cell outside that 2x2 area becomes an
            // empty stack.
            for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++)
                padded.add(row < shaped.m_44221_() && column < shaped.m_44220_()
                        ? slots.get(row * shaped.m_44220_() + column) : List.of(ItemStack.f_41583_));
            slots = padded;
        }
        return CraftingRelations.expand(recipe, access, slots);
    }

    /**
     * Expands the recipe once per handle item found among the candidates,
     * keeping only that handle wherever a handle may go.
     */
    static List<ValueRecipe> tools(Recipe<?> recipe, RegistryAccess access,
            Predicate<Item> registeredHandle) {
        List<List<ItemStack>> slots = candidates(recipe);
        // The LinkedHashMap keeps handles in first-seen order and stores the first stack found for
        // each item.
        Map<Item, ItemStack> handles = new LinkedHashMap<>();
        slots.stream().flatMap(List::stream)
                .filter(stack -> !stack.m_41619_() && registeredHandle.test(stack.m_41720_()))
                .forEach(stack -> handles.putIfAbsent(stack.m_41720_(), stack));
        Map<ResourceLocation, ValueRecipe> result = new LinkedHashMap<>();
        for (Item handle : handles.keySet()) {
            // A variant keeps empty stacks, non-handle stacks and only the current handle; for
            // example, slot [oak handle, birch handle] becomes [oak handle] for the oak pass.
            List<List<ItemStack>> variant = slots.stream().map(slot -> slot.stream()
                    .filter(stack -> stack.m_41619_() || !registeredHandle.test(stack.m_41720_())
                            || stack.m_150930_(handle)).toList()).toList();
            // A slot that held only other handles is now empty, so that handle cannot complete the
            // recipe.
            if (variant.stream().anyMatch(List::isEmpty)) continue;
            // When two handle passes yield the same recipe id, the first one is kept.
            for (ValueRecipe expanded : CraftingRelations.expand(recipe, access, variant))
                result.putIfAbsent(expanded.recipeId(), expanded);
        }
        // No surviving handle variant is treated as an error, not as an empty result.
        if (result.isEmpty()) throw new IllegalArgumentException(
                "Tool recipe has no valid handle: " + recipe.m_6423_());
        return List.copyOf(result.values());
    }

    /**
     * An ingredient marked as an empty slot becomes a single empty stack; otherwise, empty stacks
     * are dropped and each remaining one passes through m_255036_(1), so an ingredient with no
     * non-empty stacks gives an empty slot list.
     */
    private static List<List<ItemStack>> candidates(Recipe<?> recipe) {
        List<List<ItemStack>> slots = new ArrayList<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            slots.add(CraftingRelations.isEmptySlot(ingredient) ? List.of(ItemStack.f_41583_)
                    : List.of(ingredient.m_43908_()).stream()
                    .filter(stack -> !stack.m_41619_())
                    .map(stack -> stack.m_255036_(1)).toList());
        }
        return slots;
    }
}
