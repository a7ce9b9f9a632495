/*
 * Prices items from fixed anchor prices by relaxing recipes until no item gets cheaper, keeping
 * every cost as an exact reduced fraction of BigIntegers. The public entry sorts recipes into a
 * fixed order, and when any ingredient option hands back a different remainder item it first runs
 * a nested solve on a reduced recipe set to price those remainders as credits. The core pass keeps
 * a worklist of recipe indices; each pick is evaluated by choosing the cheapest combination of
 * ingredient options, and when its output item improves, every recipe using that item is queued
 * again. A final pass classifies recipes that never resolved, then costs are truncated to long
 * prices and summarised in a report.
 */
package dev.valnerio.pricing.recipe.core;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

public final class RecipePriceSolver {
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private RecipePriceSolver() {
    }

    public static RecipePriceResult solve(
            Map<ResourceLocation, Long> anchors,
            Collection<ValueRecipe> recipeInput) {
        // A processing cost of 0 percent means no recipe gets a surcharge.
        return solve(anchors, recipeInput, 0);
    }

    public static RecipePriceResult solve(
            Map<ResourceLocation, Long> anchors,
            Collection<ValueRecipe> recipeInput,
            int processingCostPercent) {
        Objects.requireNonNull(anchors, "anchors");
        Objects.requireNonNull(recipeInput, "recipeInput");
        // The percentage is later applied as a factor of (100 + percent) / 100, so the accepted
        // range caps the surcharge at doubling a cost.
        if (processingCostPercent < 0 || processingCostPercent > 100) {
            throw new IllegalArgumentException("Processing cost must be between 0 and 100 percent");
        }

        // Sorting by recipe id, then output id, then kind makes list positions stable, and those
        // positions become the worklist keys and the final tie-breaking order, so equal inputs
        // always give the same result whatever the collection's iteration order.
        List<ValueRecipe> recipes = recipeInput.stream()
                .map(recipe -> Objects.requireNonNull(recipe, "recipe"))
                .sorted(Comparator.<ValueRecipe, String>comparing(recipe -> recipe.recipeId().toString())
                        .thenComparing(recipe -> recipe.outputId().toString())
                        .thenComparing(recipe -> recipe.kind().name()))
                .toList();
        Map<ResourceLocation, ExactCost> remainderCredits = Map.of();
        // The nested solve gets only recipes stripped of external-remainder options, so it cannot
        // itself reach this branch and recursion stops after one level.
        if (recipes.stream().anyMatch(RecipePriceSolver::hasExternalRemainder)) {
            List<ValueRecipe> creditRecipes = remainderCreditRecipes(anchors.keySet(), recipes);
            RecipePriceResult creditResult = solve(anchors, creditRecipes, processingCostPercent);
            Map<ResourceLocation, ExactCost> building = new HashMap<>();
            // Every item priced by the nested solve becomes a credit, including anchors and items
            // whose value would not publish as a positive long.
            creditResult.traces().forEach((itemId, trace) -> building.put(itemId,
                    new ExactCost(trace.numerator(), trace.denominator())));
            remainderCredits = Map.copyOf(building);
        }
        return solvePrepared(anchors, recipes, remainderCredits, processingCostPercent);
    }

    /**
     * Returns the recipes, stripped of options with external remainders, that are needed to price
     * the remainder items used as credits. Anchored items are not expanded further.
     */
    static List<ValueRecipe> remainderCreditRecipes(
            Set<ResourceLocation> anchors, List<ValueRecipe> recipes) {
        // A recipe is dropped when any of its ingredients is left with no option once
        // external-remainder options are removed.
        List<ValueRecipe> safe = recipes.stream()
                .map(RecipePriceSolver::withoutExternalRemainders)
                .flatMap(Optional::stream)
                .toList();
        Map<ResourceLocation, List<ValueRecipe>> producers = new HashMap<>();
        for (ValueRecipe recipe : safe) {
            producers.computeIfAbsent(recipe.outputId(), ignored -> new ArrayList<>()).add(recipe);
        }

        // The seed set comes from the unstripped recipes, so remainders of options that were
        // filtered out are still priced.
        Set<ResourceLocation> needed = new LinkedHashSet<>();
        for (ValueRecipe recipe : recipes) {
            for (RecipeIngredient ingredient : recipe.ingredients()) {
                for (IngredientOption option : ingredient.options()) {
                    if (hasExternalRemainder(recipe.outputId(), option)) {
                        needed.add(option.remainderItemId().orElseThrow());
                    }
                }
            }
        }
        // Breadth-first walk from each needed remainder back through its producers, marking every
        // ingredient item they could use; an anchored item is marked but not expanded because its
        // price is already fixed.
        ArrayDeque<ResourceLocation> pending = new ArrayDeque<>(needed);
        while (!pending.isEmpty()) {
            ResourceLocation output = pending.removeFirst();
            if (anchors.contains(output)) {
                continue;
            }
            for (ValueRecipe recipe : producers.getOrDefault(output, List.of())) {
                for (RecipeIngredient ingredient : recipe.ingredients()) {
                    for (IngredientOption option : ingredient.options()) {
                        if (needed.add(option.itemId())) {
                            pending.addLast(option.itemId());
                        }
                    }
                }
            }
        }
        // Only producers of marked, unanchored items are kept, in the sorted order of the input
        // list.
        return safe.stream()
                .filter(recipe -> needed.contains(recipe.outputId())
                        && !anchors.contains(recipe.outputId()))
                .toList();
    }

