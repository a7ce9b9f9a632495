/*
 * Keeps a JSON array of item ID strings in valnerio/item_bans.json under the Forge config
 * directory, creating it with two default entries when it is absent. read parses the file strictly
 * and records every problem in a PriceConfigDiagnostics instead of throwing, returning only the
 * entries that passed. loadStrict hands those diagnostics to throwIfErrors and logWarnings. add
 * and remove validate the item, take FILE_LOCK, reload strictly and rewrite the whole sorted list
 * only when the set changed, while isBanned and list reload the file on every call without the
 * lock.
 */
package dev.valnerio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Item value bans stored as namespaced item IDs. */
public final class ItemValueBans {
    public static final String FILE_NAME = "item_bans.json";

    private static final List<String> DEFAULT_BANS = List.of(
        "minecraft:emerald", "minecraft:emerald_block"
    );
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Taken only by validateForMutation, add and remove, so it serialises their read-modify-write
     * steps within this class.
     */
    private static final Object FILE_LOCK = new Object();

    private ItemValueBans() {}

    public static Set<ResourceLocation> loadStrict() throws IOException {
        return loadStrict(configFile());
    }

    static Set<ResourceLocation> loadStrict(Path file) throws IOException {
        PriceConfigDiagnostics diagnostics = new PriceConfigDiagnostics();
        Set<ResourceLocation> bans = read(file, diagnostics);
        diagnostics.throwIfErrors();
        diagnostics.logWarnings();
        LOGGER.info("Loaded {} Valnerio item value bans from {}", bans.size(), file);
        return bans;
    }

    public static Set<ResourceLocation> read(PriceConfigDiagnostics diagnostics) {
        return read(configFile(), diagnostics);
    }

