// Stand-in of net.minecraft.nbt.IntTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    IntTag(int data) { super(data); }

    /**
     * Makes a new tag on each call, unlike the game, which caches small values.
     */
    public static IntTag m_128679_(int value) { return new IntTag(value); }

    public byte m_7060_() { return 3; }
    public IntTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeInt(m_8103_().intValue()); }

    @Override
    public String toString() { return m_8103_() + ""; }
}
