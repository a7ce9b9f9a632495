// Stand-in of com.mojang.brigadier.suggestion.Suggestion for the mod's build and run; not the game's code.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() { return range; }
    public String getText() { return text; }

    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(range.getEnd());
    }
}
