// Stand-in of net.minecraft.world.item.crafting.RecipeManager for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's recipes, read from data/<namespace>/recipes/*.json on the class path. */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    /** The vanilla recipe types and serializers are registered before any recipe is read. */
    private static final Object VANILLA_READY = List.of(RecipeType.f_44107_, RecipeSerializer.f_44076_);

    private Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> recipes = Map.of();
    private Map<ResourceLocation, Recipe<?>> byName = Map.of();

    /** Reads every recipe file again; a file that cannot be read is logged and left out. Called on each data reload. */
    public void reload() {
        m_5787_(standin.Resources.json("data", "recipes"));
    }

    /** apply: replaces the recipes with those parsed from the files (id to JSON). */
    protected void m_5787_(Map<ResourceLocation, JsonElement> files) {
        List<Recipe<?>> parsed = new ArrayList<>();
        // Every file is parsed here; the game skips ids whose path starts with an underscore, and
        // Forge skips recipes whose conditions fail.
        for (Map.Entry<ResourceLocation, JsonElement> file : files.entrySet()) {
            try {
                parsed.add(m_44045_(file.getKey(), file.getValue().getAsJsonObject()));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}", file.getKey(), e);
            }
        }
        m_44024_(parsed);
        LOGGER.info("Loaded {} recipes", parsed.size());
    }

    /** fromJson: the recipe of the serializer named by "type" */
    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        if (!json.has("type")) throw new JsonSyntaxException("Missing type, expected to find a string");
        String type = json.get("type").getAsString();
        RecipeSerializer<?> serializer = BuiltInRegistries.f_256769_.m_6612_(new ResourceLocation(type))
                .orElseThrow(() -> new JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'"));
        return serializer.m_6729_(id, json);
    }

    /** replaceRecipes */
    public void m_44024_(Iterable<Recipe<?>> replacement) {
        Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> byType = new LinkedHashMap<>();
        Map<ResourceLocation, Recipe<?>> named = new LinkedHashMap<>();
        for (Recipe<?> recipe : replacement) {
            if (named.put(recipe.m_6423_(), recipe) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
            }
            byType.computeIfAbsent(recipe.m_6671_(), type -> new LinkedHashMap<>()).put(recipe.m_6423_(), recipe);
        }
        this.recipes = byType;
        this.byName = named;
    }

    /** getRecipeFor: the first recipe of the type that matches the container */
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        return this.<C, T>byType(type).values().stream().filter(recipe -> recipe.m_5818_(container, level)).findFirst();
    }

    /** byKey */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        List<Recipe<?>> all = new ArrayList<>();
        recipes.values().forEach(map -> all.addAll(map.values()));
        return all;
    }

    @SuppressWarnings("unchecked")
    private <C extends Container, T extends Recipe<C>> Map<ResourceLocation, T> byType(RecipeType<T> type) {
        return (Map<ResourceLocation, T>) (Map<ResourceLocation, ?>) recipes.getOrDefault(type, Map.of());
    }
}
