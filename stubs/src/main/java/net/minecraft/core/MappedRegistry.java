// Stand-in of net.minecraft.core.MappedRegistry for the mod's build and run; not the game's code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    /** Adds an entry; the id and the value must both be new. */
    public Holder.Reference<T> m_255290_(ResourceKey<T> entryKey, T value) {
        // No frozen check is made, unlike Minecraft, which refuses to register into a registry
        // that has been frozen.
        if (value == null) throw new NullPointerException("Registering null value for " + entryKey);
        if (byLocation.containsKey(entryKey.m_135782_())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> holder = intrusive.remove(value);
        if (holder == null) holder = new Holder.Reference<>(entryKey, value);
        holder.bindKey(entryKey);
        holder.bindValue(value);
        byId.add(holder);
        byLocation.put(entryKey.m_135782_(), holder);
        byValue.put(value, holder);
        return holder;
    }

    /** The holder a value keeps from construction on; bound when the value is registered. */
    public Holder.Reference<T> m_203693_(T value) {
        // Intrusive holders are always handed out here, unlike Minecraft, which throws when the
        // registry was not set up to create them.
        return intrusive.computeIfAbsent(value, v -> new Holder.Reference<>(null, v));
    }

    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.m_205785_().m_135782_();
    }

    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        return h == null ? null : h.m_203334_();
    }

    public boolean m_7804_(ResourceLocation id) { return byLocation.containsKey(id); }

    public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byLocation.keySet()); }

    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(entryKey.m_135782_()));
    }

    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.m_205709_(value);
    }

    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    public Iterable<Holder<T>> m_206058_(TagKey<T> tag) {
        HolderSet.Named<T> set = tags.get(tag);
        return set == null ? List.of() : set;
    }

    /** Replaces all tags of this registry (tag loading); each entry's holder learns its tags. */
    public void m_205770_(Map<TagKey<T>, List<Holder<T>>> loaded) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new HashMap<>();
        for (Holder.Reference<T> h : byId) perHolder.put(h, new HashSet<>());
        for (HolderSet.Named<T> set : tags.values()) set.bind(List.of());
        loaded.forEach((tag, holders) -> {
            tags.computeIfAbsent(tag, HolderSet.Named::new).bind(holders);
            // A direct holder or one from another registry still lands in the tag set, unlike
            // Minecraft, which throws for both.
            for (Holder<T> h : holders) if (h instanceof Holder.Reference<T> r && perHolder.containsKey(r)) perHolder.get(r).add(tag);
        });
        perHolder.forEach(Holder.Reference::bindTags);
    }

    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::m_203334_).iterator();
    }

    @Override
    public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
