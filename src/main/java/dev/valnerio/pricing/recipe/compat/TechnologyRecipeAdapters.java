/*
 * Converts recipe objects from other mods, reached by reflection through RecipeAccess and
 * identified by fully qualified class name, into calls on a ProcessingRecipe builder. register
 * stores one handler per mod id and recipe class in a ModRecipeRegistry. Each handler receives the
 * recipe object, the builder and a RegistryAccess, then pushes item inputs with counts, fluid
 * inputs with amounts, and outputs (fixed, chanced or weighted) into the builder. Recipes that are
 * disabled, malformed or out of range are refused by throwing IllegalArgumentException. Small
 * shared helpers cast reflected values and compare class names along the superclass chain.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.generic.UnitItemRecipeReader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

public final class TechnologyRecipeAdapters {
    /**
     * Class-name prefixes; each registration appends a relative package path and class name to one
     * of these, so the prefix must end with a dot.
     */
    private static final String CREATE = "com.simibubi.create.content.";
    private static final String IE = "blusunrize.immersiveengineering.api.crafting.";
    private static final String PNC = "me.desht.pneumaticcraft.api.crafting.recipe.";

    private TechnologyRecipeAdapters() {
    }

    /**
     * Registers every adapter in this class, then hands the same registry to
     * TechnologyCraftingRecipes.register for further crafting-style handlers.
     */
    public static void register(ModRecipeRegistry registry) {
        registerCreate(registry);
        registry.register("ae2", "appeng.recipes.handlers.InscriberRecipe",
                TechnologyRecipeAdapters::inscriber);
        registry.register("draconicevolution", "com.brandon3055.draconicevolution.api.crafting.FusionRecipe",
                TechnologyRecipeAdapters::draconicFusion);
        registerExtendedCrafting(registry);
        registerAlchemistry(registry);
        registerImmersive(registry);
        registerIndustrialForegoing(registry);
        registerPneumatic(registry);
        TechnologyCraftingRecipes.register(registry);
    }

    private static void registerCreate(ModRecipeRegistry registry) {
        // These ten processing types share createProcessing with application set to false, so no
        // held-item check is made.
        for (String type : List.of(
                "processing.basin.BasinRecipe",
                "kinetics.mixer.CompactingRecipe",
                "kinetics.crusher.CrushingRecipe",
                "kinetics.saw.CuttingRecipe",
                "kinetics.fan.processing.HauntingRecipe",
                "kinetics.millstone.MillingRecipe",
                "kinetics.mixer.MixingRecipe",
                "kinetics.press.PressingRecipe",
                "kinetics.fan.processing.SplashingRecipe",
                "equipment.sandPaper.SandPaperPolishingRecipe"
        )) {
            registry.register("create", CREATE + type, (recipe, builder, access) ->
                    createProcessing(recipe, builder, false));
        }
        // Deployer-style types pass application as true, which makes createInputs ask the recipe
        // whether its second ingredient is kept rather than consumed.
        for (String type : List.of(
                "kinetics.deployer.ItemApplicationRecipe",
                "kinetics.deployer.DeployerApplicationRecipe"
        )) {
            registry.register("create", CREATE + type, (recipe, builder, access) ->
                    createProcessing(recipe, builder, true));
        }
        registry.register("create", CREATE + "kinetics.crafter.MechanicalCraftingRecipe",
                TechnologyRecipeAdapters::crafting);
        registry.register("create", CREATE + "processing.sequenced.SequencedAssemblyRecipe",
                TechnologyRecipeAdapters::createSequence);
    }

    /**
     * Reads inputs once, starting at slot 0. Each rollable result becomes an item output whose
     * chance is read as a Number and widened to double. Every fluid result is added as a plain
     * fluid output.
     */
    private static void createProcessing(Object recipe, ProcessingRecipe builder, boolean application) {
        createInputs(recipe, builder, application, 0, 1);
        for (Object output : RecipeAccess.list(RecipeAccess.call(recipe, "getRollableResults"))) {
            builder.output((ItemStack) RecipeAccess.call(output, "getStack"),
                    number(RecipeAccess.call(output, "getChance")).doubleValue());
        }
        for (Object output : RecipeAccess.list(RecipeAccess.call(recipe, "getFluidResults"))) {
            builder.output((FluidStack) output);
        }
    }

    private static void createInputs(Object recipe, ProcessingRecipe builder, boolean application,
                                     int startIndex, int repetitions) {
        // The ingredient list is read through the vanilla Recipe interface, while all other data
        // comes through reflection.
        List<Ingredient> ingredients = ((Recipe<?>) recipe).m_7527_();
        // Because of the short-circuit &&, shouldKeepHeldItem is called only on application
        // recipes. Other recipe types may not have that method, so the order matters.
        boolean keepHeld = application &&
                (boolean) RecipeAccess.call(recipe, "shouldKeepHeldItem");
        // startIndex 1 is used for sequence steps, where slot 0 is the item being assembled and
        // createSequence has already counted it once.
        for (int index = startIndex; index < ingredients.size(); index++) {
            // && binds tighter than ||, so slot 1 is skipped only when the held item is kept,
            // while empty slots are skipped in every case. Example: an application recipe with
            // [block, tool] that keeps the tool adds only the block.
            if (keepHeld && index == 1 || CraftingRelations.isEmptySlot(ingredients.get(index))) {
                continue;
            }
            // repetitions multiplies the consumed count, so a step repeated over several loops
            // charges its ingredient once per loop.
            builder.input(ingredients.get(index), repetitions);
        }
        for (Object ingredient : RecipeAccess.list(RecipeAccess.call(recipe, "getFluidIngredients"))) {
            // multiplyExact throws ArithmeticException instead of wrapping on overflow. Example:
            // 250 units required over 3 loops gives 750.
            int amount = Math.multiplyExact(
                    number(RecipeAccess.call(ingredient, "getRequiredAmount")).intValue(), repetitions);
            builder.fluid(fluidStacks(RecipeAccess.call(ingredient, "getMatchingFluidStacks")), amount);
        }
    }

    /**
     * Builds one combined recipe from a sequenced assembly. The starting ingredient is added once
     * and every step's extra inputs are multiplied by the loop count. The result pool becomes
     * weighted outputs expressed as exact reduced fractions.
     */
    private static void createSequence(Object recipe, ProcessingRecipe builder, RegistryAccess access) {
        builder.input((Ingredient) RecipeAccess.call(recipe, "getIngredient"), 1);
        int loops = number(RecipeAccess.call(recipe, "getLoops")).intValue();
        if (loops <= 0) {
            throw new IllegalArgumentException("Non-positive assembly loop count");
        }
        List<Object> sequence = RecipeAccess.list(RecipeAccess.call(recipe, "getSequence"));
        if (sequence.isEmpty()) {
            throw new IllegalArgumentException("Empty assembly sequence");
        }
        for (Object entry : sequence) {
            Object step = RecipeAccess.call(entry, "getRecipe");
            // isType also matches subclasses, so any step class that extends the application
            // recipe has its kept held item skipped as well.
            boolean application = isType(step, CREATE + "kinetics.deployer.ItemApplicationRecipe");
            createInputs(step, builder, application, 1, loops);
        }
        List<Object> pool = RecipeAccess.list(RecipeAccess.field(recipe, "resultPool"));
        // Float chances are scaled to exact integers so each output gets a reduced weight fraction.
        List<BigDecimal> weights = new ArrayList<>();
        int scale = 0;
        for (Object output : pool) {
            float chance = number(RecipeAccess.call(output, "getChance")).floatValue();
            if (!Float.isFinite(chance) || chance < 0F) {
                throw new IllegalArgumentException("Invalid assembly weight");
            }
            // Float.toString gives the shortest decimal that maps back to the float, so a chance
            // such as 0.1f becomes exactly 0.1 rather than its long binary expansion.
            // stripTrailingZeros removes padding such as 1.0 becoming 1.
            BigDecimal weight = new BigDecimal(Float.toString(chance)).stripTrailingZeros();
            weights.add(weight);
            // scale ends as the largest number of decimal places among the chances, and never
            // below 0.
            scale = Math.max(scale, weight.scale());
        }
        List<BigInteger> units = new ArrayList<>();
        BigInteger total = BigInteger.ZERO;
        for (BigDecimal weight : weights) {
            // Shifting every weight by the shared scale always yields a whole number, so
            // toBigIntegerExact cannot fail here. Example: chances 0.5 and 0.25 give scale 2 and
            // units 50 and 25, so the total is 75.
            BigInteger unitCount = weight.movePointRight(scale).toBigIntegerExact();
            units.add(unitCount);
            total = total.add(unitCount);
        }
        // An empty pool, or a pool whose chances are all zero, has no distribution and is refused.
        if (total.signum() <= 0) {
            throw new IllegalArgumentException("Empty assembly result distribution");
        }
        for (int index = 0; index < pool.size(); index++) {
            // Dividing by the gcd reduces each fraction. Example: 50/75 reduces by 25 to 2/3 and
            // 25/75 to 1/3. A zero weight gives gcd equal to the total and becomes 0/1.
            // intValueExact throws ArithmeticException if a reduced value does not fit in an int.
            BigInteger divisor = units.get(index).gcd(total);
            builder.outputWeighted((ItemStack) RecipeAccess.call(pool.get(index), "getStack"),
                    units.get(index).divide(divisor).intValueExact(),
                    total.divide(divisor).intValueExact());
        }
    }

    /**
     * Only the process type named INSCRIBE consumes just the middle input. Any other type passes
     * the whole recipe to builder.unitInputs. In both cases the recipe's default output is used.
     */
    private static void inscriber(Object recipe, ProcessingRecipe builder, RegistryAccess access) {
        if (((Enum<?>) RecipeAccess.call(recipe, "getProcessType")).name().equals("INSCRIBE")) {
            builder.input((Ingredient) RecipeAccess.call(recipe, "getMiddleInput"), 1);
        } else {
            builder.unitInputs((Recipe<?>) recipe);
        }
        builder.defaultOutput((Recipe<?>) recipe, access);
    }

    /**
     * The catalyst counts as many items as getCount returns when its class is, or extends,
     * IngredientStack, and as 1 otherwise. Surrounding ingredients are added only when consume
     * returns true. Each goes through craftingIngredient, which refuses ingredients for which
     * UnitItemRecipeReader reports a reason.
     */
    private static void draconicFusion(Object recipe, ProcessingRecipe builder, RegistryAccess access) {
        Ingredient catalyst = (Ingredient) RecipeAccess.call(recipe, "getCatalyst");
        int count = isType(catalyst,
                "com.brandon3055.draconicevolution.api.crafting.IngredientStack") ?
                number(RecipeAccess.call(catalyst, "getCount")).intValue() : 1;
        builder.input(catalyst, count);
        for (Object ingredient : RecipeAccess.list(RecipeAccess.call(recipe, "fusionIngredients"))) {
            if ((boolean) RecipeAccess.call(ingredient, "consume")) {
                craftingIngredient((Ingredient) RecipeAccess.call(ingredient, "get"), builder);
            }
        }
        builder.defaultOutput((Recipe<?>) recipe, access);
    }

    /**
     * Each handler here first checks its machine's config flag, so a disabled machine makes the
     * recipe throw before anything is added to the builder.
     */
    private static void registerExtendedCrafting(ModRecipeRegistry registry) {
        String base = "com.blakebr0.extendedcrafting.";
        registry.register("extendedcrafting", base + "api.crafting.ICompressorRecipe", (recipe, builder, access) -> {
            enabledExtendedCrafting("ENABLE_COMPRESSOR");
            // Only the first ingredient is read, and its amount comes from getInputCount rather
            // than from the stack counts.
            builder.input(((Recipe<?>) recipe).m_7527_().get(0),
                    number(RecipeAccess.call(recipe, "getInputCount")).intValue())
                    .defaultOutput((Recipe<?>) recipe, access);
        });
        registry.register("extendedcrafting", base + "api.crafting.IEnderCrafterRecipe", (recipe, builder, access) -> {
            enabledExtendedCrafting("ENABLE_ENDER_CRAFTER");
            crafting(recipe, builder, access);
        });
        registry.register("extendedcrafting", base + "api.crafting.ICombinationRecipe", (recipe, builder, access) -> {
            enabledExtendedCrafting("ENABLE_CRAFTING_CORE");
            List<Ingredient> ingredients = ((Recipe<?>) recipe).m_7527_();
            // The first ingredient is the centre input with count 1. All remaining ingredients go
            // through craftingIngredient one by one.
            builder.input(ingredients.get(0), 1);
            for (int index = 1; index < ingredients.size(); index++) {
                craftingIngredient(ingredients.get(index), builder);
            }
            builder.defaultOutput((Recipe<?>) recipe, access);
        });
    }

    /**
     * Reads the named static config field, calls its get method and unboxes the result as a
     * boolean. A false value throws with the flag name in the message.
     */
    private static void enabledExtendedCrafting(String flag) {
        Object config = RecipeAccess.staticField(
                "com.blakebr0.extendedcrafting.config.ModConfigs", flag);
        if (!(boolean) RecipeAccess.call(config, "get")) {
            throw new IllegalArgumentException("Extended Crafting machine is disabled: " + flag);
        }
    }

    /**
     * Most handlers here use the recipe's default output. Fission instead lists its two item
     * outputs explicitly, and the liquifier produces a fluid.
     */
    private static void registerAlchemistry(ModRecipeRegistry registry) {
        String base = "com.smashingmods.alchemistry.common.recipe.";
        registry.register("alchemistry", base + "atomizer.AtomizerRecipe",
                (recipe, builder, access) -> builder.fluid((FluidStack) RecipeAccess.call(recipe, "getInput"))
                        .defaultOutput((Recipe<?>) recipe, access));
        registry.register("alchemistry", base + "combiner.CombinerRecipe", (recipe, builder, access) -> {
            for (Object input : RecipeAccess.list(RecipeAccess.call(recipe, "getInput"))) {
                // Each combiner input is a counted stack, read as getIngredient together with
                // getCount.
                countedIngredient(input, builder, "getIngredient");
            }
            builder.defaultOutput((Recipe<?>) recipe, access);
        });
        registry.register("alchemistry", base + "compactor.CompactorRecipe", (recipe, builder, access) -> {
            countedIngredient(RecipeAccess.call(recipe, "getInput"), builder, "getIngredient");
            builder.defaultOutput((Recipe<?>) recipe, access);
        });
        registry.register("alchemistry", base + "fission.FissionRecipe",
                (recipe, builder, access) -> builder
                        .input((ItemStack) RecipeAccess.call(recipe, "getInput"))
                        .output((ItemStack) RecipeAccess.call(recipe, "getOutput1"))
                        .output((ItemStack) RecipeAccess.call(recipe, "getOutput2")));
        registry.register("alchemistry", base + "fusion.FusionRecipe",
                (recipe, builder, access) -> builder
                        .input((ItemStack) RecipeAccess.call(recipe, "getInput1"))
                        .input((ItemStack) RecipeAccess.call(recipe, "getInput2"))
                        .defaultOutput((Recipe<?>) recipe, access));
        registry.register("alchemistry", base + "liquifier.LiquifierRecipe", (recipe, builder, access) -> {
            countedIngredient(RecipeAccess.call(recipe, "getInput"), builder, "getIngredient");
            builder.output((FluidStack) RecipeAccess.call(recipe, "getOutput"));
        });
    }

    /**
     * These handlers read recipe fields directly rather than calling getters. Counted inputs
     * expose their ingredient through getBaseIngredient.
     */
    private static void registerImmersive(ModRecipeRegistry registry) {
        registry.register("immersiveengineering", IE + "AlloyRecipe", (recipe, builder, access) -> {
            countedIngredient(RecipeAccess.field(recipe, "input0"), builder, "getBaseIngredient");
            countedIngredient(RecipeAccess.field(recipe, "input1"), builder, "getBaseIngredient");
            builder.defaultOutput((Recipe<?>) recipe, access);
        });
        registry.register("immersiveengineering", IE + "BlastFurnaceRecipe", (recipe, builder, access) -> {
            countedIngredient(RecipeAccess.field(recipe, "input"), builder, "getBaseIngredient");
            // The slag stack is wrapped, so get is called on the field's value and the result is
            // added after the default output.
            builder.defaultOutput((Recipe<?>) recipe, access)
                    .output((ItemStack) RecipeAccess.call(RecipeAccess.field(recipe, "slag"), "get"));
        });
        registry.register("immersiveengineering", IE + "CokeOvenRecipe", (recipe, builder, access) -> {
            countedIngredient(RecipeAccess.field(recipe, "input"), builder, "getBaseIngredient");
            builder.defaultOutput((Recipe<?>) recipe, access);
            int creosote = number(RecipeAccess.field(recipe, "creosoteOutput")).intValue();
            // Creosote is added only for a positive amount. The fluid comes from a static
            // registration object whose getStill result is wrapped with that amount.
            if (creosote > 0) {
                Object fluid = RecipeAccess.staticField(
                        "blusunrize.immersiveengineering.common.register.IEFluids", "CREOSOTE");
                builder.output(new FluidStack((Fluid) RecipeAccess.call(fluid, "getStill"), creosote));
            }
        });
        // Crusher and sawmill recipes share one handler: a single ingredient with count 1 and only
        // the main output field; no other output is read.
        for (String type : List.of("CrusherRecipe", "SawmillRecipe")) {
            registry.register("immersiveengineering", IE + type, (recipe, builder, access) ->
                    builder.input((Ingredient) RecipeAccess.field(recipe, "input"), 1)
                            .output((ItemStack) RecipeAccess.call(
                                    RecipeAccess.field(recipe, "output"), "get")));
        }
        registry.register("immersiveengineering", IE + "MetalPressRecipe", (recipe, builder, access) -> {
            countedIngredient(RecipeAccess.field(recipe, "input"), builder, "getBaseIngredient");
            builder.output((ItemStack) RecipeAccess.call(RecipeAccess.field(recipe, "output"), "get"));
        });
    }

    private static void registerIndustrialForegoing(ModRecipeRegistry registry) {
        String base = "com.buuz135.industrial.recipe.";
        registry.register("industrialforegoing", base + "CrusherRecipe", (recipe, builder, access) -> {
            builder.input((Ingredient) RecipeAccess.field(recipe, "input"), 1);
            // The output is stored as an Ingredient, so the first stack of m_43908_ is taken as
            // the product. An empty array means there is nothing to price, so the recipe throws.
            ItemStack[] outputs = ((Ingredient) RecipeAccess.field(recipe, "output")).m_43908_();
            if (outputs.length == 0) {
                throw new IllegalArgumentException("No registered crusher output");
            }
            builder.output(outputs[0]);
        });
        registry.register("industrialforegoing", base + "DissolutionChamberRecipe", (recipe, builder, access) -> {
            for (Object ingredient : RecipeAccess.list(RecipeAccess.field(recipe, "input"))) {
                // Each stored entry is an Ingredient.Value, so a fresh Ingredient is built from
                // the stream of its m_6223_ stacks and added with count 1.
                Ingredient input = Ingredient.m_43921_(((Ingredient.Value) ingredient).m_6223_().stream());
                builder.input(input, 1);
            }
            builder.fluid((FluidStack) RecipeAccess.field(recipe, "inputFluid"));
            builder.output((ItemStack) RecipeAccess.field(recipe, "output"));
            FluidStack output = (FluidStack) RecipeAccess.field(recipe, "outputFluid");
            // The output fluid is optional and is added only when the field is not null.
            if (output != null) {
                builder.output(output);
            }
        });
        registry.register("industrialforegoing", base + "StoneWorkGenerateRecipe", (recipe, builder, access) -> {
            // Each fluid is charged only when its consumed amount is positive: the lava amount is
            // paired with Fluids.f_76195_ and the water amount with Fluids.f_76193_.
            int lava = number(RecipeAccess.field(recipe, "lavaConsume")).intValue();
            int water = number(RecipeAccess.field(recipe, "waterConsume")).intValue();
            if (lava > 0) {
                builder.fluid(new FluidStack(Fluids.f_76195_, lava));
            }
            if (water > 0) {
                builder.fluid(new FluidStack(Fluids.f_76193_, water));
            }
            builder.output((ItemStack) RecipeAccess.field(recipe, "output"));
        });
    }

    private static void registerPneumatic(ModRecipeRegistry registry) {
        // A trade offer has one resource on each side; tradeResource adds the first as an input
        // and the second as an output.
        registry.register("pneumaticcraft", "me.desht.pneumaticcraft.common.recipes.amadron.AmadronOffer",
                (recipe, builder, access) -> {
                    tradeResource(RecipeAccess.call(recipe, "getInput"), builder, true);
                    tradeResource(RecipeAccess.call(recipe, "getOutput"), builder, false);
                });
        registry.register("pneumaticcraft", PNC + "AssemblyRecipe", (recipe, builder, access) ->
                builder.input((Ingredient) RecipeAccess.call(recipe, "getInput"),
                        number(RecipeAccess.call(recipe, "getInputAmount")).intValue())
                        .output((ItemStack) RecipeAccess.call(recipe, "getOutput")));
        registry.register("pneumaticcraft", PNC + "ExplosionCraftingRecipe", (recipe, builder, access) -> {
            builder.input((Ingredient) RecipeAccess.call(recipe, "getInput"),
                    number(RecipeAccess.call(recipe, "getAmount")).intValue());
            // The loss rate is a percentage kept within 0 to 100. Each output then gets chance
            // (100 - loss) / 100; for example, loss 25 gives 0.75.
            int loss = number(RecipeAccess.call(recipe, "getLossRate")).intValue();
            if (loss < 0 || loss > 100) {
                throw new IllegalArgumentException("Invalid explosion loss rate");
            }
            for (Object output : RecipeAccess.list(RecipeAccess.call(recipe, "getOutputs"))) {
                builder.output((ItemStack) output, (100D - loss) / 100D);
            }
        });
        registry.register("pneumaticcraft", PNC + "HeatFrameCoolingRecipe", (recipe, builder, access) -> {
            pneumaticIngredient(RecipeAccess.call(recipe, "getInput"), builder);
            builder.output((ItemStack) RecipeAccess.call(recipe, "getOutput"));
        });
        registry.register("pneumaticcraft", PNC + "RefineryRecipe", (recipe, builder, access) -> {
            pneumaticIngredient(RecipeAccess.call(recipe, "getInput"), builder);
            for (Object output : RecipeAccess.list(RecipeAccess.call(recipe, "getOutputs"))) {
                builder.output((FluidStack) output);
            }
        });
        registry.register("pneumaticcraft", PNC + "ThermoPlantRecipe", (recipe, builder, access) -> {
            // The item input is optional: it is skipped when null or when CraftingRelations
            // reports an empty slot.
            Object item = RecipeAccess.call(recipe, "getInputItem");
            if (item != null && !CraftingRelations.isEmptySlot((Ingredient) item)) {
                pneumaticIngredient(item, builder);
            }
            Object fluid = RecipeAccess.call(recipe, "getInputFluid");
            // The fluid counts as absent when it is null, an empty slot, or the very same object
            // as the static FluidIngredient.EMPTY. That last test is by reference, not by equals.
            boolean absentFluid = fluid == null ||
                    CraftingRelations.isEmptySlot((Ingredient) fluid) ||
                    isType(fluid, "me.desht.pneumaticcraft.api.crafting.ingredient.FluidIngredient") &&
                            fluid == RecipeAccess.staticField(
                                    "me.desht.pneumaticcraft.api.crafting.ingredient.FluidIngredient", "EMPTY");
            if (!absentFluid) {
                pneumaticIngredient(fluid, builder);
            }
            ItemStack itemOutput = (ItemStack) RecipeAccess.call(recipe, "getOutputItem");
            FluidStack fluidOutput = (FluidStack) RecipeAccess.call(recipe, "getOutputFluid");
            // Either output may be null, and each one is added only when present.
            if (itemOutput != null) {
                builder.output(itemOutput);
            }
            if (fluidOutput != null) {
                builder.output(fluidOutput);
            }
        });
    }

    /**
     * Fluid ingredients become a list of alternative fluid stacks with the amount from getAmount.
     * Any other ingredient becomes item options, one per non-empty stack with that stack's own
     * count, so alternatives needing different counts are kept apart.
     */
    private static void pneumaticIngredient(Object ingredient, ProcessingRecipe builder) {
        if (isType(ingredient, "me.desht.pneumaticcraft.api.crafting.ingredient.FluidIngredient")) {
            builder.fluid(fluidStacks(RecipeAccess.call(ingredient, "getFluidStacks")),
                    number(RecipeAccess.call(ingredient, "getAmount")).intValue());
            return;
        }
        List<IngredientOption> options = new ArrayList<>();
        for (ItemStack stack : ((Ingredient) ingredient).m_43908_()) {
            if (!stack.m_41619_()) {
                options.add(new IngredientOption(GraphResource.item(stack), stack.m_41613_()));
            }
        }
        // If every stack is empty, RecipeIngredient refuses the empty option list and this throws.
        builder.input(new RecipeIngredient(options));
    }

    /**
     * A non-empty item takes precedence. Otherwise the fluid is used without a null or empty
     * check. The input flag decides whether the resource is consumed or produced.
     */
    private static void tradeResource(Object resource, ProcessingRecipe builder, boolean input) {
        ItemStack item = (ItemStack) RecipeAccess.call(resource, "getItem");
        FluidStack fluid = (FluidStack) RecipeAccess.call(resource, "getFluid");
        if (!item.m_41619_()) {
            if (input) {
                builder.input(item);
            } else {
                builder.output(item);
            }
        } else if (input) {
            builder.fluid(fluid);
        } else {
            builder.output(fluid);
        }
    }

    /**
     * The getter name is passed in because the mods name their ingredient accessor differently.
     * The count always comes from getCount.
     */
    private static void countedIngredient(Object stack, ProcessingRecipe builder, String ingredientGetter) {
        builder.input((Ingredient) RecipeAccess.call(stack, ingredientGetter),
                number(RecipeAccess.call(stack, "getCount")).intValue());
    }

    /**
     * Shared by plain crafting-style recipes: crafting inputs from the recipe, then its default
     * output.
     */
    private static void crafting(Object recipe, ProcessingRecipe builder, RegistryAccess access) {
        builder.craftingInputs((Recipe<?>) recipe).defaultOutput((Recipe<?>) recipe, access);
    }

    /**
     * UnitItemRecipeReader builds options from the ingredient's stacks with the flag set to true.
     * A non-null reason means the ingredient cannot be priced this way, and that reason is put in
     * the exception message.
     */
    private static void craftingIngredient(Ingredient ingredient, ProcessingRecipe builder) {
        UnitItemRecipeReader.Options options = UnitItemRecipeReader.options(
                List.of(ingredient.m_43908_()), true);
        if (options.reason() != null) {
            throw new IllegalArgumentException("Crafting remainder: " + options.reason());
        }
        builder.input(new RecipeIngredient(options.values()));
    }

    /**
     * Casts every element to FluidStack, so a list holding anything else fails with
     * ClassCastException. Stream.toList returns an unmodifiable list.
     */
    private static List<FluidStack> fluidStacks(Object value) {
        return RecipeAccess.list(value).stream()
                .map(FluidStack.class::cast)
                .toList();
    }

    /**
     * A value that is not a Number throws ClassCastException. A null passes through and fails with
     * NullPointerException at the caller's intValue or similar call.
     */
    private static Number number(Object value) {
        return (Number) value;
    }

    // Matches the class or any of its superclasses by name, without loading the mod class.
    private static boolean isType(Object value, String name) {
        // Only the superclass chain is walked, so a name that belongs to an interface never
        // matches. A null value throws NullPointerException.
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
