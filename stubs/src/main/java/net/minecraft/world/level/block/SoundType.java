// Stand-in of net.minecraft.world.level.block.SoundType for the mod's build and run; not the game's code.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType f_56743_ = new SoundType("metal", 1.0F, 1.5F);

    private final String name;
    public final float f_56731_;
    public final float f_56732_;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.f_56731_ = volume;
        this.f_56732_ = pitch;
    }

    public float m_56773_() {
        return f_56731_;
    }

    public float m_56774_() {
        return f_56732_;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
