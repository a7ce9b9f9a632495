// Stand-in of net.minecraft.commands.CommandSourceStack for the mod's build and run; not the game's code.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: a player (its entity and permission level) or the server console. */
public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * The game's message here is a translatable key; this stub uses a fixed English literal.
     */
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String textName, Component displayName) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity */
    public Entity m_81373_() { return entity; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    /** sendSuccess: to this source; when broadcast, also to the other operators online as "[Name: message]". */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        Component component = message.get();
        send(component);
        if (!broadcast) return;
        // The game builds this admin line from a translatable key in gray italics and checks the
        // command-feedback and admin-logging game rules; this stub sends a plain literal and
        // checks no rule.
        Component admin = Component.m_237113_("[" + displayName.getString() + ": " + component.getString() + "]");
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player != entity && server.m_6846_().m_11303_(player.m_36316_())) player.m_213846_(admin);
        }
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        // The game colours failure messages red; this stub sends them unchanged.
        send(message);
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else if (entity == null) MinecraftServer.CHAT.accept(textName, message.getString());
    }

    /** getOnlinePlayerNames */
    @Override
    public Collection<String> m_5982_() {
        return server.m_6846_().m_11314_().stream().map(player -> player.m_36316_().getName()).toList();
    }
}
