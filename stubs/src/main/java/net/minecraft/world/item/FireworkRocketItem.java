// Stand-in of net.minecraft.world.item.FireworkRocketItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Properties properties) {
        super(properties);
    }
}
