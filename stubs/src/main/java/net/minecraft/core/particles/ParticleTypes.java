// Stand-in of net.minecraft.core.particles.ParticleTypes for the mod's build and run; not the game's code.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleTypes {
    public static final SimpleParticleType f_175830_ = Registry.m_122965_(BuiltInRegistries.f_257034_, "electric_spark", new SimpleParticleType());
}
