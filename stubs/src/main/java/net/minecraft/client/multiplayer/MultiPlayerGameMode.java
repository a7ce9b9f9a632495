// Stand-in of net.minecraft.client.multiplayer.MultiPlayerGameMode for the mod's build and run; not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/**
 * Sends menu clicks and menu buttons to the server: they are applied to the local client's server player's
 * open menu (same container id), whose changes then go back to the client menu.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private static AbstractContainerMenu serverMenu(ServerPlayer player, int containerId) {
        return player != null && player.f_36096_.f_38840_ == containerId && player.f_36096_.m_6875_(player) ? player.f_36096_ : null;
    }

    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        ServerPlayer serverPlayer = standin.StandIn.localServerPlayer();
        AbstractContainerMenu menu = serverMenu(serverPlayer, containerId);
        if (menu == null) return;
        // Unlike the game, the client menu is not clicked first; the player argument is unused.
        menu.m_150399_(slotId, button, type, serverPlayer);
        menu.m_38946_();
    }

    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer serverPlayer = standin.StandIn.localServerPlayer();
        AbstractContainerMenu menu = serverMenu(serverPlayer, containerId);
        if (menu == null) return;
        if (menu.m_6366_(serverPlayer, buttonId)) menu.m_38946_();
    }
}
