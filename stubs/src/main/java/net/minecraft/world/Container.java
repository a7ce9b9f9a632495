// Stand-in of net.minecraft.world.Container for the mod's build and run; not the game's code.
package net.minecraft.world;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    boolean m_7983_();

    ItemStack m_8020_(int slot);

    /** removeItem: takes up to count from the slot. */
    ItemStack m_7407_(int slot, int count);

    /** removeItemNoUpdate: takes the whole slot. */
    ItemStack m_8016_(int slot);

    void m_6836_(int slot, ItemStack stack);

    default int m_6893_() {
        return 64;
    }

    void m_6596_();

    /** clearContent */
    void m_6211_();

    /** countItem */
    default int m_18947_(Item item) {
        int total = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }
}
