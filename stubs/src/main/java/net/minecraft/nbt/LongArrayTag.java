// Stand-in of net.minecraft.nbt.LongArrayTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * get, set and remove build a new LongTag for each value, where the game's LongTag.valueOf reuses
 * cached tags for small values, so compare these tags with equals.
 */
public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] m_128851_() { return data; }

    public byte m_7060_() { return 12; }
    public byte m_7264_() { return 4; }
    public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }

    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    public int size() { return data.length; }
    public LongTag get(int index) { return LongTag.m_128882_(data[index]); }

    public LongTag set(int index, LongTag tag) {
        long old = data[index];
        data[index] = tag.m_7046_();
        return LongTag.m_128882_(old);
    }

    public void add(int index, LongTag tag) {
        long[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.m_7046_();
        data = next;
    }

    public LongTag remove(int index) {
        long old = data[index];
        long[] next = new long[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return LongTag.m_128882_(old);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
