// Stand-in of net.minecraft.nbt.DoubleTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) { this.data = data; }

    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    public byte m_7060_() { return 6; }
    public DoubleTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeDouble(data); }

    public long m_7046_() { return (long) data; }
    public int m_7047_() { return (int) data; }
    public byte m_7063_() { return (byte) data; }
    public double m_7061_() { return data; }
    public Number m_8103_() { return data; }

    @Override
    public String toString() { return data + "d"; }
}
