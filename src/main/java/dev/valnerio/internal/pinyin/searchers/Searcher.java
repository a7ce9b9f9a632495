package dev.valnerio.internal.pinyin.searchers;

import java.util.List;

/** Finds the values whose names match a query, where Chinese characters also match their pinyin. */
public interface Searcher<T> {
    void put(String name, T value);

    List<T> search(String query);

    enum Logic {
        /** The query matches anywhere inside the name. */
        CONTAIN
    }
}
