// Stand-in of net.minecraftforge.network.PacketDistributor for the mod's build and run; not the game's code.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Where a server message goes; only PLAYER (one player) is offered. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(input.get());
    }

    public static final class PacketTarget {
        private final Object target;

        PacketTarget(Object target) {
            this.target = target;
        }

        /** The player the message is for (for PLAYER targets). */
        public ServerPlayer player() { return (ServerPlayer) target; }
    }
}
