// Stand-in of net.minecraftforge.network.NetworkEvent for the mod's build and run; not the game's code.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** What a message handler gets: the direction, the sender (server side), and a way to run work on the receiving side's thread. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player for messages to the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the receiving side's next tick (server tasks or client tasks). */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            Runnable task = () -> {
                try {
                    runnable.run();
                    future.complete(null);
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                    throw e;
                }
            };
            // Always queued, even when already on the receiving thread; Forge runs the work at
            // once in that case.
            if (direction == NetworkDirection.PLAY_TO_SERVER) standin.StandIn.queueServerWork(task);
            else standin.StandIn.queueClientWork(task);
            return future;
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
