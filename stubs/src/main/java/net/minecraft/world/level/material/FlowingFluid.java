// Stand-in of net.minecraft.world.level.material.FlowingFluid for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** A liquid as its source and flowing forms, each registered on its own. */
public class FlowingFluid extends Fluid {
    private final Supplier<Fluid> source;
    private final Supplier<Item> bucket;

    /**
     * Flowing form dropped; the game exposes it.
     */
    FlowingFluid(Supplier<Fluid> source, Supplier<Fluid> flowing, Supplier<Item> bucket) {
        this.source = source;
        this.bucket = bucket;
    }

    /** getSource */
    public Fluid m_5613_() {
        return source.get();
    }

    @Override
    public Item m_6859_() {
        return bucket.get();
    }

}
