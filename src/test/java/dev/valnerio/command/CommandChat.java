package dev.valnerio.command;

import dev.valnerio.TestGame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.StandIn;

/** Types chat commands as players of the shared test game and keeps what each player is told meanwhile. */
final class CommandChat {
    private final List<String> lines = new ArrayList<>();

    CommandChat() {
        TestGame.server();
    }

    /** The online player called NAME, joining it if needed. */
    static ServerPlayer player(String name) {
        // All tests share one game, so a name that is already online is reused rather than joined
        // a second time.
        ServerPlayer online = TestGame.server().m_6846_().m_11255_(name);
        return online != null ? online : StandIn.join(name);
    }

    /** Makes the player an operator for the action; takes it back unless it was one before. */
    static void asOperator(ServerPlayer player, Runnable action) {
        var players = TestGame.server().m_6846_();
        boolean wasOp = players.m_11303_(player.m_36316_());
        // Only a player made an operator here loses that status afterwards; a player who was
        // already an operator stays one.
        if (!wasOp) players.m_5749_(player.m_36316_());
        try {
            action.run();
        } finally {
            if (!wasOp) players.m_5750_(player.m_36316_());
        }
    }

    /** Runs the command as the player typed it in chat; the lines told to anyone are kept until the next run. */
    int run(ServerPlayer player, String command) {
        // The lines are cleared first, so told() reports only this run.
        lines.clear();
        BiConsumer<String, String> previous = MinecraftServer.CHAT;
        // Every message is kept as "name: text". The previous hook is restored in finally even
        // when the command throws.
        MinecraftServer.CHAT = (name, text) -> lines.add(name + ": " + text);
        try {
            // The command's return value is passed back: 0 on a refusal in these tests, otherwise
            // 1 or a count.
            return player.f_8906_.handleChatCommand(command);
        } finally {
            MinecraftServer.CHAT = previous;
        }
    }

    /** What the player was told by the last run. */
    List<String> told(ServerPlayer player) {
        String prefix = player.m_36316_().getName() + ": ";
        return lines.stream().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length())).toList();
    }

    /** A translated message as the game shows it. */
    static String text(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
