// Stand-in of net.minecraft.world.level.material.Fluids for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid() {
        @Override
        public Item m_6859_() {
            return Items.f_41852_;
        }
    });
    /**
     * Both forms are plain FlowingFluid objects here; the game uses separate source and flowing
     * subclasses.
     */
    public static final FlowingFluid f_76192_ = register("flowing_water",
            new FlowingFluid(() -> Fluids.f_76193_, () -> Fluids.f_76192_, () -> Items.f_42447_));
    public static final FlowingFluid f_76193_ = register("water",
            new FlowingFluid(() -> Fluids.f_76193_, () -> Fluids.f_76192_, () -> Items.f_42447_));
    public static final FlowingFluid f_76194_ = register("flowing_lava",
            new FlowingFluid(() -> Fluids.f_76195_, () -> Fluids.f_76194_, () -> Items.f_42448_));
    public static final FlowingFluid f_76195_ = register("lava",
            new FlowingFluid(() -> Fluids.f_76195_, () -> Fluids.f_76194_, () -> Items.f_42448_));

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.m_122965_(BuiltInRegistries.f_257020_, id, fluid);
    }
}
