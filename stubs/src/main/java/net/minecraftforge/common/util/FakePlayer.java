// Stand-in of net.minecraftforge.common.util.FakePlayer for the mod's build and run; not the game's code.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A server player no one plays: its packets go nowhere, it gets no chat and does not tick. */
public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    /**
     * Unlike Forge's FakePlayer, this one can be hurt and can die.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
        new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), this);
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public void m_8119_() {
    }
}
