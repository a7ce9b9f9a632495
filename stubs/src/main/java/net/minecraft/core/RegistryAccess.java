// Stand-in of net.minecraft.core.RegistryAccess for the mod's build and run; not the game's code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface RegistryAccess {
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Access to the registries held in a registry of registries (the server's: BuiltInRegistries.f_257047_). */
    @SuppressWarnings("unchecked")
    static RegistryAccess m_206165_(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) registries.m_7745_(key.m_135782_()));
            }
        };
    }
}
