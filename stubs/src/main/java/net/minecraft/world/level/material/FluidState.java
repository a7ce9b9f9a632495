// Stand-in of net.minecraft.world.level.material.FluidState for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
