// Stand-in of net.minecraft.core.Registry for the mod's build and run; not the game's code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    boolean m_7804_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    Holder<T> m_263177_(T value);

    Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag);

    Iterable<Holder<T>> m_206058_(TagKey<T> tag);

    Holder.Reference<T> m_203693_(T value);

    default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }

    default Stream<T> m_123024_() { return StreamSupport.stream(spliterator(), false); }

    static <T> T m_122965_(Registry<? super T> registry, String id, T value) {
        return m_122961_(registry, new ResourceLocation(id), value);
    }

    /**
     * The registry must be a MappedRegistry here, where the game casts to the broader
     * WritableRegistry and passes a stable lifecycle, so any other registry type throws
     * ClassCastException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T m_122961_(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry) registry).m_255290_(ResourceKey.m_135785_((ResourceKey) registry.m_123023_(), id), value);
        return value;
    }
}
