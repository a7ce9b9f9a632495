// Stand-in of net.minecraft.commands.arguments.EntityArgument for the mod's build and run; not the game's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<net.minecraft.commands.arguments.selector.EntitySelector> {
    private static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType INVALID_NAME =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(kind -> new LiteralMessage("Unknown selector type '" + kind + "'"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(true); }

    /** players */
    public static EntityArgument m_91470_() { return new EntityArgument(false); }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    /** getPlayers */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Only the letters p, r, s and a are known, and a following [...] is left unread,
            // unlike Minecraft, which parses bracketed selector options such as [limit=1].
            if ("prsa".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
            selector = new EntitySelector(null, kind);
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            // A name longer than 16 characters is rejected outright, unlike Minecraft, which then
            // tries to read the text as an entity UUID.
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw INVALID_NAME.createWithContext(reader);
            }
            selector = new EntitySelector(name, (char) 0);
        }
        if (single && selector.m_121138_() > 1) {
            reader.setCursor(start);
            throw TOO_MANY_PLAYERS.createWithContext(reader);
        }
        return selector;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        Stream<String> selectors = single ? Stream.of("@p", "@r", "@s") : Stream.of("@p", "@r", "@s", "@a");
        return SharedSuggestionProvider.m_82981_(Stream.concat(source.m_5982_().stream(), selectors), builder);
    }
}
