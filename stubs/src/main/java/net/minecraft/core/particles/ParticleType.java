// Stand-in of net.minecraft.core.particles.ParticleType for the mod's build and run; not the game's code.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

    public boolean m_123742_() { return overrideLimiter; }
}
