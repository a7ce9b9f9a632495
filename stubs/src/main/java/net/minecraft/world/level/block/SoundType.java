// Stand-in of net.minecraft.world.level.block.SoundType for the mod's build and run; not the game's code.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56743_ = new SoundType("metal");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
