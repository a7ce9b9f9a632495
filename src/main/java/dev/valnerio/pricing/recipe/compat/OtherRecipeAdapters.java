/*
 * Teaches a recipe registry how to read recipes from a set of optional mods, using RecipeAccess to
 * reach their methods and fields by class and member name. Per-type readers fill a
 * ProcessingRecipe builder with inputs, fluids and outputs, while extra readers build ValueRecipe
 * lists directly from mod-specific data such as Chipped tag groups, Blue Skies alchemy and Farming
 * for Blockheads market entries. Each extra source goes through appendExtra, so one broken entry
 * is recorded as skipped and logged instead of stopping the others. Equivalence groups are
 * modelled by conversions, which routes every member through one internal group resource.
 */
package dev.valnerio.pricing.recipe.compat;

import static dev.valnerio.pricing.recipe.compat.RecipeAccess.call;
import static dev.valnerio.pricing.recipe.compat.RecipeAccess.field;
import static dev.valnerio.pricing.recipe.compat.RecipeAccess.list;
import static dev.valnerio.pricing.recipe.compat.RecipeAccess.staticCall;
import static dev.valnerio.pricing.recipe.compat.RecipeAccess.staticField;

import com.mojang.logging.LogUtils;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.fluids.FluidStack;

import org.slf4j.Logger;

public final class OtherRecipeAdapters {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String EX_NIHILO = "novamachina.exnihilosequentia.world.item.crafting.";
    private static final String BLUE_SKIES = "com.legacy.blue_skies.data.objects.alchemy.";
    private static final String COOKING_POT = "vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity";

    private OtherRecipeAdapters() {}

