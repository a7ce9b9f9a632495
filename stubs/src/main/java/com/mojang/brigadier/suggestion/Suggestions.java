// Stand-in of com.mojang.brigadier.suggestion.Suggestions for the mod's build and run; not the game's code.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() { return suggestions; }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        Set<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestions suggestions : input) texts.addAll(suggestions.getList());
        return create(command, texts);
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion suggestion : suggestions) {
            start = Math.min(suggestion.getRange().getStart(), start);
            end = Math.max(suggestion.getRange().getEnd(), end);
        }
        StringRange range = new StringRange(start, end);
        List<Suggestion> expanded = new ArrayList<>();
        for (Suggestion suggestion : suggestions) {
            String text = command.substring(range.getStart(), suggestion.getRange().getStart()) + suggestion.getText()
                    + command.substring(suggestion.getRange().getEnd(), range.getEnd());
            // Tooltips are dropped and duplicates are matched by text only in this stub;
            // Brigadier's expansion keeps each tooltip and matches duplicates by range, text and
            // tooltip.
            if (expanded.stream().noneMatch(s -> s.getText().equals(text))) expanded.add(new Suggestion(range, text));
        }
        expanded.sort(Comparator.comparing(s -> s.getText().toLowerCase(java.util.Locale.ROOT)));
        return new Suggestions(range, expanded);
    }
}