    private static RecipePriceResult solvePrepared(
            Map<ResourceLocation, Long> anchors, List<ValueRecipe> recipes,
            Map<ResourceLocation, ExactCost> remainderCredits, int processingCostPercent) {
        Map<ResourceLocation, WorkingTrace> values = new HashMap<>();
        Set<ResourceLocation> locked = new LinkedHashSet<>();
        // Anchors are inserted in id-string order so that the locked set and its seeding of the
        // worklist are deterministic.
        anchors.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> {
                    ResourceLocation itemId = Objects.requireNonNull(entry.getKey(), "anchor item id");
                    Long amount = Objects.requireNonNull(entry.getValue(), "anchor amount");
                    // A zero or negative anchor is refused, because anchor prices are the only
                    // source of positive value that recipes build on.
                    if (amount <= 0L) {
                        throw new IllegalArgumentException("Anchor values must be positive: " + itemId);
                    }
                    locked.add(itemId);
                    values.put(itemId, WorkingTrace.anchor(itemId, ExactCost.of(amount)));
                });

        Map<ResourceLocation, List<Integer>> dependents = indexDependents(recipes);
        // A TreeSet acts as a priority queue over sorted recipe positions: the lowest position is
        // evaluated first and a recipe queued twice before it runs is evaluated only once.
        TreeSet<Integer> queue = new TreeSet<>();
        // Only recipes listing an anchor among their options start in the queue; other recipes are
        // reached when one of their inputs gains a value.
        for (ResourceLocation anchor : locked) {
            queue.addAll(dependents.getOrDefault(anchor, List.of()));
        }

        Set<Integer> evaluated = new LinkedHashSet<>();
        Set<Integer> contributed = new LinkedHashSet<>();
        Set<ResourceLocation> cyclicCandidates = new LinkedHashSet<>();
        Set<ResourceLocation> anchorUndercuts = new LinkedHashSet<>();

        while (!queue.isEmpty()) {
            int recipeIndex = queue.pollFirst();
            ValueRecipe recipe = recipes.get(recipeIndex);
            Evaluation evaluation = evaluate(recipe, values, remainderCredits, processingCostPercent);
            // A recipe blocked only by cycles is remembered, but drops out of that set as soon as
            // a later evaluation yields a candidate.
            if (evaluation.cyclicOnly()) {
                cyclicCandidates.add(recipe.recipeId());
            } else if (evaluation.candidate().isPresent()) {
                cyclicCandidates.remove(recipe.recipeId());
            }
            if (evaluation.candidate().isEmpty()) {
                continue;
            }
            evaluated.add(recipeIndex);

            Candidate candidate = evaluation.candidate().orElseThrow();
            // Anchored outputs are never overwritten; a recipe that would make one cheaper is only
            // recorded as an undercut, for example a recipe giving 3 for an item anchored at 5.
            if (locked.contains(recipe.outputId())) {
                WorkingTrace anchor = values.get(recipe.outputId());
                if (anchor != null && candidate.cost().compareTo(anchor.cost()) < 0) {
                    anchorUndercuts.add(recipe.recipeId());
                }
                continue;
            }
            WorkingTrace previous = values.get(recipe.outputId());
            // An item changes only on a strictly lower cost, or on an equal cost with a smaller
            // path key, so repeated evaluations cannot flip between two equal choices.
            if (!candidate.isBetterThan(previous)) {
                continue;
            }

            values.put(recipe.outputId(), candidate.toWorkingTrace(recipe));
            contributed.add(recipeIndex);
            // Recipes that consume the improved item are queued again, since their best
            // combination may now be cheaper.
            queue.addAll(dependents.getOrDefault(recipe.outputId(), List.of()));
        }

