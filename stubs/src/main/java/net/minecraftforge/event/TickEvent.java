// Stand-in of net.minecraftforge.event.TickEvent for the mod's build and run; not the game's code.
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    public enum Phase { START, END }

    public enum Type { SERVER, CLIENT }

    public final Type type;
    public final Phase phase;

    public TickEvent(Type type, Phase phase) {
        this.type = type;
        this.phase = phase;
    }

    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        /**
         * Drops haveTime, while Forge's ServerTickEvent keeps it for haveTime().
         */
        public ServerTickEvent(Phase phase, BooleanSupplier haveTime, MinecraftServer server) {
            super(Type.SERVER, phase);
            this.server = server;
        }

        public MinecraftServer getServer() { return server; }
    }
}
