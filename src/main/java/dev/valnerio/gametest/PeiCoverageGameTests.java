/*
 * Game tests that check recipe-pricing coverage against the live recipe registry, using a JSON
 * fixture whose path comes from a system property. Each test scans recipes through the pricing
 * sources and compares the normalized relations with fixture oracles on output identity, output
 * count and consumed material. Each test collects failures in a list rather than stopping at the
 * first one, then makes one check that the list is empty. Two tests first write pretty-printed
 * JSON reports into the working directory. The helpers keep no shared state: scanAll merges the
 * sources, verifyParityOracle and materialMatches compare results, and resourceMatches settles
 * item, tag, fluid-tag and exact-state matches.
 */
package dev.valnerio.gametest;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.pricing.PricingService;
import dev.valnerio.pricing.recipe.compat.BundledItemRecipeContracts;
import dev.valnerio.pricing.recipe.compat.BundledModRecipeAdapters;
import dev.valnerio.pricing.recipe.compat.GraphResource;
import dev.valnerio.pricing.recipe.compat.ModProcessingRecipeSource;
import dev.valnerio.pricing.recipe.compat.ReferenceModValues;
import dev.valnerio.pricing.recipe.core.RecipePriceSolver;
import dev.valnerio.pricing.recipe.core.RecipeSkipReason;
import dev.valnerio.pricing.recipe.core.RecipeSource;
import dev.valnerio.pricing.recipe.core.ValueRecipe;
import dev.valnerio.pricing.recipe.generic.DeclaredItemRecipeSource;
import dev.valnerio.pricing.recipe.standard.StandardRecipeSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Template names such as terminal_crafting_empty are used as written, without the class-name
 * prefix.
 */
@GameTestHolder("valnerio_compat")
@PrefixGameTestTemplate(false)
public final class PeiCoverageGameTests {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Mods that everyPeiIntegrationHasLiveRegistryEvidence requires to be loaded; each one that is
	 * absent is recorded as a failure.
	 */
	private static final List<String> MODS = List.of(
			"ae2", "alexscaves", "alchemistry", "allthemodium", "ars_nouveau", "bloodmagic",
			"blue_skies", "botania", "chipped", "corail_woodcutter", "create", "draconicevolution",
			"elementalcraft", "evilcraft", "exnihilosequentia", "extendedcrafting",
			"farmersdelight", "farmingforblockheads", "iceandfire", "immersiveengineering",
			"industrialforegoing", "mna", "mysticalagriculture", "naturesaura", "occultism",
			"pneumaticcraft", "touhou_little_maid");

	private PeiCoverageGameTests() {
	}

