// Stand-in of net.minecraftforge.registries.IForgeRegistry for the mod's build and run; not the game's code.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    @Nullable V getValue(ResourceLocation key);
}
