// Stand-in of net.minecraft.nbt.Tag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int f_178203_ = 10;

    byte m_7060_();

    Tag m_6426_();

    void m_6434_(DataOutput out) throws IOException;

    default String m_7916_() { return toString(); }
}
