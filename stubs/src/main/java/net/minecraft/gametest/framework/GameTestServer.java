// Stand-in of net.minecraft.gametest.framework.GameTestServer for the mod's build and run; not the game's code.
package net.minecraft.gametest.framework;

/** The server that runs game tests on a world of its own. */
public class GameTestServer extends net.minecraft.server.MinecraftServer {
    public GameTestServer(java.nio.file.Path worldDir) {
        super(worldDir);
    }
}