	/**
	 * Walks every live recipe and records how the merged scan treats it. Recipes whose serializer
	 * is listed in parity_serializers must get a relation or a skip reason outside the defect set.
	 * Each parity_recipes oracle must be present and must match. Each listed occultism item must
	 * have a catalog trade.
	 */
	@GameTest(template = "terminal_crafting_empty", timeoutTicks = 1200)
	public static void previouslyMissedEntrancesHaveIndependentCoverage(GameTestHelper helper) throws Exception {
		var fixture = fixture();
		var recipes = helper.m_177100_().m_7465_();
		var scan = scanAll(recipes, helper.m_177100_().m_9598_());
		var mandatory = new HashSet<String>();
		for (var id : fixture.getAsJsonArray("parity_serializers")) mandatory.add(id.getAsString());
		var failures = new ArrayList<String>();
		var mirror = new ArrayList<Map<String, Object>>();
		var counts = new TreeMap<String, Integer>();
		// Sorting by recipe ID keeps the order of all_live_entries in the report the same from run
		// to run.
		for (var recipe : recipes.m_44051_().stream()
				.sorted(Comparator.comparing(value -> value.m_6423_().toString()))
				.toList()) {
			// The serializer's registry key is the grouping key; counts is a TreeMap, so the
			// report lists serializers in sorted order.
			var serializer = BuiltInRegistries.f_256769_.m_7981_(recipe.m_7707_()).toString();
			counts.merge(serializer, 1, Integer::sum);
			var rules = scan.bySource().getOrDefault(recipe.m_6423_(), List.of());
			var skipped = scan.skipped().get(recipe.m_6423_());
			var mirrored = new LinkedHashMap<String, Object>();
			mirrored.put("recipe", recipe.m_6423_().toString());
			mirrored.put("class", recipe.getClass().getName());
			mirrored.put("serializer", serializer);
			mirrored.put("normalized_relations", rules.size());
			// The status is MAPPED when any relation exists, otherwise the skip reason, and
			// NO_AUDITED_CONTRACT when no source reported the recipe at all.
			mirrored.put("status", rules.isEmpty() ? skipped == null ? "NO_AUDITED_CONTRACT" : skipped.toString() : "MAPPED");
			mirrored.put("new_parity_scope", mandatory.contains(serializer));
			mirror.add(mirrored);
			// Only skip reasons that point at a missing or broken contract count against parity serializers.
			if (mandatory.contains(serializer) && rules.isEmpty()
					&& (skipped == null || Set.of(RecipeSkipReason.UNSUPPORTED_TYPE,
					RecipeSkipReason.SPECIAL_OR_DYNAMIC, RecipeSkipReason.READ_FAILURE,
					RecipeSkipReason.VARIANT_LIMIT_EXCEEDED).contains(skipped))) {
				failures.add(recipe.m_6423_() + " " + serializer + ": " + skipped);
			}
		}
		var verified = new ArrayList<Object>();
		for (var element : fixture.getAsJsonArray("parity_recipes")) {
			var oracle = element.getAsJsonObject();
			var id = new ResourceLocation(oracle.get("recipe").getAsString());
			// A missing recipe, a failed check or an exception in one oracle becomes a failure
			// string, and the loop moves on to the next oracle.
			try {
				helper.m_246336_(recipes.m_44043_(id).isPresent(), "Missing independent release recipe " + id);
				verifyParityOracle(helper, oracle, scan.bySource().getOrDefault(id, List.of()));
				// exact_output_state is reported as false when the key is absent, the same default
				// that verifyParityOracle uses.
				verified.add(Map.of("recipe", id.toString(),
						"material_checked", oracle.get("verify_material").getAsBoolean(),
						"exact_output_state", oracle.has("exact_output_state")
								&& oracle.get("exact_output_state").getAsBoolean()));
			} catch (Exception | AssertionError failure) {
				failures.add(id + ": " + failure);
			}
		}
		var production = new LinkedHashMap<String, Object>();
		// Occultism item paths that must have a TradeCatalog entry; the catalog buy price is
		// written to the report for each one found.
		for (var path : List.of(
				"book_of_binding_bound_foliot", "book_of_binding_bound_djinni",
				"book_of_binding_bound_afrit", "book_of_binding_bound_marid",
				"dimensional_matrix", "infused_pickaxe", "satchel",
				"miner_foliot_unspecialized", "miner_djinni_ores",
				"miner_afrit_deeps", "miner_marid_master")) {
			var id = new ResourceLocation("occultism", path);
			var trade = TradeCatalog.snapshot().find(id);
			production.put(id.toString(), trade
					.<Object>map(value -> Map.<String, Object>of("catalog", true, "price", value.buyPrice()))
					.orElseGet(() -> Map.of("catalog", false)));
			if (trade.isEmpty()) failures.add("Production anchors do not reach fresh commodity " + id);
		}
		// The report is written before the final check, so it is on disk even when the test fails.
		Files.writeString(Path.of("pei-entrypoint-audit.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
				"baseline", fixture.get("baseline").getAsString(),
				"all_live_entries", mirror,
				"serializer_counts", counts,
				"independent_oracles", verified,
				"production_fresh_commodities", production,
				"production_fixed_anchor_count", TradeCatalog.snapshot().entries().stream()
						.filter(entry -> TradeCatalog.isFixedAnchor(entry.itemId())).count(),
				"failures", failures)));
		// Fails with every collected entry at once, from the serializer scan, the oracles and the
		// catalog anchors.
		helper.m_246336_(failures.isEmpty(), "Previously missed PEI entrances: " + failures);
		helper.m_177412_();
	}

	/**
	 * Parses each fixture recipe through its real registered serializer and scans a RecipeManager
	 * that holds only that recipe. When state_variant is present, it checks the same contract
	 * again with NBT on the iron sword.
	 */
	@GameTest(template = "terminal_crafting_empty", timeoutTicks = 1200)
	public static void zeroDefaultContractsExecuteRealSerializers(GameTestHelper helper) throws Exception {
		var root = fixture();
		var failures = new ArrayList<String>();
		var checked = 0;
		for (var element : root.getAsJsonArray("synthetic_contracts")) {
			var oracle = element.getAsJsonObject();
			// Oracles without fixture_json are skipped here and do not add to checked.
			if (!oracle.has("fixture_json")) continue;
			try {
				var json = oracle.getAsJsonObject("fixture_json");
				var id = new ResourceLocation(oracle.get("recipe").getAsString());
				var serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(json.get("type").getAsString()));
				// The type field must name a registered serializer; otherwise the contract cannot
				// be exercised and is recorded as a failure.
				helper.m_246336_(serializer != null, "Missing real serializer: " + json.get("type"));
				var recipe = serializer.m_6729_(id, json);
				// A fresh manager is used, so the scan sees only this recipe and no live recipe
				// that shares its ID.
				var manager = new RecipeManager();
				manager.m_44024_(List.of(recipe));
				var scan = scanAll(manager, helper.m_177100_().m_9598_());
				verifyParityOracle(helper, oracle, scan.bySource().getOrDefault(id, List.of()));
				checked++;
				if (oracle.has("state_variant") && !oracle.get("state_variant").isJsonNull()) {
					// Re-run the same contract with an NBT-carrying sword to check the state is preserved.
					var variantJson = json.deepCopy();
					var stateNbt = "{Enchantments:[{id:\"minecraft:unbreaking\",lvl:2s}]}";
					addSwordState(variantJson, stateNbt);
					// The variant keeps the same ID, so the bySource lookup by id finds the
					// relations built from the NBT-carrying JSON.
					var stateVariant = serializer.m_6729_(id, variantJson);
					manager.m_44024_(List.of(stateVariant));
					// The expected copy gets the same SNBT on its output and on every iron-sword
					// input. An input with nbt is matched by exact state in materialMatches, so a
					// relation that drops the enchantment no longer matches.
					var expectedState = oracle.deepCopy();
					expectedState.getAsJsonObject("output").addProperty("nbt", stateNbt);
					for (var input : expectedState.getAsJsonArray("inputs")) {
						var object = input.getAsJsonObject();
						if (object.has("item") && object.get("item").getAsString().equals("minecraft:iron_sword")) {
							object.addProperty("nbt", stateNbt);
						}
					}
					verifyParityOracle(helper, expectedState,
							scanAll(manager, helper.m_177100_().m_9598_()).bySource().getOrDefault(id, List.of()));
					checked++;
				}
			} catch (Exception | AssertionError failure) {
				failures.add(oracle.get("recipe") + ": " + failure);
			}
		}
		// checked counts base contracts plus state-variant runs, so together they must come to
		// exactly five, with no failures.
		helper.m_246336_(checked == 5 && failures.isEmpty(), "Real zero-default contracts: "
				+ failures + "; checked=" + checked);
		helper.m_177412_();
	}

	/**
	 * Rewrites the JSON tree in place, which is why callers pass a deep copy. Arrays and
	 * non-matching objects are walked recursively, and primitives are left alone. Each object
	 * whose item is minecraft:iron_sword becomes a forge:nbt ingredient carrying the SNBT, and its
	 * children are not visited.
	 */
	private static void addSwordState(JsonElement table, String snbt) {
		if (table.isJsonArray()) {
			table.getAsJsonArray().forEach(value -> addSwordState(value, snbt));
		} else if (table.isJsonObject()) {
			var object = table.getAsJsonObject();
			if (object.has("item") && object.get("item").getAsString().equals("minecraft:iron_sword")) {
				object.addProperty("type", "forge:nbt");
				object.addProperty("nbt", snbt);
			} else {
				object.entrySet().forEach(entry -> addSwordState(entry.getValue(), snbt));
			}
		}
	}

	/**
	 * Reads the fixture from the path in valnerio.recipeAuditFixtures. A missing property throws
	 * IllegalStateException, and unreadable or non-object content throws from the read or the
	 * parse.
	 */
	private static JsonObject fixture() throws Exception {
		var raw = System.getProperty("valnerio.recipeAuditFixtures");
		if (raw == null) throw new IllegalStateException("Use the isolated modRecipeTestMods profile");
		return JsonParser.parseString(Files.readString(Path.of(raw))).getAsJsonObject();
	}

	/**
	 * bySource groups relations under the source recipe ID given by PricingService.sourceRecipeId.
	 * skipped maps each unmapped recipe ID to its skip reason.
	 */
	private record ScanData(
			Map<ResourceLocation, List<ValueRecipe>> bySource,
			Map<ResourceLocation, RecipeSkipReason> skipped) {
	}

	/**
	 * Runs the standard, declared-item and mod-processing sources in that order over the same
	 * manager and merges their output.
	 */
	private static ScanData scanAll(net.minecraft.world.item.crafting.RecipeManager recipes,
									net.minecraft.core.RegistryAccess registryAccess) {
		var bySource = new LinkedHashMap<ResourceLocation, List<ValueRecipe>>();
		var skipped = new LinkedHashMap<ResourceLocation, RecipeSkipReason>();
		for (RecipeSource source : List.of(
				new StandardRecipeSource(),
				new DeclaredItemRecipeSource(BundledItemRecipeContracts::active),
				new ModProcessingRecipeSource(BundledModRecipeAdapters.create()))) {
			var scan = source.scan(recipes, registryAccess);
			// putAll lets a later source's reason replace an earlier one for the same recipe ID.
			skipped.putAll(scan.report().skippedRecipes());
			for (var rule : scan.recipes()) {
				// Several relations from one source recipe, possibly from different sources, build
				// up in a single list.
				bySource.computeIfAbsent(
						PricingService.sourceRecipeId(rule.recipeId()),
						ignored -> new ArrayList<>()).add(rule);
			}
		}
		// A recipe mapped by any source is not reported as skipped.
		bySource.keySet().forEach(skipped::remove);
		return new ScanData(bySource, skipped);
	}

	/**
	 * Works in two stages. First it keeps the rules whose output fits the oracle, then, when
	 * verify_material is true, it requires one of those rules to consume the exact input multiset.
	 * Without an output object, every rule passes the first stage unless private_output excludes
	 * it.
	 */
	private static void verifyParityOracle(GameTestHelper helper, JsonObject oracle, List<ValueRecipe> rules) throws Exception {
		helper.m_246336_(!rules.isEmpty(), "No normalized relation for " + oracle.get("recipe"));
		var expectedOutput = oracle.has("output") && oracle.get("output").isJsonObject()
				? oracle.getAsJsonObject("output") : null;
		var exactOutputState = oracle.has("exact_output_state")
				&& oracle.get("exact_output_state").getAsBoolean();
		var productMatches = new ArrayList<ValueRecipe>();
		for (var rule : rules) {
			// Both the resource and the amount must agree; amount() falls back to count and then
			// to 1, so an output of {"item":"x"} needs an output amount of 1.
			if (expectedOutput != null && (!resourceMatches(rule.outputId(), expectedOutput, exactOutputState)
					|| rule.outputAmount() != amount(expectedOutput))) continue;
			// private_output also requires the output to be a GraphResource internal ID.
			if (oracle.has("private_output") && oracle.get("private_output").getAsBoolean()
					&& !GraphResource.isInternal(rule.outputId())) continue;
			productMatches.add(rule);
		}
		helper.m_246336_(!productMatches.isEmpty(),
				"No actual output matches independent oracle " + oracle.get("recipe") + " -> " + expectedOutput);
		// verify_material must be present in every oracle that reaches this point; get() returns
		// null otherwise, and the call on it throws.
		if (!oracle.get("verify_material").getAsBoolean()) return;
		var materialMatched = false;
		for (var rule : productMatches) {
			if (materialMatches(rule, oracle.getAsJsonArray("inputs"))) {
				materialMatched = true;
				break;
			}
		}
		helper.m_246336_(materialMatched, "No exact material multiset matches independent oracle "
				+ oracle.get("recipe") + ": " + oracle.get("inputs"));
	}

	/**
	 * Greedy multiset match. Oracle inputs are merged into required entries with running counts,
	 * each actual ingredient uses up part of one entry, and the result is true only when every
	 * count reaches zero. Example: inputs {a,count 2},{a},{b} give a:3 and b:1. Ingredients a×2,
	 * a×1 and b×1 leave a at 1, then 0, and b at 0, so the match succeeds. A single a×4 finds 3 <
	 * 4 and fails.
	 */
	private static boolean materialMatches(ValueRecipe actual, JsonArray inputs) throws Exception {
		var required = new ArrayList<JsonObject>();
		var remaining = new ArrayList<Integer>();
		// Merge identical inputs (ignoring their amounts) into one required count each.
		for (var entry : inputs) {
			var input = entry.getAsJsonObject();
			// Inputs marked consumed=false are left out of the multiset, so catalysts and tools do
			// not have to appear as ingredients.
			if (input.has("consumed") && !input.get("consumed").getAsBoolean()) continue;
			var base = input.deepCopy();
			base.remove("amount");
			base.remove("count");
			// indexOf relies on JsonObject structural equality, so two inputs that differ only in
			// amount or count share one entry.
			var index = required.indexOf(base);
			if (index < 0) {
				required.add(base);
				remaining.add(amount(input));
			} else {
				// addExact throws ArithmeticException instead of wrapping when the merged count
				// overflows int.
				remaining.set(index, Math.addExact(remaining.get(index), amount(input)));
			}
		}
		for (var ingredient : actual.ingredients()) {
			var matched = false;
			// The first required entry, in fixture order, that has enough remaining count and
			// matches any option takes the ingredient; only that one option's amount is deducted.
			for (var index = 0; index < required.size() && !matched; index++) {
				for (var option : ingredient.options()) {
					if (remaining.get(index) >= option.amount()
							&& resourceMatches(option.itemId(), required.get(index), required.get(index).has("nbt"))) {
						remaining.set(index, remaining.get(index) - option.amount());
						matched = true;
						break;
					}
				}
			}
			if (!matched) return false;
		}
		// An ingredient may fit without using up every count; any leftover, such as a required
		// input that no ingredient covered, makes the match fail.
		return remaining.stream().allMatch(value -> value == 0);
	}

	/**
	 * amount takes precedence over count, and the default is 1; {"count":3} gives 3, and
	 * {"amount":2,"count":5} gives 2.
	 */
	private static int amount(JsonObject value) {
		return value.has("amount") ? value.get("amount").getAsInt()
				: value.has("count") ? value.get("count").getAsInt() : 1;
	}

	/**
	 * Checks fluid_tag first, then tag, then item. An expected object with none of these keys
	 * never matches.
	 */
	private static boolean resourceMatches(ResourceLocation actual, JsonObject expected, boolean exactState)
			throws Exception {
		if (expected.has("fluid_tag")) {
			var path = "pricing/fluid/";
			// Fluid resources are encoded as valnerio:pricing/fluid/<namespace>/<path>. Any other
			// ID cannot match a fluid tag.
			if (!actual.m_135827_().equals("valnerio") || !actual.m_135815_().startsWith(path)) return false;
			// Split with a limit of 2 so only the first slash separates namespace from path;
			// valnerio:pricing/fluid/minecraft/water yields minecraft and water. An unregistered
			// fluid yields false.
			var parts = actual.m_135815_().substring(path.length()).split("/", 2);
			var fluid = BuiltInRegistries.f_257020_.m_6612_(new ResourceLocation(parts[0], parts[1]));
			return fluid.isPresent() && fluid.get().m_205069_().m_203656_(TagKey.m_203882_(
					Registries.f_256808_, new ResourceLocation(expected.get("fluid_tag").getAsString())));
		}
		// Tag and plain-item checks compare GraphResource.baseItem(actual), not the full ID, so
		// state carried in the ID does not affect them.
		var base = GraphResource.baseItem(actual);
		if (expected.has("tag")) {
			// A base ID that is not in the item registry yields false rather than throwing.
			return BuiltInRegistries.f_257033_.m_6612_(base).map(item -> item.m_204114_().m_203656_(TagKey.m_203882_(
					Registries.f_256913_, new ResourceLocation(expected.get("tag").getAsString())))).orElse(false);
		}
		if (!expected.has("item")) return false;
		var expectedId = new ResourceLocation(expected.get("item").getAsString());
		if (!exactState) {
			return base.equals(expectedId);
		}
		// In exact mode the expected stack is rebuilt, with nbt given as a string or as a JSON
		// object passed as its text. It is encoded through GraphResource.item, and the whole ID
		// must then be equal. A parse error in the NBT text propagates as the declared exception.
		var stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(expectedId));
		if (expected.has("nbt")) {
			var snbt = expected.get("nbt").isJsonPrimitive()
					? expected.get("nbt").getAsString() : expected.get("nbt").toString();
			stack.m_41751_(net.minecraft.nbt.TagParser.m_129359_(snbt));
		}
		return actual.equals(GraphResource.item(stack));
	}

	/**
	 * Builds one report record per mod in MODS, from its version, its scan restricted to that mod,
	 * its reference relations, its catalog items and each adapter class's live and rejected
	 * recipes. Loading gaps, broken adapter classes, fully rejected classes and mods with no
	 * pricing evidence are recorded as failures.
	 */
	@GameTest(template = "terminal_crafting_empty", timeoutTicks = 1200)
	public static void everyPeiIntegrationHasLiveRegistryEvidence(GameTestHelper helper) throws Exception {
		var level = helper.m_177100_();
		var recipes = level.m_7465_();
		var registry = BundledModRecipeAdapters.create();
		// Reference relations are built once, with empty sets, and filtered per mod by the
		// reference_values/<mod>/ path prefix.
		var references = new ReferenceModValues().relations(Set.of(), Set.of());
		var failures = new ArrayList<String>();
		var records = new ArrayList<Map<String, Object>>();
		for (var mod : MODS) {
			var mirror = new LinkedHashMap<String, Object>();
			mirror.put("mod", mod);
			// The record goes into the list before the loaded check, so unloaded mods still appear
			// in the report with loaded=false.
			records.add(mirror);
			if (!ModList.get().isLoaded(mod)) {
				failures.add("Missing release JAR: " + mod);
				mirror.put("loaded", false);
				continue;
			}
			mirror.put("loaded", true);
			mirror.put("version", ModList.get().getModContainerById(mod).orElseThrow()
					.getModInfo().getVersion().toString());
			var scan = new ModProcessingRecipeSource(registry, mod::equals)
					.scan(recipes, level.m_9598_());
			var referenceRelations = references.stream()
					.filter(rule -> rule.recipeId().m_135815_().startsWith("reference_values/" + mod + "/"))
					.count();
			var catalogCount = TradeCatalog.snapshot().entries().stream()
					.filter(entry -> entry.itemId().m_135827_().equals(mod)).count();
			mirror.put("normalized_relations", scan.recipes().size());
			mirror.put("reference_relations", referenceRelations);
			mirror.put("catalog_items", catalogCount);
			var rejected = new LinkedHashMap<String, String>();
			scan.report().skippedRecipes().forEach((id, reason) -> rejected.put(id.toString(), reason.toString()));
			mirror.put("rejected", rejected);
			var adapterRows = new ArrayList<Map<String, Object>>();
			mirror.put("contracts", adapterRows);
			for (var adapter : registry.adapters()) {
				if (!adapter.modId().equals(mod)) continue;
				try {
					// initialize=false loads the adapter's recipe class without running its static
					// initializers; if loading or linking fails, the error is recorded instead of
					// a count.
					var type = Class.forName(adapter.recipeClass(), false,
							PeiCoverageGameTests.class.getClassLoader());
					// isInstance also counts subclasses of the adapter class among the live
					// recipes.
					var unique = recipes.m_44051_().stream().filter(type::isInstance).toList();
					var audited = unique.stream()
							.filter(value -> scan.report().skippedRecipes().containsKey(value.m_6423_()))
							.count();
					adapterRows.add(Map.of("class", adapter.recipeClass(), "live_recipes",
							unique.size(), "rejected_recipes", audited));
					// These recipe classes may legitimately have only rejected live entries.
					var conditionallyEmpty = (mod.equals("mna") && type.getSimpleName().equals("RitualRecipe"))
							|| (mod.equals("elementalcraft") && type.getSimpleName().equals("CrystallizationRecipe"))
							|| (mod.equals("industrialforegoing")
									&& type.getSimpleName().equals("StoneWorkGenerateRecipe"));
					// Fails only when a class has live recipes and all of them were rejected: 4
					// live with 4 rejected fails, while 4 with 3 rejected or 0 live passes. The
					// three classes listed above are exempt.
					if (!conditionallyEmpty && !unique.isEmpty() && audited == unique.size()) {
						failures.add(mod + ": every live recipe rejected for " + adapter.recipeClass());
					}
				} catch (ClassNotFoundException | LinkageError error) {
					failures.add(mod + ": missing/broken contract " + adapter.recipeClass() + " " + error);
					adapterRows.add(Map.of("class", adapter.recipeClass(), "error", error.toString()));
				}
			}
			// A mod counts as adapted when any adapter or extra names it; such a mod must produce
			// processing relations, and an unadapted one must have reference relations.
			var modAdapter = registry.adapters().stream().anyMatch(adapter -> adapter.modId().equals(mod))
					|| registry.extras().stream().anyMatch(adapter -> adapter.modId().equals(mod));
			// allthemodium is exempt from the processing-relations rule only when it has reference
			// relations and no live recipe uses its two crafting serializers.
			var zeroDefaultProcessing = mod.equals("allthemodium")
					&& referenceRelations > 0
					&& recipes.m_44051_().stream().noneMatch(value -> Set.of(
							"allthemodium:atmshaped_crafting", "allthemodium:atmshapeless_crafting")
							.contains(BuiltInRegistries.f_256769_.m_7981_(value.m_7707_()).toString()));
			if (zeroDefaultProcessing) {
				mirror.put("zero_default_processing_evidence",
						"real registered serializers exercised by zeroDefaultContractsExecuteRealSerializers");
			}
			if (modAdapter && scan.recipes().isEmpty() && !zeroDefaultProcessing) failures.add(mod + ": no actual processing relations");
			if (!modAdapter && referenceRelations == 0) failures.add(mod + ": no actual reference material targets");
			LOGGER.info("PEI_ALL_MODS mod={} version={} relations={} references={} catalog_items={} rejected={}",
					mod, mirror.get("version"), scan.recipes().size(), referenceRelations, catalogCount, rejected.size());
		}
		// The baseline string is fixed in code here, whereas the entrypoint audit reads its
		// baseline from the fixture.
		Files.writeString(Path.of("pei-coverage-audit.json"),
				new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
						"baseline", "8ea22bc9ea940180f1bcbedd2197456512f2e1e2",
						"mods", records,
						"failures", failures)));
		helper.m_246336_(failures.isEmpty(), "Real PEI integration gaps: " + failures);
		helper.m_177412_();
	}

	/**
	 * For each recipes oracle, scans the oracle's mod and requires exactly one relation with the
	 * expected ID and output, and the right output count and inputs. It then solves prices from
	 * distinct anchors and checks the solved cost. Reference seeds and rejected recipes are
	 * checked only after the per-mod check passes.
	 */
	@GameTest(template = "terminal_crafting_empty", timeoutTicks = 1200)
	public static void releaseRecipesMatchIndependentMaterialOracles(GameTestHelper helper) throws Exception {
		// The property is checked through the helper here, not by fixture(), so a missing path is
		// reported as a test failure.
		var raw = System.getProperty("valnerio.recipeAuditFixtures");
		helper.m_246336_(raw != null, "Use the isolated modRecipeTestMods profile");
		var root = JsonParser.parseString(Files.readString(Path.of(raw))).getAsJsonObject();
		var failures = new ArrayList<String>();
		var independentModes = new HashSet<String>();
		for (var entry : root.getAsJsonArray("recipes")) {
			var oracle = entry.getAsJsonObject();
			var modId = oracle.get("mod").getAsString();
			try {
				// Each oracle gets a fresh adapter registry and a scan restricted to its own mod.
				var scan = new ModProcessingRecipeSource(
						BundledModRecipeAdapters.create(), modId::equals)
						.scan(helper.m_177100_().m_7465_(), helper.m_177100_().m_9598_());
				var sourceId = oracle.get("recipe").getAsString();
				var expectedOutput = oracle.get("output").getAsString();
				var expectedInputs = new LinkedHashMap<String, Integer>();
				oracle.getAsJsonObject("inputs").entrySet()
						.forEach(input -> expectedInputs.put(input.getKey(), input.getValue().getAsInt()));
				// Each listed plain item key is renamed to the GraphResource.item ID of a default
				// stack of that item, keeping its count, so it compares equal to the ID the
				// relation uses. A key missing from inputs is rejected.
				if (oracle.has("canonical_input_stacks")) {
					for (var alias : oracle.getAsJsonArray("canonical_input_stacks")) {
						var stackText = alias.getAsString();
						var count = expectedInputs.remove(stackText);
						if (count == null) {
							throw new IllegalArgumentException("Canonical input missing from material oracle: " + stackText);
						}
						var canonical = GraphResource.item(new net.minecraft.world.item.ItemStack(
								BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(stackText))));
						expectedInputs.put(canonical.toString(), count);
					}
				}
				// Distinct anchor prices per input, so the solved cost reflects the exact material mix.
				var anchorText = new LinkedHashMap<String, Long>();
				// Anchors grow by 110 per input: with inputs a×2 and b×3, a is 101 and b is 211,
				// so the expected cost is 2·101 + 3·211 = 835.
				var nextPrice = 101L;
				for (var input : expectedInputs.keySet()) {
					anchorText.put(input, nextPrice);
					nextPrice += 110L;
				}
				var prefix = oracle.has("prefix") && oracle.get("prefix").getAsBoolean();
				// With prefix set, any relation whose ID starts with the source ID qualifies;
				// otherwise the ID must be equal. The output string must always match exactly.
				var matches = scan.recipes().stream()
						.filter(rule -> prefix
								? rule.recipeId().toString().startsWith(sourceId)
								: rule.recipeId().toString().equals(sourceId))
						.filter(rule -> rule.outputId().toString().equals(expectedOutput))
						.toList();
				helper.m_246336_(matches.size() == 1, "Expected exactly one normalized output for "
						+ sourceId + " -> " + expectedOutput + "; found " + matches.size());
				var relation = matches.get(0);
				var expectedAmount = oracle.get("amount").getAsInt();
				helper.m_246336_(relation.outputAmount() == expectedAmount, "Wrong output count for " + sourceId);
				var materialRules = new ArrayList<ValueRecipe>();
				materialRules.add(relation);
				// In the equivalence-group case, the product consumes one unit of a private group
				// resource, and exactly one rule makes one unit of that group from the expected
				// inputs. Both rules go to the solver, so the cost flows through the group.
				if (oracle.has("equivalence_group") && oracle.get("equivalence_group").getAsBoolean()) {
					helper.m_246336_(relation.ingredients().size() == 1
							&& relation.ingredients().get(0).options().size() == 1,
							"Expected one shared conversion group");
					var group = relation.ingredients().get(0).options().get(0).itemId();
					helper.m_246336_(group.toString().startsWith("valnerio:pricing/equivalence/"),
							"Conversion group must be private: " + group);
					ModRecipeIntegrationGameTests.verifyInputs(
							helper, relation, Map.of(group.toString(), 1));
					var conversionMatches = scan.recipes().stream()
							.filter(rule -> rule.outputId().equals(group)).toList();
					helper.m_246336_(conversionMatches.size() == 1
							&& conversionMatches.get(0).outputAmount() == 1,
							"Expected exactly one unit conversion group producer");
					ModRecipeIntegrationGameTests.verifyInputs(
							helper, conversionMatches.get(0), expectedInputs);
					materialRules.add(conversionMatches.get(0));
				} else {
					ModRecipeIntegrationGameTests.verifyInputs(helper, relation, expectedInputs);
				}
				var anchors = new LinkedHashMap<ResourceLocation, Long>();
				anchorText.forEach((key, price) -> anchors.put(new ResourceLocation(key), price));
				// Sum of anchor price times count in long arithmetic, which is then checked
				// against the solved price of the output together with the expected output amount.
				var expectedCost = expectedInputs.entrySet().stream()
						.mapToLong(material -> anchorText.get(material.getKey())
								* material.getValue())
						.sum();
				var solved = RecipePriceSolver.solve(anchors, materialRules);
				ModRecipeIntegrationGameTests.assertPrice(
						helper, solved, relation.outputId(), expectedCost, expectedAmount);
				independentModes.add(modId);
			} catch (Exception | AssertionError | LinkageError error) {
				failures.add(modId + " " + oracle.get("recipe") + ": " + error);
			}
		}
		LOGGER.info("PEI_ALL_MODS independent_oracle_mods={} failures={}", independentModes, failures);
		// Twenty-three distinct mods must pass; several oracles for one mod count once, and any
		// single failure fails the test.
		helper.m_246336_(independentModes.size() == 23 && failures.isEmpty(),
				"Independent release oracles: " + failures + "; verified mods=" + independentModes);
		var references = new ReferenceModValues().relations(Set.of(), Set.of());
		// Each seed must have exactly one reference relation for its target under
		// reference_values/<id>/value/, producing 256 units from reference_emc iron ingots; a
		// reference_emc of 64 means 256 units cost 64 ingots.
		for (var entry : root.getAsJsonArray("reference_seeds")) {
			var seed = entry.getAsJsonObject();
			var target = new ResourceLocation(seed.get("target").getAsString());
			var referenceAmount = seed.get("reference_emc").getAsInt();
			var targets = references.stream()
					.filter(rule -> rule.outputId().equals(target)
							&& rule.recipeId().m_135815_().startsWith(
									"reference_values/" + seed.get("id").getAsString() + "/value/"))
					.toList();
			helper.m_246336_(targets.size() == 1, "Missing real registered reference target " + target);
			var referenceRelation = targets.get(0);
			helper.m_246336_(referenceRelation.outputAmount() == 256, "Wrong reference denominator " + target);
			ModRecipeIntegrationGameTests.verifyInputs(helper, referenceRelation,
					Map.of("minecraft:iron_ingot", referenceAmount));
		}
		// Each rejected recipe must exist in the live registry, must appear in its mod's skipped
		// report, and must produce no relation with exactly its ID.
		for (var entry : root.getAsJsonArray("rejected_recipes")) {
			var rejected = entry.getAsJsonObject();
			var modId = rejected.get("mod").getAsString();
			var rejectedId = new ResourceLocation(rejected.get("recipe").getAsString());
			helper.m_246336_(helper.m_177100_().m_7465_().m_44043_(rejectedId).isPresent(),
					"Rejection oracle is missing from the real recipe registry: " + rejectedId);
			var scan = new ModProcessingRecipeSource(
					BundledModRecipeAdapters.create(), modId::equals)
					.scan(helper.m_177100_().m_7465_(), helper.m_177100_().m_9598_());
			helper.m_246336_(scan.report().skippedRecipes().containsKey(rejectedId)
							&& scan.recipes().stream().noneMatch(rule -> rule.recipeId().equals(rejectedId)),
					"Display-only ritual must not become a product: " + rejectedId);
		}
		helper.m_177412_();
	}
}
