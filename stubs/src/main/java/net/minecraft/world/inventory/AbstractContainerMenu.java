// Stand-in of net.minecraft.world.inventory.AbstractContainerMenu for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> f_38839_ = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private ItemStack carried = ItemStack.f_41583_;
    private final MenuType<?> menuType;
    public final int f_38840_;
    private int stateId;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** addDataSlot */
    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) { return f_38839_.get(index); }

    /** getCarried / setCarried */
    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }

    /** getStateId */
    public int m_182425_() { return stateId; }

    /** setSynchronizer: the client is sent everything at once, then changes. */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }

    /** sendAllDataToRemote */
    public void m_150429_() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack copy = f_38839_.get(i).m_7993_().m_41777_();
            remoteSlots.set(i, copy);
            items.add(copy.m_41777_());
        }
        remoteCarried = carried.m_41777_();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).m_6501_();
            remoteDataSlots.set(i, data[i]);
            dataSlots.get(i).m_39409_();
        }
        if (synchronizer != null) synchronizer.m_142589_(this, items, carried.m_41777_(), data);
    }

    /** Puts this menu's slots, carried stack and data into a client copy of it. */
    void copyStateTo(AbstractContainerMenu client) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < f_38839_.size(); i++) {
            Slot slot = f_38839_.get(i);
            items.add(client.m_38853_(i).f_40218_ == slot.f_40218_ ? slot.m_7993_() : slot.m_7993_().m_41777_());
        }
        client.m_182410_(stateId, items, carried.m_41777_());
        for (int i = 0; i < dataSlots.size(); i++) client.m_7511_(i, dataSlots.get(i).m_6501_());
    }

    /** broadcastChanges: sends each slot, the carried stack and each data slot that differs from what the client has. */
    public void m_38946_() {
        // The game's broadcastChanges also tells each added slot and data listener about every
        // change. This stub has no listeners, so only the synchronizer hears of a change, and
        // nothing happens when none is set.
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack current = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(remoteSlots.get(i), current)) {
                ItemStack copy = current.m_41777_();
                remoteSlots.set(i, copy);
                if (synchronizer != null) synchronizer.m_142074_(this, i, copy.m_41777_());
            }
        }
        if (!ItemStack.m_41728_(remoteCarried, carried)) {
            remoteCarried = carried.m_41777_();
            if (synchronizer != null) synchronizer.m_142529_(this, remoteCarried.m_41777_());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).m_6501_();
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.m_142145_(this, i, value);
            }
        }
    }

    /** setRemoteSlot: records what the client was already sent for a slot. */
    public void m_150404_(int slot, ItemStack stack) {
        remoteSlots.set(slot, stack.m_41777_());
    }

    /** setItem (from the server, on the client copy) */
    public void m_182406_(int slot, int stateId, ItemStack stack) {
        m_38853_(slot).m_5852_(stack);
        this.stateId = stateId;
    }

    /** setData (from the server, on the client copy) */
    public void m_7511_(int id, int value) {
        dataSlots.get(id).m_6422_(value);
    }

    /** initializeContents (from the server, on the client copy) */
    public void m_182410_(int stateId, List<ItemStack> items, ItemStack carried) {
        // The game sets every slot from the list and fails if there are more items than slots.
        // This stub skips a slot that already holds the very same stack object and ignores items
        // past the last slot.
        for (int i = 0; i < items.size() && i < f_38839_.size(); i++)
            if (m_38853_(i).m_7993_() != items.get(i)) m_38853_(i).m_5852_(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    /** clickMenuButton */
    public boolean m_6366_(Player player, int id) { return false; }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** slotsChanged */
    public void m_6199_(Container container) { m_38946_(); }

    /** canTakeItemForPickAll */
    public boolean m_5882_(ItemStack stack, Slot slot) { return true; }

    /** removed: the carried stack goes back to the player. */
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer serverPlayer && !carried.m_41619_()) {
            if (player.m_6084_() && !serverPlayer.m_9232_()) player.m_150109_().m_150079_(carried);
            else player.m_36176_(carried, false);
            m_142503_(ItemStack.f_41583_);
        }
    }

    /** clearContainer: returns the container's stacks to the player (dropped if gone). */
    protected void m_150411_(Player player, Container container) {
        if (!player.m_6084_() || player instanceof ServerPlayer serverPlayer && serverPlayer.m_9232_()) {
            for (int i = 0; i < container.m_6643_(); i++) player.m_36176_(container.m_8016_(i), false);
        } else if (player instanceof ServerPlayer) {
            for (int i = 0; i < container.m_6643_(); i++) player.m_150109_().m_150079_(container.m_8016_(i));
        }
    }

    /** clicked */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        // The game wraps doClick so that any exception becomes a crash report for the container
        // click. Here the exception reaches the caller unchanged.
        doClick(slotId, button, type, player);
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inventory = player.m_150109_();
        // The game handles QUICK_CRAFT drags before this test and resets an unfinished drag on any
        // other click. Here a QUICK_CRAFT click matches no branch and does nothing.
        if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            boolean primary = button == 0;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.m_41619_()) {
                    if (primary) {
                        player.m_36176_(carried, true);
                        m_142503_(ItemStack.f_41583_);
                    } else player.m_36176_(carried.m_41620_(1), true);
                }
            } else if (type == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = f_38839_.get(slotId);
                if (!slot.m_8010_(player)) return;
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
            } else {
                if (slotId < 0) return;
                Slot slot = f_38839_.get(slotId);
                ItemStack inSlot = slot.m_7993_();
                ItemStack held = carried;
                // Before this default handling, the game lets the carried item and the slot's item
                // take over the click, as bundles do. This stub always goes straight to the
                // default handling.
                if (inSlot.m_41619_()) {
                    if (!held.m_41619_()) m_142503_(slot.m_150656_(held, primary ? held.m_41613_() : 1));
                } else if (slot.m_8010_(player)) {
                    if (held.m_41619_()) {
                        int count = primary ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                        slot.m_150641_(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            m_142503_(taken);
                            slot.m_142406_(player, taken);
                        });
                    } else if (slot.m_5857_(held)) {
                        if (ItemStack.m_150942_(inSlot, held)) {
                            m_142503_(slot.m_150656_(held, primary ? held.m_41613_() : 1));
                        } else if (held.m_41613_() <= slot.m_5866_(held)) {
                            m_142503_(inSlot);
                            slot.m_269060_(held);
                        }
                    } else if (ItemStack.m_150942_(inSlot, held)) {
                        slot.m_150641_(inSlot.m_41613_(), held.m_41741_() - held.m_41613_(), player).ifPresent(taken -> {
                            held.m_41769_(taken.m_41613_());
                            slot.m_142406_(player, taken);
                        });
                    }
                }
                slot.m_6654_();
            }
        } else if (type == ClickType.SWAP) {
            if (slotId < 0) return;
            Slot slot = f_38839_.get(slotId);
            ItemStack fromInventory = inventory.m_8020_(button);
            ItemStack inSlot = slot.m_7993_();
            if (fromInventory.m_41619_() && inSlot.m_41619_()) return;
            if (fromInventory.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inventory.m_6836_(button, inSlot);
                    slot.m_6405_(inSlot.m_41613_());
                    slot.m_269060_(ItemStack.f_41583_);
                    slot.m_142406_(player, inSlot);
                }
            } else if (inSlot.m_41619_()) {
                if (slot.m_5857_(fromInventory)) {
                    int limit = slot.m_5866_(fromInventory);
                    if (fromInventory.m_41613_() > limit) slot.m_269060_(fromInventory.m_41620_(limit));
                    else {
                        inventory.m_6836_(button, ItemStack.f_41583_);
                        slot.m_269060_(fromInventory);
                    }
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(fromInventory)) {
                int limit = slot.m_5866_(fromInventory);
                if (fromInventory.m_41613_() > limit) {
                    slot.m_269060_(fromInventory.m_41620_(limit));
                    slot.m_142406_(player, inSlot);
                    // The game drops the slot's old stack only when add put none of it into the
                    // inventory. This stub also drops whatever is left after a partial add.
                    if (!inventory.m_36054_(inSlot) || !inSlot.m_41619_()) player.m_36176_(inSlot, true);
                } else {
                    inventory.m_6836_(button, inSlot);
                    slot.m_269060_(fromInventory);
                    slot.m_142406_(player, inSlot);
                }
            }
        } else if (type == ClickType.CLONE && player.m_7500_() && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) m_142503_(slot.m_7993_().m_255036_(slot.m_7993_().m_41741_()));
        } else if (type == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int count = button == 0 ? 1 : slot.m_7993_().m_41613_();
            player.m_36176_(slot.m_150647_(count, Integer.MAX_VALUE, player), true);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clicked = f_38839_.get(slotId);
            ItemStack held = carried;
            if (held.m_41619_() || clicked.m_6657_() && clicked.m_8010_(player)) return;
            int start = button == 0 ? 0 : f_38839_.size() - 1;
            int step = button == 0 ? 1 : -1;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = start; i >= 0 && i < f_38839_.size() && held.m_41613_() < held.m_41741_(); i += step) {
                    Slot slot = f_38839_.get(i);
                    if (slot.m_6657_() && m_38899_(slot, held, true) && slot.m_8010_(player) && m_5882_(held, slot)) {
                        ItemStack there = slot.m_7993_();
                        if (pass != 0 || there.m_41613_() != there.m_41741_()) {
                            ItemStack taken = slot.m_150647_(there.m_41613_(), held.m_41741_() - held.m_41613_(), player);
                            held.m_41769_(taken.m_41613_());
                        }
                    }
                }
            }
        }
    }

    /** canItemQuickReplace */
    public static boolean m_38899_(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.m_6657_();
        if (!empty && ItemStack.m_150942_(stack, slot.m_7993_()))
            return slot.m_7993_().m_41613_() + (stackSizeMatters ? 0 : stack.m_41613_()) <= stack.m_41741_();
        return empty;
    }

    /** moveItemStackTo: merges into matching stacks in the range, then into the first empty slot that takes it. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.m_41741_() > 1) {
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack there = slot.m_7993_();
                if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int total = there.m_41613_() + stack.m_41613_();
                    int max = Math.min(slot.m_6641_(), stack.m_41741_());
                    if (total <= max) {
                        stack.m_41764_(0);
                        there.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (there.m_41613_() < max) {
                        stack.m_41774_(max - there.m_41613_());
                        there.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_6641_())));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
