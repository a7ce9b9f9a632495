// Stand-in of net.minecraft.world.item.FireworkStarItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

public class FireworkStarItem extends Item {
    public FireworkStarItem(Properties properties) {
        super(properties);
    }
}
