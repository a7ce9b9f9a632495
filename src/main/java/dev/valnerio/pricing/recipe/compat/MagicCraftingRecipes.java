/*
 * Registers value-recipe handlers for crafting recipe classes from several mods, matched by fully
 * qualified class name. Classes with a fixed output are registered as decoders through declared.
 * Each mod in DYNAMIC instead gets an extra source that scans every recipe, keeps those whose
 * exact class is listed, and turns each one into value recipes through expand. expand picks a
 * builder by simple class name; each builder enumerates input variants or falls back to
 * CraftingRelations.expand. Failures are recorded per recipe id in the skipped map, so one bad
 * recipe never stops the scan.
 */
package dev.valnerio.pricing.recipe.compat;

import com.mojang.logging.LogUtils;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeSkipException;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

public final class MagicCraftingRecipes {
    private MagicCraftingRecipes() {
    }

    /**
     * These are exact runtime class names per mod id that are handled through expand rather than a
     * decoder. The lookup compares getClass().getName() directly, so a subclass of a listed class
     * does not match.
     */
    private static final Map<String, Set<String>> DYNAMIC = Map.of(
            "mysticalagriculture", Set.of(
                    "com.blakebr0.cucumber.crafting.recipe.ShapedTransferDamageRecipe",
                    "com.blakebr0.mysticalagriculture.crafting.recipe.FarmlandTillRecipe",
                    "com.blakebr0.mysticalagriculture.crafting.recipe.SoulJarEmptyRecipe"),
            "botania", Set.of(
                    "vazkii.botania.common.crafting.recipe.ArmorUpgradeRecipe",
                    "vazkii.botania.common.crafting.recipe.ManaUpgradeRecipe",
                    "vazkii.botania.common.crafting.recipe.ShapelessManaUpgradeRecipe",
                    "vazkii.botania.common.crafting.recipe.WandOfTheForestRecipe",
                    "vazkii.botania.common.crafting.recipe.LaputaShardUpgradeRecipe"),
            "ars_nouveau", Set.of(
                    "com.hollingsworth.arsnouveau.common.crafting.recipes.BookUpgradeRecipe",
                    "com.hollingsworth.arsnouveau.common.crafting.recipes.DyeRecipe",
                    "com.hollingsworth.arsnouveau.common.crafting.recipes.PotionFlaskRecipe"),
            "elementalcraft", Set.of(
                    "sirttas.elementalcraft.recipe.StaffRecipe"),
            "evilcraft", Set.of(
                    "org.cyclops.evilcraft.core.recipe.type.RecipeCraftingShapedCustomOutput",
                    "org.cyclops.evilcraft.core.recipe.type.RecipeDeadBush"));

    /**
     * This can run only once per registry: the register calls throw on a second run because the
     * registry rejects duplicate class names. The extra calls have no such check.
     */
    public static void register(ModRecipeRegistry registry) {
        // Three classes that share one package prefix are registered with the same declared
        // decoder.
        for (var name : List.of("ShapedNoMirrorRecipe", "ShapedTagRecipe", "ShapelessTagRecipe")) {
            registry.register("mysticalagriculture", "com.blakebr0.cucumber.crafting.recipe." + name,
                    MagicCraftingRecipes::declared);
        }
        registry.register("botania", "vazkii.botania.common.crafting.recipe.WaterBottleMatchingRecipe",
                MagicCraftingRecipes::declared);
        for (var entry : DYNAMIC.entrySet()) {
            // The lambda captures entry, so each extra source filters on its own mod's class set.
            // Every source walks the full recipe list on its own.
            registry.extra(entry.getKey(), (recipes, access, result, skipped) -> {
                for (Recipe<?> recipe : recipes.m_44051_()) {
                    if (!entry.getValue().contains(recipe.getClass().getName()))
                        continue;
                    try {
                        var expanded = expand((CraftingRecipe) recipe, access);
                        // An expansion with no results is reported as EMPTY_OUTPUT rather than
                        // silently adding nothing.
                        if (expanded.isEmpty()) {
                            skipped.put(recipe.m_6423_(), RecipeSkipReason.EMPTY_OUTPUT);
                            continue;
                        }
                        result.addAll(expanded);
                    } catch (CraftingRelations.VariantLimitException tooManyStates) {
                        // This exception is caught before the broad RuntimeException branch, so
                        // exceeding the variant limit keeps its own reason instead of
                        // READ_FAILURE.
                        skipped.put(recipe.m_6423_(), RecipeSkipReason.VARIANT_LIMIT_EXCEEDED);
                    } catch (RecipeSkipException known) {
                        skipped.put(recipe.m_6423_(), known.reason());
                    } catch (RuntimeException | LinkageError failure) {
                        // Anything else is recorded as READ_FAILURE and logged for this recipe
                        // only, and the loop moves on to the next recipe. That includes a
                        // ClassCastException when a listed class is not a CraftingRecipe, and any
                        // LinkageError.
                        skipped.put(recipe.m_6423_(), RecipeSkipReason.READ_FAILURE);
                        LogUtils.getLogger().warn("Cannot expand magic crafting recipe {}: {}",
                                recipe.m_6423_(), failure.toString());
                    }
                }
            });
        }
    }

