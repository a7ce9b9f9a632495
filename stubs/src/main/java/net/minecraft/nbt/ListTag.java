// Stand-in of net.minecraft.nbt.ListTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Typed getters for ints, floats, shorts, int arrays and nested lists are absent from this stub,
 * unlike the game's ListTag.
 */
public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) 0); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public byte m_7060_() { return 9; }
    public byte m_7264_() { return type; }

    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    public void m_6434_(DataOutput out) throws IOException {
        type = list.isEmpty() ? 0 : list.get(0).m_7060_();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public double m_128772_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag d ? d.m_7061_() : 0.0;
    }

    public long[] m_177991_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongArrayTag l ? l.m_128851_() : new long[0];
    }

    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag.m_7060_() == 8 ? tag.m_7916_() : tag.toString();
    }

    public int size() { return list.size(); }
    public Tag get(int index) { return list.get(index); }

    private void accept(Tag tag) {
        // The game reports an end tag with its usual "Trying to add tag of type" message. This
        // stub uses a separate message.
        if (tag.m_7060_() == 0) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == 0) type = tag.m_7060_();
        else if (type != tag.m_7060_()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
    }

    public Tag set(int index, Tag tag) {
        accept(tag);
        return list.set(index, tag);
    }

    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    /**
     * The game resets the element type to 0 once a removal empties the list. This stub keeps the
     * old type, so after remove or clear empties a list of ints, adding a string still throws.
     */
    public Tag remove(int index) { return list.remove(index); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
