/*
 * Turns a bundled JSON table of reference values and conversions into ValueRecipe relations.
 * parse() reads and validates the schema-1 JSON into SourceFile records. relations() then takes
 * each file whose mod is loaded, plus any projecteintegration entry regardless, and resolves its
 * selectors through a Resolver into resource ids. It emits relations only for outputs that pass
 * eligible(). The no-argument constructor loads the bundled resource, checks the mod list and
 * resolves through the built-in registries, while the other constructor takes all three from the
 * caller.
 */
package dev.valnerio.pricing.recipe.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.valnerio.pricing.recipe.core.IngredientOption;
import dev.valnerio.pricing.recipe.core.RecipeIngredient;
import dev.valnerio.pricing.recipe.core.RecipeKind;
import dev.valnerio.pricing.recipe.core.ValueRecipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.ModList;

public final class ReferenceModValues {

    /**
     * The single ingredient every value seed is priced against.
     */
    private static final ResourceLocation IRON =
            new ResourceLocation("minecraft", "iron_ingot");
    private static final String RESOURCE =
            "/data/valnerio/pricing/reference_mod_values.json";
    private final List<SourceFile> files;
    private final Predicate<String> loaded;
    private final Resolver resolver;

    public ReferenceModValues() {
        this(load(),
                mod -> ModList.get() != null && ModList.get().isLoaded(mod),
                ReferenceModValues::resolveRegistered);
    }

    public ReferenceModValues(List<SourceFile> files, Predicate<String> loaded,
            Resolver resolver) {
        this.files = List.copyOf(files);
        this.loaded = loaded;
        this.resolver = resolver;
    }