    /**
     * This is the decoder for fixed-output classes. The object is cast to Recipe, so a non-recipe
     * fails with ClassCastException, which the scanning source turns into READ_FAILURE. An empty
     * output stack raises RecipeSkipException with EMPTY_OUTPUT; otherwise the builder receives
     * the recipe's crafting inputs and that output.
     */
    private static void declared(Object recipe, ProcessingRecipe builder, RegistryAccess access) {
        ItemStack output = ((Recipe<?>) recipe).m_8043_(access);
        if (output.m_41619_())
            throw new RecipeSkipException(RecipeSkipReason.EMPTY_OUTPUT, "Declared item or result tag is empty");
        builder.craftingInputs((Recipe<?>) recipe)
                .output(output);
    }

    /**
     * Matching uses the simple class name only, so any class with one of these simple names gets
     * that handler whatever its package. Every other class uses the generic
     * CraftingRelations.expand.
     */
    static List<ValueRecipe> expand(CraftingRecipe recipe, RegistryAccess access) {
        return switch (recipe.getClass().getSimpleName()) {
            case "PotionFlaskRecipe" -> flasks(recipe, access);
            case "SoulJarEmptyRecipe" -> soulJars(recipe, access);
            case "LaputaShardUpgradeRecipe" -> laputa(recipe, access);
            case "RecipeDeadBush" -> deadBush(recipe, access);
            case "RecipeCraftingShapedCustomOutput" -> evilOutput(recipe, access);
            default -> CraftingRelations.expand(recipe, access);
        };
    }

    /**
     * Builds one candidate list per ingredient, in ingredient order. An empty slot yields a
     * one-element list holding the placeholder stack, so slot indices stay aligned with the
     * recipe's ingredients. Other slots list each stack the ingredient matches, each passed
     * through m_255036_(1).
     */
    static List<List<ItemStack>> candidates(Recipe<?> recipe) {
        return recipe.m_7527_().stream()
                .map(ingredient -> CraftingRelations.isEmptySlot(ingredient)
                        ? List.of(ItemStack.f_41583_)
                        : Arrays.stream(ingredient.m_43908_()).map(stack -> stack.m_255036_(1)).toList())
                .toList();
    }

    /**
     * Replaces the first slot's candidates with 19 copies of that slot's first candidate, levels 0
     * to 18: one untagged copy, then copies with an integer level entry of 1 through 18. Other
     * slots keep their candidates. Slot 0 must have at least one candidate, or get(0) throws and
     * the recipe is skipped as READ_FAILURE.
     */
    private static List<ValueRecipe> laputa(CraftingRecipe recipe, RegistryAccess access) {
        var slots = new ArrayList<>(candidates(recipe));
        var shard = slots.get(0).get(0);
        var levels = new ArrayList<ItemStack>();
        // One shard variant per upgrade level; level 0 carries no tag
        for (int level = 0; level < 19; level++) {
            var input = shard.m_41777_();
            if (level > 0)
                input.m_41784_().m_128405_("level", level);
            levels.add(input);
        }
        slots.set(0, levels);
        return CraftingRelations.expand(recipe, access, slots);
    }

    /**
     * Ignores the recipe's own ingredients and expands with exactly two slots: copies of every
     * item in the ItemTags.f_13180_ tag, then a single Items.f_42574_ stack. The number of
     * variants follows the size of that tag.
     */
    private static List<ValueRecipe> deadBush(CraftingRecipe recipe, RegistryAccess access) {
        var saplings = Arrays.stream(Ingredient.m_204132_(ItemTags.f_13180_).m_43908_()).map(ItemStack::m_41777_).toList();
        return CraftingRelations.expand(recipe, access, List.of(saplings, List.of(new ItemStack(Items.f_42574_))));
    }

