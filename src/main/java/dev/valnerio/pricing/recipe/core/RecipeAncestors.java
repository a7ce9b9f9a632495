/*
 * Keeps a set of item ids as a sorted String array without duplicates, plus the precomputed length
 * of the path suffix text. with and union build new instances only when an id is actually added,
 * and otherwise return an existing one. pathSuffix turns the set into a lazy RecipePath whose
 * declared length is this running total, so the text is materialised only if a comparison reaches
 * it.
 */
package dev.valnerio.pricing.recipe.core;

import java.math.BigInteger;
import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

/// Immutable sorted set of ancestor ids. The length of the path suffix text is tracked alongside the ids so the suffix
/// itself can be built lazily; each id adds its length plus one delimiter.
final class RecipeAncestors {
    // Length of the fixed "]|A[" prefix and "]" terminator.
    private static final RecipeAncestors EMPTY = new RecipeAncestors(new String[0], BigInteger.valueOf(5));

    /**
     * Sorted ascending by String.compareTo with no duplicates; binarySearch in with and contains
     * depends on this order.
     */
    private final String[] ids;
    /**
     * Equals 5 plus id length plus one for each id: {"a:b"} gives 5 + 4 = 9, matching "]|A[a:b;]".
     */
    private final BigInteger suffixLength;

    private RecipeAncestors(String[] ids, BigInteger suffixLength) {
        this.ids = ids;
        this.suffixLength = suffixLength;
    }

    static RecipeAncestors empty() {
        return EMPTY;
    }

    RecipeAncestors with(ResourceLocation itemId) {
        var id = itemId.toString();
        // A miss returns minus the insertion point minus one: with ["a","c"] and "b", search
        // returns -2, so index becomes 1 and the result is ["a","b","c"].
        var index = Arrays.binarySearch(ids, id);
        if (index >= 0) return this;
        index = -index - 1;
        var result = new String[ids.length + 1];
        System.arraycopy(ids, 0, result, 0, index);
        result[index] = id;
        System.arraycopy(ids, index, result, index + 1, ids.length - index);
        return new RecipeAncestors(result, suffixLength.add(textLength(id)));
    }

    /**
     * Merges two sorted arrays in one pass, starting from this set's length and adding text length
     * only for ids taken from the other set, so an id present in both is counted and stored once.
     */
    RecipeAncestors union(RecipeAncestors other) {
        if (this == other || other.ids.length == 0) return this;
        if (ids.length == 0) return other;
        var result = new String[ids.length + other.ids.length];
        var length = suffixLength;
        int left = 0;
        int right = 0;
        int size = 0;
        while (left < ids.length && right < other.ids.length) {
            int comparison = ids[left].compareTo(other.ids[right]);
            if (comparison < 0) {
                result[size++] = ids[left++];
                continue;
            }
            if (comparison > 0) {
                var id = other.ids[right++];
                result[size++] = id;
                length = length.add(textLength(id));
                continue;
            }
            result[size++] = ids[left++];
            right++;
        }
        while (left < ids.length) result[size++] = ids[left++];
        while (right < other.ids.length) {
            var id = other.ids[right++];
            result[size++] = id;
            length = length.add(textLength(id));
        }
        // No id came from the other set, so this instance already holds the union.
        if (size == ids.length) return this;
        // This set is a subset of the other, whose stored length then equals the one just
        // computed.
        if (size == other.ids.length) return other;
        // Shared ids leave unused slots at the end, which are trimmed off.
        return new RecipeAncestors(size == result.length ? result : Arrays.copyOf(result, size), length);
    }

    boolean contains(ResourceLocation itemId) {
        return Arrays.binarySearch(ids, itemId.toString()) >= 0;
    }

    /**
     * The supplier must produce exactly suffixLength characters, or the comparison that builds it
     * throws; each call returns a fresh path object.
     */
    RecipePath pathSuffix() {
        return RecipePath.lazyText(suffixLength, () -> {
            var text = new StringBuilder("]|A[");
            for (var id : ids) text.append(id).append(';');
            return text.append(']').toString();
        });
    }

    /**
     * The extra one covers the ';' appended after each id.
     */
    private static BigInteger textLength(String id) {
        return BigInteger.valueOf(id.length() + 1L);
    }
}
