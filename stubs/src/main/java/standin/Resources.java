// Stand-in class-path resource scanner for the mod's build and run; not the game's code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists resources across the class path's directories and jars, as the game's resource packs and data packs would:
 * {@code <root>/<namespace>/<folder>/<path>.json}. Where two class-path entries hold the same file, {@link #json} takes
 * the first one and {@link #jsonAll} gives them all.
 */
public final class Resources {
    private static final Logger LOGGER = LoggerFactory.getLogger(Resources.class);

    private Resources() {}

    /** Every {@code <root>/<ns>/<folder>/**.json}, keyed {@code <ns>:<path below folder, without .json>}, parsed. */
    public static Map<ResourceLocation, JsonElement> json(String root, String folder) {
        Map<ResourceLocation, JsonElement> result = new TreeMap<>();
        jsonAll(root, folder).forEach((id, versions) -> result.put(id, versions.get(0)));
        return result;
    }

    /**
     * Like {@link #json}, but every class-path entry's copy of a file, in class-path order: for data that the game
     * merges across packs, such as tags.
     */
    public static Map<ResourceLocation, List<JsonElement>> jsonAll(String root, String folder) {
        Map<ResourceLocation, List<JsonElement>> result = new TreeMap<>();
        for (Map.Entry<String, List<Opener>> file : files(root).entrySet()) {
            String name = file.getKey();
            int slash = name.indexOf('/');
            if (slash <= 0 || !name.endsWith(".json")) continue;
            String namespace = name.substring(0, slash);
            String rest = name.substring(slash + 1);
            if (!rest.startsWith(folder + "/")) continue;
            String path = rest.substring(folder.length() + 1, rest.length() - ".json".length());
            ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + path);
            if (id == null) continue;
            for (Opener opener : file.getValue()) {
                try (Reader reader = new InputStreamReader(opener.open(), StandardCharsets.UTF_8)) {
                    result.computeIfAbsent(id, key -> new ArrayList<>()).add(JsonParser.parseReader(reader));
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't parse data file {} from {}/{}", id, root, name, e);
                }
            }
        }
        return result;
    }

    /** The files under {@code root/}, by path relative to it, each with its copies in class-path order. */
    private static Map<String, List<Opener>> files(String root) {
        Map<String, List<Opener>> files = new LinkedHashMap<>();
        for (Path entry : classPathEntries()) {
            try {
                if (Files.isDirectory(entry)) {
                    Path base = entry.resolve(root);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> walk = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                            String relative = base.relativize(file).toString().replace(File.separatorChar, '/');
                            files.computeIfAbsent(relative, key -> new ArrayList<>()).add(() -> Files.newInputStream(file));
                        }
                    }
                } else if (Files.isRegularFile(entry)) {
                    try (JarFile jar = new JarFile(entry.toFile())) {
                        List<String> names = new ArrayList<>();
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            JarEntry jarEntry = e.nextElement();
                            if (!jarEntry.isDirectory() && jarEntry.getName().startsWith(root + "/")) names.add(jarEntry.getName());
                        }
                        Collections.sort(names);
                        for (String name : names) {
                            files.computeIfAbsent(name.substring(root.length() + 1), key -> new ArrayList<>()).add(() -> {
                                JarFile open = new JarFile(entry.toFile());
                                InputStream in = open.getInputStream(open.getEntry(name));
                                return new java.io.FilterInputStream(in) {
                                    @Override
                                    public void close() throws IOException {
                                        super.close();
                                        open.close();
                                    }
                                };
                            });
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }

    /**
     * The class path's directories and jars: java.class.path, jars named in their manifests' Class-Path (as a
     * launcher's manifest-only jar does), and whatever holds a {@code data} or {@code assets} folder for the class loader.
     */
    private static Set<Path> classPathEntries() {
        Set<Path> entries = new LinkedHashSet<>();
        for (String part : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!part.isEmpty()) addEntry(entries, Paths.get(part).toAbsolutePath().normalize());
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Resources.class.getClassLoader();
        for (String marker : new String[] {"data/", "assets/", "data", "assets"}) {
            try {
                for (Enumeration<URL> urls = loader.getResources(marker); urls.hasMoreElements(); ) {
                    Path path = entryOf(urls.nextElement(), marker);
                    if (path != null) addEntry(entries, path);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return entries;
    }

    private static void addEntry(Set<Path> entries, Path path) {
        if (!entries.add(path) || !Files.isRegularFile(path) || !path.toString().endsWith(".jar")) return;
        try (JarFile jar = new JarFile(path.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath == null) return;
            for (String item : classPath.trim().split("\\s+")) {
                if (item.isEmpty()) continue;
                try {
                    URL url = new URL(path.toUri().toURL(), item);
                    if ("file".equals(url.getProtocol())) addEntry(entries, Paths.get(url.toURI()).toAbsolutePath().normalize());
                } catch (URISyntaxException | IOException e) {
                    LOGGER.warn("Skipping class-path item {} of {}", item, path);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Couldn't read jar {}", path, e);
        }
    }

    private static Path entryOf(URL url, String marker) {
        try {
            if ("file".equals(url.getProtocol())) {
                Path found = Paths.get(url.toURI());
                Path parent = found.getParent();
                return parent == null ? null : parent.toAbsolutePath().normalize();
            }
            if ("jar".equals(url.getProtocol())) {
                URL jar = ((JarURLConnection) url.openConnection()).getJarFileURL();
                return "file".equals(jar.getProtocol()) ? Paths.get(jar.toURI()).toAbsolutePath().normalize() : null;
            }
        } catch (URISyntaxException | IOException e) {
            LOGGER.warn("Skipping resource root {} ({})", url, marker);
        }
        return null;
    }

    @FunctionalInterface
    private interface Opener {
        InputStream open() throws IOException;
    }
}
