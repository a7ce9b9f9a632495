// Stand-in of net.minecraft.world.level.storage.DimensionDataStorage for the mod's build and run; not the game's code.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of a level, each kept in <world>/data/<name>.dat. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }

    /** computeIfAbsent: the loaded or cached data, else a new one kept from now on */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) {
            return data;
        }
        T created = create.get();
        m_164855_(name, created);
        return created;
    }

    /** get: cached, else read from its file; null when there is none */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = read(load, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T read(Function<CompoundTag, T> load, String name) {
        File file = file(name);
        if (!file.exists()) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.m_128937_(file);
            return load.apply(root.m_128469_("data"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    /** save: every changed data to its file */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data != null) {
                data.m_77757_(file(name));
            }
        });
    }
}
