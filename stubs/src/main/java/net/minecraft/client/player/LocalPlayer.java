// Stand-in of net.minecraft.client.player.LocalPlayer for the mod's build and run; not the game's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** The client's own player: its own inventory and menus, kept in step with its server player. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, Level level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.minecraft = minecraft;
    }

    @Override
    public boolean m_7500_() {
        // Here read from the server player; the game reads its tab list entry.
        ServerPlayer server = standin.StandIn.localServerPlayer();
        return server != null && server.m_7500_();
    }

    @Override
    public boolean m_5833_() {
        ServerPlayer server = standin.StandIn.localServerPlayer();
        return server != null && server.m_5833_();
    }

    /** Closes the open menu on the server (same container id), then here. */
    public void m_6915_() {
        ServerPlayer server = standin.StandIn.localServerPlayer();
        if (server != null && server.f_36096_ != server.f_36095_ && server.f_36096_.f_38840_ == f_36096_.f_38840_) {
            server.m_9230_();
        }
        m_108765_();
    }

    /** The client's side of closing: its own menu is open again and the screen goes. */
    public void m_108765_() {
        f_36096_ = f_36095_;
        minecraft.m_91152_(null);
    }
}
