// Stand-in of net.minecraftforge.items.IItemHandler for the mod's build and run; not the game's code.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/** Slots another block (a pipe) can insert into and extract from; simulate=true only reports the result. */
public interface IItemHandler {
    int getSlots();

    @NotNull ItemStack getStackInSlot(int slot);

    /** Returns the remainder that did not fit. */
    @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate);

    /** Returns what was (or would be) taken. */
    @NotNull ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, @NotNull ItemStack stack);
}
