// Stand-in of net.minecraft.nbt.IntArrayTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * get, set and remove build a new IntTag for each value, where the game's IntTag.valueOf reuses
 * cached tags for small values, so compare these tags with equals.
 */
public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] m_128648_() { return data; }

    public byte m_7060_() { return 11; }
    public byte m_7264_() { return 3; }
    public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }

    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    public int size() { return data.length; }
    public IntTag get(int index) { return IntTag.m_128679_(data[index]); }

    public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.m_7047_();
        return IntTag.m_128679_(old);
    }

    public void add(int index, IntTag tag) {
        int[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.m_7047_();
        data = next;
    }

    public IntTag remove(int index) {
        int old = data[index];
        int[] next = new int[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return IntTag.m_128679_(old);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
