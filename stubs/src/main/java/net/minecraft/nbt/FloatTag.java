// Stand-in of net.minecraft.nbt.FloatTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) { this.data = data; }

    public static FloatTag m_128566_(float value) { return new FloatTag(value); }

    public byte m_7060_() { return 5; }
    public FloatTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeFloat(data); }

    public long m_7046_() { return (long) data; }
    public int m_7047_() { return (int) data; }
    public byte m_7063_() { return (byte) data; }
    public double m_7061_() { return data; }
    public Number m_8103_() { return data; }

    @Override
    public String toString() { return data + "f"; }
}
