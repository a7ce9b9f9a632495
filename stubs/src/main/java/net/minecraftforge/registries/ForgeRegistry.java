// Stand-in of net.minecraftforge.registries.ForgeRegistry for the mod's build and run; not the game's code.
package net.minecraftforge.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A Forge view over one of the game's registries: reads go straight to it. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;

    public ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> registry) {
        this.key = key;
        this.registry = registry;
    }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override public V getValue(ResourceLocation id) { return registry.m_7745_(id); }

    @Override public Iterator<V> iterator() { return registry.iterator(); }
}
