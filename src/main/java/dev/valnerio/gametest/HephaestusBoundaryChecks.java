/*
 * Checks that the forbidden_arcanus eternal_stella ritual exists in its own registry, is not a
 * Recipe and has no recipe manager entry, then pins every part of its data. verify reads the
 * ritual's accessors through invoke, reduces each ingredient to one item id with singleItem and
 * builds fixture stacks with stack. It then runs the ritual's own checkIngredients on a complete
 * pedestal set and on one missing an orb. Reflective failures become an AssertionError carrying
 * the ritual's own exception, and the closing log line marks the ritual unsupported for pricing.
 */
package dev.valnerio.gametest;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

import org.slf4j.Logger;

/**
 * Pins the Hephaestus Forge {@code eternal_stella} ritual as data-driven and outside the recipe manager.
 *
 * <p>The ritual's main ingredient, pedestal inputs, result, essences and tier are read from the real
 * object, and {@code checkIngredients} must accept the exact four-pedestal fixture and reject one with
 * an orb missing. The ritual is reported as unsupported for pricing.</p>
 */
public final class HephaestusBoundaryChecks {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation RITUAL_ID =
            id("forbidden_arcanus:eternal_stella");
    /**
     * Typed as Registry of Object because no ritual class is referenced at compile time; every
     * member access goes through reflection.
     */
    private static final ResourceKey<Registry<Object>> RITUAL_REGISTRY =
            ResourceKey.m_135788_(id("forbidden_arcanus:hephaestus_forge/ritual"));

    private HephaestusBoundaryChecks() {}

