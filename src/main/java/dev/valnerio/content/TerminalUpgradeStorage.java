/*
 * Stores terminal upgrade items in a tag as single stacks, each under its own key, with KEY as the
 * default. read returns an empty stack unless the key holds a compound tag whose stack is the
 * allowed item with a count of exactly 1. write stores the stack under the key, or removes the key
 * for an empty stack.
 */
package dev.valnerio.content;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TerminalUpgradeStorage {
    public static final String KEY = "valnerio_upgrade";
    public static final String FURNACE_KEY = "valnerio_furnace_upgrade";
    public static final String PIPE_KEY = "valnerio_pipe_upgrade";
    public static final String BATCH_SELLING_KEY = "valnerio_batch_selling_upgrade";

    private TerminalUpgradeStorage() { }

    public static ItemStack read(CompoundTag tag, Item allowedUpgrade) {
        return read(tag, KEY, allowedUpgrade);
    }

    public static ItemStack read(CompoundTag tag, String key, Item allowedUpgrade) {
        if (tag == null || !tag.m_128425_(key, Tag.f_178203_)) return ItemStack.f_41583_;
        ItemStack stored = ItemStack.m_41712_(tag.m_128469_(key));
        return stored.m_150930_(allowedUpgrade) && stored.m_41613_() == 1 ? stored : ItemStack.f_41583_;
    }

    public static void write(CompoundTag tag, ItemStack upgrade) {
        write(tag, KEY, upgrade);
    }

    public static void write(CompoundTag tag, String key, ItemStack upgrade) {
        if (upgrade.m_41619_()) tag.m_128473_(key);
        else tag.m_128365_(key, upgrade.m_41739_(new CompoundTag()));
    }
}
