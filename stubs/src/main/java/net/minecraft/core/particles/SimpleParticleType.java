// Stand-in of net.minecraft.core.particles.SimpleParticleType for the mod's build and run; not the game's code.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.f_257034_.m_7981_(this)); }
}
