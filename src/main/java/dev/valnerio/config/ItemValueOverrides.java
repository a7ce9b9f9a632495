/*
 * Keeps per-item fixed values in a JSON file under the config directory's valnerio folder, and
 * creates that file on first access from the bundled vanilla anchors' buy prices. Every read goes
 * through readAll, which parses strict JSON key by key and records problems in a
 * PriceConfigDiagnostics. It keeps entries for unregistered items so that a rewrite does not drop
 * them; read then filters those entries out before the values are handed on. The strict loaders
 * and the mutators throw when any error was recorded, while read leaves that decision to its
 * caller. set and reset reread the file under FILE_LOCK, change one entry and write every entry
 * back sorted by id.
 */
package dev.valnerio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.logging.LogUtils;

import dev.valnerio.pricing.anchor.AnchorLoader;
import dev.valnerio.value.ValemAmount;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ItemValueOverrides {

    public static final String FILE_NAME = "item_values.json";

    private static final Gson GSON =
        new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Held around each read-modify-write so two mutations in this process can't interleave and
     * lose an update.
     */
    private static final Object FILE_LOCK = new Object();

    private ItemValueOverrides() {
    }

    public static Map<ResourceLocation, Long> load() throws IOException {
        return load(configFile());
    }

    static Map<ResourceLocation, Long> load(Path file) throws IOException {
        return loadDirectivesStrict(file).values();
    }

    public static Directives loadDirectivesStrict() throws IOException {
        return loadDirectivesStrict(configFile());
    }

    /**
     * If there are errors, throwIfErrors logs them along with any warnings and throws IOException,
     * so the loaded message is never printed; otherwise warnings are logged once and the count
     * covers only entries that passed read's filter.
     */
    static Directives loadDirectivesStrict(Path file) throws IOException {
        PriceConfigDiagnostics diagnostics = new PriceConfigDiagnostics();
        Directives directives = read(file, diagnostics);
        diagnostics.throwIfErrors();
        diagnostics.logWarnings();
        LOGGER.info("Loaded {} Valnerio item value overrides from {}",
            directives.values().size(), file);
        return directives;
    }

    public static Directives read(PriceConfigDiagnostics diagnostics) {
        return read(configFile(), diagnostics);
    }

    /**
     * Never throws: problems, including an unreadable file, go into diagnostics and the caller
     * decides what to do. Entries that readAll kept with an unregistered-item warning are dropped
     * here because they fail the f_257033_.m_7804_ check.
     */
    static Directives read(Path file, PriceConfigDiagnostics diagnostics) {
        Map<ResourceLocation, Long> all = readAll(file, diagnostics);
        Map<ResourceLocation, Long> values = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Long> entry : all.entrySet()) {
            if (BuiltInRegistries.f_257033_.m_7804_(entry.getKey())) values.put(entry.getKey(), entry.getValue());
        }
        return new Directives(values);
    }

    public static boolean set(ResourceLocation itemId, long value) throws IOException {
        return set(configFile(), itemId, value);
    }

    public static void validateForMutation() throws IOException {
        validateForMutation(configFile());
    }

    /**
     * Runs the same strict read a mutation would and throws on any error, but writes nothing.
     */
    static void validateForMutation(Path file) throws IOException {
        synchronized (FILE_LOCK) {
            readForMutation(file);
        }
    }

    /**
     * Item and value are checked before the lock is taken. Returns false and leaves the file
     * untouched when the stored value already equals value; for example, setting 500 over an
     * existing 500 writes nothing.
     */
    static boolean set(Path file, ResourceLocation itemId, long value) throws IOException {
        validateMutationItem(itemId);
        if (value <= 0L) throw new IllegalArgumentException("A fixed item value must be positive");
        synchronized (FILE_LOCK) {
            // Uses readAll rather than read, so entries for unregistered items are kept and
            // survive the rewrite.
            Map<ResourceLocation, Long> directives = readForMutation(file);
            Long previous = directives.put(itemId, value);
            if (Long.valueOf(value).equals(previous)) return false;
            write(file, directives);
            return true;
        }
    }

    public static boolean reset(ResourceLocation itemId) throws IOException {
        return reset(configFile(), itemId);
    }

    /**
     * Returns false without writing when the item has no entry.
     */
    static boolean reset(Path file, ResourceLocation itemId) throws IOException {
        validateMutationItem(itemId);
        synchronized (FILE_LOCK) {
            Map<ResourceLocation, Long> directives = readForMutation(file);
            if (directives.remove(itemId) == null) return false;
            write(file, directives);
            return true;
        }
    }

    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("valnerio").resolve(FILE_NAME);
    }

    /**
     * Any recorded error aborts the mutation, so a file with problems is never overwritten by a
     * partial map.
     */
    private static Map<ResourceLocation, Long> readForMutation(Path file) throws IOException {
        PriceConfigDiagnostics diagnostics = new PriceConfigDiagnostics();
        Map<ResourceLocation, Long> directives = readAll(file, diagnostics);
        diagnostics.throwIfErrors();
        diagnostics.logWarnings();
        return directives;
    }

    /**
     * Returns whatever entries parsed before a failure, so callers must check diagnostics for
     * errors before trusting the map.
     */
    private static Map<ResourceLocation, Long> readAll(Path file, PriceConfigDiagnostics diagnostics) {
        Map<ResourceLocation, Long> directives = new LinkedHashMap<>();
        Set<String> rawKeys = new LinkedHashSet<>();
        Set<ResourceLocation> itemKeys = new LinkedHashSet<>();
        // Tracks the entry being read so that an IOException is attributed to it; '$' stands for
        // the document root.
        String currentEntry = "$";
        try {
            prepareFile(file);
            try (JsonReader reader = new JsonReader(Files.newBufferedReader(file, StandardCharsets.UTF_8))) {
                // Strict mode makes comments, unquoted keys and similar non-standard input fail as
                // IOException.
                reader.setLenient(false);
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    diagnostics.error(file, "$", "root must be a JSON object");
                    // Consumes the non-object root so the end-of-document check below still runs.
                    reader.skipValue();
                } else {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        currentEntry = reader.nextName();
                        ResourceLocation itemId = readItemId(file, currentEntry, diagnostics);
                        // Duplicates are checked both as raw text and as parsed ids, so "stone"
                        // and "minecraft:stone" collide, because ResourceLocation fills in the
                        // minecraft namespace.
                        boolean duplicate = !rawKeys.add(currentEntry);
                        if (itemId != null && !itemKeys.add(itemId)) duplicate = true;
                        if (duplicate) diagnostics.error(file, currentEntry, "duplicate item key");
                        // The value is read even for a bad or duplicate key, so the reader stays
                        // positioned on the next name.
                        Long value = readPositiveAmount(file, currentEntry, reader, diagnostics);
                        if (itemId == null || value == null) continue;
                        // Unregistered items only produce a warning and are still stored, so their
                        // values are kept through rewrites.
                        if (!BuiltInRegistries.f_257033_.m_7804_(itemId)) {
                            diagnostics.warning(file, currentEntry,
                                "item is not registered; positive override is preserved but not applied");
                        } else if (BuiltInRegistries.f_257033_.m_7745_(itemId) == Items.f_41852_) {
                            // Air is an error and is skipped, so it never reaches the map.
                            diagnostics.error(file, currentEntry, "air cannot have a trade value");
                            continue;
                        }
                        // Only the first occurrence of a key is stored; a later duplicate is
                        // reported but not stored.
                        if (!duplicate) directives.put(itemId, value);
                    }
                    reader.endObject();
                }
                // Back at the root, so any later failure is attributed to '$'.
                currentEntry = "$";
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    diagnostics.error(file, "$", "unexpected content after the JSON object");
                }
            }
        } catch (IOException exception) {
            // Also catches failures from prepareFile and malformed JSON, recording each as one
            // error at the current entry.
            diagnostics.error(file, currentEntry, "could not read strict JSON: " + exception.getMessage());
        }
        return directives;
    }

    /**
     * Entries are written sorted by the string form of the id, so output order doesn't depend on
     * map order. Each long is a scaled amount: if ValemAmount.FRACTION_DIGITS is 2, 1250 is
     * written as 12.50.
     */
    private static void write(Path file, Map<ResourceLocation, Long> directives) throws IOException {
        JsonObject root = new JsonObject();
        directives.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
            .forEach(entry -> root.add(entry.getKey().toString(),
                new JsonPrimitive(BigDecimal.valueOf(entry.getValue(), ValemAmount.FRACTION_DIGITS))));
        AtomicJsonFile.write(file, GSON.toJson(root) + "\n");
    }

    /**
     * Does nothing if the file exists. Otherwise it seeds the file with the bundled vanilla
     * anchors' buy prices, scaled the same way write scales values.
     */
    private static void prepareFile(Path file) throws IOException {
        if (Files.exists(file)) return;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            JsonObject defaults = new JsonObject();
            AnchorLoader.loadBundledVanilla().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> defaults.add(entry.getKey().toString(),
                    new JsonPrimitive(BigDecimal.valueOf(entry.getValue().buyPrice(), ValemAmount.FRACTION_DIGITS))));
            try {
                // CREATE_NEW fails if the file appeared after the exists check; that case is
                // ignored and the existing file is left as is.
                Files.writeString(file, GSON.toJson(defaults) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                LOGGER.info("Created Valnerio item value file with {} bundled anchors at {}",
                    defaults.size(), file);
            } catch (FileAlreadyExistsException ignored) { }
        } catch (IOException exception) {
            // Wraps any failure with the file path; readAll then records it as a read error.
            throw new IOException("Could not prepare Valnerio item value override file " + file, exception);
        }
    }

    private static ResourceLocation readItemId(
        Path file,
        String rawId,
        PriceConfigDiagnostics diagnostics
    ) {
        try {
            // The ResourceLocation constructor throws a RuntimeException for invalid characters,
            // which is caught below.
            ResourceLocation itemId = new ResourceLocation(rawId);
            // A key whose m_135815_ string is empty is rejected as having no path.
            if (!itemId.m_135815_().isEmpty()) return itemId;
            diagnostics.error(file, rawId, "item ID must have a non-empty path");
            return null;
        } catch (RuntimeException exception) {
            diagnostics.error(file, rawId, "item ID is invalid");
            return null;
        }
    }

    private static Long readPositiveAmount(
        Path file,
        String itemId,
        JsonReader reader,
        PriceConfigDiagnostics diagnostics
    ) throws IOException {
        // Strings, booleans, null, arrays and objects are rejected and skipped, so the reader
        // moves past the value.
        if (reader.peek() != JsonToken.NUMBER) {
            diagnostics.error(file, itemId, "value must be a positive JSON number with at most two decimal places");
            reader.skipValue();
            return null;
        }
        // nextString returns the number's literal text, so its decimals reach parsePositive
        // without passing through a double.
        String raw = reader.nextString();
        try {
            // Any IllegalArgumentException from parsePositive becomes a single error that lists
            // the accepted forms.
            return ValemAmount.parsePositive(raw);
        } catch (IllegalArgumentException exception) {
            diagnostics.error(file, itemId,
                "value must be positive; use item_bans.json to disable an item. " +
                    "Use plain decimal notation with at most two decimal places and fit the " +
                    "supported range");
            return null;
        }
    }

    /**
     * Accepts only a non-null id that passes the f_257033_.m_7804_ check and doesn't resolve to
     * Items.f_41852_, the item readAll reports as air.
     */
    private static void validateMutationItem(ResourceLocation itemId) {
        if (itemId == null || !BuiltInRegistries.f_257033_.m_7804_(itemId) ||
            BuiltInRegistries.f_257033_.m_7745_(itemId) == Items.f_41852_) {
            throw new IllegalArgumentException("Only registered non-air items can have value directives");
        }
    }

    /**
     * Immutable snapshot of the overrides keyed by item id, keeping the iteration order of the
     * given map.
     */
    public record Directives(Map<ResourceLocation, Long> values) {
        public Directives {
            // Copies the map before wrapping it, so later changes to the caller's map don't show
            // through.
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        public static Directives empty() {
            return new Directives(Map.of());
        }
    }
}
