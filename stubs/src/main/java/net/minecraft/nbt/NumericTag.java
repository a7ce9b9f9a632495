// Stand-in of net.minecraft.nbt.NumericTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number data;

    NumericTag(Number data) { this.data = data; }

    public long m_7046_() { return data.longValue(); }
    public int m_7047_() { return data.intValue(); }
    public byte m_7063_() { return data.byteValue(); }
    public double m_7061_() { return data.doubleValue(); }
    public Number m_8103_() { return data; }

    @Override
    public boolean equals(Object o) {
        // Through Number.equals a NaN tag equals another NaN tag here, while the game's DoubleTag
        // and FloatTag compare their values with ==.
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() { return m_8103_().hashCode(); }
}
