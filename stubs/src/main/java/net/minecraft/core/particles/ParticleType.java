// Stand-in of net.minecraft.core.particles.ParticleType for the mod's build and run; not the game's code.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
