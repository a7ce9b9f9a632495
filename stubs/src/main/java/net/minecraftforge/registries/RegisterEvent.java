// Stand-in of net.minecraftforge.registries.RegisterEvent for the mod's build and run; not the game's code.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus once per registry; entries registered through it go into that game registry. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /** Makes the value and registers it under the id when this event is for that registry; returns the value (null otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> valueSupplier) {
        // Forge's method returns nothing; this stub returns the value, or null for another
        // registry.
        if (!registryKey.equals(key)) return null;
        T value = valueSupplier.get();
        return Registry.m_122961_((Registry<T>) registry, id, value);
    }
}
