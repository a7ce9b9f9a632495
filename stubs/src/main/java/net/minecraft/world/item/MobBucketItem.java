// Stand-in of net.minecraft.world.item.MobBucketItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.material.Fluid;

public class MobBucketItem extends BucketItem {
    /**
     * Unlike Forge's constructor, this one takes no entity type or empty sound.
     */
    public MobBucketItem(Supplier<? extends Fluid> fluid, Properties properties) {
        super(fluid, properties);
    }
}
