// Stand-in of net.minecraft.nbt.ByteTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    ByteTag(byte data) { super(data); }

    /**
     * Makes a new tag on each call, unlike the game, which hands out one cached tag per byte
     * value.
     */
    public static ByteTag m_128266_(byte value) { return new ByteTag(value); }

    public static ByteTag m_128273_(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    public byte m_7060_() { return 1; }
    public ByteTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) throws IOException { out.writeByte(m_8103_().byteValue()); }

    @Override
    public String toString() { return m_8103_() + "b"; }
}
