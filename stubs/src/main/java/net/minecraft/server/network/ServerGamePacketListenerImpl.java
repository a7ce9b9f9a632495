// Stand-in of net.minecraft.server.network.ServerGamePacketListenerImpl for the mod's build and run; not the game's code.
package net.minecraft.server.network;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's end of one player's connection: packets go out through it, typed commands come in. */
public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    /** The player typed a chat command (without or with its leading slash); runs it as that player. */
    public int handleChatCommand(String command) {
        CommandSourceStack source = new CommandSourceStack(server, f_9743_, server.m_129944_(f_9743_.m_36316_()),
                f_9743_.m_36316_().getName(), f_9743_.m_5446_());
        return server.m_129892_().m_230957_(source, command);
    }
}
