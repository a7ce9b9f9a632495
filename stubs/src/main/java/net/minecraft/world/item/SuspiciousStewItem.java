// Stand-in of net.minecraft.world.item.SuspiciousStewItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

public class SuspiciousStewItem extends Item {
    public SuspiciousStewItem(Properties properties) {
        super(properties);
    }
}
