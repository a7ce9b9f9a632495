/*
 * Declares one operation: matching a pinyin string from a start index, yielding an IndexSet.
 */
package dev.valnerio.internal.pinyin.elements;

import dev.valnerio.internal.pinyin.utils.IndexSet;

public interface Element {
    IndexSet match(String pinyin, int index, boolean locked);
}
