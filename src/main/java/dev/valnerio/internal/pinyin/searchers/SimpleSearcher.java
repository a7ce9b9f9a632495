package dev.valnerio.internal.pinyin.searchers;

import dev.valnerio.internal.pinyin.PinIn;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks every stored name in turn. Each character of a name matches itself, or its pinyin typed
 * in full or in part, so "zg", "zhongg" and "zhongguo" all find 中国.
 */
public final class SimpleSearcher<T> implements Searcher<T> {
    private final PinIn pinIn;
    private final List<String> names = new ArrayList<>();
    private final List<T> values = new ArrayList<>();

    public SimpleSearcher(Logic logic, PinIn pinIn) {
        this.pinIn = pinIn;
    }

    @Override
    public void put(String name, T value) {
        names.add(name);
        values.add(value);
    }

    @Override
    public List<T> search(String query) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (contains(names.get(i), query)) found.add(values.get(i));
        }
        return found;
    }

    private boolean contains(String name, String query) {
        for (int start = 0; start < name.length(); start++) {
            if (matches(name, start, query, 0)) return true;
        }
        return query.isEmpty();
    }

    private boolean matches(String name, int at, String query, int from) {
        if (from == query.length()) return true;
        if (at == name.length()) return false;
        char character = name.charAt(at);
        if (character == query.charAt(from) && matches(name, at + 1, query, from + 1)) return true;
        for (String reading : pinIn.readings(character)) {
            // A reading may be cut short anywhere, but always keeps its first letter.
            for (int length = 1; length <= reading.length() && from + length <= query.length(); length++) {
                if (!query.regionMatches(from, reading, 0, length)) break;
                if (matches(name, at + 1, query, from + length)) return true;
            }
        }
        return false;
    }
}
