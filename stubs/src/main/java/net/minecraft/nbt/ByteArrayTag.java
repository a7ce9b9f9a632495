// Stand-in of net.minecraft.nbt.ByteArrayTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike the game's ByteArrayTag, this stub has no getter for the backing array. Bytes are reached
 * only through the List view, and each get, set or remove builds a new ByteTag, where the game's
 * ByteTag.valueOf hands out cached instances.
 */
public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte m_7060_() { return 7; }
    public byte m_7264_() { return 1; }
    public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }

    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    public int size() { return data.length; }
    public ByteTag get(int index) { return ByteTag.m_128266_(data[index]); }

    public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.m_7063_();
        return ByteTag.m_128266_(old);
    }

    public void add(int index, ByteTag tag) {
        byte[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.m_7063_();
        data = next;
    }

    public ByteTag remove(int index) {
        byte old = data[index];
        byte[] next = new byte[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return ByteTag.m_128266_(old);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("B");
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
