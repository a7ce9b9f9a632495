// Stand-in of net.minecraft.nbt.EndTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {}

    public byte m_7060_() { return 0; }
    public EndTag m_6426_() { return this; }
    public void m_6434_(DataOutput out) {}
    @Override public String toString() { return "END"; }
}
