/*
 * Turns crafting-table, extended-table and pressure-chamber recipes from three mods into
 * ValueRecipe lists by matching their runtime class names and reading them through RecipeAccess
 * reflection. register installs one callback per mod id that sorts that mod's recipes, classifies
 * each one, sends it to crafting or pressure, and records a skip reason when the result is empty
 * or reading fails. Recipes with plain ingredients are mapped straight from their declared
 * ingredients; the others are run on sample grids or an ItemStackHandler, and what each slot loses
 * becomes an input. Each generated variant takes its source id plus a "/valnerio_state_N" suffix,
 * numbered per source recipe.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeSkipException;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TechnologyCraftingRecipes {
    private static final String EC = "com.blakebr0.extendedcrafting.crafting.recipe.";
    private static final String IE = "blusunrize.immersiveengineering.common.crafting.";
    private static final String PNC = "me.desht.pneumaticcraft.";
    private static final String PRESSURE = PNC + "api.crafting.recipe.PressureChamberRecipe";
    private static final String PRESSURE_IMPL = PNC + "common.recipes.machine.PressureChamberRecipeImpl";
    /**
     * Class names handled as extended tables, but only inside the extendedcrafting callback.
     */
    private static final Set<String> TABLES = Set.of(EC + "ShapedTableRecipe", EC + "ShapelessTableRecipe", EC + "UltimateSingularityRecipe");
    /**
     * Crafting class names from two mods; belongsTo limits each entry to the callback of the mod
     * whose package prefix it carries.
     */
    private static final Set<String> CRAFTING = Set.of(IE + "fluidaware.BasicShapedRecipe", IE + "fluidaware.ShapelessFluidAwareRecipe",
            IE + "fluidaware.TurnAndCopyRecipe", IE + "RevolverAssemblyRecipe", IE + "DamageToolRecipe",
            IE + "LazyShapelessRecipe", IE + "NoContainersRecipe", IE + "NoContainersShapedRecipe", IE + "EarmuffsRecipe",
            IE + "PowerpackRecipe", PNC + "api.crafting.ShapedRecipeNoMirror", PNC + "api.crafting.ShapedPressurizableRecipe",
            PNC + "common.recipes.special.CompressorUpgradeCrafting", PNC + "common.recipes.special.DroneUpgradeCrafting",
            PNC + "common.recipes.special.DroneColorCrafting", PNC + "common.recipes.special.GunAmmoPotionCrafting");

    private TechnologyCraftingRecipes() { }

    /**
     * Recipes are sorted by the string of m_6423_() first, so the order of results and the variant
     * numbering stay the same between runs. A recipe that matches none of the three checks is
     * ignored without a skip entry. Every failure is caught per recipe, so one unreadable recipe
     * never stops the loop. IllegalArgumentException from the helpers below ends up as
     * READ_FAILURE.
     */
    public static void register(ModRecipeRegistry registry) {
        for (var modId : List.of("extendedcrafting", "immersiveengineering", "pneumaticcraft")) registry.extra(modId, (recipes, access, target, skipped) -> {
            for (var recipe : recipes.m_44051_().stream().sorted(Comparator.comparing(value -> value.m_6423_().toString())).toList()) {
                var type = recipe.getClass().getName();
                var table = modId.equals("extendedcrafting") && TABLES.contains(type);
                var crafting = CRAFTING.contains(type) && belongsTo(type, modId);
                var pressure = modId.equals("pneumaticcraft") && isType(recipe, PRESSURE);
                if (!table && !crafting && !pressure) continue;
                try {
                    // When the config value returns false, table recipes are dropped without being
                    // recorded as skipped. A null value fails the unboxing and is recorded as
                    // READ_FAILURE.
                    if (table && !(Boolean) RecipeAccess.call(RecipeAccess.staticField("com.blakebr0.extendedcrafting.config.ModConfigs", "ENABLE_TABLES"), "get")) continue;
                    // The pressure check is made before the crafting check, so a class that passes
                    // both is read as a pressure recipe.
                    var mapped = pressure ? pressure(recipe) : crafting(recipe, access);
                    if (mapped.isEmpty()) skipped.put(recipe.m_6423_(), RecipeSkipReason.EMPTY_OUTPUT); else target.addAll(mapped);
                } catch (RecipeSkipException failure) {
                    skipped.put(recipe.m_6423_(), failure.reason());
                } catch (CraftingRelations.VariantLimitException failure) {
                    skipped.put(recipe.m_6423_(), RecipeSkipReason.VARIANT_LIMIT_EXCEEDED);
                } catch (RuntimeException | LinkageError failure) {
                    skipped.put(recipe.m_6423_(), RecipeSkipReason.READ_FAILURE);
                }
            }
        });
    }

    /**
     * extendedcrafting always yields false here, because its classes are covered by TABLES
     * instead.
     */
    private static boolean belongsTo(String type, String modId) {
        return modId.equals("immersiveengineering") ? type.startsWith(IE) : modId.equals("pneumaticcraft") && type.startsWith(PNC);
    }

    /**
     * The order of checks matters: attachment recipes and tables go first, then the fixed
     * mappings, and every other type falls through to per-slot enumeration.
     */
    static List<ValueRecipe> crafting(Recipe<?> recipe, RegistryAccess access) {
        var type = recipe.getClass().getName();
        if (type.equals(IE + "EarmuffsRecipe") || type.equals(IE + "PowerpackRecipe")) return attachment(recipe, access, type.equals(IE + "EarmuffsRecipe"));
        if (TABLES.contains(type)) {
            var tier = ((Number) RecipeAccess.call(recipe, "getTier")).intValue();
            // Only shaped tables carry a width; the others get width 0, so no height is read and
            // tableSlots fills slots in sequence.
            var width = type.equals(EC + "ShapedTableRecipe") ? ((Number) RecipeAccess.call(recipe, "getWidth")).intValue() : 0;
            var height = width == 0 ? 0 : ((Number) RecipeAccess.call(recipe, "getHeight")).intValue();
            var slots = tableSlots(recipe.m_7527_(), width, height, tier);
            // tableSlots always returns diameter squared entries, so the square root is exact
            // here.
            var diameter = (int) Math.sqrt(slots.size());
            return factorized(recipe, access, slots, Set.of(), diameter, diameter);
        }
        if (type.equals(PNC + "api.crafting.ShapedRecipeNoMirror")) return fixedCrafting(recipe, access);
        if (type.equals(IE + "LazyShapelessRecipe")) {
            // Lazy shapeless recipes are accepted only when the key that
            // BuiltInRegistries.f_256769_ gives for m_7707_() is
            // immersiveengineering:hammer_crushing. Any other key throws and ends as READ_FAILURE.
            if (!BuiltInRegistries.f_256769_.m_7981_(recipe.m_7707_()).equals(new ResourceLocation("immersiveengineering", "hammer_crushing"))) throw new IllegalArgumentException("Unaudited lazy crafting serializer");
            return fixedCrafting(recipe, access);
        }
        // TurnAndCopy gets the fixed fluid mapping only when it has no nbtCopyTargetSlot;
        // otherwise it falls through to enumeration.
        if (type.equals(IE + "fluidaware.BasicShapedRecipe") || type.equals(IE + "fluidaware.ShapelessFluidAwareRecipe")
                || (type.equals(IE + "fluidaware.TurnAndCopyRecipe") && RecipeAccess.field(recipe, "nbtCopyTargetSlot") == null)) return fixedFluidCrafting(recipe, access);
        var slots = declaredSlots(recipe);
        // A slot with no options cannot be filled, so the recipe yields nothing and register
        // records EMPTY_OUTPUT.
        if (slots.isEmpty() || slots.stream().anyMatch(List::isEmpty)) return List.of();
        // No-container wrappers are accepted only around the four listed base classes; any other
        // base throws.
        if (type.equals(IE + "NoContainersRecipe") || type.equals(IE + "NoContainersShapedRecipe")) {
            var base = RecipeAccess.field(recipe, "baseRecipe").getClass().getName();
            if (!Set.of("net.minecraft.world.item.crafting.ShapedRecipe", "net.minecraft.world.item.crafting.ShapelessRecipe",
                    IE + "fluidaware.BasicShapedRecipe", IE + "fluidaware.ShapelessFluidAwareRecipe").contains(base)) throw new IllegalArgumentException("Unaudited no-container base recipe: " + base);
        }
        // Slots whose options can change the output (NBT, capabilities, dyes, stored air) are enumerated individually.
        var dynamic = new HashSet<Integer>();
        // DamageToolRecipe never gets dynamic slots. For the other types, the first qualifying
        // option marks its slot and break moves on to the next slot.
        if (!type.equals(IE + "DamageToolRecipe")) for (var slot = 0; slot < slots.size(); slot++) for (var option : slots.get(slot)) {
            if (option.m_41782_() || option.serializeNBT().m_128441_("ForgeCaps")
                    || type.equals(PNC + "common.recipes.special.DroneColorCrafting") && option.m_41720_() instanceof DyeItem
                    || type.equals(PNC + "api.crafting.ShapedPressurizableRecipe") && storedAir(option) != 0) {
                dynamic.add(slot);
                break;
            }
        }
        // The grid is built from each slot's first option only to read its two dimensions, which
        // are passed on as width and height.
        var grid = CraftingRelations.grid(recipe, slots.stream().map(slot -> slot.get(0)).toList());
        return factorized(recipe, access, slots, dynamic, grid.m_39347_(), grid.m_39346_());
    }

    /**
     * An ingredient with no items becomes the single f_41583_ stack when CraftingRelations counts
     * it as an empty slot. Otherwise it becomes an empty list, which callers treat as impossible
     * to fill.
     */
    static List<List<ItemStack>> declaredSlots(Recipe<?> recipe) {
        return recipe.m_7527_().stream().map(ingredient -> {
            var items = ingredient.m_43908_();
            return items.length > 0 ? List.of(items) : CraftingRelations.isEmptySlot(ingredient) ? List.of(ItemStack.f_41583_) : List.<ItemStack>of();
        }).toList();
    }

    /**
     * Reads the air value through the mod capability by reflection; a stack without that
     * capability gives 0.
     */
    private static int storedAir(ItemStack stack) {
        var capability = (Capability<Object>) RecipeAccess.staticField(PNC + "api.PNCCapabilities", "AIR_HANDLER_ITEM_CAPABILITY");
        return stack.getCapability(capability).map(handler -> ((Number) RecipeAccess.call(handler, "getAir")).intValue()).orElse(0);
    }

    /**
     * Enumerates only dynamic slots and checks each fixed slot option by swapping it into the
     * baseline. Example: three slots where slot 1 is dynamic with two options and slots 0 and 2
     * are fixed with four options each. That gives 2 combinations, not 32, and each fixed slot
     * lists every option that keeps the output.
     */
    static List<ValueRecipe> factorized(Recipe<?> source, RegistryAccess access, List<List<ItemStack>> choices, Set<Integer> dynamic, int width, int height) {
        if (choices.isEmpty() || choices.stream().anyMatch(List::isEmpty)) return List.of();
        Recipe<CraftingContainer> recipe = (Recipe<CraftingContainer>) source;
        var server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server, level is null and is still passed to m_5818_.
        var level = server == null ? null : server.m_129783_();
        // Fixed slots use their first option as a baseline; only dynamic slots are combined.
        var matching = new ArrayList<List<ItemStack>>();
        for (var slot = 0; slot < choices.size(); slot++) matching.add(dynamic.contains(slot) ? choices.get(slot) : List.of(choices.get(slot).get(0)));
        // Throws VariantLimitException before any enumeration when the combinations would be too
        // many; register records VARIANT_LIMIT_EXCEEDED.
        CraftingRelations.requireBoundedVariants(matching);
        var result = new ArrayList<ValueRecipe>();
        // A one-element array so the lambda can increment it. It goes up before the slot checks,
        // so a variant dropped later still uses up its number.
        var variant = new int[] { 0 };
        combinations(matching, 0, new ArrayList<>(), items -> {
            var sample = items.stream().map(stack -> stack.m_255036_(1)).toList();
            // Combinations the recipe rejects, or whose output is empty under m_41619_(), are
            // skipped silently.
            if (!recipe.m_5818_(CraftingRelations.grid(sample, width, height), level)) return;
            var baseOutput = recipe.m_5874_(CraftingRelations.grid(sample, width, height), access);
            if (baseOutput.m_41619_()) return;
            var mapping = new ProcessingRecipe(new ResourceLocation(source.m_6423_().m_135827_(), source.m_6423_().m_135815_() + "/valnerio_state_" + variant[0]++));
            for (var slot = 0; slot < choices.size(); slot++) {
                // Unoccupied positions contribute no ingredient.
                if (sample.get(slot).m_41619_()) continue;
                var options = new ArrayList<IngredientOption>();
                var alwaysRetained = true;
                // Swapping a single slot must keep the baseline output, otherwise the slot is not independent.
                for (var item : dynamic.contains(slot) ? List.of(items.get(slot)) : choices.get(slot)) {
                    var option = item.m_255036_(1);
                    var others = new ArrayList<ItemStack>(sample);
                    others.set(slot, option);
                    // Options the recipe rejects in this position are left out, not treated as
                    // errors.
                    if (!recipe.m_5818_(CraftingRelations.grid(others, width, height), level)) continue;
                    var output = recipe.m_5874_(CraftingRelations.grid(others, width, height), access);
                    // An option that is accepted but changes the output item or count makes the
                    // whole recipe fail, since the slot cannot be priced apart from the others.
                    if (output.m_41619_() || output.m_41613_() != baseOutput.m_41613_() || !GraphResource.item(output).equals(GraphResource.item(baseOutput))) {
                        throw new IllegalArgumentException("Non-local output in a fixed material slot");
                    }
                    var remainder = recipe.m_7457_(CraftingRelations.grid(others, width, height)).get(slot);
                    // Stays true only if every accepted option comes back as its remainder; such a
                    // slot adds no input at all.
                    alwaysRetained &= CraftingRelations.retained(option, remainder);
                    options.add(CraftingRelations.ingredient(option, remainder));
                }
                // If every option of an occupied slot was rejected, only this combination is
                // dropped, because return leaves the lambda.
                if (options.isEmpty()) return;
                if (!alwaysRetained) mapping.input(new RecipeIngredient(options));
            }
            // Variants that consume nothing are discarded.
            if (!mapping.ingredients().isEmpty()) result.addAll(mapping.output(baseOutput).finish());
        });
        return List.copyOf(result);
    }

    /**
     * Builds up to three groups: each armor piece with the attachment, each attached result alone,
     * and for earmuffs the attachment with each DyeColor dye. Armor means items whose m_40402_()
     * equals HEAD for earmuffs or CHEST for powerpack, sorted by resource string for a stable
     * order.
     */
    static List<ValueRecipe> attachment(Recipe<?> recipe, RegistryAccess access, boolean earmuffs) {
        var attachment = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immersiveengineering", earmuffs ? "earmuffs" : "powerpack")));
        var slot = earmuffs ? EquipmentSlot.HEAD : EquipmentSlot.CHEST;
        var armor = BuiltInRegistries.f_257033_.m_123024_().filter(item -> item instanceof ArmorItem value && value.m_40402_() == slot)
                .map(Item::m_7968_).filter(stack -> !stack.m_41619_()).sorted(Comparator.comparing(stack -> GraphResource.item(stack).toString())).toList();
        var result = new ArrayList<ValueRecipe>();
        // With no matching armor, only the earmuffs dye group can produce anything.
        if (!armor.isEmpty()) {
            result.addAll(CraftingRelations.expand(recipe, access, List.of(armor, List.of(attachment))));
            var attached = attachedArmor(recipe, access, armor, attachment);
            if (!attached.isEmpty()) result.addAll(CraftingRelations.expand(recipe, access, List.of(attached)));
        }
        if (earmuffs) result.addAll(CraftingRelations.expand(recipe, access, List.of(List.of(attachment), Arrays.stream(DyeColor.values()).map(color -> new ItemStack(DyeItem.m_41082_(color))).toList())));
        return List.copyOf(result);
    }

    /**
     * Runs the recipe directly on each armor and attachment pair, and collects m_41777_() of every
     * non-empty output for the second group in attachment.
     */
    private static List<ItemStack> attachedArmor(Recipe<?> source, RegistryAccess access, List<ItemStack> armor, ItemStack attachment) {
        Recipe<CraftingContainer> recipe = (Recipe<CraftingContainer>) source;
        var server = ServerLifecycleHooks.getCurrentServer();
        var level = server == null ? null : server.m_129783_();
        var result = new ArrayList<ItemStack>();
        for (var item : armor) {
            var slots = List.of(item, attachment);
            if (!recipe.m_5818_(CraftingRelations.grid(source, slots), level)) continue;
            var output = recipe.m_5874_(CraftingRelations.grid(source, slots), access);
            if (!output.m_41619_()) result.add(output.m_41777_());
        }
        return result;
    }

    /**
     * Example: a shaped 3 by 2 recipe at tier 0 needs 3, so the diameter is max(3, 3|1) = 3.
     * Ingredient 4 goes to row 4/3 = 1, column 4%3 = 1, slot 4. A shapeless recipe with 10
     * ingredients needs ceil(sqrt 10) = 4, 4|1 = 5, so it fills the first 10 of 25 slots in order.
     * A tier above 0 fixes the diameter at 2*tier+1.
     */
    static List<List<ItemStack>> tableSlots(List<Ingredient> ingredients, int width, int height, int configuredTier) {
        var needed = width > 0 ? Math.max(width, height) : (int) Math.ceil(Math.sqrt(ingredients.size()));
        var diameter = configuredTier > 0 ? configuredTier * 2 + 1 : Math.max(3, needed | 1);
        // The diameter must fit the recipe and must not pass 9; otherwise this throws.
        if (diameter < needed || diameter > 9) throw new IllegalArgumentException("Invalid extended table size");
        var result = new ArrayList<List<ItemStack>>(Collections.nCopies(diameter * diameter, List.of(ItemStack.f_41583_)));
        for (var index = 0; index < ingredients.size(); index++) {
            var ingredient = ingredients.get(index);
            var slot = width > 0 ? (index / width) * diameter + index % width : index;
            result.set(slot, CraftingRelations.isEmptySlot(ingredient) ? List.of(ItemStack.f_41583_) : List.of(ingredient.m_43908_()));
        }
        return List.copyOf(result);
    }

    /**
     * No slot testing here; the declared ingredients and the default output are mapped as they
     * are.
     */
    static List<ValueRecipe> fixedCrafting(Recipe<?> recipe, RegistryAccess access) {
        return new ProcessingRecipe(recipe.m_6423_()).craftingInputs(recipe).defaultOutput(recipe, access).finish();
    }

    /**
     * Empty slots are skipped; a fluid ingredient becomes a fluid entry with every matching
     * FluidStack and its amount, and all other ingredients stay crafting inputs.
     */
    static List<ValueRecipe> fixedFluidCrafting(Recipe<?> recipe, RegistryAccess access) {
        var mapping = new ProcessingRecipe(recipe.m_6423_());
        for (var ingredient : recipe.m_7527_()) {
            if (CraftingRelations.isEmptySlot(ingredient)) continue;
            if (isType(ingredient, IE + "fluidaware.IngredientFluidStack")) {
                var fluid = RecipeAccess.call(ingredient, "getFluidTagInput");
                mapping.fluid(RecipeAccess.list(RecipeAccess.call(fluid, "getMatchingFluidStacks")).stream().map(FluidStack.class::cast).toList(),
                        ((Number) RecipeAccess.call(fluid, "getAmount")).intValue());
            } else mapping.craftingInput(ingredient);
        }
        return mapping.defaultOutput(recipe, access).finish();
    }

    static List<ValueRecipe> pressure(Recipe<?> recipe) {
        // The concrete implementation is read declaratively; every other pressure type is
        // simulated below.
        if (recipe.getClass().getName().equals(PRESSURE_IMPL)) {
            var result = new ProcessingRecipe(recipe.m_6423_());
            for (var raw : RecipeAccess.list(RecipeAccess.call(recipe, "getInputsForDisplay"))) {
                var ingredient = (Ingredient) raw;
                var items = ingredient.m_43908_();
                if (items.length == 0) throw new IllegalArgumentException("Empty chamber input");
                // The amount is taken from the first matching stack's count.
                result.input(ingredient, items[0].m_41613_());
            }
            for (var output : RecipeAccess.list(RecipeAccess.field(recipe, "outputs"))) result.output((ItemStack) output);
            return result.finish();
        }
        var declared = new ArrayList<List<ItemStack>>();
        for (var raw : RecipeAccess.list(RecipeAccess.call(recipe, "getInputsForDisplay"))) {
            var ingredient = (Ingredient) raw;
            // Empty stacks are removed. Only enchanting recipes get their display stacks
            // converted, and sorting by resource string and then count keeps the variant order
            // stable.
            var options = List.of(ingredient.m_43908_()).stream().filter(stack -> !stack.m_41619_())
                    .map(stack -> recipe.getClass().getName().equals(PNC + "common.recipes.machine.PressureEnchantingRecipe") ? enchantmentBookCandidate(stack) : stack.m_41777_())
                    .sorted(Comparator.comparing((ItemStack stack) -> GraphResource.item(stack).toString()).thenComparingInt(ItemStack::m_41613_)).toList();
            if (options.isEmpty()) throw new IllegalArgumentException("Empty chamber input");
            declared.add(options);
        }
        // A chamber recipe with no item inputs is refused.
        if (declared.isEmpty()) throw new IllegalArgumentException("No chamber material inputs");
        CraftingRelations.requireBoundedVariants(declared);
        var result = new ArrayList<ValueRecipe>();
        var index = new int[] { 0 };
        combinations(declared, 0, new ArrayList<>(), selection -> {
            // One inventory slot per selected input, filled with copies so the simulation cannot
            // change the declared lists.
            var inventory = new ItemStackHandler(selection.size());
            for (var slot = 0; slot < selection.size(); slot++) inventory.setStackInSlot(slot, selection.get(slot).m_41777_());
            // findIngredients returns the slot indices used; null or empty means this selection
            // does not match, so it is skipped.
            var found = (IntCollection) RecipeAccess.call(recipe, "findIngredients", inventory);
            if (found == null || found.isEmpty()) return;
            var slots = new IntArrayList(found);
            // Only non-empty outputs count; when none are left, the selection produces no variant.
            var outputs = RecipeAccess.list(RecipeAccess.call(recipe, "craftRecipe", inventory, slots, false)).stream().map(ItemStack.class::cast).filter(stack -> !stack.m_41619_()).toList();
            if (outputs.isEmpty()) return;
            var mapping = new ProcessingRecipe(new ResourceLocation(recipe.m_6423_().m_135827_(), recipe.m_6423_().m_135815_() + "/valnerio_state_" + index[0]++));
            // Inputs are derived by comparing the selection with what craftRecipe left in the
            // inventory.
            consumedInventory(mapping, selection, inventory);
            if (mapping.ingredients().isEmpty()) return;
            outputs.forEach(mapping::output);
            result.addAll(mapping.finish());
        });
        return List.copyOf(result);
    }

    // Moves enchantments of a displayed enchanted book into its stored enchantments tag.
    static ItemStack enchantmentBookCandidate(ItemStack display) {
        var candidate = display.m_41777_();
        // Acts only on Items.f_42690_ stacks that have a tag, have no StoredEnchantments entry
        // yet, and have a non-empty m_41785_(); any other stack comes back as an unchanged copy.
        if (candidate.m_150930_(Items.f_42690_) && candidate.m_41782_() && !candidate.m_41783_().m_128441_("StoredEnchantments") && !candidate.m_41785_().isEmpty()) {
            candidate.m_41784_().m_128365_("StoredEnchantments", candidate.m_41785_().m_6426_());
            candidate.m_41749_("Enchantments");
        }
        return candidate;
    }

    /**
     * Per slot: a retained stack adds nothing, an emptied slot consumes the whole original stack,
     * and the same item with a lower count consumes the difference. Example: 8 before and 5 after
     * gives an input of 3. A higher count throws. A different item becomes an option that maps the
     * original item and count to the item and count left behind.
     */
    static void consumedInventory(ProcessingRecipe mapping, List<ItemStack> original, ItemStackHandler remaining) {
        for (var slot = 0; slot < original.size(); slot++) {
            var before = original.get(slot);
            var after = remaining.getStackInSlot(slot);
            if (CraftingRelations.retained(before, after)) continue;
            var beforeItem = GraphResource.item(before);
            if (after.m_41619_()) mapping.input(before);
            else if (beforeItem.equals(GraphResource.item(after))) {
                var quantity = before.m_41613_() - after.m_41613_();
                if (quantity < 0) throw new IllegalArgumentException("Chamber produced inventory items in an input slot");
                if (quantity > 0) mapping.input(RecipeIngredient.of(new IngredientOption(beforeItem, quantity)));
            } else {
                mapping.input(RecipeIngredient.of(new IngredientOption(beforeItem, before.m_41613_(), GraphResource.item(after), after.m_41613_())));
            }
        }
    }

    /**
     * Depth-first cartesian product in list order, with the last list changing fastest:
     * [[a,b],[c]] gives [a,c] and then [b,c]. An empty outer list gives one empty combination; any
     * empty inner list gives none. Each combination handed to action is a copy, because current is
     * reused.
     */
    private static void combinations(List<List<ItemStack>> values, int index, List<ItemStack> current, Consumer<List<ItemStack>> action) {
        if (index == values.size()) {
            action.accept(List.copyOf(current));
            return;
        }
        for (var value : values.get(index)) {
            current.add(value);
            combinations(values, index + 1, current, action);
            current.remove(current.size() - 1);
        }
    }

    /**
     * Compares class names up the superclass chain (interfaces are not checked), so a mod type can
     * be recognized without referring to its class.
     */
    private static boolean isType(Object value, String name) {
        for (var type = value.getClass(); type != null; type = type.getSuperclass()) if (type.getName().equals(name)) return true;
        return false;
    }
}