        Set<ResourceLocation> unresolvedRecipes = new LinkedHashSet<>();
        // Every recipe is evaluated once more against the settled values, because the worklist
        // skips recipes whose inputs never gained a value.
        for (ValueRecipe recipe : recipes) {
            Evaluation evaluation = evaluate(recipe, values, remainderCredits, processingCostPercent);
            if (evaluation.candidate().isEmpty() && evaluation.cyclicOnly()) {
                cyclicCandidates.add(recipe.recipeId());
                continue;
            }
            // Recipes whose only candidates had a negative net cost count as unresolved, not as
            // cyclic.
            if (evaluation.nonPositiveOnly()) {
                unresolvedRecipes.add(recipe.recipeId());
                continue;
            }
            if (evaluation.candidate().isEmpty()) {
                unresolvedRecipes.add(recipe.recipeId());
            } else {
                cyclicCandidates.remove(recipe.recipeId());
            }
        }

        Map<ResourceLocation, Long> published = new LinkedHashMap<>();
        Map<ResourceLocation, PriceTrace> traces = new LinkedHashMap<>();
        Set<ResourceLocation> belowMinimum = new LinkedHashSet<>();
        Set<ResourceLocation> aboveMaximum = new LinkedHashSet<>();
        // Items are processed in id-string order so the published and trace maps iterate
        // deterministically.
        values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> {
                    ResourceLocation itemId = entry.getKey();
                    WorkingTrace trace = entry.getValue();
                    traces.put(itemId, trace.toPublicTrace(itemId));
                    // The integer part is taken by truncating division; for a positive cost such
                    // as 7/2 it gives 3, and any cost under 1 gives 0 and lands in the
                    // below-minimum set.
                    BigInteger floor = trace.cost().floor();
                    if (floor.signum() <= 0) {
                        belowMinimum.add(itemId);
                    } else if (floor.compareTo(LONG_MAX) > 0) {
                        aboveMaximum.add(itemId);
                    } else {
                        published.put(itemId, floor.longValueExact());
                    }
                });

        PriceDerivationReport report = new PriceDerivationReport(
                locked.size(), recipes.size(), evaluated.size(), contributed.size(), values.size(),
                published.size(), unresolvedRecipes, cyclicCandidates, anchorUndercuts,
                belowMinimum, aboveMaximum);
        return new RecipePriceResult(published, traces, report);
    }

    /**
     * True when any option of any ingredient leaves a remainder item other than the recipe's own
     * output.
     */
    private static boolean hasExternalRemainder(ValueRecipe recipe) {
        return recipe.ingredients().stream()
                .flatMap(ingredient -> ingredient.options().stream())
                .anyMatch(option -> hasExternalRemainder(recipe.outputId(), option));
    }

    /**
     * Returns empty when an ingredient is left with no usable option, since that ingredient could
     * no longer be satisfied.
     */
    private static Optional<ValueRecipe> withoutExternalRemainders(ValueRecipe recipe) {
        List<RecipeIngredient> safeIngredients = new ArrayList<>(recipe.ingredients().size());
        for (RecipeIngredient ingredient : recipe.ingredients()) {
            List<IngredientOption> safeOptions = ingredient.options().stream()
                    .filter(option -> !hasExternalRemainder(recipe.outputId(), option))
                    .toList();
            if (safeOptions.isEmpty()) {
                return Optional.empty();
            }
            safeIngredients.add(new RecipeIngredient(safeOptions));
        }
        return Optional.of(new ValueRecipe(recipe.recipeId(), recipe.kind(), recipe.outputId(),
                recipe.outputAmount(), safeIngredients, recipe.processingCost()));
    }

    private static boolean hasExternalRemainder(ResourceLocation outputId, IngredientOption option) {
        // A remainder equal to the output only offsets self-consumption and needs no outside
        // price, so it does not count as external.
        return option.remainderItemId().isPresent()
                && !option.remainderItemId().orElseThrow().equals(outputId);
    }

    /**
     * Maps each item to the sorted, duplicate-free positions of recipes offering it as an option;
     * the TreeSet removes duplicates when an item appears in several ingredients of one recipe.
     */
    private static Map<ResourceLocation, List<Integer>> indexDependents(List<ValueRecipe> recipes) {
        Map<ResourceLocation, Set<Integer>> building = new HashMap<>();
        for (int recipeIndex = 0; recipeIndex < recipes.size(); recipeIndex++) {
            ValueRecipe recipe = recipes.get(recipeIndex);
            for (RecipeIngredient ingredient : recipe.ingredients()) {
                for (IngredientOption option : ingredient.options()) {
                    building.computeIfAbsent(option.itemId(), ignored -> new TreeSet<>()).add(recipeIndex);
                }
            }
        }
        Map<ResourceLocation, List<Integer>> result = new HashMap<>();
        for (Map.Entry<ResourceLocation, Set<Integer>> entry : building.entrySet()) {
            result.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return result;
    }

    private static Evaluation evaluate(
            ValueRecipe recipe,
            Map<ResourceLocation, WorkingTrace> values,
            Map<ResourceLocation, ExactCost> remainderCredits,
            int processingCostPercent) {
        // Partial combinations are keyed by their total self-consumption, and only the cheapest
        // partial for each key survives, which keeps the search to one entry per distinct
        // self-consumption instead of every option combination.
        Long2ObjectOpenHashMap<PartialCandidate> partials = new Long2ObjectOpenHashMap<>();
        partials.put(0L, PartialCandidate.empty());
        Map<RecipeIngredient, IngredientEvaluation> ingredients = new HashMap<>();

        for (RecipeIngredient ingredient : recipe.ingredients()) {
            // The previous layer is copied out and its slots cleared as it is consumed, so the new
            // map is built from a snapshot.
            PartialCandidate[] previousPartials = partials.values().toArray(PartialCandidate[]::new);
            partials = new Long2ObjectOpenHashMap<>();
            // Equal ingredients within one recipe are evaluated only once through this cache.
            IngredientEvaluation options = ingredients.computeIfAbsent(ingredient, key ->
                    evaluateIngredient(recipe.outputId(), key, values, remainderCredits));
            boolean sawMissingOption = options.missing();
            boolean sawCyclicOption = options.cyclic();

            for (int index = 0; index < previousPartials.length; index++) {
                PartialCandidate partial = previousPartials[index];
                previousPartials[index] = null;
                for (OptionContribution contribution : options.options()) {
                    long selfConsumption;
                    try {
                        // A self-consumption sum that overflows long is treated like a cyclic
                        // option and that combination is skipped.
                        selfConsumption = Math.addExact(partial.selfConsumption(), contribution.selfConsumption());
                    } catch (ArithmeticException exception) {
                        sawCyclicOption = true;
                        continue;
                    }
                    PartialCandidate candidate = partial.extend(contribution, selfConsumption);
                    PartialCandidate previous = partials.get(selfConsumption);
                    // At equal self-consumption the existing partial wins unless the new one is
                    // strictly lower by cost and then by path key.
                    if (previous != null && candidate.compareTo(previous) >= 0) {
                        continue;
                    }
                    partials.put(selfConsumption, candidate);
                }
            }
            // An ingredient with no usable option ends the evaluation; it counts as cyclic only
            // when some option was cyclic and none was merely unpriced.
            if (partials.isEmpty()) {
                return sawCyclicOption && !sawMissingOption
                        ? Evaluation.cyclic()
                        : Evaluation.missing();
            }
        }

        PartialCandidate selected = null;
        ExactCost selectedCost = null;
        Candidate selectedDetails = null;
        boolean sawCyclicCandidate = false;
        boolean sawNonPositiveCandidate = false;
        for (PartialCandidate partial : partials.values()) {
            // Net output is what the recipe yields after feeding its own output back in; for an
            // output of 4 that consumes 1 of itself, a total cost of 6 gives 6 / 3 = 2 per item.
            long netOutput = recipe.outputAmount() - partial.selfConsumption();
            // No net output, or a free or negative cost that rests on the output item itself,
            // would price the item by its own value, so such partials count as cyclic.
            if (netOutput <= 0L || partial.cost().signum() <= 0
                    && partial.hasAncestor(recipe.outputId())) {
                sawCyclicCandidate = true;
                continue;
            }
            // A negative total cost, which remainder credits larger than the inputs can produce,
            // is accepted only for FLUID_CONTAINER recipes, and those are then priced at zero.
            if (partial.cost().signum() < 0 && recipe.kind() != RecipeKind.FLUID_CONTAINER) {
                sawNonPositiveCandidate = true;
                continue;
            }
            ExactCost cost = partial.cost().signum() < 0 ? ExactCost.ZERO
                    : partial.cost().divide(netOutput);
            if (recipe.processingCost() && processingCostPercent != 0) {
                // The surcharge scales the unit cost exactly; with 25 percent, 7/2 becomes 7/2 *
                // 125 / 100 = 35/8.
                cost = cost.multiply(100 + processingCostPercent).divide(100L);
            }
            // Costs are compared first; full candidates with their path keys are built only when
            // costs tie, because building them walks the whole choice chain.
            int byCost = selected == null ? -1 : cost.compareTo(selectedCost);
            if (byCost < 0) {
                selected = partial;
                selectedCost = cost;
                selectedDetails = null;
            } else if (byCost == 0) {
                if (selectedDetails == null) {
                    selectedDetails = selected.toCandidate(recipe, selectedCost);
                }
                Candidate candidate = partial.toCandidate(recipe, cost);
                if (candidate.compareTo(selectedDetails) < 0) {
                    selected = partial;
                    selectedDetails = candidate;
                }
            }
        }
        if (selected != null) {
            return Evaluation.resolved(selectedDetails == null
                    ? selected.toCandidate(recipe, selectedCost)
                    : selectedDetails);
        }
        // When no candidate survives, a negative-cost rejection outranks a cyclic one, and cyclic
        // outranks missing, which decides how the final pass reports the recipe.
        return sawNonPositiveCandidate
                ? Evaluation.nonPositive()
                : sawCyclicCandidate ? Evaluation.cyclic() : Evaluation.missing();
    }

    private static IngredientEvaluation evaluateIngredient(
            ResourceLocation outputId, RecipeIngredient ingredient,
            Map<ResourceLocation, WorkingTrace> values,
            Map<ResourceLocation, ExactCost> remainderCredits) {
        // Keeps the best option per self-consumption value, so options that feed the output back
        // by different amounts are all offered to the caller's combination step.
        Map<Long, OptionContribution> bestOptions = new LinkedHashMap<>();
        boolean sawMissingOption = false;
        boolean sawCyclicOption = false;

        for (IngredientOption option : ingredient.options()) {
            ExactCost cost = ExactCost.ZERO;
            long selfConsumption = 0L;
            WorkingTrace inputTrace = null;
            if (option.itemId().equals(outputId)) {
                // The recipe consumes its own output item.
                selfConsumption += option.amount();
            } else {
                // Options whose item has no value yet are skipped and reported as missing.
                inputTrace = values.get(option.itemId());
                if (inputTrace == null) {
                    sawMissingOption = true;
                    continue;
                }
                // An input whose price was itself derived from this recipe's output would make the
                // price circular, so that option is skipped.
                if (inputTrace.ancestors().contains(outputId)) {
                    sawCyclicOption = true;
                    continue;
                }
                // Cost is the input's unit cost times the option amount, for example 2 of an item
                // worth 3/2 costs 3.
                cost = cost.add(inputTrace.cost().multiply(option.amount()));
            }

            ExactCost remainderCredit = null;
            if (option.remainderItemId().isPresent()) {
                ResourceLocation remainderId = option.remainderItemId().orElseThrow();
                if (remainderId.equals(outputId)) {
                    // A remainder that is the output item itself offsets self-consumption.
                    selfConsumption -= option.remainderAmount();
                } else {
                    // External remainders must already have a credit from the nested solve;
                    // without one the whole option is treated as missing.
                    remainderCredit = remainderCredits.get(remainderId);
                    if (remainderCredit == null) {
                        sawMissingOption = true;
                        continue;
                    }
                    // The remainder's credited value is subtracted, so an option returning an item
                    // worth 1 after consuming an input worth 5 contributes 4.
                    cost = cost.subtract(remainderCredit.multiply(option.remainderAmount()));
                }
            }

            OptionContribution best = bestOptions.get(selfConsumption);
            int byCost = best == null ? -1 : cost.compareTo(best.cost());
            // A more expensive option for the same self-consumption is dropped before its path key
            // is built.
            if (byCost > 0) {
                continue;
            }
            RecipePath pathKey = optionPathKey(outputId, option, inputTrace, remainderCredit);
            if (best == null || byCost != 0 || pathKey.compareTo(best.pathKey()) < 0) {
                // The ancestors carried forward are the input's ancestors plus the input itself,
                // or just the output when the recipe consumes its own item; either way later
                // evaluations can detect loops through this option.
                RecipeAncestors ancestors;
                if (option.itemId().equals(outputId)) {
                    ancestors = RecipeAncestors.empty().with(outputId);
                } else {
                    ancestors = inputTrace.ancestors().with(option.itemId());
                }
                if (outputId.equals(option.remainderItemId().orElse(null))) {
                    ancestors = ancestors.with(outputId);
                }
                bestOptions.put(selfConsumption, new OptionContribution(cost, selfConsumption, List.of(option.itemId()), ancestors, pathKey));
            }
        }
        // The values keep first-insertion order of their self-consumption keys, so iteration order
        // follows the ingredient's own option order.
        return new IngredientEvaluation(List.copyOf(bestOptions.values()), sawMissingOption, sawCyclicOption);
    }

    private record IngredientEvaluation(
            List<OptionContribution> options, boolean missing, boolean cyclic) {
    }

    private static RecipePath optionPathKey(
            ResourceLocation outputId, IngredientOption option, WorkingTrace inputTrace,
            ExactCost remainderCredit) {
        // The key spells out item and amount, where the value came from, and any remainder with
        // its credit as an exact fraction, so two options of equal cost can be ordered
        // deterministically.
        RecipePath pathKey = RecipePath.text(option.itemId() + "x" + option.amount());
        if (option.itemId().equals(outputId)) {
            pathKey = RecipePath.concat(pathKey, RecipePath.text("@self"));
        } else {
            pathKey = RecipePath.concat(pathKey, RecipePath.text("@"), inputTrace.pathKey());
        }
        if (option.remainderItemId().isPresent()) {
            ResourceLocation remainderId = option.remainderItemId().orElseThrow();
            pathKey = RecipePath.concat(pathKey, RecipePath.text("->" + remainderId + "x" + option.remainderAmount()));
            if (remainderId.equals(outputId)) {
                pathKey = RecipePath.concat(pathKey, RecipePath.text("@self"));
            } else {
                // Here the remainder is external, and evaluateIngredient has already skipped
                // options without a credit, so the credit is present.
                pathKey = RecipePath.concat(
                        pathKey,
                        RecipePath.text("@credit:" + remainderCredit.numerator() + "/" + remainderCredit.denominator()));
            }
        }
        return pathKey;
    }

    private static RecipePath buildPathKey(
            ValueRecipe recipe, RecipePath inputs, RecipeAncestors ancestors, long netOutput) {
        // The recipe id, net output, chosen inputs and ancestors together form the key used to
        // break ties between equal-cost candidates and to compare with a stored value.
        return RecipePath.concat(
                RecipePath.text("R:" + recipe.recipeId() + "|O:" + netOutput + "|S["),
                inputs,
                ancestors.pathSuffix());
    }

    /**
     * @param cost the cheapest cost of this ingredient option, less any remainder credit
     * @param selfConsumption the signed output demand for this output item: positive when the
     *     recipe consumes its own output, negative when a remainder returns the output item
     */
    private record OptionContribution(
            ExactCost cost, long selfConsumption, List<ResourceLocation> directInputs,
            RecipeAncestors ancestors, RecipePath pathKey) {
        /**
         * The list is copied so the contribution cannot change through the caller's list.
         */
        private OptionContribution {
            directInputs = List.copyOf(directInputs);
        }
    }

    /**
     * A partial combination of options for the ingredients processed so far, holding the summed
     * cost, the summed self-consumption and the chosen options as a linked chain.
     */
    private record PartialCandidate(
            ExactCost cost, long selfConsumption, Choice choices) implements Comparable<PartialCandidate> {
        private static PartialCandidate empty() {
            return new PartialCandidate(ExactCost.ZERO, 0L, null);
        }

        /**
         * Extending shares the existing chain as the tail of the new one, so partials that branch
         * from a common prefix do not copy it.
         */
        private PartialCandidate extend(OptionContribution option, long combinedSelfConsumption) {
            return new PartialCandidate(
                    cost.add(option.cost()), combinedSelfConsumption, new Choice(choices, option));
        }

        /**
         * Walks the chain from the most recent choice back, checking every chosen option's
         * ancestors.
         */
        private boolean hasAncestor(ResourceLocation itemId) {
            for (Choice cursor = choices; cursor != null; cursor = cursor.previous) {
                if (cursor.option.ancestors().contains(itemId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The chain runs newest first, so prepending while walking restores ingredient order.
         */
        private List<OptionContribution> orderedChoices() {
            ArrayDeque<OptionContribution> ordered = new ArrayDeque<>();
            for (Choice cursor = choices; cursor != null; cursor = cursor.previous) {
                ordered.addFirst(cursor.option);
            }
            return List.copyOf(ordered);
        }

        /**
         * Joins the options' keys with semicolons in ingredient order.
         */
        private RecipePath pathKey() {
            List<RecipePath> parts = new ArrayList<>();
            for (OptionContribution choice : orderedChoices()) {
                if (!parts.isEmpty()) {
                    parts.add(RecipePath.text(";"));
                }
                parts.add(choice.pathKey());
            }
            return RecipePath.concat(parts.toArray(RecipePath[]::new));
        }

        private Candidate toCandidate(ValueRecipe recipe, ExactCost unitCost) {
            List<ResourceLocation> directInputs = new ArrayList<>();
            RecipeAncestors ancestors = RecipeAncestors.empty();
            for (OptionContribution choice : orderedChoices()) {
                directInputs.addAll(choice.directInputs());
                ancestors = ancestors.union(choice.ancestors());
            }
            // The net output passed here matches the divisor used for the unit cost in evaluate.
            RecipePath path = buildPathKey(recipe, pathKey(), ancestors,
                    recipe.outputAmount() - selfConsumption);
            return new Candidate(unitCost, directInputs, ancestors, path);
        }

        /**
         * Orders by cost and then by path key, which is rebuilt on every call.
         */
        @Override
        public int compareTo(PartialCandidate other) {
            int byCost = cost.compareTo(other.cost());
            if (byCost != 0) {
                return byCost;
            }
            return pathKey().compareTo(other.pathKey());
        }
    }

    /**
     * One link of an immutable singly linked list; the empty partial ends the chain with a null
     * link.
     */
    private record Choice(Choice previous, OptionContribution option) {
    }

    private record Candidate(
            ExactCost cost, List<ResourceLocation> directInputs, RecipeAncestors ancestors,
            RecipePath pathKey) implements Comparable<Candidate> {
        private Candidate {
            directInputs = List.copyOf(directInputs);
        }

        /**
         * A new candidate replaces a stored value on a strictly lower cost, or on an equal cost
         * with a lexically smaller path key; any candidate beats an absent value.
         */
        private boolean isBetterThan(WorkingTrace previous) {
            if (previous == null) {
                return true;
            }
            int byCost = cost.compareTo(previous.cost());
            return byCost < 0 || byCost == 0 && pathKey.compareTo(previous.pathKey()) < 0;
        }

        @Override
        public int compareTo(Candidate other) {
            int byCost = cost.compareTo(other.cost());
            return byCost != 0 ? byCost : pathKey.compareTo(other.pathKey());
        }

        private WorkingTrace toWorkingTrace(ValueRecipe recipe) {
            return new WorkingTrace(
                    cost, PriceOrigin.RECIPE, recipe.recipeId(), directInputs, ancestors, pathKey);
        }
    }

    /**
     * An evaluation result: a resolved candidate, or an empty one whose flags say why; both flags
     * false means an input was missing.
     */
    private record Evaluation(
            Optional<Candidate> candidate, boolean cyclicOnly, boolean nonPositiveOnly) {
        private static Evaluation resolved(Candidate candidate) {
            return new Evaluation(Optional.of(candidate), false, false);
        }

        private static Evaluation missing() {
            return new Evaluation(Optional.empty(), false, false);
        }

        private static Evaluation cyclic() {
            return new Evaluation(Optional.empty(), true, false);
        }

        private static Evaluation nonPositive() {
            return new Evaluation(Optional.empty(), false, true);
        }
    }

    /**
     * Internal per-item record that keeps exact cost, provenance, ancestors for loop detection and
     * the tie-breaking path key.
     */
    private record WorkingTrace(
            ExactCost cost, PriceOrigin origin, ResourceLocation recipeId,
            List<ResourceLocation> directInputs, RecipeAncestors ancestors, RecipePath pathKey) {
        private WorkingTrace {
            directInputs = List.copyOf(directInputs);
        }

        /**
         * Anchors have no recipe and no ancestors, so no recipe is ever rejected as cyclic because
         * of an anchor.
         */
        private static WorkingTrace anchor(ResourceLocation itemId, ExactCost cost) {
            return new WorkingTrace(
                    cost, PriceOrigin.ANCHOR, null, List.of(), RecipeAncestors.empty(),
                    RecipePath.text("A:" + itemId));
        }

        /**
         * The missing recipe id of an anchor becomes an empty Optional in the public trace.
         */
        private PriceTrace toPublicTrace(ResourceLocation itemId) {
            return new PriceTrace(
                    itemId, cost.numerator(), cost.denominator(), origin, Optional.ofNullable(recipeId),
                    directInputs);
        }
    }

    /**
     * Exact fraction with invariants kept by the constructor: the denominator is positive, zero is
     * stored as 0/1 and other values are reduced to lowest terms.
     */
    private record ExactCost(BigInteger numerator, BigInteger denominator)
            implements Comparable<ExactCost> {
        private static final ExactCost ZERO = new ExactCost(BigInteger.ZERO, BigInteger.ONE);

        private ExactCost {
            // A positive denominator is what lets compareTo order fractions by cross-multiplying
            // without flipping the sign.
            if (denominator.signum() <= 0) {
                throw new IllegalArgumentException("Exact costs must have a positive denominator");
            }
            if (numerator.signum() == 0) {
                denominator = BigInteger.ONE;
            } else if (!denominator.equals(BigInteger.ONE)) {
                // Reduce to lowest terms.
                BigInteger divisor = numerator.gcd(denominator);
                // Dividing both terms by their gcd turns, for example, 6/4 into 3/2, so equal
                // values share one representation.
                numerator = numerator.divide(divisor);
                denominator = denominator.divide(divisor);
            }
        }

        private static ExactCost of(long value) {
            return new ExactCost(BigInteger.valueOf(value), BigInteger.ONE);
        }

        /**
         * Zero operands return the other value unchanged; equal denominators skip the cross
         * multiplication, and the constructor reduces the result.
         */
        private ExactCost add(ExactCost other) {
            if (other.signum() == 0) {
                return this;
            }
            if (signum() == 0) {
                return other;
            }
            if (denominator.equals(other.denominator)) {
                return new ExactCost(numerator.add(other.numerator), denominator);
            }
            return new ExactCost(
                    numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                    denominator.multiply(other.denominator));
        }

        private ExactCost subtract(ExactCost other) {
            if (other.signum() == 0) {
                return this;
            }
            if (denominator.equals(other.denominator)) {
                return new ExactCost(numerator.subtract(other.numerator), denominator);
            }
            return new ExactCost(
                    numerator.multiply(other.denominator).subtract(other.numerator.multiply(denominator)),
                    denominator.multiply(other.denominator));
        }

        /**
         * Multiplies only the numerator; the constructor reduces the result, for example 3/4 times
         * 2 gives 3/2.
         */
        private ExactCost multiply(int amount) {
            if (amount == 1 || signum() == 0) {
                return this;
            }
            return new ExactCost(numerator.multiply(BigInteger.valueOf(amount)), denominator);
        }

        /**
         * Divides by multiplying the denominator, for example 3/2 divided by 3 is 3/6, reduced to
         * 1/2; evaluate passes only positive net outputs and 100.
         */
        private ExactCost divide(long amount) {
            if (amount <= 0L) {
                throw new IllegalArgumentException("Cannot divide a cost by a non-positive amount");
            }
            if (amount == 1L || signum() == 0) {
                return this;
            }
            return new ExactCost(numerator, denominator.multiply(BigInteger.valueOf(amount)));
        }

        private int signum() {
            return numerator.signum();
        }

        /**
         * Uses BigInteger division, which truncates toward zero; for positive costs this is the
         * floor.
         */
        private BigInteger floor() {
            return denominator.equals(BigInteger.ONE)
                    ? numerator
                    : numerator.divide(denominator);
        }

        /**
         * Cross-multiplication compares a/b with c/d as a*d against c*b, which keeps the order
         * because both denominators are positive.
         */
        @Override
        public int compareTo(ExactCost other) {
            if (denominator.equals(other.denominator)) {
                return numerator.compareTo(other.numerator);
            }
            return numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator));
        }
    }
}
