// Stand-in of net.minecraft.server.packs.resources.PreparableReloadListener for the mod's build and run; not the game's code.
package net.minecraft.server.packs.resources;

/** Something reloaded with the resources. The stand-in reloads in one step on the calling thread. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
