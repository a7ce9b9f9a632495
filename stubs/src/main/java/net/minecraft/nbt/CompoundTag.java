// Stand-in of net.minecraft.nbt.CompoundTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    final Map<String, Tag> tags;

    /**
     * The default map is a LinkedHashMap, so key iteration and the write order follow insertion
     * here, where the game's CompoundTag uses a HashMap with no fixed order. Short and float
     * getters and putters, and merge, are absent from this stub, unlike the game's class.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public byte m_7060_() { return 10; }

    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(0);
    }

    public Set<String> m_128431_() { return tags.keySet(); }
    public boolean m_128456_() { return tags.isEmpty(); }

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128344_(String key, byte value) { tags.put(key, ByteTag.m_128266_(value)); }
    public void m_128405_(String key, int value) { tags.put(key, IntTag.m_128679_(value)); }
    public void m_128356_(String key, long value) { tags.put(key, LongTag.m_128882_(value)); }
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.m_128500_(value)); }
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128273_(value)); }
    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void m_128388_(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /**
     * The game checks the tag type before the length. This stub reports any missing or
     * non-int-array value as a UUID array of length 0.
     */
    public UUID m_128342_(String key) {
        int[] v = tags.get(key) instanceof IntArrayTag a ? a.m_128648_() : null;
        if (v == null || v.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + (v == null ? 0 : v.length) + ".");
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    public Tag m_128423_(String key) { return tags.get(key); }

    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        return type == 99 && actual >= 1 && actual <= 6;
    }

    private NumericTag number(String key) {
        return m_128425_(key, 99) ? (NumericTag) tags.get(key) : null;
    }

    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); }
    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); }
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.m_7046_(); }
    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.m_7061_(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    public String m_128461_(String key) { return m_128425_(key, 8) ? tags.get(key).m_7916_() : ""; }

    public int[] m_128465_(String key) { return m_128425_(key, 11) ? ((IntArrayTag) tags.get(key)).m_128648_() : new int[0]; }
    public long[] m_128467_(String key) { return m_128425_(key, 12) ? ((LongArrayTag) tags.get(key)).m_128851_() : new long[0]; }

    public CompoundTag m_128469_(String key) { return m_128425_(key, 10) ? (CompoundTag) tags.get(key) : new CompoundTag(); }

    public ListTag m_128437_(String key, int type) {
        if (m_128425_(key, 9)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == type) return list;
        }
        return new ListTag();
    }

    public void m_128473_(String key) { tags.remove(key); }

    /** SNBT, keys sorted. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (String k : new TreeSet<>(tags.keySet())) {
            if (b.length() > 1) b.append(',');
            b.append(SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(tags.get(k));
        }
        return b.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
