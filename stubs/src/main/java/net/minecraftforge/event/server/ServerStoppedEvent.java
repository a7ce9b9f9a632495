// Stand-in of net.minecraftforge.event.server.ServerStoppedEvent for the mod's build and run; not the game's code.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
