// Stand-in of net.minecraft.world.level.LevelReader for the mod's build and run; not the game's code.
package net.minecraft.world.level;


public interface LevelReader extends BlockGetter {
    boolean m_5776_();
}
