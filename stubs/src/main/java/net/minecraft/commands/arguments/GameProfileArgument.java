// Stand-in of net.minecraft.commands.arguments.GameProfileArgument for the mod's build and run; not the game's code.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements com.mojang.brigadier.arguments.ArgumentType<GameProfileArgument.Result> {
    private static final SimpleCommandExceptionType UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    /** gameProfile */
    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    /** getGameProfiles */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    /** Names are looked up in the profile cache (players seen on this server); selectors give online players. */
    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            EntitySelector selector = EntityArgument.m_91470_().parse(reader);
            return source -> {
                List<ServerPlayer> players = selector.m_121166_(source);
                if (players.isEmpty()) throw UNKNOWN_PLAYER.create();
                return players.stream().map(ServerPlayer::m_36316_).toList();
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> List.of(source.m_81377_().m_129927_().m_10996_(name).orElseThrow(UNKNOWN_PLAYER::create));
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        // Only online player names are offered, unlike Minecraft, which also suggests selectors
        // such as @a here.
        return SharedSuggestionProvider.m_82970_(source.m_5982_(), builder);
    }
}
