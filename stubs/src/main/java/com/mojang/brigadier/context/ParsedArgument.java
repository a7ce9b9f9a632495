// Stand-in of com.mojang.brigadier.context.ParsedArgument for the mod's build and run; not the game's code.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public ParsedArgument(int start, int end, T result) {
        this(StringRange.between(start, end), result);
    }
    public T getResult() { return result; }
}
