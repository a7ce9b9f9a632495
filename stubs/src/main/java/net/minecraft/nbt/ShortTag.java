// Stand-in of net.minecraft.nbt.ShortTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    ShortTag(short data) { super(data); }

    public static ShortTag m_129258_(short value) { return new ShortTag(value); }

    public byte m_7060_() { return 2; }
    public ShortTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeShort(m_8103_().shortValue()); }

    @Override
    public String toString() { return m_8103_() + "s"; }
}
