// Stand-in of net.minecraft.sounds.SoundEvents for the mod's build and run; not the game's code.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime").m_203334_();
    public static final Holder.Reference<SoundEvent> f_12490_ = register("ui.button.click");

    private static Holder.Reference<SoundEvent> register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        return BuiltInRegistries.f_256894_.m_255290_(ResourceKey.m_135785_(BuiltInRegistries.f_256894_.m_123023_(), id), SoundEvent.m_262824_(id));
    }
}
