/*
 * Records how one item's price was reached, as an unreduced fraction with its origin, the
 * producing recipe's id if any, and the direct input items. The constructor enforces that the
 * value is non-negative with a positive denominator, that anchors are strictly positive and carry
 * neither a recipe id nor inputs, and that recipe traces always carry a recipe id.
 */
package dev.valnerio.pricing.recipe.core;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/// Auditable provenance for one resolved price. The exact value is kept as a fraction; floor() gives the rounded-down integer.
public record PriceTrace(ResourceLocation itemId, BigInteger numerator, BigInteger denominator, PriceOrigin origin,
                         Optional<ResourceLocation> recipeId, List<ResourceLocation> directInputs) {
    public PriceTrace {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(numerator, "numerator");
        Objects.requireNonNull(denominator, "denominator");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(recipeId, "recipeId");
        Objects.requireNonNull(directInputs, "directInputs");
        // The fraction is not reduced, so 2/4 and 1/2 are both kept exactly as given.
        if (numerator.signum() < 0 || denominator.signum() <= 0) {
            throw new IllegalArgumentException("Price traces require a non-negative exact value");
        }
        // Only anchors must be positive; a recipe-derived trace may have value zero.
        if (origin == PriceOrigin.ANCHOR && numerator.signum() == 0) {
            throw new IllegalArgumentException("Fixed anchors require a positive value");
        }
        // The two sides differ only when an anchor has no recipe id or a recipe trace has one, so
        // any other pairing throws.
        if ((origin == PriceOrigin.ANCHOR) == recipeId.isPresent()) {
            throw new IllegalArgumentException("Only recipe-derived traces have a recipe id");
        }
        if (origin == PriceOrigin.ANCHOR && !directInputs.isEmpty()) {
            throw new IllegalArgumentException("Anchor traces cannot have recipe inputs");
        }
        // List.copyOf gives an unmodifiable snapshot and throws on null elements.
        directInputs = List.copyOf(directInputs);
    }

    /**
     * BigInteger.divide truncates toward zero, which equals the floor here because the numerator
     * is non-negative and the denominator positive: 7/2 gives 3.
     */
    public BigInteger floor() {
        return numerator.divide(denominator);
    }
}
