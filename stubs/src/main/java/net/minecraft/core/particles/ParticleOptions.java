// Stand-in of net.minecraft.core.particles.ParticleOptions for the mod's build and run; not the game's code.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
