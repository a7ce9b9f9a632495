// Stand-in of net.minecraftforge.fluids.FluidStack for the mod's build and run; not the game's code.
package net.minecraftforge.fluids;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (millibuckets) of a fluid, with an optional tag. */
public class FluidStack {
    private final Fluid fluid;
    private int amount;
    private CompoundTag tag;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, null);
    }

    public FluidStack(Fluid fluid, int amount, CompoundTag tag) {
        this.fluid = fluid;
        this.amount = amount;
        this.tag = tag == null ? null : tag.m_6426_();
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.f_76191_ : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public boolean isEmpty() { return amount <= 0 || fluid == null || fluid == Fluids.f_76191_; }

    public boolean hasTag() { return tag != null; }

    public CompoundTag getTag() { return tag; }

    @Override
    public String toString() { return getAmount() + " " + getFluid(); }
}
