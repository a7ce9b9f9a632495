// Stand-in of net.minecraft.world.level.material.FlowingFluid for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** A liquid as its source and flowing forms, each registered on its own. */
public class FlowingFluid extends Fluid {
    private final Supplier<Fluid> source;
    private final Supplier<Fluid> flowing;
    private final Supplier<Item> bucket;

    FlowingFluid(Supplier<Fluid> source, Supplier<Fluid> flowing, Supplier<Item> bucket) {
        this.source = source;
        this.flowing = flowing;
        this.bucket = bucket;
    }

    /** getSource */
    public Fluid m_5613_() {
        return source.get();
    }

    /** getFlowing */
    public Fluid m_5615_() {
        return flowing.get();
    }

    @Override
    public Item m_6859_() {
        return bucket.get();
    }

    @Override
    public boolean m_6212_(Fluid other) {
        return other == m_5613_() || other == m_5615_();
    }
}
