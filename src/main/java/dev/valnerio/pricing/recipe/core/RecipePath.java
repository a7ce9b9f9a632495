/*
 * Represents a long text as a tree of three node forms: literal text, text of declared length
 * built on demand, and an ordered list of child paths. compareTo orders two trees
 * lexicographically by char value without joining them, walking each with a Cursor that holds a
 * stack of nodes. A node that is the same object on both stacks at the same offset is skipped
 * whole, and composite nodes are expanded only until two leaves face each other. EMPTY is the only
 * zero-length instance, because every factory returns it for empty input, so emptiness is tested
 * by identity.
 */
package dev.valnerio.pricing.recipe.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.Supplier;

/// An immutable text path built as a tree of shared pieces. Paths are compared character by character without
/// concatenating them, and identical shared subtrees at the same offset are skipped as a whole.
final class RecipePath implements Comparable<RecipePath> {
    private static final RecipePath EMPTY = new RecipePath("");

    /**
     * A literal node sets text, a lazy node sets textSupplier and a composite sets children; the
     * other two stay null.
     */
    private final String text;
    private final Supplier<String> textSupplier;
    private final RecipePath[] children;
    /**
     * Kept as BigInteger because a subtree shared many times inside larger trees can sum past the
     * int range.
     */
    private final BigInteger length;

    private RecipePath(String text) {
        this.text = text;
        textSupplier = null;
        children = null;
        length = BigInteger.valueOf(text.length());
    }

    private RecipePath(RecipePath[] children) {
        text = null;
        textSupplier = null;
        this.children = children;
        var total = BigInteger.ZERO;
        for (var child : children) total = total.add(child.length);
        length = total;
    }

    /**
     * The declared length is used for sizing before the text exists and is checked only when a
     * Cursor first reads it.
     */
    private RecipePath(BigInteger length, Supplier<String> textSupplier) {
        text = null;
        this.textSupplier = textSupplier;
        children = null;
        this.length = length;
    }

    static RecipePath text(String text) {
        Objects.requireNonNull(text, "text");
        return text.isEmpty() ? EMPTY : new RecipePath(text);
    }

    /// Text of a declared length whose content is only built when a comparison actually reaches it.
    static RecipePath lazyText(BigInteger length, Supplier<String> supplier) {
        Objects.requireNonNull(length, "length");
        Objects.requireNonNull(supplier, "supplier");
        if (length.signum() < 0) throw new IllegalArgumentException("Negative text length");
        return length.signum() == 0 ? EMPTY : new RecipePath(length, supplier);
    }

    /**
     * Empty parts are dropped and a lone remaining part is returned as is, so every composite
     * holds at least two non-empty children; nested composites are not flattened.
     */
    static RecipePath concat(RecipePath... parts) {
        Objects.requireNonNull(parts, "parts");
        int count = 0;
        for (var part : parts) if (!Objects.requireNonNull(part, "part").isEmpty()) count++;
        if (count == 0) return EMPTY;
        var children = new RecipePath[count];
        int index = 0;
        for (var part : parts) if (!part.isEmpty()) children[index++] = part;
        return count == 1 ? children[0] : new RecipePath(children);
    }

    boolean isEmpty() {
        return this == EMPTY;
    }

    /**
     * Returns the char difference at the first mismatch; when one path is a prefix of the other,
     * the shorter one is less and gives -1 or 1.
     */
    @Override public int compareTo(RecipePath other) {
        Objects.requireNonNull(other, "other");
        if (this == other) return 0;
        var left = new Cursor(this);
        var right = new Cursor(other);
        while (!left.pending.isEmpty() && !right.pending.isEmpty()) {
            var leftNode = left.pending.peek();
            var rightNode = right.pending.peek();
            // The same object read from the same offset yields the same remaining text on both
            // sides, so it can be passed over without reading it.
            if (leftNode == rightNode && left.offset == right.offset) {
                left.skipNode();
                right.skipNode();
                continue;
            }
            // Left is expanded when right is a leaf, or when both are composites and left is at
            // least as long; otherwise the next check expands right, so the two lines together
            // split the longer composite first.
            if (leftNode.children != null && (rightNode.children == null || leftNode.length.compareTo(rightNode.length) >= 0)) {
                left.expand();
                continue;
            }
            if (rightNode.children != null) {
                right.expand();
                continue;
            }
            // Both tops are leaves here; this may call a lazy supplier for the first time.
            var leftText = left.currentText();
            var rightText = right.currentText();
            // Only the overlap of the two remaining leaf texts is compared: left "abc" against
            // right "ab" gives n = 2, then right's leaf is popped and left stays at offset 2.
            int n = Math.min(leftText.length() - left.offset, rightText.length() - right.offset);
            for (int i = 0; i < n; i++) {
                int difference = leftText.charAt(left.offset + i) - rightText.charAt(right.offset + i);
                if (difference != 0) return difference;
            }
            left.advance(n);
            right.advance(n);
        }
        // One side ran out first: both empty means equal, otherwise the exhausted side is the
        // shorter path.
        return left.pending.isEmpty() ? (right.pending.isEmpty() ? 0 : -1) : 1;
    }

    /**
     * Reads one path in order: the top of pending is the next node, offset points into the top
     * leaf, and currentText caches that leaf's text.
     */
    private static final class Cursor {
        private final ArrayDeque<RecipePath> pending = new ArrayDeque<>();
        private int offset;
        private String currentText;

        private Cursor(RecipePath path) {
            // EMPTY is never pushed, so an empty path starts with nothing pending.
            if (!path.isEmpty()) pending.push(path);
        }

        /**
         * Clearing the offset and cache is needed because the next node is read from its start.
         */
        private void skipNode() {
            pending.pop();
            offset = 0;
            currentText = null;
        }

        /**
         * Children are pushed in reverse so the first child ends up on top; offset is already 0
         * because a composite reaches the top only after a skip or expand.
         */
        private void expand() {
            var node = pending.pop();
            for (int i = node.children.length - 1; i >= 0; i--) pending.push(node.children[i]);
        }

        /**
         * Relies on currentText having been loaded by the comparison that decided the amount.
         */
        private void advance(int amount) {
            offset += amount;
            if (offset == currentText.length()) skipNode();
        }

        /**
         * The cache lasts for one leaf visit only, so a lazy supplier runs again in every
         * comparison that reaches it.
         */
        private String currentText() {
            if (currentText == null) {
                var node = pending.peek();
                currentText = node.text;
                if (currentText == null) {
                    currentText = Objects.requireNonNull(node.textSupplier.get(), "Lazy text");
                    // The declared length was already used to choose which composite to expand, so
                    // a mismatch throws rather than continuing.
                    if (!node.length.equals(BigInteger.valueOf(currentText.length()))) {
                        throw new IllegalStateException("Lazy text does not match declared length");
                    }
                }
            }
            return currentText;
        }
    }
}
