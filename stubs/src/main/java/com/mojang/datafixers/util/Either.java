// Stand-in of com.mojang.datafixers.util.Either for the mod's build and run; not the game's code.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;

public abstract class Either<L, R> {
    private Either() {}

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        left().ifPresent(consumer);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        right().ifPresent(consumer);
        return this;
    }

    public static <L, R> Either<L, R> left(L value) {
        // Equality is by identity in this stub, so two lefts or two rights of equal values differ;
        // DataFixerUpper's Left and Right compare their values.
        return new Either<>() {
            public Optional<L> left() { return Optional.of(value); }
            public Optional<R> right() { return Optional.empty(); }
            public String toString() { return "Left[" + value + "]"; }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            public Optional<L> left() { return Optional.empty(); }
            public Optional<R> right() { return Optional.of(value); }
            public String toString() { return "Right[" + value + "]"; }
        };
    }
}