    static Set<ResourceLocation> read(Path file, PriceConfigDiagnostics diagnostics) {
        Set<ResourceLocation> bans = new LinkedHashSet<>();
        // JSON path of the element being read, used as the error location if an IOException
        // interrupts parsing; it is reset to "$" after the array.
        String currentEntry = "$";
        try {
            prepareFile(file);
            try (JsonReader reader = new JsonReader(Files.newBufferedReader(file, StandardCharsets.UTF_8))) {
                // Strict mode makes comments, unquoted strings and other non-standard JSON raise
                // an IOException, which becomes a diagnostic below.
                reader.setLenient(false);
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    diagnostics.error(file, "$", "root must be a JSON array");
                    // Skipping the bad root lets the trailing-content check below still run.
                    reader.skipValue();
                } else {
                    reader.beginArray();
                    int index = 0;
                    while (reader.hasNext()) {
                        // For example, the third element is reported as "$[2]".
                        currentEntry = "$[" + index++ + "]";
                        ResourceLocation itemId = readItemId(file, currentEntry, reader, diagnostics);
                        // Invalid entries come back as null and are dropped, and duplicate IDs
                        // collapse in the set.
                        if (itemId != null) bans.add(itemId);
                    }
                    reader.endArray();
                }
                currentEntry = "$";
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    diagnostics.error(file, "$", "unexpected content after the JSON array");
                }
            }
        } catch (IOException exception) {
            diagnostics.error(file, currentEntry, "could not read strict JSON: " + exception.getMessage());
        }
        // The result is ordered by string form, so "minecraft:emerald" comes before
        // "minecraft:emerald_block", and callers cannot modify it.
        List<ResourceLocation> sorted = bans.stream()
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .toList();
        return Collections.unmodifiableSet(new LinkedHashSet<>(sorted));
    }

    public static boolean add(ResourceLocation itemId) throws IOException {
        return add(configFile(), itemId);
    }

    public static void validateForMutation() throws IOException {
        validateForMutation(configFile());
    }

    static void validateForMutation(Path file) throws IOException {
        synchronized (FILE_LOCK) {
            readEntries(file);
        }
    }

    static boolean add(Path file, ResourceLocation itemId) throws IOException {
        // Checked before taking the lock, so an unregistered or air item throws
        // IllegalArgumentException without touching the file.
        validateMutationItem(itemId);
        synchronized (FILE_LOCK) {
            // readEntries goes through loadStrict, so a file with recorded errors is handed to
            // throwIfErrors before any change is made. The copy is mutable, unlike the set that
            // loadStrict returns.
            Set<ResourceLocation> bans = readEntries(file);
            // Returns false without writing when the item is already listed.
            if (!bans.add(itemId)) return false;
            write(file, bans);
            return true;
        }
    }

    public static boolean remove(ResourceLocation itemId) throws IOException {
        return remove(configFile(), itemId);
    }

    static boolean remove(Path file, ResourceLocation itemId) throws IOException {
        validateMutationItem(itemId);
        synchronized (FILE_LOCK) {
            Set<ResourceLocation> bans = readEntries(file);
            if (!bans.remove(itemId)) return false;
            write(file, bans);
            return true;
        }
    }

    public static boolean isBanned(ResourceLocation itemId) throws IOException {
        validateMutationItem(itemId);
        // The item check throws before any file read, and the file is then read strictly on each
        // call.
        return loadStrict().contains(itemId);
    }

    public static List<ResourceLocation> list() throws IOException {
        return List.copyOf(loadStrict());
    }

    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("valnerio").resolve("item_bans.json");
    }

    private static Set<ResourceLocation> readEntries(Path file) throws IOException {
        return new LinkedHashSet<>(loadStrict(file));
    }

    private static ResourceLocation readItemId(
        Path file, String entry, JsonReader reader, PriceConfigDiagnostics diagnostics
    ) throws IOException {
        if (reader.peek() != JsonToken.STRING) {
            diagnostics.error(file, entry, "ban must be an item ID string");
            reader.skipValue();
            return null;
        }
        String rawId = reader.nextString();
        // Error locations pair the element path with the raw text, for example "$[0]
        // minecraft:stone".
        String location = entry + " " + rawId;
        ResourceLocation itemId;
        try {
            // The ResourceLocation constructor rejects malformed text with an exception, which is
            // caught and turned into an error.
            itemId = new ResourceLocation(rawId);
        } catch (RuntimeException exception) {
            diagnostics.error(file, location, "item ID is invalid");
            return null;
        }
        // Each check from here on records one error and drops the entry, so a single entry yields
        // at most one message from this method.
        if (itemId.m_135815_().isEmpty()) {
            diagnostics.error(file, location, "item ID must have a non-empty path");
            return null;
        }
        if (!BuiltInRegistries.f_257033_.m_7804_(itemId)) {
            diagnostics.error(file, location, "ban refers to an item that is not registered");
            return null;
        }
        if (BuiltInRegistries.f_257033_.m_7745_(itemId) == Items.f_41852_) {
            diagnostics.error(file, location, "air cannot be value-banned");
            return null;
        }
        return itemId;
    }

    private static void validateMutationItem(ResourceLocation itemId) {
        if (itemId == null
            || !BuiltInRegistries.f_257033_.m_7804_(itemId)
            || BuiltInRegistries.f_257033_.m_7745_(itemId) == Items.f_41852_) {
            throw new IllegalArgumentException(
                "Only registered non-air items can be value-banned");
        }
    }

    private static void write(Path file, Set<ResourceLocation> bans) throws IOException {
        JsonArray root = new JsonArray();
        bans.stream()
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .forEach(itemId -> root.add(new JsonPrimitive(itemId.toString())));
        AtomicJsonFile.write(file, GSON.toJson(root) + "\n");
    }

    private static void prepareFile(Path file) throws IOException {
        // An existing file is never replaced with the defaults.
        if (Files.exists(file)) return;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            try {
                // CREATE_NEW refuses to open a file that already exists, so the defaults never
                // overwrite content written after the exists check.
                Files.writeString(file, GSON.toJson(DEFAULT_BANS) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                LOGGER.info("Created Valnerio item ban file with {} defaults at {}",
                    DEFAULT_BANS.size(), file);
            } catch (FileAlreadyExistsException ignored) {
                // The file was created concurrently; keep the existing one.
            }
        } catch (IOException exception) {
            // Wrapped with the path; read turns this into a "could not read strict JSON"
            // diagnostic at location "$".
            throw new IOException("Could not prepare Valnerio item value ban file " + file, exception);
        }
    }
}
