package dev.valnerio.pricing.recipe.core;

import java.util.Objects;

/// Thrown when a recipe is skipped during normalisation; carries a structured reason alongside the message.
public final class RecipeSkipException extends IllegalArgumentException {
    /**
     * Extends IllegalArgumentException, so catch blocks for that type also catch skips.
     */
    private final RecipeSkipReason reason;

    public RecipeSkipException(RecipeSkipReason reason, String message) {
        super(message);
        this.reason = Objects.requireNonNull(reason);
    }

    public RecipeSkipReason reason() {
        return reason;
    }
}