    /**
     * Reads the soul type registry reflectively and builds a single slot of jar states from the
     * recipe output's item. Each enabled type adds a partial jar at every whole amount below its
     * requirement, then the filled jar. A requirement of 3.0 gives amounts 1 and 2 plus the filled
     * jar, three states; a requirement of 2.5 gives the same three.
     */
    private static List<ValueRecipe> soulJars(CraftingRecipe recipe, RegistryAccess access) {
        var registry = RecipeAccess.staticCall(
                "com.blakebr0.mysticalagriculture.registry.MobSoulTypeRegistry", "getInstance");
        var states = new ArrayList<ItemStack>();
        var jar = recipe.m_8043_(access).m_41720_();
        for (var type : RecipeAccess.list(RecipeAccess.call(registry, "getMobSoulTypes"))) {
            if (!(boolean) RecipeAccess.call(type, "isEnabled"))
                continue;
            double requirement = ((Number) RecipeAccess.call(type, "getSoulRequirement")).doubleValue();
            // A requirement of 1 or less skips this loop, so only the filled jar is added for that
            // type.
            for (int amount = 1; amount < requirement; amount++) {
                states.add((ItemStack) RecipeAccess.staticCall(
                        "com.blakebr0.mysticalagriculture.api.util.MobSoulUtils",
                        "getSoulJar", type, (double) amount, jar));
            }
            states.add((ItemStack) RecipeAccess.staticCall(
                    "com.blakebr0.mysticalagriculture.api.util.MobSoulUtils",
                    "getFilledSoulJar", type, jar));
        }
        return CraftingRelations.expand(recipe, access, List.of(states));
    }

    /**
     * For each registry potion except one excluded constant, and for each flask candidate,
     * simulates crafting the flask repeatedly with a bottle of that potion. The potion and flask
     * slots must both be found, or the recipe fails with IllegalArgumentException, which the extra
     * reports as READ_FAILURE.
     */
    private static List<ValueRecipe> flasks(CraftingRecipe recipe, RegistryAccess access) {
        var original = candidates(recipe);
        int potionSlot = -1;
        int flaskSlot = -1;
        // Later slots overwrite earlier matches, so when several slots qualify, the highest index
        // wins for each role.
        for (int i = 0; i < original.size(); i++) {
            for (var stack : original.get(i)) {
                if (stack.m_41720_() instanceof PotionItem)
                    potionSlot = i;
                else if (MagicRecipeAdapters.hasType(stack.m_41720_(),
                        "com.hollingsworth.arsnouveau.common.items.PotionFlask"))
                    flaskSlot = i;
            }
        }
        if (potionSlot < 0 || flaskSlot < 0)
            throw new IllegalArgumentException("Missing flask or potion slot");
        var relations = new ArrayList<ValueRecipe>();
        for (Potion potion : BuiltInRegistries.f_256980_) {
            if (potion == Potions.f_43598_)
                continue;
            for (var empty : original.get(flaskSlot)) {
                // The bottle uses the potion slot's first candidate item, set to the current
                // potion.
                var bottle = PotionUtils.m_43549_(new ItemStack(original.get(potionSlot).get(0).m_41720_()), potion);
                int capacity = ((Number) RecipeAccess.call(empty.m_41720_(), "getMaxCapacity")).intValue();
                var fills = new ArrayList<ItemStack>();
                var current = empty.m_41777_();
                // Fill the flask step by step by crafting it with the bottle until full or empty output
                for (int count = 0; count < capacity && !current.m_41619_(); count++) {
                    // Each state is recorded before crafting. With capacity 3 and non-empty
                    // results, fills holds the empty flask plus the flask after one and after two
                    // crafts; the state after the third craft is not recorded. An empty craft
                    // result ends the loop early.
                    fills.add(current.m_41777_());
                    // Every other slot takes its first candidate, so the simulated grid is one
                    // concrete arrangement; an empty slot's placeholder is copied like any other
                    // stack.
                    var actual = original.stream().map(slot -> slot.get(0).m_41777_())
                            .collect(Collectors.toCollection(ArrayList::new));
                    actual.set(flaskSlot, current.m_41777_());
                    actual.set(potionSlot, bottle.m_41777_());
                    // The recipe's own assemble logic runs on the built grid and produces the next
                    // flask state.
                    current = recipe.m_5874_(CraftingRelations.grid(recipe, actual), access);
                }
                // The expansion then varies only the flask slot over the recorded states. The
                // potion slot is fixed to this bottle, and the other slots keep their full
                // candidate lists.
                var slots = new ArrayList<>(original);
                slots.set(flaskSlot, fills);
                slots.set(potionSlot, List.of(bottle));
                relations.addAll(CraftingRelations.expand(recipe, access, slots));
            }
        }
        return List.copyOf(relations);
    }

