/*
 * Builds a recipe's consumed ingredients and outputs step by step, then turns them into one or
 * more ValueRecipe relations. Inputs accumulate in call order. Outputs accumulate per resource as
 * exact fractions, and repeated resources are merged into one entry. Outputs are either joint
 * (fixed, chance or weighted) or selectable (one of several), and the two modes cannot be mixed.
 * finish() validates the recipe. When there is more than one joint output, it first routes all
 * inputs into an internal batch resource and then emits one relation per output, with inputs
 * scaled so every amount stays a whole number.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.fluids.FluidStack;

public final class ProcessingRecipe {

    private final ResourceLocation id;
    private final List<RecipeIngredient> inputs = new ArrayList<>();
    /**
     * Insertion order is kept so finish() numbers the outputs in the order they were added.
     */
    private final Map<ResourceLocation, Yield> yields = new LinkedHashMap<>();
    /**
     * Set once selectableOutputs() runs; from then on every joint output call throws.
     */
    private boolean selectable;

    public ProcessingRecipe(ResourceLocation id) { this.id = id; }

    /**
     * Empty stacks are dropped from the choices; if every choice is empty, RecipeIngredient
     * refuses the empty option list and this throws.
     */
    public ProcessingRecipe input(Ingredient ingredient, int amount) {
        // The same amount is used for every choice, whatever count the choice stacks carry.
        if (amount <= 0) throw new IllegalArgumentException("Non-positive item amount");
        List<IngredientOption> options = new ArrayList<>();
        for (ItemStack choice : ingredient.m_43908_())
            if (!choice.m_41619_()) options.add(new IngredientOption(GraphResource.item(choice), amount));
        return input(new RecipeIngredient(options));
    }

    public ProcessingRecipe input(ItemStack stack) {
        // The stack's own count becomes the consumed amount.
        return input(RecipeIngredient.of(new IngredientOption(GraphResource.item(stack), stack.m_41613_())));
    }

    public ProcessingRecipe input(RecipeIngredient ingredient) {
        inputs.add(ingredient);
        return this;
    }

    public ProcessingRecipe inputs(List<RecipeIngredient> ingredients) {
        inputs.addAll(ingredients);
        return this;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the builder's list through it.
     */
    public List<RecipeIngredient> ingredients() { return List.copyOf(inputs); }

    /**
     * Empty fluid stacks are filtered out, and each remaining fluid becomes an alternative option
     * costing the same amount.
     */
    public ProcessingRecipe fluid(List<FluidStack> choices, int amount) {
        if (amount <= 0) throw new IllegalArgumentException("Non-positive fluid amount");
        return input(new RecipeIngredient(choices.stream()
                .filter(stack -> !stack.isEmpty())
                .map(stack -> new IngredientOption(GraphResource.fluid(stack), amount)).toList()));
    }

    public ProcessingRecipe fluid(FluidStack stack) {
        return input(RecipeIngredient.of(new IngredientOption(GraphResource.fluid(stack), stack.getAmount())));
    }

    /**
     * Each non-empty slot costs one of any of its choices, and crafting remainders are not
     * considered, unlike craftingInputs().
     */
    public ProcessingRecipe unitInputs(Recipe<?> recipe) {
        for (Ingredient ingredient : recipe.m_7527_())
            if (!CraftingRelations.isEmptySlot(ingredient)) input(ingredient, 1);
        return this;
    }

    public ProcessingRecipe craftingInputs(Recipe<?> recipe) {
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (CraftingRelations.isEmptySlot(ingredient)) continue;
            craftingInput(ingredient);
        }
        return this;
    }

    public ProcessingRecipe craftingInput(Ingredient ingredient) {
        List<IngredientOption> options = new ArrayList<>();
        boolean allRetained = true;
        // Each candidate is reduced to one consumed item, and its remainder is read from a copy of
        // that item.
        for (ItemStack candidate : ingredient.m_43908_()) {
            if (candidate.m_41619_()) continue;
            ItemStack consumed = candidate.m_255036_(1);
            ItemStack copy = consumed.m_41777_();
            ItemStack remainder = copy.hasCraftingRemainingItem()
                    ? copy.getCraftingRemainingItem() : ItemStack.f_41583_;
            // Stays true only if every candidate is retained; a single consumed candidate makes
            // the whole slot count as a cost.
            allRetained &= CraftingRelations.retained(consumed, remainder);
            options.add(CraftingRelations.ingredient(consumed, remainder));
        }
        // Ingredients that are fully returned after crafting cost nothing
        if (options.isEmpty() || !allRetained) return input(new RecipeIngredient(options));
        return this;
    }

    public ProcessingRecipe defaultOutput(Recipe<?> recipe, RegistryAccess registries) {
        return output(recipe.m_8043_(registries));
    }

    /**
     * A chance of 1 makes the stack a guaranteed output.
     */
    public ProcessingRecipe output(ItemStack stack) { return output(stack, 1D); }
    public ProcessingRecipe output(FluidStack stack) { return output(stack, 1D); }

    public ProcessingRecipe output(ItemStack stack, double chance) {
        if (!stack.m_41619_())
            addYield(GraphResource.item(stack), stack.m_41613_(), chance);
        return this;
    }

    public ProcessingRecipe output(FluidStack stack, double chance) {
        if (!stack.isEmpty()) addYield(GraphResource.fluid(stack), stack.getAmount(), chance);
        return this;
    }

    /**
     * The stack counts as appearing weight out of totalWeight times.
     */
    public ProcessingRecipe outputWeighted(ItemStack stack, int weight, int totalWeight) {
        if (!stack.m_41619_())
            addWeighted(GraphResource.item(stack), stack.m_41613_(), weight, totalWeight);
        return this;
    }

    public ProcessingRecipe outputWeighted(FluidStack stack, int weight, int totalWeight) {
        if (!stack.isEmpty())
            addWeighted(GraphResource.fluid(stack), stack.getAmount(), weight, totalWeight);
        return this;
    }

    /**
     * Must be the first and only output call, because it throws if any yield already exists or if
     * it was called before. Duplicate items keep the larger count, since every denominator here is
     * 1: choices of 2 and 5 of one item leave 5. If every choice is empty, yields stays empty and
     * finish() throws.
     */
    public ProcessingRecipe selectableOutputs(List<ItemStack> choices) {
        if (selectable || !yields.isEmpty())
            throw new IllegalArgumentException("Cannot mix selected and joint outputs");
        selectable = true;
        for (ItemStack choice : choices) {
            if (choice.m_41619_()) continue;
            yields.merge(GraphResource.item(choice),
                    new Yield(BigInteger.valueOf(choice.m_41613_()), BigInteger.ONE),
                    (first, second) -> first.numerator().compareTo(second.numerator()) >= 0 ? first : second);
        }
        return this;
    }

    private void addWeighted(ResourceLocation resource, int amount, int weight, int totalWeight) {
        if (selectable) throw new IllegalArgumentException("Cannot mix selected and joint outputs");
        // The weight must lie in 0..totalWeight, and the total must be positive.
        if (totalWeight <= 0 || weight < 0 || weight > totalWeight)
            throw new IllegalArgumentException("Invalid output weights " + weight + "/" + totalWeight);
        if (weight == 0) return;
        // The yield is amount*weight/totalWeight. For example, 3 items at weight 1 of 4 give 3/4,
        // and a repeat of the resource adds to the existing fraction.
        yields.merge(resource, new Yield(
                BigInteger.valueOf(amount).multiply(BigInteger.valueOf(weight)),
                BigInteger.valueOf(totalWeight)), Yield::add);
    }

    private void addYield(ResourceLocation resource, int amount, double chance) {
        if (selectable) throw new IllegalArgumentException("Cannot mix selected and joint outputs");
        if (!Double.isFinite(chance) || chance < 0 || chance > 1)
            throw new IllegalArgumentException("Invalid recipe probability " + chance);
        // A zero chance adds no yield.
        if (chance == 0) return;
        // Chances that fit in a float use the float's short decimal form
        BigDecimal probability = chance == (float) chance
                ? new BigDecimal(Float.toString((float) chance)) : BigDecimal.valueOf(chance);
        // For example, chance 0.25 and amount 2 give 0.50, which is stripped to 0.5 (unscaled 5,
        // scale 1) and becomes 5/10, reduced by Yield to 1/2. Chance 1 and amount 100 strip to
        // 1E+2 (scale -2), so the numerator becomes 100 over 1.
        BigDecimal quantity = probability.multiply(BigDecimal.valueOf(amount)).stripTrailingZeros();
        BigInteger numerator = quantity.unscaledValue();
        BigInteger denominator = BigInteger.ONE;
        if (quantity.scale() > 0) denominator = BigInteger.TEN.pow(quantity.scale());
        else numerator = numerator.multiply(BigInteger.TEN.pow(-quantity.scale()));
        yields.merge(resource, new Yield(numerator, denominator), Yield::add);
    }

    public List<ValueRecipe> finish() {
        if (inputs.isEmpty()) throw new IllegalArgumentException("Recipe has no consumed resources: " + id);
        if (yields.isEmpty()) throw new IllegalArgumentException("Recipe has no outputs: " + id);
        List<ValueRecipe> relations = new ArrayList<>();
        List<RecipeIngredient> costInputs = inputs;
        // Selectable recipes charge the full cost to each choice, while joint outputs split it
        // across the number of distinct output resources.
        int shares = selectable ? 1 : yields.size();
        // Joint outputs share the cost through an internal batch resource
        if (shares > 1) {
            // The batch id is derived from the recipe's namespace and path, so each recipe gets
            // its own batch.
            ResourceLocation batch = GraphResource.internal("batch/" + id.m_135827_() + "/" + id.m_135815_());
            // One batch costs all the original inputs.
            relations.add(new ValueRecipe(id, RecipeKind.ITEM_PROCESSING, batch, 1, List.copyOf(inputs)));
            costInputs = List.of(RecipeIngredient.of(new IngredientOption(batch, 1)));
        }
        int index = 0;
        for (Map.Entry<ResourceLocation, Yield> output : yields.entrySet()) {
            // Multiplying the yield by shares charges each output 1/shares of the cost. For
            // example, with two outputs A at 1/2 and B at 3, A becomes 1 per batch and B becomes 6
            // per batch.
            Yield allocated = new Yield(
                    output.getValue().numerator().multiply(BigInteger.valueOf(shares)),
                    output.getValue().denominator());
            // Inputs are multiplied by the denominator so the output count is the whole numerator.
            // intValueExact throws ArithmeticException if a scaled amount leaves int range.
            BigInteger multiplier = allocated.denominator();
            List<RecipeIngredient> scaled = costInputs.stream().map(ingredient -> new RecipeIngredient(
                    ingredient.options().stream().map(option -> new IngredientOption(
                            option.itemId(), BigInteger.valueOf(option.amount()).multiply(multiplier).intValueExact(),
                            option.remainderItemId(),
                            BigInteger.valueOf(option.remainderAmount()).multiply(multiplier).intValueExact())).toList())).toList();
            // The recipe's own id is reused only for the first output of a single-share recipe;
            // every other output gets an indexed suffix.
            ResourceLocation relationId = shares == 1 && index == 0 ? id
                    : new ResourceLocation(id.m_135827_(), id.m_135815_() + "/valnerio_output_" + index);
            // The final argument is true only in the single-share case.
            relations.add(new ValueRecipe(relationId, RecipeKind.ITEM_PROCESSING, output.getKey(),
                    allocated.numerator().intValueExact(), scaled, shares == 1));
            index++;
        }
        return List.copyOf(relations);
    }

    /**
     * The constructor rejects zero or negative parts and reduces the fraction to lowest terms, so
     * merged values stay small.
     */
    private record Yield(BigInteger numerator, BigInteger denominator) {
        private Yield {
            if (numerator.signum() <= 0 || denominator.signum() <= 0)
                throw new IllegalArgumentException("Non-positive yield");
            BigInteger divisor = numerator.gcd(denominator);
            numerator = numerator.divide(divisor);
            denominator = denominator.divide(divisor);
        }

        /**
         * Cross-multiplies, and the constructor then reduces the result. For example, 1/2 + 1/3
         * gives (3 + 2)/6 = 5/6.
         */
        private Yield add(Yield other) {
            return new Yield(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                    denominator.multiply(other.denominator));
        }
    }
}
