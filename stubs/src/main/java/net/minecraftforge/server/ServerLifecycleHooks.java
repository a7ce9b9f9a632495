// Stand-in of net.minecraftforge.server.ServerLifecycleHooks for the mod's build and run; not the game's code.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    /** The running server, or null when none runs (set by the boot on start, cleared on stop). */
    public static MinecraftServer getCurrentServer() { return currentServer; }

    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
