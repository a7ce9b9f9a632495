// Stand-in of net.minecraft.world.level.ItemLike for the mod's build and run; not the game's code.
package net.minecraft.world.level;

public interface ItemLike {
    /** asItem */
    net.minecraft.world.item.Item m_5456_();
}