    /**
     * Type readers are keyed by mod id and the mod's recipe class name; extra readers receive the
     * loaded recipes, the registry access, the shared relation list and the skip map.
     */
    public static void register(ModRecipeRegistry registry) {
        OtherCraftingRecipes.register(registry);
        registry.register("corail_woodcutter", "ovh.corail.woodcutter.recipe.WoodcuttingRecipe", (recipe, builder, registries) ->
                builder.unitInputs((Recipe<?>) recipe).defaultOutput((Recipe<?>) recipe, registries));
        registry.register("iceandfire", "com.github.alexthe666.iceandfire.recipe.DragonForgeRecipe",
                (recipe, builder, registries) -> builder.input((Ingredient) call(recipe, "getInput"), 1)
                        .input((Ingredient) call(recipe, "getBlood"), 1).defaultOutput((Recipe<?>) recipe, registries));
        registry.register("touhou_little_maid", "com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe",
                (recipe, builder, registries) -> {
                    // Altar recipes whose result is not an item are rejected by throwing, so only
                    // item conversions become priced recipes.
                    if (!(boolean) call(recipe, "isItemCraft")) throw new IllegalArgumentException(
                            "Entity altar result is not an item conversion");
                    builder.unitInputs((Recipe<?>) recipe).defaultOutput((Recipe<?>) recipe, registries);
                });
        registry.register("farmersdelight", "vectorwing.farmersdelight.common.crafting.CookingPotRecipe",
                (recipe, builder, registries) -> cookingPot((Recipe<?>) recipe, builder, registries, castRemainders(
                        staticField("vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity",
                                "INGREDIENT_REMAINDER_OVERRIDES"))));
        registry.register("farmersdelight", "vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe",
                (recipe, builder, registries) -> {
                    builder.unitInputs((Recipe<?>) recipe);
                    chanceOutputs(list(call(recipe, "getRollableResults")), builder);
                });
        registry.register("exnihilosequentia", EX_NIHILO + "CrushingRecipe", (recipe, builder, registries) -> {
            builder.input((Ingredient) call(recipe, "getInput"), 1);
            chanceOutputs(list(call(recipe, "getDrops")), builder);
        });
        registry.register("exnihilosequentia", EX_NIHILO + "MeltingRecipe", (recipe, builder, registries) ->
                builder.input((Ingredient) call(recipe, "getInput"), 1)
                        .output((FluidStack) call(recipe, "getResultFluid")));
        registry.register("exnihilosequentia", EX_NIHILO + "PrecipitateRecipe", (recipe, builder, registries) ->
                precipitate(recipe, builder));
        registry.register("exnihilosequentia", EX_NIHILO + "SolidifyingRecipe", (recipe, builder, registries) ->
                barrel(recipe, builder, false, barrelCapacity()));
        registry.register("exnihilosequentia", EX_NIHILO + "TransitionRecipe", (recipe, builder, registries) ->
                barrel(recipe, builder, true, barrelCapacity()));
        registry.register("exnihilosequentia", EX_NIHILO + "SiftingRecipe", (recipe, builder, registries) -> {
            // Whether sieve rolls are flattened is read from the sieve registry at each call, and
            // it selects between all rolls and the best mesh level in sifting.
            Object sieve = staticField("novamachina.exnihilosequentia.common.registries.ExNihiloRegistries",
                    "SIEVE_REGISTRY");
            sifting(recipe, builder, (Boolean) field(sieve, "flattenRecipes"));
        });
        registry.extra("chipped", (recipes, registries, relations, skipped) -> {
            // Only recipes whose runtime class is exactly the Chipped recipe class are read; the
            // value of m_6423_() serves as the recipe id for both skip reporting and the generated
            // relations.
            for (Recipe<?> recipe : recipes.m_44051_()) {
                if (recipe.getClass().getName().equals("earth.terrarium.chipped.common.recipes.ChippedRecipe"))
                    appendExtra(recipe.m_6423_(), relations, skipped,
                            local -> chipped(recipe.m_6423_(), list(call(recipe, "tags")), local));
            }
        });
        registry.extra("blue_skies", (recipes, registries, relations, skipped) -> {
            Object registryObject = staticField("com.legacy.blue_skies.data.BlueSkiesData",
                    "ALCHEMY_RECIPES");
            Map<?, ?> source = Map.class.cast(call(registryObject, "getData"));
            // Entries are sorted by the string form of their key, so the generated ids and the
            // order of relations do not depend on the map's iteration order.
            source.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                    .forEach(entry -> {
                        ResourceLocation id = extraId("blue_skies", "alchemy", entry.getKey().toString());
                        appendExtra(id, relations, skipped, local -> blueSkies(id, entry.getValue(), local));
                    });
        });
        registry.extra("farmingforblockheads", (recipes, registries, relations, skipped) -> {
            List<Object> entries = list(staticCall(
                    "net.blay09.mods.farmingforblockheads.registry.MarketRegistry", "getEntries"));
            int index = 0;
            for (Object entry : entries) {
                // A placeholder id is built before reading the entry id, so a failed read still
                // has a unique key in the skip map; for example, a third entry that cannot be read
                // is recorded as unreadable_entry_2.
                ResourceLocation id = extraId("farmingforblockheads", "market", "unreadable_entry_" + index++);
                try {
                    id = extraId("farmingforblockheads", "market", call(entry, "getEntryId").toString());
                } catch (RuntimeException exception) {
                    skipped.put(id, RecipeSkipReason.READ_FAILURE);
                    LOGGER.warn("Cannot read optional market entry {}", id, exception);
                    continue;
                }
                // The id is copied into a separate variable because id is reassigned above and the
                // lambda needs a value that is never reassigned afterwards.
                ResourceLocation recipeId = id;
                appendExtra(id, relations, skipped, local -> {
                    ProcessingRecipe builder = new ProcessingRecipe(recipeId);
                    market(entry, builder);
                    local.addAll(builder.finish());
                });
            }
        });
    }

