// Stand-in of net.minecraft.world.inventory.ClickType for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, PICKUP_ALL;
}
