// Stand-in of net.minecraftforge.event.server.ServerStartedEvent for the mod's build and run; not the game's code.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