    /**
     * Runs one extra reader against a private list and copies it into target only when the whole
     * read succeeds, so a failure partway leaves no partial relations behind. Only
     * RuntimeException is caught: a variant-limit failure is recorded as VARIANT_LIMIT_EXCEEDED,
     * any other failure as READ_FAILURE, and both are logged with the id.
     */
    static void appendExtra(ResourceLocation id, List<ValueRecipe> target,
            Map<ResourceLocation, RecipeSkipReason> skipped, Consumer<List<ValueRecipe>> read) {
        List<ValueRecipe> local = new ArrayList<>();
        try {
            read.accept(local);
            target.addAll(local);
        } catch (RuntimeException exception) {
            skipped.put(id, exception instanceof CraftingRelations.VariantLimitException
                    ? RecipeSkipReason.VARIANT_LIMIT_EXCEEDED : RecipeSkipReason.READ_FAILURE);
            LOGGER.warn("Cannot extract optional recipe {}", id, exception);
        }
    }

    static void market(Object entry, ProcessingRecipe builder) {
        builder.input((ItemStack) call(entry, "getCostItem")).output((ItemStack) call(entry, "getOutputItem"));
    }

    /**
     * Every drop becomes a separate chance output of its stack, with the chance converted from any
     * Number to double.
     */
    static void chanceOutputs(List<?> drops, ProcessingRecipe builder) {
        for (Object drop : drops) {
            builder.output((ItemStack) call(drop, "getStack"), ((Number) call(drop, "getChance")).doubleValue());
        }
    }

    /**
     * The fluid amount is fixed at 1000 whatever the recipe's own fluid amount is, and the output
     * is rebuilt as a single stack from the result's m_41720_ value, so the recipe's output count
     * is dropped.
     */
    static void precipitate(Object recipe, ProcessingRecipe builder) {
        FluidStack fluid = (FluidStack) call(recipe, "getFluid");
        ItemStack output = (ItemStack) call(recipe, "getOutput");
        builder.input((Ingredient) call(recipe, "getInput"), 1)
                .fluid(new FluidStack(fluid.getFluid(), 1000))
                .output(new ItemStack(output.m_41720_()));
    }

    /**
     * Both the fluid input and a fluid output are rescaled to the barrel capacity, so a transition
     * maps one full barrel to one full barrel, while a solidifying recipe keeps its item result
     * unchanged.
     */
    static void barrel(Object recipe, ProcessingRecipe builder, boolean fluidOutput, int capacity) {
        FluidStack input = (FluidStack) call(recipe, "getFluidInTank");
        builder.fluid(new FluidStack(input.getFluid(), capacity));
        if (fluidOutput) {
            FluidStack output = (FluidStack) call(recipe, "getResult");
            builder.output(new FluidStack(output.getFluid(), capacity));
        } else {
            builder.output((ItemStack) call(recipe, "getResult"));
        }
    }

    private static int barrelCapacity() {
        return ((Number) staticField(
                "novamachina.exnihilosequentia.world.level.block.entity.BarrelBlockEntity",
                "MAX_FLUID_AMOUNT")).intValue();
    }

    /**
     * Throws when the drop is an Ex Nihilo ore item whose ore is disabled, so no recipe is built
     * for it.
     */
    static void sifting(Object recipe, ProcessingRecipe builder, boolean flatten) {
        ItemStack drop = (ItemStack) call(recipe, "getDrop");
        if (drop.m_41720_().getClass().getName().equals("novamachina.exnihilosequentia.world.item.OreItem")
                && !(boolean) call(call(drop.m_41720_(), "getOre"), "isEnabled")) {
            throw new IllegalArgumentException("Disabled Ex Nihilo ore");
        }
        List<Object> rolls = list(call(recipe, "getRolls"));
        // Rolls are grouped by mesh level in the order they first appear; the group with the
        // largest sum of chances wins. For example, level 1 with chances 0.5 and 0.25 (sum 0.75)
        // beats level 2 with 0.6, giving two outputs of the drop at 0.5 and 0.25.
        Map<Integer, List<Object>> levels = new LinkedHashMap<>();
        for (Object roll : rolls) {
            int level = ((Number) call(call(roll, "getMesh"), "getLevel")).intValue();
            levels.computeIfAbsent(level, ignored -> new ArrayList<>()).add(roll);
        }
        List<Object> best = flatten ? rolls : levels.values().stream()
                .max(Comparator.comparingDouble(OtherRecipeAdapters::expectedRolls)).orElseGet(List::of);
        builder.input((Ingredient) call(recipe, "getInput"), 1);
        for (Object roll : best) {
            builder.output(drop, ((Number) call(roll, "getChance")).doubleValue());
        }
    }

