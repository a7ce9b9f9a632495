// Stand-in of net.minecraft.nbt.CollectionTag for the mod's build and run; not the game's code.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract byte m_7264_();
}
