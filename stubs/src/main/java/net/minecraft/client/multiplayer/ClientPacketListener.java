// Stand-in of net.minecraft.client.multiplayer.ClientPacketListener for the mod's build and run; not the game's code.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** The client's connection; its tab list is the server's player list (same process). */
public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft, GameProfile localProfile) {
        this.minecraft = minecraft;
    }

    public Collection<PlayerInfo> m_105142_() {
        List<PlayerInfo> players = new ArrayList<>();
        ServerPlayer local = standin.StandIn.localServerPlayer();
        if (local == null) return players;
        // New entries each call; the game returns stored ones.
        for (ServerPlayer player : local.f_8924_.m_6846_().m_11314_()) players.add(new PlayerInfo(player.m_36316_()));
        return players;
    }
}
