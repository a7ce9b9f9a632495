// Stand-in of net.minecraft.core.HolderSet for the mod's build and run; not the game's code.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> m_203614_();


    class Direct<T> implements HolderSet<T> {
        protected List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) { this.contents = contents; }

        public Stream<Holder<T>> m_203614_() { return contents.stream(); }
        public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    /** The entries of one tag; refilled when tags are loaded. */
    class Named<T> extends Direct<T> {
        private final TagKey<T> key;

        Named(TagKey<T> key) {
            super(List.of());
            this.key = key;
        }

        void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        @Override
        public String toString() { return "Named(" + key + ")" + contents; }
    }
}
