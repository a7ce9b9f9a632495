package dev.valnerio.pricing.recipe.core;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/// One concrete item form and amount accepted by an ingredient slot. A stack remainder left behind after use is recorded
/// alongside the option rather than as a separate ingredient option.
public record IngredientOption(ResourceLocation itemId, int amount, Optional<ResourceLocation> remainderItemId, int remainderAmount) {
    /**
     * Records the option with no remainder, so remainderAmount is 0 to satisfy the pairing rule
     * below.
     */
    public IngredientOption(ResourceLocation itemId, int amount) {
        this(itemId, amount, Optional.empty(), 0);
    }

    /**
     * Wraps the remainder id in Optional; a null remainderItemId throws here rather than reaching
     * the pairing check.
     */
    public IngredientOption(ResourceLocation itemId, int amount, ResourceLocation remainderItemId, int remainderAmount) {
        this(itemId, amount, Optional.of(remainderItemId), remainderAmount);
    }

    public IngredientOption {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(remainderItemId, "remainderItemId");
        if (amount <= 0) throw new IllegalArgumentException("Ingredient amount must be positive");
        // A remainder id and a positive remainder amount must appear together; an id with 0, or an
        // amount with no id, is rejected.
        if (remainderItemId.isPresent() != (remainderAmount > 0)) {
            throw new IllegalArgumentException(
                    "A remainder item and a positive remainder amount must be supplied together");
        }
    }
}
