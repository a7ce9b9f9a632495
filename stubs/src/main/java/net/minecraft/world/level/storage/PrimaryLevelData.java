// Stand-in of net.minecraft.world.level.storage.PrimaryLevelData for the mod's build and run; not the game's code.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements ServerLevelData {
    private long gameTime;
    private long dayTime;

    @Override
    public long m_6793_() {
        return gameTime;
    }

    @Override
    public long m_6792_() {
        return dayTime;
    }

    @Override
    public void m_6253_(long time) {
        this.gameTime = time;
    }

    @Override
    public void m_6247_(long time) {
        this.dayTime = time;
    }
}
