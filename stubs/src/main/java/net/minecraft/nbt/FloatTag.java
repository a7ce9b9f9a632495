// Stand-in of net.minecraft.nbt.FloatTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    FloatTag(float data) { super(data); }

    public static FloatTag m_128566_(float value) { return new FloatTag(value); }

    public byte m_7060_() { return 5; }
    public FloatTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeFloat(m_8103_().floatValue()); }

    @Override
    public String toString() { return m_8103_() + "f"; }
}
