// Stand-in of net.minecraft.world.inventory.MenuType for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> constructor;

    public MenuType(IContainerFactory<T> constructor) {
        this.constructor = constructor;
    }

    /**
     * Forge's create: the client copy of a menu, made from the server's opening data; it starts with what the
     * local client's open server menu of that id holds (the game's initial contents message).
     */
    public T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        T menu = constructor.create(containerId, inventory, extraData);
        ServerPlayer server = standin.StandIn.localServerPlayer();
        if (server != null && inventory.f_35978_ != server && server.f_36096_.f_38840_ == containerId
            && server.f_36096_.m_6772_() == this) server.f_36096_.copyStateTo(menu);
        return menu;
    }
}
