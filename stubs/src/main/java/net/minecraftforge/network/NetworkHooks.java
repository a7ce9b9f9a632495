// Stand-in of net.minecraftforge.network.NetworkHooks for the mod's build and run; not the game's code.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class NetworkHooks {
    private static final Map<ServerPlayer, Integer> CONTAINER_COUNTERS = new WeakHashMap<>();

    /**
     * Opens a menu with opening data: closes the player's open menu, makes the server menu with the next container id
     * and makes it the player's menu; the opening data is written to bytes and, when the player is the local
     * client's, its menu type makes the client menu from them and the screen registered for that type is opened.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        // Own counter, 1 to 100 and then back to 1; Forge advances the player's own container
        // counter instead.
        int containerId = CONTAINER_COUNTERS.merge(player, 1, (old, one) -> old % 100 + 1);
        ByteBuf extraData = Unpooled.buffer();
        // No size check here; Forge refuses opening data over 32600 bytes.
        extraDataWriter.accept(new FriendlyByteBuf(extraData));
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) return;
        Component title = provider.m_5446_();
        player.f_36096_ = menu;
        player.m_143399_(menu);
        if (player == standin.StandIn.localServerPlayer()) {
            openOnClient(menu.m_6772_(), containerId, title, new FriendlyByteBuf(extraData));
        }
    }

    private static <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int containerId, Component title, FriendlyByteBuf data) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) return;
        MenuScreens.getScreenFactory(type, minecraft, containerId, title).ifPresent(factory -> {
            T menu = type.create(containerId, player.m_150109_(), data);
            Screen screen = factory.m_96214_(menu, player.m_150109_(), title);
            player.f_36096_ = menu;
            minecraft.m_91152_(screen);
        });
    }
}
