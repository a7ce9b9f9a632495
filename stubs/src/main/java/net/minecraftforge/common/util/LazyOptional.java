// Stand-in of net.minecraftforge.common.util.LazyOptional for the mod's build and run; not the game's code.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value made on first use that its provider can invalidate; after that it is absent for every holder of it. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T resolved;
    private boolean valid = true;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T value() {
        if (!valid || supplier == null) return null;
        // A supplier that returns null is asked again on every call here, while Forge's
        // LazyOptional throws IllegalStateException.
        if (resolved == null) resolved = supplier.get();
        return resolved;
    }

    public boolean isPresent() {
        return value() != null;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        T value = value();
        if (value == null) return empty();
        // Applies the mapper at once, while Forge's map applies it lazily on first use.
        U mapped = mapper.apply(value);
        return mapped == null ? empty() : LazyOptional.of(() -> mapped);
    }

    public T orElse(T other) {
        T value = value();
        return value != null ? value : other;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        T value = value();
        if (value == null) throw exceptionSupplier.get();
        return value;
    }

    public void invalidate() {
        if (this == EMPTY) return;
        valid = false;
        resolved = null;
    }
}
