// Stand-in of net.minecraft.world.item.TippedArrowItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

/**
 * Extends Item, where the game's extends ArrowItem.
 */
public class TippedArrowItem extends Item {
    public TippedArrowItem(Properties properties) {
        super(properties);
    }
}
