// Stand-in of net.minecraft.world.inventory.DataSlot for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    /** get */
    public abstract int m_6501_();

    /** set */
    public abstract void m_6422_(int value);

    /** checkAndClearUpdateFlag: true when the value moved since the last check. */
    public boolean m_39409_() {
        int value = m_6501_();
        boolean changed = value != prevValue;
        prevValue = value;
        return changed;
    }
}
