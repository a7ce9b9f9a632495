// Stand-in of net.minecraft.world.item.MapItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

/**
 * Extends Item, where the game's extends ComplexItem, and has no map logic.
 */
public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }
}
