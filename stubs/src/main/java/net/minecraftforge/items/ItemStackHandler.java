// Stand-in of net.minecraftforge.items.ItemStackHandler for the mod's build and run; not the game's code.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/** A plain array of stacks offered as an item handler. */
public class ItemStackHandler implements IItemHandler {
    /**
     * Forge keeps a NonNullList here and can also save to NBT, load from NBT and resize; this stub
     * has a fixed array and none of those.
     */
    protected ItemStack[] stacks;

    public ItemStackHandler() {
        this(1);
    }

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        java.util.Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override
    public int getSlots() { return stacks.length; }

    @Override
    public @NotNull ItemStack getStackInSlot(int slot) {
        validateSlotIndex(slot);
        return stacks[slot];
    }

    public void setStackInSlot(int slot, @NotNull ItemStack stack) {
        validateSlotIndex(slot);
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override
    public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        if (!isItemValid(slot, stack)) return stack;
        validateSlotIndex(slot);
        ItemStack existing = stacks[slot];
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.m_41613_());
        if (!simulate) {
            // Forge stores the given stack itself when it fits an empty slot whole, and grows an
            // existing stack in place; here the slot always takes what m_255036_ returns.
            stacks[slot] = existing.m_41619_() ? stack.m_255036_(moved) : existing.m_255036_(existing.m_41613_() + moved);
            onContentsChanged(slot);
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override
    public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.f_41583_;
        validateSlotIndex(slot);
        ItemStack existing = stacks[slot];
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, Math.min(existing.m_41613_(), existing.m_41741_()));
        if (!simulate) {
            stacks[slot] = taken == existing.m_41613_() ? ItemStack.f_41583_ : existing.m_255036_(existing.m_41613_() - taken);
            onContentsChanged(slot);
        }
        return existing.m_255036_(taken);
    }

    @Override
    public int getSlotLimit(int slot) { return 64; }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) { return true; }

    protected void validateSlotIndex(int slot) {
        if (slot < 0 || slot >= stacks.length) throw new RuntimeException("Slot " + slot + " not in valid range - [0," + stacks.length + ")");
    }

    protected void onContentsChanged(int slot) {
    }
}
