// Stand-in of net.minecraftforge.fml.ModList for the mod's build and run; not the game's code.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<ModContainer> containers) {
        for (ModContainer container : containers) mods.put(container.getModId(), container);
    }

    /** Made by the boot once the mods are known; null before. */
    public static ModList of(List<ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    public static ModList get() { return instance; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
