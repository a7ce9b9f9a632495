// Stand-in of net.minecraft.nbt.LongTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    LongTag(long data) { super(data); }

    public static LongTag m_128882_(long value) { return new LongTag(value); }

    public byte m_7060_() { return 4; }
    public LongTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeLong(m_8103_().longValue()); }

    @Override
    public String toString() { return m_8103_() + "L"; }
}
