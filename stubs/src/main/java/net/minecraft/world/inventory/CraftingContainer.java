// Stand-in of net.minecraft.world.inventory.CraftingContainer for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;



public interface CraftingContainer extends net.minecraft.world.Container {
    /** getWidth */
    int m_39347_();

    /** getHeight */
    int m_39346_();

}
