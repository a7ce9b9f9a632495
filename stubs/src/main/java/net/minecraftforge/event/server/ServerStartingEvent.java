// Stand-in of net.minecraftforge.event.server.ServerStartingEvent for the mod's build and run; not the game's code.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
