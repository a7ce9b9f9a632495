/*
 * Generates fixed value relations between fluids and the items that hold them. For each registered
 * fluid that passes the filters, scan emits a pair of relations: one drains the filled item into
 * fluid plus the empty container, and one fills the container back. It then adds one relation
 * producing the stack built from Items.f_42589_ and Potions.f_43599_, and returns everything in
 * one RecipeScan.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeScan;
import dev.valnerio.pricing.recipe.core.RecipeScanReport;
import dev.valnerio.pricing.recipe.core.RecipeSource;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

public final class FluidContainerRecipeSource implements RecipeSource {
    @Override
    public RecipeScan scan(RecipeManager recipes, RegistryAccess registries) {
        List<ValueRecipe> relations = new ArrayList<>();
        ResourceLocation empty =
                BuiltInRegistries.f_257033_.m_7981_(Items.f_42446_);
        for (Fluid liquid : BuiltInRegistries.f_257020_) {
            Item item = liquid.m_6859_();
            // Because && binds tighter than ||, the last clause skips a FlowingFluid only when its
            // m_5613_ is some other fluid. Together with f_76191_, a f_41852_ holder and
            // MobBucketItem, these are the cases dropped.
            if (liquid == Fluids.f_76191_
                    || item == Items.f_41852_
                    || item instanceof MobBucketItem
                    || liquid instanceof FlowingFluid flowing
                    && flowing.m_5613_() != liquid) {
                continue;
            }
            // The item must also be a BucketItem whose getFluid() is this very fluid, or be
            // Items.f_42455_; any other holder is ignored.
            if (!(item instanceof BucketItem bucket
                    && bucket.getFluid() == liquid)
                    && item != Items.f_42455_) {
                continue;
            }
            ItemStack filled = new ItemStack(item);
            ResourceLocation filledId = GraphResource.item(filled);
            // GraphResource.fluid keys only on the fluid and its tag, so the 1000 here never
            // enters the id. The quantity travels in the relation amounts and ingredient counts
            // instead, and the same holds for the 250 below.
            ResourceLocation fluid =
                    GraphResource.fluid(new FluidStack(liquid, 1000));
            ResourceLocation liquidId =
                    BuiltInRegistries.f_257020_.m_7981_(liquid);
            // Joining both namespaces and paths keeps different item and fluid pairs apart. For
            // example, item a:b with fluid c:d gives empty/a/b/c/d and fill/a/b/c/d under
            // GraphResource.internal.
            String path = filledId.m_135827_() + "/" + filledId.m_135815_()
                    + "/" + liquidId.m_135827_() + "/" + liquidId.m_135815_();
            // Draining: one filled item yields 1000 of the fluid, and the option returns one empty
            // container item.
            relations.add(new ValueRecipe(
                    GraphResource.internal("empty/" + path),
                    RecipeKind.FLUID_CONTAINER,
                    fluid,
                    1000,
                    List.of(RecipeIngredient.of(
                            new IngredientOption(filledId, 1, empty, 1))),
                    false));
            // Filling is the exact reverse, with the same quantities: 1000 of the fluid plus one
            // empty container item make one filled item.
            relations.add(new ValueRecipe(
                    GraphResource.internal("fill/" + path),
                    RecipeKind.ITEM_PROCESSING,
                    filledId,
                    1,
                    List.of(
                            RecipeIngredient.of(
                                    new IngredientOption(fluid, 1000)),
                            RecipeIngredient.of(
                                    new IngredientOption(empty, 1))),
                    false));
        }

        ResourceLocation water =
                GraphResource.fluid(new FluidStack(Fluids.f_76193_, 250));
        ItemStack bottle = PotionUtils.m_43549_(
                new ItemStack(Items.f_42589_), Potions.f_43599_);
        ResourceLocation waterBottle = GraphResource.item(bottle);
        ResourceLocation glass =
                BuiltInRegistries.f_257033_.m_7981_(Items.f_42590_);
        relations.add(new ValueRecipe(
                GraphResource.internal("water_bottle"),
                RecipeKind.ITEM_PROCESSING,
                waterBottle,
                1,
                List.of(
                        RecipeIngredient.of(
                                new IngredientOption(water, 250)),
                        RecipeIngredient.of(
                                new IngredientOption(glass, 1))),
                false));
        // Both counts in the report equal the number of relations built, and both maps are empty.
        return new RecipeScan(relations,
                new RecipeScanReport(
                        relations.size(), relations.size(), Map.of(), Map.of()));
    }
}
