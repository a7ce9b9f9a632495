// Stand-in of net.minecraft.client.gui.screens.inventory.MenuAccess for the mod's build and run; not the game's code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T m_6262_();
}
