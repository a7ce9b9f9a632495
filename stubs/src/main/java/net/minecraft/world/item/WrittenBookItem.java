// Stand-in of net.minecraft.world.item.WrittenBookItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

/**
 * Unlike the game's, the book's title is not used as its name.
 */
public class WrittenBookItem extends Item {
    public WrittenBookItem(Properties properties) {
        super(properties);
    }
}