    public List<ValueRecipe> relations(Set<ResourceLocation> alreadyResolved,
            Set<ResourceLocation> excluded) {
        List<ValueRecipe> result = new ArrayList<>();
        for (SourceFile source : files) {
            // Entries for projecteintegration are used even when the loaded predicate rejects that
            // mod.
            if (!source.mod().equals("projecteintegration")
                    && !loaded.test(source.mod())) continue;
            int index = 0;
            for (Seed seed : source.values()) {
                // The row index advances before the enabled check, so disabled rows still use up
                // their index and later relation ids do not shift.
                int row = index++;
                if (!seed.enabled()) continue;
                for (ResourceLocation output : resolver.resolve(seed.target())) {
                    if (!eligible(output, alreadyResolved, excluded)) continue;
                    // A seed makes 256 units of output from referenceEmc iron ingots, so one unit
                    // costs referenceEmc/256 ingots. For example, 512 gives 2 ingots per unit.
                    result.add(new ValueRecipe(
                            relationId(source.mod(), "value", row, output),
                            RecipeKind.ITEM_PROCESSING, output, 256,
                            List.of(RecipeIngredient.of(new IngredientOption(
                                    IRON, seed.referenceEmc()))), false));
                }
            }
            index = 0;
            for (Conversion conversion : source.relations()) {
                int row = index++;
                if (!conversion.enabled()) continue;
                List<RecipeIngredient> ingredients = new ArrayList<>();
                boolean missing = false;
                // Each input's resolved ids become alternative options with the same amount. If
                // any input resolves to nothing, the whole conversion is skipped.
                for (Required input : conversion.inputs()) {
                    List<IngredientOption> options = resolver.resolve(input.resource())
                            .stream().map(id -> new IngredientOption(
                                    id, input.amount())).toList();
                    if (options.isEmpty()) { missing = true; break; }
                    ingredients.add(new RecipeIngredient(options));
                }
                if (missing) continue;
                // Every resolved output gets its own relation, and all of them share the same
                // ingredient list.
                for (ResourceLocation output : resolver.resolve(conversion.output())) {
                    if (!eligible(output, alreadyResolved, excluded)) continue;
                    result.add(new ValueRecipe(
                            relationId(source.mod(), "conversion", row, output),
                            RecipeKind.ITEM_PROCESSING, output, conversion.amount(),
                            ingredients, false));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Rejects outputs whose base item is in the minecraft namespace, outputs already resolved, and
     * outputs excluded either by their exact id or by their base item.
     */
    private static boolean eligible(ResourceLocation output,
            Set<ResourceLocation> known, Set<ResourceLocation> excluded) {
        ResourceLocation item = GraphResource.baseItem(output);
        return !item.m_135827_().equals("minecraft") && !known.contains(output)
                && !excluded.contains(output) && !excluded.contains(item);
    }

    private static ResourceLocation relationId(String mod, String kind, int index,
            ResourceLocation output) {
        // Combines the mod, kind, row and output so each row and output pair gets a distinct id.
        return new ResourceLocation("valnerio", "reference_values/" + mod + "/" + kind
                + "/" + index + "/" + output.m_135827_() + "/" + output.m_135815_());
    }

    /**
     * An item or fluid yields its single id, or an empty list if it is not registered. An item tag
     * yields the ids of its bound entries, deduplicated and sorted so the order is repeatable; a
     * missing tag gives an empty list.
     */
    private static List<ResourceLocation> resolveRegistered(Selector selector) {
        return switch (selector.kind()) {
            case "item" -> BuiltInRegistries.f_257033_.m_6612_(selector.id())
                    .map(item -> List.of(GraphResource.item(new ItemStack(item))))
                    .orElseGet(List::of);
            case "fluid" -> BuiltInRegistries.f_257020_.m_6612_(selector.id())
                    .map(fluid -> List.of(GraphResource.fluid(new FluidStack(fluid, 1))))
                    .orElseGet(List::of);
            case "item_tag" -> BuiltInRegistries.f_257033_.m_203431_(
                            TagKey.m_203882_(Registries.f_256913_, selector.id()))
                    .map(tag -> tag.m_203614_().filter(Holder::m_203633_)
                            .map(holder -> GraphResource.item(new ItemStack(holder.m_203334_())))
                            .distinct().sorted().toList())
                    .orElseGet(List::of);
            // Reachable only with kinds that selector() would reject, such as those from a
            // caller-built SourceFile.
            default -> throw new IllegalArgumentException(
                    "Unsupported reference selector " + selector.kind());
        };
    }

    /**
     * A missing resource or a read failure becomes an IllegalStateException, so startup fails
     * rather than continuing without reference values.
     */
    public static List<SourceFile> load() {
        try (InputStream stream = ReferenceModValues.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) throw new IllegalStateException("Missing bundled reference values");
            return parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read bundled reference values", exception);
        }
    }

    /**
     * Any schema other than 1 is rejected before any file is read. Values must have phase before
     * or after, and relations must have phase conversion. A row is enabled exactly when it has no
     * disabled_reason key.
     */
    static List<SourceFile> parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1)
            throw new IllegalArgumentException("Unknown reference schema");
        List<SourceFile> result = new ArrayList<>();
        for (JsonElement file : root.getAsJsonArray("files")) {
            JsonObject object = file.getAsJsonObject();
            List<Seed> seeds = new ArrayList<>();
            List<Conversion> conversions = new ArrayList<>();
            for (JsonElement row : object.getAsJsonArray("values")) {
                JsonObject value = row.getAsJsonObject();
                String phase = value.get("source_phase").getAsString();
                if (!phase.equals("before") && !phase.equals("after"))
                    throw new IllegalArgumentException("Unknown reference value phase " + phase);
                seeds.add(new Seed(selector(value.getAsJsonObject("target")),
                        positive(value, "reference_emc"), phase, !value.has("disabled_reason")));
            }
            for (JsonElement row : object.getAsJsonArray("relations")) {
                JsonObject value = row.getAsJsonObject();
                if (!value.get("source_phase").getAsString().equals("conversion"))
                    throw new IllegalArgumentException("Unknown reference conversion phase");
                List<Required> inputs = new ArrayList<>();
                for (JsonElement ingredient : value.getAsJsonArray("inputs")) {
                    JsonObject input = ingredient.getAsJsonObject();
                    inputs.add(new Required(selector(input.getAsJsonObject("resource")),
                            positive(input, "amount")));
                }
                // A conversion with no inputs would make its output cost nothing, so it is
                // refused.
                if (inputs.isEmpty()) throw new IllegalArgumentException("Free reference relation");
                conversions.add(new Conversion(selector(value.getAsJsonObject("output")),
                        positive(value, "amount"), List.copyOf(inputs),
                        !value.has("disabled_reason")));
            }
            result.add(new SourceFile(object.get("mod").getAsString(),
                    object.get("source_file").getAsString(), List.copyOf(seeds),
                    List.copyOf(conversions)));
        }
        return List.copyOf(result);
    }

    private static Selector selector(JsonObject value) {
        String kind = value.get("kind").getAsString();
        // These kinds match the cases handled by resolveRegistered.
        if (!Set.of("item", "item_tag", "fluid").contains(kind))
            throw new IllegalArgumentException("Unknown resource kind " + kind);
        return new Selector(kind, new ResourceLocation(value.get("id").getAsString()));
    }

    private static int positive(JsonObject object, String field) {
        // intValueExact throws ArithmeticException for fractional or out-of-range numbers, so 2.0
        // gives 2 but 1.5 fails.
        int value = object.get(field).getAsBigDecimal().intValueExact();
        if (value <= 0) throw new IllegalArgumentException("Non-positive " + field);
        return value;
    }

    public record SourceFile(String mod, String sourceFile, List<Seed> values,
            List<Conversion> relations) {}

    public record Seed(Selector target, int referenceEmc, String phase, boolean enabled) {}

    public record Conversion(Selector output, int amount, List<Required> inputs,
            boolean enabled) {}

    public record Required(Selector resource, int amount) {}

    public record Selector(String kind, ResourceLocation id) {}

    @FunctionalInterface
    public interface Resolver {
        List<ResourceLocation> resolve(Selector selector);
    }
}
