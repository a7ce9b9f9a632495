// Stand-in of net.minecraft.world.level.storage.ServerLevelData for the mod's build and run; not the game's code.
package net.minecraft.world.level.storage;

/** The world's clock. */
public interface ServerLevelData {
    long m_6793_();

    long m_6792_();

    /** setGameTime */
    void m_6253_(long time);

    /** setDayTime */
    void m_6247_(long time);
}