    /**
     * Chooses by the path of the recipe id. Paths ending in display_stand get one recipe per wood,
     * the two chalice paths get a hand-built recipe, and everything else gets the default inputs
     * and output.
     */
    private static List<ValueRecipe> evilOutput(CraftingRecipe recipe, RegistryAccess access) {
        String id = recipe.m_6423_().m_135815_();
        if (id.endsWith("display_stand"))
            return displayStands(recipe);
        if (id.endsWith("entangled_chalice_new") || id.endsWith("entangled_chalice_copy")) {
            // The output copy and every input stack of the same item get the same tankID string in
            // their tag, so the item consumed and the item produced carry identical tag data.
            // Empty slots are skipped, and each matching stack becomes an option with amount 1.
            var empty = recipe.m_8043_(access).m_41777_();
            empty.m_41784_().m_128359_("tankID", "");
            var builder = new ProcessingRecipe(recipe.m_6423_());
            for (Ingredient ingredient : recipe.m_7527_()) {
                if (CraftingRelations.isEmptySlot(ingredient))
                    continue;
                var choices = new ArrayList<IngredientOption>();
                for (var candidate : ingredient.m_43908_()) {
                    var input = candidate.m_255036_(1);
                    if (input.m_41720_() == empty.m_41720_())
                        input.m_41784_().m_128359_("tankID", "");
                    choices.add(new IngredientOption(GraphResource.item(input), 1));
                }
                builder.input(new RecipeIngredient(choices));
            }
            return builder.output(empty).finish();
        }
        return new ProcessingRecipe(recipe.m_6423_())
                .craftingInputs(recipe).defaultOutput(recipe, access)
                .finish();
    }

    /**
     * Finds the last slot with any candidate in ItemTags.f_13168_. It then emits one recipe per
     * tag member in that slot, using the stand item obtained reflectively from that candidate's
     * block state. If no slot qualifies, it throws IllegalArgumentException.
     */
    private static List<ValueRecipe> displayStands(CraftingRecipe recipe) {
        int lastPlanks = -1;
        for (int i = 0; i < recipe.m_7527_().size(); i++)
            if (Arrays.stream(recipe.m_7527_().get(i).m_43908_())
                    .anyMatch(stack -> stack.m_204117_(ItemTags.f_13168_)))
                lastPlanks = i;
        if (lastPlanks < 0)
            throw new IllegalArgumentException("Display stand has no planks");
        var result = new ArrayList<ValueRecipe>();
        // variant counts only tag members. A slot with three of them yields ids ending
        // /valnerio_wood_0, _1 and _2 under the recipe's namespace, whatever else the slot holds.
        int variant = 0;
        for (var wood : recipe.m_7527_().get(lastPlanks).m_43908_()) {
            if (!wood.m_204117_(ItemTags.f_13168_))
                continue;
            var state = RecipeAccess.staticCall(
                    "org.cyclops.cyclopscore.helper.BlockHelpers",
                    "getBlockStateFromItemStack", wood.m_41777_());
            var block = RecipeAccess.staticField("org.cyclops.evilcraft.RegistryEntries",
                    "BLOCK_DISPLAY_STAND");
            var output = (ItemStack) RecipeAccess.call(block, "getTypedDisplayStandItem", state);
            var id = new ResourceLocation(recipe.m_6423_().m_135827_(),
                    recipe.m_6423_().m_135815_() + "/valnerio_wood_" + variant++);
            var process = new ProcessingRecipe(id);
            for (int slot = 0; slot < recipe.m_7527_().size(); slot++) {
                var ingredient = recipe.m_7527_().get(slot);
                // The chosen slot is narrowed to this one wood. Every other non-empty slot keeps
                // its full ingredient, each with amount 1.
                if (!CraftingRelations.isEmptySlot(ingredient))
                    process.input(slot == lastPlanks ? Ingredient.m_43927_(wood) : ingredient, 1);
            }
            result.addAll(process.output(output).finish());
        }
        return List.copyOf(result);
    }
}
