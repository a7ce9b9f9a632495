package dev.valnerio.pricing.recipe.core;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/// Every option below is an alternative for the same slot. Options are deduplicated and sorted so the represented recipe
/// does not depend on the order they were supplied in.
public record RecipeIngredient(List<IngredientOption> options) {
    /**
     * Null options throw; duplicates collapse through record equality.
     */
    public RecipeIngredient {
        Objects.requireNonNull(options, "options");
        if (options.isEmpty()) throw new IllegalArgumentException("A recipe ingredient needs at least one option");
        // Sorted by item id, amount, remainder id (none sorts as ""), then remainder amount,
        // giving a canonical order.
        options = options.stream()
                .map(option -> Objects.requireNonNull(option, "option"))
                .distinct()
                .sorted(Comparator
                        .comparing((IngredientOption option) -> option.itemId().toString())
                        .thenComparingInt(IngredientOption::amount)
                        .thenComparing(option -> option.remainderItemId().map(Object::toString).orElse(""))
                        .thenComparingInt(IngredientOption::remainderAmount))
                .toList();
    }

    /**
     * List.of rejects null elements.
     */
    public static RecipeIngredient of(IngredientOption... options) {
        return new RecipeIngredient(List.of(options));
    }
}
