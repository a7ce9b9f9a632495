package dev.valnerio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import standin.StandIn;

/** Starts the stand-in game with the mod once per test run, in a fresh game folder, as the game would load it. */
public final class TestGame {
    /**
     * Shared by every test in the run and created on the first call.
     */
    private static MinecraftServer server;

    private TestGame() {
    }

    /**
     * Synchronized so that concurrent first calls start the game only once. If the start throws,
     * server stays null and the next call tries again in a new folder.
     */
    public static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                Path gameDir = Files.createTempDirectory("valnerio-game");
                StandIn.start(gameDir, gameDir.resolve("world"));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            server = StandIn.server();
        }
        return server;
    }
}
