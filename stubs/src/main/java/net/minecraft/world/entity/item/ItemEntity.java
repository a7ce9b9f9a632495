// Stand-in of net.minecraft.world.entity.item.ItemEntity for the mod's build and run; not the game's code.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        m_6034_(x, y, z);
        this.item = item;
    }

    /** getItem */
    public ItemStack m_32055_() { return item; }

    @Override protected void m_7380_(CompoundTag tag) {
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override protected void m_7378_(CompoundTag tag) {
        // The game's ItemEntity also discards itself when the item it reads is empty; this stub
        // keeps the entity with an empty item.
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
