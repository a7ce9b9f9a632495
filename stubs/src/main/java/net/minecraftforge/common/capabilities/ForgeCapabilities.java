// Stand-in of net.minecraftforge.common.capabilities.ForgeCapabilities for the mod's build and run; not the game's code.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>(IItemHandler.class.getName());
}