    private static double expectedRolls(List<Object> rolls) {
        return rolls.stream().mapToDouble(roll -> ((Number) call(roll, "getChance")).doubleValue()).sum();
    }

    /**
     * Each non-empty ingredient slot becomes one RecipeIngredient whose options are single-item
     * copies of its matching stacks, each carrying a remainder when one applies.
     */
    static void cookingPot(Recipe<?> recipe, ProcessingRecipe builder, RegistryAccess registries,
            Map<Item, Item> overrides) {
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (CraftingRelations.isEmptySlot(ingredient)) continue;
            List<IngredientOption> choices = new ArrayList<>();
            for (ItemStack stack : ingredient.m_43908_()) {
                if (stack.m_41619_()) continue;
                ItemStack unit = stack.m_255036_(1);
                // The item's own crafting remainder takes priority; the override map is consulted
                // only when there is none, and otherwise no remainder is attached.
                ItemStack remainder = unit.hasCraftingRemainingItem() ? unit.getCraftingRemainingItem()
                        : overrides.containsKey(unit.m_41720_()) ? new ItemStack(overrides.get(unit.m_41720_()))
                        : ItemStack.f_41583_;
                choices.add(remainder.m_41619_() ? new IngredientOption(GraphResource.item(unit), 1)
                        : new IngredientOption(GraphResource.item(unit), 1,
                                GraphResource.item(remainder), remainder.m_41613_()));
            }
            builder.input(new RecipeIngredient(choices));
        }
        ItemStack output = recipe.m_8043_(registries);
        // When the recipe names no container, the output's own crafting remainder is used instead;
        // the container is charged once per output item, so an output count of 2 with a bowl
        // container adds an input of 2 bowls.
        ItemStack container = (ItemStack) call(recipe, "getOutputContainer");
        if (container.m_41619_() && output.hasCraftingRemainingItem()) {
            container = output.getCraftingRemainingItem();
        }
        if (!container.m_41619_()) builder.input(container.m_255036_(output.m_41613_()));
        builder.output(output);
    }

    @SuppressWarnings("unchecked")
    private static Map<Item, Item> castRemainders(Object value) {
        return (Map<Item, Item>) value;
    }

    /**
     * Members of each tag group are kept only when bound, and duplicates are removed; groups with
     * fewer than two items are skipped. The first kept group uses the recipe id itself, and later
     * kept groups get suffixes numbered only over kept groups, such as valnerio_group_1.
     */
    static void chipped(ResourceLocation id, List<?> groups, List<ValueRecipe> relations) {
        int groupIndex = 0;
        for (Object value : groups) {
            HolderSet<Item> group = (HolderSet<Item>) value;
            List<Item> items = group.m_203614_().filter(Holder::m_203633_)
                    .map(Holder::m_203334_).distinct().toList();
            if (items.size() < 2) continue;
            ResourceLocation groupId = groupIndex == 0 ? id : new ResourceLocation(id.m_135827_(),
                    id.m_135815_() + "/valnerio_group_" + groupIndex);
            conversions(groupId, items, relations);
            groupIndex++;
        }
    }

    static void blueSkies(ResourceLocation id, Object recipe, List<ValueRecipe> relations) {
        String type = recipe.getClass().getName();
        // For a transmute recipe every result becomes interchangeable, but results that have a
        // crafting remainder are left out of the consumed alternatives.
        List<Item> outputs = items(call(recipe, "getResults"));
        if (type.equals(BLUE_SKIES + "TransmuteRecipe")) {
            List<Item> consumed = outputs.stream().filter(item -> !alchemyRetains(item)).toList();
            conversions(id, outputs, consumed, relations);
        } else if (type.equals(BLUE_SKIES + "CatylistRecipe")) {
            catalystConversions(id, items(call(recipe, "getInput")), items(call(recipe, "getCatylist")), outputs,
                    relations);
        } else {
            // Any other alchemy class is rejected by throwing, which appendExtra records as a read
            // failure.
            throw new IllegalArgumentException("Unsupported Blue Skies alchemy implementation " + type);
        }
    }

    /**
     * The inputs and the catalysts each form one alternative ingredient, and the player then picks
     * one of the outputs.
     */
    static void catalystConversions(ResourceLocation id, List<Item> inputs, List<Item> catalysts,
            List<Item> outputs, List<ValueRecipe> relations) {
        ProcessingRecipe builder = new ProcessingRecipe(id);
        alchemyInput(builder, inputs);
        alchemyInput(builder, catalysts);
        builder.selectableOutputs(outputs.stream().map(ItemStack::new).toList());
        relations.addAll(builder.finish());
    }

    /**
     * The whole list is left out as an input when any of its items has a crafting remainder, so a
     * catalyst that comes back is not charged as consumed.
     */
    private static void alchemyInput(ProcessingRecipe builder, List<Item> items) {
        if (items.stream().noneMatch(OtherRecipeAdapters::alchemyRetains)) {
            builder.input(Ingredient.m_43921_(items.stream().map(ItemStack::new)), 1);
        }
    }

    private static boolean alchemyRetains(Item item) {
        ItemStack stack = new ItemStack(item);
        if (!stack.hasCraftingRemainingItem()) return false;
        stack.getCraftingRemainingItem();
        return true;
    }

    static void conversions(ResourceLocation id, List<Item> items, List<ValueRecipe> relations) {
        conversions(id, items, items, relations);
    }

    /**
     * Builds a hub: one recipe turns any consumed item into an internal group resource, then one
     * recipe per distinct item turns the group back into that item. For A, B and C this yields the
     * id recipe plus valnerio_variant_0 to valnerio_variant_2.
     */
    private static void conversions(ResourceLocation id, List<Item> items, List<Item> consumed,
            List<ValueRecipe> relations) {
        List<Item> distinct = items.stream().distinct().toList();
        // Fewer than two distinct items give no relations and no error, so the empty-consumed
        // check below applies only to real groups.
        if (distinct.size() < 2) return;
        if (consumed.isEmpty()) throw new IllegalArgumentException("Alchemy has no consumed resources: " + id);
        ResourceLocation group = GraphResource.internal("equivalence/" + id.m_135827_() + "/" + id.m_135815_());
        RecipeIngredient alternatives = new RecipeIngredient(consumed.stream().distinct()
                .map(item -> new IngredientOption(GraphResource.item(new ItemStack(item)), 1)).toList());
        relations.add(new ValueRecipe(id, RecipeKind.ITEM_PROCESSING, group, 1, List.of(alternatives)));
        List<RecipeIngredient> input = List.of(RecipeIngredient.of(new IngredientOption(group, 1)));
        for (int index = 0; index < distinct.size(); index++) {
            Item output = distinct.get(index);
            ResourceLocation relationId = new ResourceLocation(id.m_135827_(),
                    id.m_135815_() + "/valnerio_variant_" + index);
            relations.add(new ValueRecipe(relationId, RecipeKind.ITEM_PROCESSING,
                    GraphResource.item(new ItemStack(output)), 1, input, false));
        }
    }

    private static List<Item> items(Object value) {
        return list(value).stream().map(Item.class::cast).toList();
    }

    /**
     * Colons in the key become path separators under a valnerio prefix; for example mod
     * blue_skies, kind alchemy and key minecraft:stone give
     * blue_skies:valnerio/alchemy/minecraft/stone.
     */
    private static ResourceLocation extraId(String mod, String kind, String key) {
        return new ResourceLocation(mod, "valnerio/" + kind + "/" + key.replace(':', '/'));
    }
}
