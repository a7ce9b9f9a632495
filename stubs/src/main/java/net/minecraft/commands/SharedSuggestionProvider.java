// Stand-in of net.minecraft.commands.SharedSuggestionProvider for the mod's build and run; not the game's code.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** getOnlinePlayerNames */
    Collection<String> m_5982_();

    /** suggest: the candidates that match what was typed, at its start or after an underscore. */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        candidates.filter(candidate -> m_82949_(typed, candidate.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** suggest for a collection */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        Stream.Builder<String> stream = Stream.builder();
        candidates.forEach(stream::add);
        return m_82981_(stream.build(), builder);
    }

    /** matchesSubStr */
    static boolean m_82949_(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }
}
