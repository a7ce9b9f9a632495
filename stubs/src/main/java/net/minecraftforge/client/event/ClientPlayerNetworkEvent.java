// Stand-in of net.minecraftforge.client.event.ClientPlayerNetworkEvent for the mod's build and run; not the game's code.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;

/** The local client's player logging in to or out of the server. */
public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) {
        this.player = player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) {
            super(player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
