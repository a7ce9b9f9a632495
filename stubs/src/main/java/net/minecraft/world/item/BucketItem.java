// Stand-in of net.minecraft.world.item.BucketItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluid;

    public BucketItem(Supplier<? extends Fluid> fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** Forge: the fluid this bucket holds. */
    public Fluid getFluid() { return fluid.get(); }
}
