package dev.valnerio.pricing.recipe.generic;

import dev.valnerio.pricing.recipe.compat.RecipeAccess;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

/**
 * An audited promise about one recipe implementation: recipes made by this serializer, of this
 * type and exactly this class consume one item per occupied slot and make their declared result.
 * craftingRemainders says whether the machine hands back crafting remainders, allowEmptySlots
 * whether blank cells may appear, and requiredNullFields names fields that must be null for the
 * consumption to be the declared one.
 */
public record ItemRecipeContract(ResourceLocation serializer, ResourceLocation type, String implementation,
                                 boolean craftingRemainders, boolean allowEmptySlots,
                                 List<String> requiredNullFields) {
    public ItemRecipeContract {
        Objects.requireNonNull(serializer, "serializer");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(implementation, "implementation");
        requiredNullFields = List.copyOf(requiredNullFields);
    }

    /** The exact runtime class is compared, so a subclass never inherits the promise. */
    public boolean matches(Recipe<?> recipe) {
        return recipe.getClass().getName().equals(implementation)
                && serializer.equals(BuiltInRegistries.f_256769_.m_7981_(recipe.m_7707_()))
                && type.equals(BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_()));
    }

    /** False when a listed field is set or cannot be read, since either breaks the promise. */
    public boolean hasUnmodifiedConsumption(Recipe<?> recipe) {
        for (String field : requiredNullFields) {
            try {
                if (RecipeAccess.field(recipe, field) != null) return false;
            } catch (RuntimeException unreadable) {
                return false;
            }
        }
        return true;
    }
}
