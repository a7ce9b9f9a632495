/*
 * Turns recipes from several magic mods into ValueRecipe inputs and outputs on a ProcessingRecipe
 * builder, mostly by calling their members by name through RecipeAccess. The public register
 * supplies three live lookups to the package-level register: the MNA tag lookup, the Forge item
 * registry and the Blood Magic alchemy array effect map. The package-level register then calls one
 * helper per mod and registers the occultism and mysticalagriculture types. Adapters throw
 * RecipeSkipException with a reason for recipes that make no fixed item, and
 * IllegalArgumentException for data they cannot read. canonicalValuationState and the occultism
 * extra pass both key off NAMED_SPIRIT_ITEMS, so named spirit items get a normalized stack form
 * and a one-to-one bridge recipe.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.RecipeSkipException;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.ValueRecipe;
import dev.valnerio.service.TradeItemPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class MagicRecipeAdapters {
	private MagicRecipeAdapters() {}

	/**
	 * Occultism item paths that get fresh-value bridge recipes and a normalized valuation stack;
	 * freshSpiritValue and canonicalValuationState both check membership here, so adding a path
	 * turns on both.
	 */
	private static final List<String> NAMED_SPIRIT_ITEMS = List.of(
		"book_of_binding_bound_foliot", "book_of_binding_bound_djinni",
		"book_of_binding_bound_afrit", "book_of_binding_bound_marid",
		"dimensional_matrix", "infused_pickaxe", "satchel",
		"miner_foliot_unspecialized", "miner_djinni_ores",
		"miner_afrit_deeps", "miner_marid_master"
	);

	/**
	 * MNA resources resolve through MATags.smartLookupItem, with each element cast to Item. An
	 * alchemy array id counts as a registered effect when AlchemyArrayRegistry.effectMap holds it
	 * as a key.
	 */
	public static void register(ModRecipeRegistry recipes) {
		register(
			recipes,
			resource -> RecipeAccess.list(RecipeAccess.staticCall("com.mna.api.tools.MATags",
				"smartLookupItem", resource)).stream().map(Item.class::cast).toList(),
			ForgeRegistries.ITEMS::getValue,
			id -> ((Map<?, ?>)RecipeAccess.staticField("wayoftime.bloodmagic.core.registry.AlchemyArrayRegistry", "effectMap"))
				.containsKey(id)
		);
		MagicCraftingRecipes.register(recipes);
		// Looks up each named path in the occultism namespace and skips paths the registry lacks.
		// It adds a bridge only when freshSpiritValue accepts the default stack and its graph
		// resource.
		recipes.extra("occultism", (all, access, relations, skipped) -> {
			for (String path : NAMED_SPIRIT_ITEMS) {
				ResourceLocation id = new ResourceLocation("occultism", path);
				BuiltInRegistries.f_257033_.m_6612_(id).ifPresent(item -> {
					ItemStack fresh = item.m_7968_();
					ValueRecipe bridge = freshSpiritValue(id, fresh, GraphResource.item(fresh));
					if (bridge != null) relations.add(bridge);
				});
			}
		});
	}


	/**
	 * Returns null unless the id is an occultism id on the list, TradeItemPolicy calls the stack a
	 * catalog commodity, and the state is internal. Otherwise it builds an ITEM_PROCESSING recipe
	 * whose output is the id at count 1 and whose single input is one unit of state. For example,
	 * occultism:satchel gives the recipe id valnerio:occultism/fresh/satchel.
	 */
	static ValueRecipe freshSpiritValue(ResourceLocation id, ItemStack fresh, ResourceLocation state) {
		if (!id.m_135827_().equals("occultism") || !NAMED_SPIRIT_ITEMS.contains(id.m_135815_())
			|| !TradeItemPolicy.isCatalogCommodity(fresh) || !GraphResource.isInternal(state)) return null;
		return new ValueRecipe(new ResourceLocation("valnerio", "occultism/fresh/" + id.m_135815_()),
			RecipeKind.ITEM_PROCESSING, id, 1,
			List.of(RecipeIngredient.of(new IngredientOption(state, 1))), false);
	}

	static void register(ModRecipeRegistry recipes,
						 Function<ResourceLocation, List<Item>> magicItems,
						 Function<ResourceLocation, Item> forgeItems,
						 Predicate<ResourceLocation> registeredBloodEffect) {
		registerMna(recipes, magicItems);
		registerArs(recipes);
		registerBloodMagic(recipes, registeredBloodEffect);
		registerBotania(recipes, forgeItems);
		registerElementalCraft(recipes);
		registerNature(recipes, forgeItems);
		registerEvilCraft(recipes);
		// Fully qualified class-name prefix; the loop below registers the three listed types with
		// the plain ingredient-plus-default-output adapter.
		String occultism = "com.klikli_dev.occultism.crafting.recipe.";
		for (String type : List.of("CrushingRecipe", "SpiritFireRecipe", "SpiritTradeRecipe"))
			recipes.register("occultism", occultism + type, MagicRecipeAdapters::standard);
		// Only rituals of type occultism:craft, craft_with_spirit_name or craft_miner_spirit count
		// as making an item. Any other ritual type, or a non-occultism namespace, is skipped as
		// EMPTY_OUTPUT.
		recipes.register("occultism", occultism + "RitualRecipe", (recipe, builder, context) -> {
			ResourceLocation ritual = (ResourceLocation)RecipeAccess.call(recipe, "getRitualType");
			if (!ritual.m_135827_().equals("occultism") || !List.of(
				"craft", "craft_with_spirit_name", "craft_miner_spirit").contains(ritual.m_135815_()))
				throw new RecipeSkipException(RecipeSkipReason.EMPTY_OUTPUT, "Ritual does not manufacture an item");
			// The activation item is added as one extra unit ahead of the recipe's own
			// ingredients, because standard only reads the ingredient list.
			builder.input((Ingredient)RecipeAccess.call(recipe, "getActivationItem"), 1);
			standard(recipe, builder, context);
		});
		String agriculture = "com.blakebr0.mysticalagriculture.api.crafting.";
		recipes.register("mysticalagriculture", agriculture + "IInfusionRecipe", MagicRecipeAdapters::standard);
		recipes.register("mysticalagriculture", agriculture + "IReprocessorRecipe", MagicRecipeAdapters::standard);
	}

	/**
	 * Stacks outside the named occultism list come back as the same instance. Listed ones come
	 * back as a copy with the spirit name cleared. For miner spirit items, which the check matches
	 * by class or interface name, the copy also gets its two mining values.
	 */
	public static ItemStack canonicalValuationState(ItemStack original) {
		ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(original.m_41720_());
		if (!id.m_135827_().equals("occultism") || !NAMED_SPIRIT_ITEMS.contains(id.m_135815_())) return original;
		ItemStack normalized = canonicalSpiritName(original);
		if (!hasType(original.m_41720_(), "com.klikli_dev.occultism.common.item.spirit.MinerSpiritItem"))
			return normalized;
		for (String field : List.of("maxMiningTime", "rollsPerOperation")) {
			// maxMiningTime is stored under its own field name. rollsPerOperation is stored under
			// the key held in DimensionalMineshaftBlockEntity.ROLLS_PER_OPERATION_TAG.
			String key = field.equals("maxMiningTime") ? field : (String)RecipeAccess.staticField(
				"com.klikli_dev.occultism.common.blockentity.DimensionalMineshaftBlockEntity", "ROLLS_PER_OPERATION_TAG");
			// Values already present on the stack are kept. Only missing keys are filled, from the
			// Supplier held in the item's field of the same name.
			if (!normalized.m_41783_().m_128441_(key)) {
				Supplier<?> value = (Supplier<?>)RecipeAccess.field(original.m_41720_(), field);
				normalized.m_41783_().m_128405_(key, ((Number)value.get()).intValue());
			}
		}
		return normalized;
	}

	/** Copies the stack with its spirit name cleared. */
	static ItemStack canonicalSpiritName(ItemStack original) {
		// Writing to the copy leaves the caller's stack untouched; canonicalValuationState then
		// adds the miner values to this same copy.
		ItemStack normalized = original.m_41777_();
		normalized.m_41784_().m_128359_("spiritName", "");
		return normalized;
	}

	/**
	 * Each MNA resource location resolves to a list of items, and mnaInput turns each resource
	 * into one ingredient whose options are those items.
	 */
	private static void registerMna(ModRecipeRegistry recipes, Function<ResourceLocation, List<Item>> items) {
		String root = "com.mna.recipes.";
		recipes.register("mna", root + "arcanefurnace.ArcaneFurnaceRecipe",
			(recipe, builder, context) -> {
				mnaInput(builder, RecipeAccess.call(recipe, "getInputItem"), false, items);
				builder.defaultOutput((Recipe<?>)recipe, context);
			});
		recipes.register("mna", root + "eldrin.EldrinAltarRecipe",
			(recipe, builder, context) -> mnaPattern(recipe, builder, context, items));
		recipes.register("mna", root + "manaweaving.ManaweavingRecipe",
			(recipe, builder, context) -> mnaPattern(recipe, builder, context, items));
		// Material and pattern resources resolve to item lists, and each pattern's lifetime comes
		// from patternUses in the same order, so runeforgingBatch can pair them by index.
		recipes.register("mna", root + "runeforging.RuneforgingRecipe", (recipe, builder, context) -> {
			List<Item> materials = items.apply((ResourceLocation)RecipeAccess.call(recipe, "getMaterial"));
			List<Item> patterns = items.apply((ResourceLocation)RecipeAccess.call(recipe, "getPatternResource"));
			int[] uses = patterns.stream().mapToInt(MagicRecipeAdapters::patternUses).toArray();
			runeforgingBatch(builder, materials, patterns, uses, ((Recipe<?>)recipe).m_8043_(context));
		});
		// Reagents are a list of rows. Null or empty reagents are skipped, and one dynamic reagent
		// skips the whole recipe as SPECIAL_OR_DYNAMIC. The output is the created item after
		// mnaRitualProduct has checked it.
		recipes.register("mna", root + "rituals.RitualRecipe", (recipe, builder, context) -> {
			ItemStack product = (ItemStack)RecipeAccess.field(recipe, "createdItem");
			product = mnaRitualProduct((Recipe<?>)recipe, product);
			for (Object row : RecipeAccess.list(RecipeAccess.call(recipe, "getReagents")))
				for (Object reagent : RecipeAccess.list(row)) {
					if (reagent == null || (Boolean)RecipeAccess.call(reagent, "isEmpty")) continue;
					if ((Boolean)RecipeAccess.call(reagent, "isDynamic"))
						throw new RecipeSkipException(RecipeSkipReason.SPECIAL_OR_DYNAMIC,
							"MNA ritual has dynamic consumption");
					mnaInput(builder, RecipeAccess.call(reagent, "getResourceLocation"), false, items);
				}
			builder.output(product);
		});
		recipes.register("mna", root + "runeforging.RunescribingRecipe",
			(recipe, builder, context) -> {
				mnaInput(builder, new ResourceLocation("mna", "rune_pattern"), false, items);
				builder.defaultOutput((Recipe<?>)recipe, context);
			});
	}

	/**
	 * Skips the recipe when the created item is empty. It also skips it when the item carries a
	 * name whose string equals the recipe id, which the skip message treats as a ritual that
	 * produces an effect. Otherwise it returns a copy, so the builder never holds the recipe's own
	 * field.
	 */
	static ItemStack mnaRitualProduct(Recipe<?> recipe, ItemStack createdItem) {
		if (createdItem.m_41619_() || createdItem.m_41788_() && createdItem.m_41786_().getString()
			.equals(recipe.m_6423_().toString()))
			throw new RecipeSkipException(RecipeSkipReason.EMPTY_OUTPUT,
				"MNA ritual produces an effect, not an item");
		return createdItem.m_41777_();
	}

	/**
	 * Walks up the superclass chain looking for ItemRunePattern and reads its static max_uses.
	 * Items without that ancestor count as lasting one use.
	 */
	private static int patternUses(Item pattern) {
		for (Class<?> type = pattern.getClass(); type != null; type = type.getSuperclass())
			if (type.getName().equals("com.mna.items.runes.ItemRunePattern"))
				return ((Number)RecipeAccess.staticField(type.getName(), "max_uses")).intValue();
		return 1;
	}

	/**
	 * Scales the recipe to the least common multiple of all pattern lifetimes, so each pattern is
	 * used up a whole number of times. For uses [4, 6], batch goes from 1 to 4 to 12. Each
	 * material option then needs 12, the patterns need 3 and 2, and the output count is multiplied
	 * by 12. Empty uses leave batch at 1.
	 */
	static void runeforgingBatch(ProcessingRecipe builder, List<Item> materials, List<Item> patterns, int[] uses, ItemStack output) {
		if (uses.length != patterns.size()) throw new IllegalArgumentException("Pattern lifetime count mismatch");
		int batch = 1;
		for (int count : uses) {
			if (count <= 0) throw new IllegalArgumentException("Invalid pattern lifetime");
			// BigInteger keeps the product from overflowing before the gcd division; intValueExact
			// throws ArithmeticException if the multiple no longer fits an int.
			batch = java.math.BigInteger.valueOf(batch).multiply(java.math.BigInteger.valueOf(count))
				.divide(java.math.BigInteger.valueOf(batch).gcd(java.math.BigInteger.valueOf(count))).intValueExact();
		}
		List<IngredientOption> materialOptions = new ArrayList<>();
		for (Item material : materials) materialOptions.add(
			new IngredientOption(GraphResource.item(new ItemStack(material)), batch));
		List<IngredientOption> patternOptions = new ArrayList<>();
		for (int i = 0; i < patterns.size(); i++) patternOptions.add(
			new IngredientOption(GraphResource.item(new ItemStack(patterns.get(i))), batch / uses[i]));
		// All materials form one ingredient of alternatives and all patterns another, so any one
		// material plus any one pattern satisfies the recipe.
		builder.input(new RecipeIngredient(materialOptions)).input(new RecipeIngredient(patternOptions));
		ItemStack results = output.m_41777_();
		results.m_41764_(Math.multiplyExact(output.m_41613_(), batch));
		builder.output(results);
	}

	/**
	 * Every required resource becomes its own ingredient with patterns set, so matching vanilla
	 * stacks get the potion applied.
	 */
	private static void mnaPattern(Object recipe, ProcessingRecipe builder, RegistryAccess context,
								   Function<ResourceLocation, List<Item>> items) {
		for (Object resource : RecipeAccess.list(RecipeAccess.call(recipe, "getRequiredItems")))
			mnaInput(builder, resource, true, items);
		builder.defaultOutput((Recipe<?>)recipe, context);
	}

	/**
	 * One ingredient is built per resource, with one option per resolved item at count 1; an empty
	 * lookup yields an ingredient with no options. With patterns set, stacks matching the vanilla
	 * item constant go through PotionUtils with the fixed Potions value before the graph resource
	 * is taken.
	 */
	private static void mnaInput(ProcessingRecipe builder, Object resource, boolean patterns,
								 Function<ResourceLocation, List<Item>> items) {
		List<IngredientOption> choices = new ArrayList<>();
		for (Item candidate : items.apply((ResourceLocation)resource)) {
			ItemStack stack = new ItemStack(candidate);
			if (patterns && stack.m_150930_(net.minecraft.world.item.Items.f_42589_))
				net.minecraft.world.item.alchemy.PotionUtils.m_43549_(stack,
					net.minecraft.world.item.alchemy.Potions.f_43599_);
			choices.add(new IngredientOption(GraphResource.item(stack), 1));
		}
		builder.input(new RecipeIngredient(choices));
	}

	private static void registerArs(ModRecipeRegistry recipes) {
		String root = "com.hollingsworth.arsnouveau.";
		recipes.register("ars_nouveau", root + "common.crafting.recipes.CrushRecipe",
			(recipe, builder, context) -> {
				ingredient(builder, RecipeAccess.field(recipe, "input"));
				for (Object output : RecipeAccess.list(RecipeAccess.field(recipe, "outputs"))) {
					ItemStack stack = (ItemStack)RecipeAccess.field(output, "stack");
					double chance = ((Number)RecipeAccess.field(output, "chance")).doubleValue();
					int range = ((Number)RecipeAccess.field(output, "maxRange")).intValue();
					// NaN, infinite and out-of-range chances are rejected, so every output
					// probability lies in [0, 1].
					if (!Double.isFinite(chance) || chance < 0 || chance > 1)
						throw new IllegalArgumentException("Invalid crushing probability");
					// With maxRange above 1, the copied stack's count is multiplied by maxRange +
					// 1 and the chance is halved. For count 1, maxRange 3 and chance 0.8, this
					// gives count 4 at chance 0.4. Copying first keeps the recipe's stored stack
					// unchanged.
					if (range > 1) { stack = stack.m_41777_(); stack.m_41764_(Math.multiplyExact(stack.m_41613_(), Math.addExact(range, 1))); chance /= 2; }
					builder.output(stack, chance);
				}
			});
		recipes.register("ars_nouveau", root + "api.enchanting_apparatus.EnchantingApparatusRecipe",
			(recipe, builder, context) -> {
				ingredients(builder, RecipeAccess.field(recipe, "pedestalItems"));
				ingredient(builder, RecipeAccess.field(recipe, "reagent"));
				builder.output((ItemStack)RecipeAccess.field(recipe, "result"));
			});
		recipes.register("ars_nouveau", root + "common.crafting.recipes.GlyphRecipe",
			(recipe, builder, context) -> {
				ingredients(builder, RecipeAccess.field(recipe, "inputs"));
				builder.output((ItemStack)RecipeAccess.field(recipe, "output"));
			});
		recipes.register("ars_nouveau", root + "common.crafting.recipes.ImbuementRecipe",
			(recipe, builder, context) -> {
				ingredient(builder, RecipeAccess.field(recipe, "input"));
				builder.output((ItemStack)RecipeAccess.field(recipe, "output"));
			});
	}

	private static void registerBloodMagic(ModRecipeRegistry recipes, Predicate<ResourceLocation> registeredEffects) {
		String root = "wayoftime.bloodmagic.recipe.";
		// The alchemy table and the tartaric forge share one adapter. The flag passed to
		// bloodMachineInputs turns on the alchemy table's rules for items that are kept.
		for (String type : List.of("RecipeAlchemyTable", "RecipeTartaricForge"))
			recipes.register("bloodmagic", root + type, (recipe, builder, context) -> {
				bloodMachineInputs(builder, RecipeAccess.list(RecipeAccess.call(recipe, "getInput")),
					type.equals("RecipeAlchemyTable"));
				builder.output((ItemStack)RecipeAccess.call(recipe, "getOutput"));
			});
		recipes.register("bloodmagic", root + "RecipeAlchemyArray", (recipe, builder, context) -> {
			// Arrays whose id is in the registered effect map do something other than craft, so
			// they are skipped as EMPTY_OUTPUT.
			if (registeredEffects.test(((Recipe<?>)recipe).m_6423_())) throw new RecipeSkipException(
				RecipeSkipReason.EMPTY_OUTPUT, "Alchemy array has a non-recipe effect");
			ingredients(builder, ((Recipe<?>)recipe).m_7527_());
			builder.output((ItemStack)RecipeAccess.call(recipe, "getOutput"));
		});
		recipes.register("bloodmagic", root + "RecipeBloodAltar",
			(recipe, builder, context) -> {
				ingredient(builder, RecipeAccess.call(recipe, "getInput"));
				builder.output((ItemStack)RecipeAccess.call(recipe, "getOutput"));
			});
	}

	/**
	 * Each ingredient skipped by m_43947_ adds nothing. Otherwise each candidate becomes a
	 * one-count option that also carries a remainder when one exists. A single retained candidate
	 * drops the whole ingredient, including options already collected, because a kept tool is not
	 * consumed.
	 */
	static void bloodMachineInputs(ProcessingRecipe builder, List<?> rawInputs, boolean alchemyTable) {
		for (Object raw : rawInputs) {
			var input = (Ingredient)raw;
			if (input.m_43947_()) continue; List<IngredientOption> choices = new ArrayList<>(); boolean retained = false;
			for (ItemStack candidate : input.m_43908_()) {
				ItemStack stack = candidate.m_255036_(1), remainder = ItemStack.f_41583_;
				var item = stack.m_41720_();
				if (alchemyTable && hasType(item, "wayoftime.bloodmagic.common.item.IAlchemyItem")) {
					// For alchemy table items, an item whose stack does not change on use is
					// retained. Otherwise the remainder is whatever onConsumeInput returns for a
					// copy, so the candidate stack itself is not altered by the call.
					if (!(Boolean)RecipeAccess.call(item, "isStackChangedOnUse", stack)) { retained = true; break; }
					remainder = (ItemStack)RecipeAccess.call(item, "onConsumeInput", stack.m_41777_());
				} else if (item.hasCraftingRemainingItem(stack)) {
					remainder = item.getCraftingRemainingItem(stack);
				} else if (alchemyTable && stack.m_41776_() > 0) { retained = true; break; }
				choices.add(remainder.m_41619_()
					? new IngredientOption(GraphResource.item(stack), 1)
					: new IngredientOption(GraphResource.item(stack), 1,
						GraphResource.item(remainder), remainder.m_41613_()));
			}
			if (!retained) builder.input(new RecipeIngredient(choices));
		}
	}

	private static void registerBotania(ModRecipeRegistry recipes, Function<ResourceLocation, Item> items) {
		String root = "vazkii.botania.api.recipe.";
		for (String type : List.of("ManaInfusionRecipe", "TerrestrialAgglomerationRecipe"))
			recipes.register("botania", root + type, MagicRecipeAdapters::standard);
		recipes.register("botania", root + "PetalApothecaryRecipe",
			(recipe, builder, context) -> {
				// Besides the petal ingredients, the apothecary takes its reagent and 1000 units
				// of the vanilla fluid constant before the default output.
				ingredients(builder, ((Recipe<?>)recipe).m_7527_());
				builder.input((Ingredient)RecipeAccess.call(recipe, "getReagent"), 1)
					.fluid(new FluidStack(Fluids.f_76193_, 1000)).defaultOutput((Recipe<?>)recipe, context);
			});
		recipes.register("botania", root + "RunicAltarRecipe",
			(recipe, builder, context) -> {
				// Runes that the predicate marks as permanent are left out as inputs. One
				// livingrock stack is always added, and the recipe fails if the registry gives
				// null or the empty item constant.
				runicAltarInputs(builder, ((Recipe<?>)recipe).m_7527_(), item -> hasType(item,
					"vazkii.botania.common.item.material.RuneItem"));
				Item livingrock = items.apply(new ResourceLocation("botania", "livingrock"));
				if (livingrock == null || livingrock == net.minecraft.world.item.Items.f_41852_)
					throw new IllegalArgumentException("Missing Botania livingrock");
				builder.input(new ItemStack(livingrock)).defaultOutput((Recipe<?>)recipe, context);
			});
		recipes.register("botania", root + "ElvenTradeRecipe",
			(recipe, builder, context) -> {
				ingredients(builder, ((Recipe<?>)recipe).m_7527_());
				// Elven trades can list several outputs, and each is added as a separate output.
				for (Object output : RecipeAccess.list(RecipeAccess.call(recipe, "getOutputs")))
					builder.output((ItemStack)output);
			});
		recipes.register("botania", root + "PureDaisyRecipe",
			(recipe, builder, context) -> {
				Object matcher = RecipeAccess.call(recipe, "getInput");
				List<IngredientOption> choices = new ArrayList<>();
				// Each displayed block state becomes an option. Blocks with an item count as one
				// item; otherwise the block's fluid is used at 1000 units, and a state with
				// neither fails the recipe. The output state follows the same rule.
				for (Object raw : RecipeAccess.list(RecipeAccess.call(matcher, "getDisplayed"))) {
					var state = (BlockState)raw;
					if (state.m_60734_().m_5456_() != net.minecraft.world.item.Items.f_41852_)
						choices.add(new IngredientOption(GraphResource.item(new ItemStack(state.m_60734_())), 1));
					else if (!state.m_60819_().m_76178_())
						choices.add(new IngredientOption(GraphResource.fluid(new FluidStack(state.m_60819_().m_76152_(), 1000)), 1000));
					else throw new IllegalArgumentException("Pure Daisy input block has no item or fluid");
				}
				builder.input(new RecipeIngredient(choices));
				BlockState output = (BlockState)RecipeAccess.call(recipe, "getOutputState");
				if (output.m_60734_().m_5456_() != net.minecraft.world.item.Items.f_41852_)
					builder.output(new ItemStack(output.m_60734_()));
				else if (!output.m_60819_().m_76178_())
					builder.output(new FluidStack(output.m_60819_().m_76152_(), 1000));
				else throw new IllegalArgumentException("Pure Daisy output block has no item or fluid");
			});
	}

	private static void registerElementalCraft(ModRecipeRegistry recipes) {
		String root = "sirttas.elementalcraft.recipe.";
		for (String type : List.of("instrument.infusion.IInfusionRecipe",
			"instrument.binding.AbstractBindingRecipe", "instrument.InscriptionRecipe",
			"instrument.io.grinding.IGrindingRecipe", "instrument.io.sawing.SawingRecipe",
			"PureInfusionRecipe", "SpellCraftRecipe"))
			recipes.register("elementalcraft", root + type, MagicRecipeAdapters::standard);
		recipes.register("elementalcraft", root + "instrument.CrystallizationRecipe", (recipe, builder, context) -> {
			List<Object> outputs = RecipeAccess.list(RecipeAccess.call(recipe, "getOutputs"));
			// Only single-outcome crystallization recipes are valued; with several outcomes, the
			// message notes that the result depends on the input gem and luck.
			if (outputs.size() != 1) throw new RecipeSkipException(RecipeSkipReason.SPECIAL_OR_DYNAMIC,
				"Crystallization outcome depends on input gem and luck");
			Object output = outputs.get(0);
			// The weight is read with a 0F argument and must come out as a positive integer.
			if (((Number)RecipeAccess.call(output, "getEffectiveWeight", 0F)).intValue() <= 0)
				throw new IllegalArgumentException("Crystallization has no positive output weight");
			ingredients(builder, ((Recipe<?>)recipe).m_7527_());
			builder.output((ItemStack)RecipeAccess.call(output, "getResult"));
		});
	}

	private static void registerNature(ModRecipeRegistry recipes, Function<ResourceLocation, Item> items) {
		String root = "de.ellpeck.naturesaura.recipes.";
		recipes.register("naturesaura", root + "AltarRecipe",
			(recipe, builder, context) -> { ingredient(builder, RecipeAccess.field(recipe, "input"));
				builder.defaultOutput((Recipe<?>)recipe, context); });
		recipes.register("naturesaura", root + "OfferingRecipe",
			(recipe, builder, context) -> { ingredient(builder, RecipeAccess.field(recipe, "input"));
				ingredient(builder, RecipeAccess.field(recipe, "startItem"));
				builder.defaultOutput((Recipe<?>)recipe, context); });
		recipes.register("naturesaura", root + "TreeRitualRecipe",
			(recipe, builder, context) -> { ingredient(builder, RecipeAccess.field(recipe, "saplingType"));
				ingredients(builder, RecipeAccess.field(recipe, "ingredients"));
				// Tree rituals also consume 16 gold powder, a fixed cost that the recipe object
				// does not hold, and they fail if the item is missing.
				Item powder = items.apply(new ResourceLocation("naturesaura", "gold_powder"));
				if (powder == null || powder == net.minecraft.world.item.Items.f_41852_)
					throw new IllegalArgumentException("Missing Nature's Aura gold powder");
				builder.input(new ItemStack(powder, 16)).defaultOutput((Recipe<?>)recipe, context); });
	}

	private static void registerEvilCraft(ModRecipeRegistry recipes) {
		String root = "org.cyclops.evilcraft.core.recipe.type.";
		recipes.register("evilcraft", root + "RecipeBloodInfuser", (recipe, builder, context) -> {
			// The blood infuser takes one unit of its item ingredient plus the fluid stack
			// reported by the recipe.
			builder.input((Ingredient)RecipeAccess.call(recipe, "getInputIngredient"), 1)
				.fluid((FluidStack)RecipeAccess.call(recipe, "getInputFluid"))
				.defaultOutput((Recipe<?>)recipe, context);
		});
		recipes.register("evilcraft", root + "RecipeEnvironmentalAccumulator", (recipe, builder, context) -> {
			builder.input((Ingredient)RecipeAccess.call(recipe, "getInputIngredient"), 1)
				.defaultOutput((Recipe<?>)recipe, context);
		});
	}

	/**
	 * An ingredient is dropped entirely if any of its matching stacks is a permanent rune, even
	 * when other alternatives would be consumed.
	 */
	static void runicAltarInputs(ProcessingRecipe builder, List<Ingredient> inputs, Predicate<Item> permanentRune) {
		for (Ingredient input : inputs) {
			if (input.m_43947_()) continue; boolean retained = Arrays.stream(input.m_43908_())
				.anyMatch(stack -> permanentRune.test(stack.m_41720_())); if (!retained) ingredient(builder, input);
		}
	}

	static boolean hasType(Object value, String name) { return hasType(value.getClass(), name); }

	/**
	 * Matches by class name through each superclass and, recursively, its interfaces, so type
	 * checks need no compile-time link to the other mods' classes.
	 */
	private static boolean hasType(Class<?> type, String name) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			if (current.getName().equals(name)) return true;
			for (Class<?> contract : current.getInterfaces()) if (hasType(contract, name)) return true;
		}
		return false;
	}

	/**
	 * The default adapter adds every non-skipped ingredient from the m_7527_ list, then the
	 * builder's default output for the registry context.
	 */
	private static void standard(Object raw, ProcessingRecipe builder, RegistryAccess context) {
		var recipe = (Recipe<?>)raw; ingredients(builder, recipe.m_7527_()); builder.defaultOutput(recipe, context);
	}

	/**
	 * Ingredients for which m_43947_ holds are skipped here, so recipe slots left blank add no
	 * input.
	 */
	private static void ingredients(ProcessingRecipe builder, Object raw) {
		for (Object ingredient : RecipeAccess.list(raw))
			if (!((Ingredient)ingredient).m_43947_()) ingredient(builder, ingredient);
	}

	/**
	 * Each non-empty matching stack becomes one alternative that needs that stack's own count. An
	 * ingredient with no such stack still adds an input with no options.
	 */
	private static void ingredient(ProcessingRecipe builder, Object raw) {
		var ingredient = (Ingredient)raw; List<IngredientOption> choices = new ArrayList<>();
		for (ItemStack stack : ingredient.m_43908_()) if (!stack.m_41619_())
			choices.add(new IngredientOption(GraphResource.item(stack), stack.m_41613_()));
		builder.input(new RecipeIngredient(choices));
	}
}
