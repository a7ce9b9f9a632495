// Stand-in of net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener for the mod's build and run; not the game's code.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads <root>/<ns>/<directory>/**.json and hands the parsed files, by id, to apply. */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.directory = directory;
    }

    /** prepare */
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        return manager.json(directory);
    }

    /** apply */
    protected abstract void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        m_5787_(m_5944_(manager, InactiveProfiler.f_18554_), manager, InactiveProfiler.f_18554_);
    }
}
