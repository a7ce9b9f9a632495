// Stand-in of net.minecraft.core.Holder for the mod's build and run; not the game's code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Set;

public interface Holder<T> {
    T m_203334_();

    boolean m_203633_();

    boolean m_203656_(TagKey<T> tag);

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    /** A value not in any registry. */
    record Direct<T>(T value) implements Holder<T> {
        public T m_203334_() { return value; }
        public boolean m_203633_() { return true; }
        public boolean m_203656_(TagKey<T> tag) { return false; }
    }

    /** A registry entry: key and value are bound on registration, tags on tag loading. */
    class Reference<T> implements Holder<T> {
        private ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        void bindKey(ResourceKey<T> key) { this.key = key; }
        void bindValue(T value) { this.value = value; }
        void bindTags(Set<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }

        public ResourceKey<T> m_205785_() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry");
            return key;
        }

        public T m_203334_() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        public boolean m_203633_() { return key != null && value != null; }
        public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
