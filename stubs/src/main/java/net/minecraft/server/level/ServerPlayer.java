// Stand-in of net.minecraft.server.level.ServerPlayer for the mod's build and run; not the game's code.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    private final Set<ResourceLocation> knownRecipes = new HashSet<>();
    private final ContainerSynchronizer synchronizer = new ClientMirror();
    private AbstractContainerMenu synchronizedMenu;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new net.minecraft.core.BlockPos(0, 64, 0), 0.0F, profile); // the world spawn, on the surface
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    /** setGameMode */
    public boolean m_143403_(GameType mode) { return f_8941_.m_143473_(mode); }

    /** getPermissionLevel: from the server's op list. */
    @Override protected int m_8088_() { return f_8924_.m_129944_(m_36316_()); }

    /** sendSystemMessage: printed through the server's chat sink as [NAME] text. */
    public void m_213846_(Component message) {
        MinecraftServer.CHAT.accept(m_36316_().getName(), message.getString());
    }

    /** hasDisconnected / disconnect */
    public boolean m_9232_() { return disconnected; }
    public void m_9233_() {
        m_6915_();
        disconnected = true;
    }

    /** awardRecipes: returns how many were new to this player. */
    public int m_7281_(Collection<Recipe<?>> recipes) {
        int added = 0;
        for (Recipe<?> recipe : recipes) if (knownRecipes.add(recipe.m_6423_())) added++;
        return added;
    }

    /** triggerRecipeCrafted: a crafted recipe counts as known from then on. */
    public void m_281880_(Recipe<?> recipe, List<ItemStack> items) {
        knownRecipes.add(recipe.m_6423_());
    }

    /** initMenu: the menu's changes go to this player's client from now on. */
    public void m_143399_(AbstractContainerMenu menu) {
        synchronizedMenu = menu;
        menu.m_150416_(synchronizer);
    }

    /** closeContainer: the client is told (its screen closes), then the server menu is removed. */
    @Override public void m_6915_() {
        LocalPlayer client = clientPlayer();
        if (client != null && f_36096_ != f_36095_ && client.f_36096_.f_38840_ == f_36096_.f_38840_) client.m_108765_();
        m_9230_();
    }

    /** doCloseContainer */
    public void m_9230_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    /** tick: held items tick, the open menu is closed if no longer valid, else its changes go to the client. */
    @Override public void m_8119_() {
        m_150109_().m_36068_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
        if (f_36096_ != synchronizedMenu) m_143399_(f_36096_);
        f_36096_.m_38946_();
    }

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().ordinal());
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("playerGameType")) {
            int mode = tag.m_128451_("playerGameType");
            if (mode >= 0 && mode < GameType.values().length) f_8941_.m_143473_(GameType.values()[mode]);
        }
    }

    /** The local client's player when this is the player the client plays, else null. */
    private LocalPlayer clientPlayer() {
        if (standin.StandIn.localServerPlayer() != this) return null;
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null ? null : minecraft.f_91074_;
    }

    /** Copies the server menu's changes into the client's menu with the same container id. */
    private final class ClientMirror implements ContainerSynchronizer {
        private AbstractContainerMenu clientMenu(AbstractContainerMenu menu) {
            Player client = clientPlayer();
            if (client == null) return null;
            AbstractContainerMenu open = menu.f_38840_ == 0 ? client.f_36095_ : client.f_36096_;
            return open != null && open != menu && open.f_38840_ == menu.f_38840_ ? open : null;
        }

        @Override public void m_142589_(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            AbstractContainerMenu client = clientMenu(menu);
            if (client == null) return;
            for (int i = 0; i < items.size(); i++)
                if (client.m_38853_(i).f_40218_ == menu.m_38853_(i).f_40218_) items.set(i, client.m_38853_(i).m_7993_());
            client.m_182410_(menu.m_182425_(), items, carried);
            for (int i = 0; i < data.length; i++) client.m_7511_(i, data[i]);
        }

        @Override public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            AbstractContainerMenu client = clientMenu(menu);
            if (client != null && client.m_38853_(slot).f_40218_ != menu.m_38853_(slot).f_40218_)
                client.m_182406_(slot, menu.m_182425_(), stack);
        }

        @Override public void m_142529_(AbstractContainerMenu menu, ItemStack stack) {
            AbstractContainerMenu client = clientMenu(menu);
            if (client != null) client.m_142503_(stack);
        }

        @Override public void m_142145_(AbstractContainerMenu menu, int id, int value) {
            AbstractContainerMenu client = clientMenu(menu);
            if (client != null) client.m_7511_(id, value);
        }
    }
}
