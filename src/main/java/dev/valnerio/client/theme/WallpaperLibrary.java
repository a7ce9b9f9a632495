package dev.valnerio.client.theme;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import dev.valnerio.config.AppearancePreferences;
import dev.valnerio.config.AtomicJsonFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The wallpapers the appearance settings can refer to by id. Built-in ones ("builtin:NAME") ship
 * with the mod under assets/valnerio/textures/wallpaper/NAME.png. Imported ones ("user:HASH.png")
 * are PNG files named by the SHA-256 of their bytes in GAMEDIR/valnerio/wallpapers, so importing
 * the same picture twice keeps one copy. Beside them, library.json keeps each import's original
 * file name and when it was last imported or applied; the gallery lists the most recent first.
 */
public final class WallpaperLibrary {
    private static final String BUILTIN = "builtin:";
    private static final String USER = "user:";
    private static final String INDEX = "library.json";
    private static final String BUILTIN_FOLDER = "/assets/valnerio/textures/wallpaper/";
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private WallpaperLibrary() {}

    /** One choice in the gallery. Built-in entries are labelled by the caller from a lang key. */
    public record Entry(String id, String displayName) {
        public boolean isBuiltin() {
            return id.startsWith(BUILTIN);
        }
    }

    /** What library.json records per imported file: its original name and two times in epoch millis. */
    private record Usage(String name, long imported, long used) {
        long recent() {
            return Math.max(imported, used);
        }
    }

    static Path folder() {
        return FMLPaths.GAMEDIR.get().resolve("valnerio").resolve("wallpapers");
    }

    /** PNG bytes of a library wallpaper; ids outside the library are refused. */
    public static byte[] read(String id) throws IOException {
        // The id becomes part of a resource path or a file path, so it is checked before either
        // lookup.
        if (!AppearancePreferences.isManagedImage(id)) {
            throw new IllegalArgumentException("Not a wallpaper library id: " + id);
        }
        if (id.startsWith(BUILTIN)) {
            String path = BUILTIN_FOLDER + id.substring(BUILTIN.length()) + ".png";
            // The leading slash makes the path absolute from the classpath root, not relative to
            // this class's package.
            try (InputStream stream = WallpaperLibrary.class.getResourceAsStream(path)) {
                // A missing resource is reported like a missing imported file, so callers handle
                // both the same way.
                if (stream == null) {
                    throw new NoSuchFileException(path);
                }
                return stream.readAllBytes();
            }
        }
        return Files.readAllBytes(folder().resolve(fileName(id)));
    }

    /**
     * Stores PNG bytes in the library and returns their "user:" id. The original file name is kept
     * as the entry's label; the import counts as a use, so the entry comes first in the gallery.
     */
    public static String importPng(byte[] png, String originalName) throws IOException {
        // Only the signature is checked here; the rest of the bytes is not decoded.
        if (png.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(png, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new IOException("unsupported_image");
        }
        // The file name is the 64 hex digits of the hash plus ".png".
        String file = sha256(png) + ".png";
        Path target = folder().resolve(file);
        // Same bytes, same name: an earlier copy is already the right content.
        if (!Files.isRegularFile(target)) {
            AtomicJsonFile.write(target, png);
        }
        Map<String, Usage> index = readIndex();
        Usage previous = index.get(file);
        long now = System.currentTimeMillis();
        // A re-import replaces the stored name and import time but keeps the last applied time.
        index.put(file, new Usage(originalName, now, previous == null ? 0 : previous.used()));
        writeIndex(index);
        return USER + file;
    }

    /**
     * Records that a wallpaper was applied. Only imported images keep a history; "" (no image) and
     * built-in ids are fixed in place and record nothing.
     */
    public static void markUsed(String id) throws IOException {
        if (!id.startsWith(USER) || !AppearancePreferences.isManagedImage(id)) {
            return;
        }
        String file = fileName(id);
        Map<String, Usage> index = readIndex();
        Usage previous = index.get(file);
        // A file with no index entry gets one with no name, so its label falls back to the hash.
        index.put(file, previous == null
                ? new Usage(null, 0, System.currentTimeMillis())
                : new Usage(previous.name(), previous.imported(), System.currentTimeMillis()));
        writeIndex(index);
    }

    /** The shipped wallpapers, in the order of AppearancePreferences.BUILTIN_WALLPAPERS. */
    public static List<Entry> builtins() {
        return AppearancePreferences.BUILTIN_WALLPAPERS.stream()
                .map(name -> new Entry(BUILTIN + name, name))
                .toList();
    }

    /** The imported images found in the folder, most recently imported or applied first. */
    public static List<Entry> userImages() throws IOException {
        Path folder = folder();
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<String> files;
        try (Stream<Path> listing = Files.list(folder)) {
            // Only names the library itself writes count; the index and stray files are skipped.
            files = listing.map(path -> path.getFileName().toString())
                    .filter(name -> AppearancePreferences.isManagedImage(USER + name))
                    .filter(name -> Files.isRegularFile(folder.resolve(name)))
                    .toList();
        }
        Map<String, Usage> index = readIndex();
        List<String> ordered = new ArrayList<>(files);
        // reversed() applies before thenComparing, so only recency is descending. Ties, including
        // files with no entry (time 0, listed last), fall back to ascending file name.
        ordered.sort(Comparator.<String>comparingLong(name -> index.containsKey(name) ? index.get(name).recent() : 0)
                .reversed()
                .thenComparing(Comparator.naturalOrder()));
        return ordered.stream().map(name -> new Entry(USER + name, label(name, index.get(name)))).toList();
    }

    /** Removes an imported image and its history; built-in wallpapers cannot be deleted. */
    public static void delete(String id) throws IOException {
        if (!id.startsWith(USER) || !AppearancePreferences.isManagedImage(id)) {
            throw new IllegalArgumentException("Only imported wallpapers can be deleted: " + id);
        }
        String file = fileName(id);
        // An image file that is already gone still has its history removed below.
        Files.deleteIfExists(folder().resolve(file));
        Map<String, Usage> index = readIndex();
        // The index is rewritten only when it actually held the entry.
        if (index.remove(file) != null) {
            writeIndex(index);
        }
    }

    private static String fileName(String userId) {
        return userId.substring(USER.length());
    }

    /** The original file name without its extension; the start of the hash when none was kept. */
    private static String label(String file, Usage usage) {
        String name = usage == null ? null : usage.name();
        if (name == null || name.isBlank()) {
            // For names the library writes, these are the first 8 hex digits of the hash.
            return file.substring(0, 8);
        }
        int dot = name.lastIndexOf('.');
        // Only the last extension is cut, and a name starting with a dot is kept whole. For
        // example, "beach.photo.png" becomes "beach.photo".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime must provide SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The index keyed by file name. A missing file is an empty index; an unreadable one is
     * treated the same, because the image files, not the index, decide what the library holds.
     */
    private static Map<String, Usage> readIndex() throws IOException {
        Path file = folder().resolve(INDEX);
        if (!Files.isRegularFile(file)) {
            return new TreeMap<>();
        }
        try {
            Map<String, Usage> read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<TreeMap<String, Usage>>() {}.getType());
            // Gson returns null for an empty file. That, like a missing file, yields an empty
            // index.
            return read == null ? new TreeMap<>() : new TreeMap<>(read);
        } catch (JsonParseException corrupt) {
            return new TreeMap<>();
        }
    }

    private static void writeIndex(Map<String, Usage> index) throws IOException {
        // Writing from a TreeMap keeps the keys sorted in the file.
        AtomicJsonFile.write(folder().resolve(INDEX), GSON.toJson(index) + "\n");
    }
}
