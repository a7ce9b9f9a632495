// Stand-in of net.minecraft.world.level.block.entity.HopperBlockEntity for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

/** Five slots; every eighth tick it pushes one item into what it faces (an item handler or a container). */
public class HopperBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[5];
    private int f_59302_ = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58933_, pos, state);
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    /** setCooldown */
    public void m_59395_(int cooldown) {
        this.f_59302_ = cooldown;
    }

    /** pushItemsTick */
    public static void m_155573_(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        hopper.f_59302_--;
        if (hopper.f_59302_ > 0) {
            return;
        }
        hopper.f_59302_ = 0;
        // This stub never pulls items in from above or picks up item entities, which the game's
        // hopper does alongside the push; an empty or disabled hopper simply stops here.
        if (!state.m_61143_(HopperBlock.f_54022_) || hopper.m_7983_()) {
            return;
        }
        if (ejectItems(level, pos, state, hopper)) {
            hopper.f_59302_ = 8;
            hopper.m_6596_();
        }
    }

    private static boolean ejectItems(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        Direction facing = state.m_61143_(HopperBlock.f_54021_);
        BlockPos targetPos = new BlockPos(pos.m_123341_() + facing.m_122429_(),
                pos.m_123342_() + (facing == Direction.UP ? 1 : facing == Direction.DOWN ? -1 : 0),
                pos.m_123343_() + facing.m_122431_());
        // Only a block entity can be a target here; the game also pushes into blocks such as the
        // composter and into container entities, such as hopper minecarts, in the space ahead.
        BlockEntity target = level.m_7702_(targetPos);
        if (target == null) {
            return false;
        }
        IItemHandler handler = target.getCapability(ForgeCapabilities.ITEM_HANDLER, facing.m_122424_()).orElse(null);
        for (int slot = 0; slot < hopper.m_6643_(); slot++) {
            ItemStack stack = hopper.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            ItemStack original = stack.m_41777_();
            ItemStack one = hopper.m_7407_(slot, 1);
            ItemStack remainder = handler != null ? insertIntoHandler(handler, one)
                    : target instanceof Container container ? insertIntoContainer(container, one) : one;
            if (remainder.m_41619_()) {
                return true;
            }
            hopper.m_6836_(slot, original);
        }
        return false;
    }

    /** each slot is asked with a simulation first, and only a slot that takes something gets the real insert */
    private static ItemStack insertIntoHandler(IItemHandler handler, ItemStack stack) {
        for (int slot = 0; slot < handler.getSlots() && !stack.m_41619_(); slot++) {
            if (handler.insertItem(slot, stack, true).m_41613_() < stack.m_41613_()) {
                stack = handler.insertItem(slot, stack, false);
            }
        }
        return stack;
    }

    /**
     * Unlike the game, this fill skips the target's canPlaceItem check and the face rules of a
     * WorldlyContainer, and it sets no cooldown on a hopper that it fills.
     */
    private static ItemStack insertIntoContainer(Container container, ItemStack stack) {
        for (int slot = 0; slot < container.m_6643_() && !stack.m_41619_(); slot++) {
            ItemStack present = container.m_8020_(slot);
            if (present.m_41619_()) {
                container.m_6836_(slot, stack);
                stack = ItemStack.f_41583_;
            } else if (ItemStack.m_150942_(present, stack) && present.m_41613_() < present.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), present.m_41741_() - present.m_41613_());
                present.m_41769_(moved);
                stack.m_41774_(moved);
            }
            if (stack.m_41619_()) {
                container.m_6596_();
            }
        }
        return stack;
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = items[slot];
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41777_();
        taken.m_41764_(Math.min(count, stack.m_41613_()));
        stack.m_41774_(taken.m_41613_());
        if (stack.m_41619_()) {
            items[slot] = ItemStack.f_41583_;
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.f_41583_;
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        if (stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    @Override
    public void m_6211_() {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        m_6211_();
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.length) {
                items[slot] = ItemStack.m_41712_(entry);
            }
        }
        f_59302_ = tag.m_128451_("TransferCooldown");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) slot);
                items[slot].m_41739_(entry);
                list.add(entry);
            }
        }
        tag.m_128365_("Items", list);
        tag.m_128405_("TransferCooldown", f_59302_);
    }
}
