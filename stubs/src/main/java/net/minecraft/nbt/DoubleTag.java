// Stand-in of net.minecraft.nbt.DoubleTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    DoubleTag(double data) { super(data); }

    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    public byte m_7060_() { return 6; }
    public DoubleTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeDouble(m_8103_().doubleValue()); }

    @Override
    public String toString() { return m_8103_() + "d"; }
}
