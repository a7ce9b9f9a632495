/*
 * Loads the baseline trade catalog from JSON and merges configured value overrides and exclusions
 * into it. loadBundledVanilla reads one bundled resource and hands it to parse, which runs each
 * resource through parseFile into one insertion-ordered map and requires a non-empty result.
 * parseFile demands schema 1, registered and eligible item ids, equal positive buy and sell
 * amounts, and no item listed twice across resources; any breach throws a JsonParseException
 * naming the resource. Overrides are handled more leniently: unregistered or ineligible ids are
 * logged and skipped rather than failing the load.
 */
package dev.valnerio.pricing.anchor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.valnerio.Valnerio;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.value.ValemAmount;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

public final class AnchorLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only this schema number is accepted; any other value makes the whole file fail.
     */
    private static final int SCHEMA = 1;
    /**
     * The only items in the valnerio namespace that may appear in the catalog or in overrides.
     */
    private static final Set<ResourceLocation> OWN_PLAYABLE_ITEMS = Set.of(
        Valnerio.id("trade_console"),
        Valnerio.id("trade_link"),
        Valnerio.id("blank_upgrade"),
        Valnerio.id("crafting_upgrade"),
        Valnerio.id("furnace_upgrade"),
        Valnerio.id("pipe_upgrade"),
        Valnerio.id("batch_selling_upgrade")
    );

    private AnchorLoader() {
    }

    public static Map<ResourceLocation, TradeEntry> loadBundledVanilla() throws IOException {
        final String path = "/data/valnerio/trade_catalog/minecraft.json";
        // Read from the classpath; try-with-resources closes the stream even when parsing fails.
        try (InputStream stream = AnchorLoader.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("Missing bundled Valnerio anchors: " + path);
            }
            // Keyed by a fixed valnerio id, which is the source name shown in any catalog error
            // message.
            return parse(Map.of(
                Valnerio.id("minecraft"),
                JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
            ));
        } catch (JsonParseException exception) {
            // Both malformed JSON and catalog rule failures from parse are JsonParseException, so
            // both surface as IOException here with the cause kept.
            throw new IOException("Invalid bundled Valnerio anchors: " + path, exception);
        }
    }

    public static Map<ResourceLocation, TradeEntry> parse(final Map<ResourceLocation, JsonElement> resources) {
        final Map<ResourceLocation, TradeEntry> parsed = new LinkedHashMap<>();
        for (final Map.Entry<ResourceLocation, JsonElement> resource : resources.entrySet()) {
            parseFile(resource.getKey(), resource.getValue(), parsed);
        }
        // Also fails when resources itself is empty, since no entry can have been added.
        if (parsed.isEmpty()) {
            throw new JsonParseException("Valnerio trade catalog must contain at least one entry");
        }
        return parsed;
    }

    /**
     * Writes each usable override into parsed, replacing any existing entry, with buy and sell
     * both set to the override value, and returns how many were written.
     */
    static int applyItemValueOverrides(final Map<ResourceLocation, TradeEntry> parsed,
                                       final Map<ResourceLocation, Long> overrides) {
        int applied = 0;
        for (final Map.Entry<ResourceLocation, Long> override : overrides.entrySet()) {
            final ResourceLocation itemId = override.getKey();
            if (!BuiltInRegistries.f_257033_.m_7804_(itemId)) {
                LOGGER.warn("Skipping unregistered Valnerio item value override: {}", itemId);
                continue;
            }

            final Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
            // Same eligibility test as parseFile, but a failure here is only logged so one bad
            // override does not block the rest.
            if (item == Items.f_41852_ || !isAllowedCatalogId(itemId)) {
                LOGGER.warn("Skipping ineligible Valnerio item value override: {}", itemId);
                continue;
            }

            final long price = override.getValue();
            parsed.put(itemId, new TradeEntry(itemId, item, price, price));
            applied++;
        }
        return applied;
    }

    public static Map<ResourceLocation, TradeEntry> mergeConfiguredAnchors(
        final Map<ResourceLocation, TradeEntry> baseAnchors,
        final Map<ResourceLocation, Long> overrides,
        final Set<ResourceLocation> excludedItemIds) {
        // The copy leaves baseAnchors untouched; exclusions are removed after overrides, so an
        // excluded item stays out even when it also has an override.
        final Map<ResourceLocation, TradeEntry> configured = new LinkedHashMap<>(baseAnchors);
        applyItemValueOverrides(configured, overrides);
        excludedItemIds.forEach(configured::remove);
        return configured;
    }

    private static void parseFile(final ResourceLocation source,
                                  final JsonElement element,
                                  final Map<ResourceLocation, TradeEntry> parsed) {
        final JsonObject root = GsonHelper.m_13918_(element, source.toString());
        // A file whose schema value differs from SCHEMA fails before any entry is read.
        final int schema = GsonHelper.m_13824_(root, "schema", -1);
        if (schema != SCHEMA) {
            throw error(source, "expected schema 1 but found " + schema);
        }

        final JsonArray entries = GsonHelper.m_13933_(root, "entries");
        for (int index = 0; index < entries.size(); index++) {
            final JsonObject entry = GsonHelper.m_13918_(entries.get(index), "entries[" + index + "]");
            final String rawId = GsonHelper.m_13906_(entry, "item");
            final ResourceLocation itemId;
            try {
                itemId = new ResourceLocation(rawId);
            } catch (RuntimeException exception) {
                throw error(source, "invalid item id at entries[" + index + "]: " + rawId);
            }

            if (!BuiltInRegistries.f_257033_.m_7804_(itemId)) {
                throw error(source, "unknown item " + itemId);
            }
            final Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
            if (item == Items.f_41852_ || !isAllowedCatalogId(itemId)) {
                throw error(source, "item is not eligible for the baseline catalog: " + itemId);
            }

            final long buy = readPositiveAmount(source, entry, "buy", index);
            final long sell = readPositiveAmount(source, entry, "sell", index);
            // The comparison is on parsed amounts, not on the raw text, so the rule holds whatever
            // notation the two numbers use in the file.
            if (buy != sell) {
                throw error(source, "buy and sell must be equal in the baseline catalog for " + itemId);
            }

            // putIfAbsent keeps the first entry, and the error names the resource that repeated
            // the item, even when the repeat is within that same file.
            final TradeEntry previous = parsed.putIfAbsent(itemId, new TradeEntry(itemId, item, buy, sell));
            if (previous != null) {
                throw error(source, "duplicate item across trade catalog resources: " + itemId);
            }
        }
    }

    static long readPositiveAmount(final ResourceLocation source,
                                   final JsonObject object,
                                   final String key,
                                   final int index) {
        final JsonElement value = object.get(key);
        // Missing values, strings, objects and arrays are rejected up front, so only JSON numbers
        // reach ValemAmount.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw error(source, key + " at entries[" + index + "] must be a positive number with at most two decimal places");
        }
        // The number's string form is what gets parsed, so ValemAmount applies its decimal-place
        // and range rules to that text.
        final String raw = value.getAsString();
        try {
            return ValemAmount.parsePositive(raw);
        } catch (IllegalArgumentException exception) {
            throw error(source, key + " at entries[" + index + "] must use positive plain decimal notation with at most two decimal places and fit the supported range");
        }
    }

    /**
     * Shared by parseFile and the override path, so the bundled catalog and configured overrides
     * follow the same namespace rule.
     */
    public static boolean isAllowedCatalogId(final ResourceLocation itemId) {
        // Any item from another namespace is allowed; valnerio items only when listed above.
        return !itemId.m_135827_().equals("valnerio") || OWN_PLAYABLE_ITEMS.contains(itemId);
    }

    /**
     * Returns the exception so call sites can write throw error(...); every message is prefixed
     * with the resource id.
     */
    private static JsonParseException error(final ResourceLocation source, final String message) {
        return new JsonParseException("Trade catalog " + source + ": " + message);
    }
}
