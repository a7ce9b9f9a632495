// Stand-in of net.minecraft.server.packs.resources.ResourceManagerReloadListener for the mod's build and run; not the game's code.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        m_6213_(manager);
    }
}
