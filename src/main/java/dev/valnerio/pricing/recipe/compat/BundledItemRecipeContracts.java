/*
 * Reads a bundled JSON list of recipe contracts, grouped by mod id and exact mod version, once
 * when the class is first initialised. load parses the whole resource into immutable Bundle
 * records held in BUNDLES. active filters those records against the running ModList on every call.
 * Any parse or lookup problem aborts class initialisation instead of producing a partial list.
 */
package dev.valnerio.pricing.recipe.compat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.valnerio.pricing.recipe.generic.ItemRecipeContract;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

public final class BundledItemRecipeContracts {
    private static final String RESOURCE =
            "/data/valnerio/pricing/item_recipe_contracts.json";
    /**
     * This is filled during static initialisation, so an exception from load surfaces as a failure
     * to initialise the class, and every later use of the class fails too.
     */
    private static final List<Bundle> BUNDLES = load();

    private BundledItemRecipeContracts() {}

    /**
     * Returns an empty list when ModList.get() yields null. Otherwise a bundle is kept only if its
     * mod is present and the getModInfo().getVersion() string equals the bundle's version exactly,
     * so a version differing by any character is skipped. Contracts come out flattened in file
     * order, and two matching bundles both contribute.
     */
    public static List<ItemRecipeContract> active() {
        ModList mods = ModList.get();
        if (mods == null) {
            return List.of();
        }

        return BUNDLES.stream()
                .filter(bundle -> mods.getModContainerById(bundle.modId())
                        .map(mod -> bundle.version().equals(mod.getModInfo()
                                .getVersion().toString()))
                        .orElse(false))
                .flatMap(bundle -> bundle.contracts().stream())
                .toList();
    }

    private static List<Bundle> load() {
        try (InputStream stream = BundledItemRecipeContracts.class
                .getResourceAsStream(RESOURCE)) {
            // This throw sits inside the try, so the catch below rewraps a missing resource under
            // the same invalid-contracts message.
            if (stream == null) {
                throw new IllegalStateException("Missing item recipe contracts");
            }
            // Expects a top-level array of objects with mod, version and contracts. Each contract
            // needs serializer, type, implementation, the two booleans and a required_null_fields
            // array of strings; if any is absent or has the wrong shape, a getter or cast throws
            // and load fails.
            JsonArray data = new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8),
                    JsonArray.class);
            List<Bundle> bundles = new ArrayList<>();
            for (JsonElement element : data) {
                JsonObject object = element.getAsJsonObject();
                List<ItemRecipeContract> contracts = new ArrayList<>();
                for (JsonElement entry : object.getAsJsonArray("contracts")) {
                    JsonObject contract = entry.getAsJsonObject();
                    List<String> fields = new ArrayList<>();
                    contract.getAsJsonArray("required_null_fields")
                            .forEach(field -> fields.add(field.getAsString()));
                    contracts.add(new ItemRecipeContract(
                            new ResourceLocation(
                                    contract.get("serializer").getAsString()),
                            new ResourceLocation(
                                    contract.get("type").getAsString()),
                            contract.get("implementation").getAsString(),
                            contract.get("crafting_remainders").getAsBoolean(),
                            contract.get("allow_empty_slots").getAsBoolean(),
                            fields));
                }
                bundles.add(new Bundle(
                        object.get("mod").getAsString(),
                        object.get("version").getAsString(),
                        List.copyOf(contracts)));
            }
            // Both levels are copied with List.copyOf, so BUNDLES and each bundle's contracts are
            // unmodifiable.
            return List.copyOf(bundles);
        } catch (Exception exception) {
            throw new IllegalStateException(
                    "Invalid bundled item recipe contracts", exception);
        }
    }

    private record Bundle(
            String modId,
            String version,
            List<ItemRecipeContract> contracts) {
    }
}
