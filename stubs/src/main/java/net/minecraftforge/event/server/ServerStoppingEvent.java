// Stand-in of net.minecraftforge.event.server.ServerStoppingEvent for the mod's build and run; not the game's code.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