    /** Verifies the real eternal_stella ritual data and that it is not a recipe. */
    public static void verify(GameTestHelper helper) {
        // The ritual is fetched from the level's registry access under its own key, not from the
        // recipe manager.
        Registry<Object> registry = helper.m_177100_().m_9598_()
                .m_175515_(RITUAL_REGISTRY);
        Object ritual = registry.m_7745_(RITUAL_ID);
        helper.m_246336_(ritual != null, "Missing real Hephaestus eternal_stella ritual");
        helper.m_246336_(!(ritual instanceof Recipe<?>),
                "Hephaestus ritual unexpectedly implements Recipe");
        // The same id must be absent from the recipe manager, so pricing scans that only walk
        // recipes never see the ritual.
        helper.m_246336_(helper.m_177100_().m_7465_().m_44043_(RITUAL_ID).isEmpty(),
                "Hephaestus ritual unexpectedly exists in RecipeManager");

        try {
            Ingredient main = (Ingredient) invoke(ritual, "mainIngredient");
            helper.m_246336_(singleItem(helper, main)
                            .equals(id("minecraft:diamond")),
                    "Unexpected Hephaestus main ingredient");
            // Pedestal amounts are summed per item, so three orb entries of amount 1 or one entry
            // of amount 3 both yield orb mapped to 3.
            Map<ResourceLocation, Integer> inputs = new LinkedHashMap<>();
            for (Object input : (List<?>) invoke(ritual, "inputs")) {
                Ingredient ingredient = (Ingredient) invoke(input, "ingredient");
                int amount = (Integer) invoke(input, "amount");
                helper.m_246336_(amount > 0, "Invalid Hephaestus pedestal amount");
                inputs.merge(singleItem(helper, ingredient), amount, Integer::sum);
            }
            // Map equality ignores order, so only the item-to-total pairs matter.
            helper.m_246336_(inputs.equals(Map.of(
                    id("forbidden_arcanus:xpetrified_orb"), 3,
                    id("forbidden_arcanus:stellarite_piece"), 1)),
                    "Unexpected Hephaestus pedestal ingredients: " + inputs);
            Object result = invoke(ritual, "result");
            // The result type is compared by fully qualified class name because the class is not
            // referenced at compile time.
            helper.m_246336_(result.getClass().getName().equals(
                            "com.stal111.forbidden_arcanus.common.block.entity.forge."
                                    + "ritual.result.CreateItemResult"),
                    "Unexpected Hephaestus result type");
            ItemStack output = (ItemStack) invoke(result, "getResult");
            // The result must equal a single item whose id is the ritual id itself.
            helper.m_246336_(ItemStack.m_41728_(output, stack(helper, RITUAL_ID)),
                    "Unexpected Hephaestus result item, count, or state");
            Object essences = invoke(ritual, "essences");
            // Each essence accessor is unboxed and compared to an exact value; a null return would
            // fail the unboxing and the test.
            helper.m_246336_((Integer) invoke(essences, "aureal") == 82
                            && (Integer) invoke(essences, "blood") == 1000
                            && (Integer) invoke(essences, "souls") == 1
                            && (Integer) invoke(essences, "experience") == 0,
                    "Unexpected Hephaestus essence requirements");
            // A null requirements object fails before tier is read, because of the short-circuit.
            Object requirements = invoke(ritual, "requirements");
            helper.m_246336_(requirements != null
                            && (Integer) invoke(requirements, "tier") == 3,
                    "Unexpected Hephaestus forge tier");

            // The complete fixture: three orb stacks and one stellarite piece, each of count 1,
            // matching the pinned totals.
            List<ItemStack> pedestals = List.of(
                    stack(helper, id("forbidden_arcanus:xpetrified_orb")),
                    stack(helper, id("forbidden_arcanus:xpetrified_orb")),
                    stack(helper, id("forbidden_arcanus:xpetrified_orb")),
                    stack(helper, id("forbidden_arcanus:stellarite_piece")));
            Method checkIngredients = ritual.getClass().getMethod("checkIngredients",
                    Collection.class, ItemStack.class);
            // The real matcher gets these stacks together with a stack of Items.f_42415_ as the
            // main item.
            helper.m_246336_((Boolean) checkIngredients.invoke(ritual, pedestals,
                            new ItemStack(Items.f_42415_)),
                    "Real Hephaestus matcher rejected the complete ingredient fixture");
            // subList(1, 4) drops the first orb, leaving two orbs and the piece, which the matcher
            // must reject.
            helper.m_246336_(!(Boolean) checkIngredients.invoke(ritual,
                            pedestals.subList(1, pedestals.size()),
                            new ItemStack(Items.f_42415_)),
                    "Real Hephaestus matcher accepted a missing xpetrified orb");
        } catch (ReflectiveOperationException exception) {
            // Unwraps exceptions thrown inside the ritual so the assertion reports the ritual's
            // own failure as its cause.
            Throwable cause = exception instanceof InvocationTargetException invocation
                    ? invocation.getTargetException()
                    : exception;
            throw new AssertionError("Real Hephaestus ritual API failed: " + RITUAL_ID, cause);
        }

        LOGGER.info("PRICING_HEPHAESTUS status=UNSUPPORTED_NOT_PRICE_VERIFIED ritual={} "
                        + "data_verified=true input_matching_verified=true recipe_manager_entry=false "
                        + "pricing_support=false "
                        + "machine_operation=NOT_TESTED",
                RITUAL_ID);
    }

    /**
     * Only finds public no-argument methods, inherited ones included; any other signature throws
     * NoSuchMethodException.
     */
    private static Object invoke(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * Requires a vanilla ingredient with exactly one non-empty display stack and returns that
     * stack's item id; tag or multi-item ingredients fail the check.
     */
    private static ResourceLocation singleItem(GameTestHelper helper, Ingredient ingredient) {
        ItemStack[] candidates = ingredient.m_43908_();
        helper.m_246336_(ingredient.isVanilla() && candidates.length == 1
                        && !candidates[0].m_41619_(),
                "Expected one plain item in the pinned Hephaestus ritual ingredient");
        return BuiltInRegistries.f_257033_.m_7981_(candidates[0].m_41720_());
    }

    /**
     * The looked-up item is checked against Items.f_41852_ before use, and the fixture stack
     * always has count 1.
     */
    private static ItemStack stack(GameTestHelper helper, ResourceLocation itemId) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        helper.m_246336_(item != Items.f_41852_,
                "Missing Hephaestus fixture item: " + itemId);
        return new ItemStack(item, 1);
    }

    /**
     * Every id here includes its namespace, so the text parses directly as namespace:path.
     */
    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }
}
