// Stand-in of net.minecraft.world.level.material.Fluid for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public abstract class Fluid {
    private final Holder.Reference<Fluid> f_205066_ = BuiltInRegistries.f_257020_.m_203693_(this);
    private final FluidState defaultState = new FluidState(this);

    /** getBucket: the filled bucket item, air for no fluid */
    public abstract Item m_6859_();

    public FluidState m_76145_() {
        return defaultState;
    }

    public Holder.Reference<Fluid> m_205069_() {
        return f_205066_;
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.f_257020_.m_7981_(this) + "}";
    }
}
