// Stand-in of net.minecraftforge.event.OnDatapackSyncEvent for the mod's build and run; not the game's code.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

/** Fired when data is sent to one joining player, or (player null) to everyone after a data reload. */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() { return playerList; }

    public ServerPlayer getPlayer() { return player; }
}
