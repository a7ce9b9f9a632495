// Stand-in of net.minecraft.world.item.EnchantedBookItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Properties properties) {
        super(properties);
    }
}
