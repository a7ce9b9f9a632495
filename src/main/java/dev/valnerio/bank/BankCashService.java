package dev.valnerio.bank;

import dev.valnerio.ledger.CreditLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Exchanges banknotes in a player's 36 main inventory slots for personal balance at face value.
 * An exchange is all or nothing: every check runs before anything moves.
 */
public final class BankCashService {
    /** 36 main slots of 64 notes; also the most notes one request may move. */
    private static final int MAIN_SLOTS = 36;
    private static final int STACK = 64;
    private static final int MAX_NOTES = MAIN_SLOTS * STACK;

    private BankCashService() {}

    /**
     * Withdraw puts count notes into the inventory and debits their face value; deposit takes
     * count notes out and credits it. Only the owner's personal wallet is touched, and a note is
     * known by its registered item alone, whatever NBT it carries.
     */
    public static BankStatus exchange(CreditLedger ledger, UUID owner, Inventory inventory,
                                      BankDenomination denomination, long count, boolean withdraw) {
        // count is capped at 2304, which bounds both the int cast and the product below. f_35978_
        // must be set and its m_20148_ must equal owner, so a request cannot move another player's
        // balance.
        if (ledger == null || owner == null || inventory == null || denomination == null
                || count < 1 || count > MAX_NOTES
                || inventory.f_35978_ == null || !owner.equals(inventory.f_35978_.m_20148_())) {
            return BankStatus.INVALID_REQUEST;
        }
        // The cast cannot truncate because count was checked to lie in 1..2304.
        int notes = (int) count;
        // At most 2304 notes of at most 1e9 each, so the total stays far inside a long.
        long total = denomination.cents() * notes;
        if (withdraw) {
            // Balance and room are checked before anything changes, so a refusal leaves both the
            // ledger and the inventory untouched.
            if (!ledger.canDebit(owner, total)) return BankStatus.INSUFFICIENT_BALANCE;
            if (room(inventory, denomination) < notes) return BankStatus.INVENTORY_FULL;
            // debit is checked again because it can still fail. Notes are created only after it
            // succeeds, and room() has already guaranteed they all fit.
            if (!ledger.debit(owner, total)) return BankStatus.INSUFFICIENT_BALANCE;
            give(inventory, denomination, notes);
        } else {
            // Every note is known to be present before the credit, so take() below can always
            // remove all of them.
            if (held(inventory, denomination) < notes) return BankStatus.INSUFFICIENT_CASH;
            if (!ledger.canCredit(owner, total)) return BankStatus.BALANCE_LIMIT;
            if (!ledger.credit(owner, total)) return BankStatus.BALANCE_LIMIT;
            take(inventory, denomination, notes);
        }
        return BankStatus.SUCCESS;
    }

    /**
     * Notes of each denomination in the main slots, indexed by ordinal. Stacks larger than 64 from
     * elsewhere are possible, so each count is capped at the 2304 the client accepts.
     */
    public static List<Integer> noteCounts(Inventory inventory) {
        // Sums are kept as longs because 36 oversized stacks could overflow an int.
        long[] counts = new long[BankDenomination.values().length];
        for (int slot = 0; slot < MAIN_SLOTS; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && stack.m_41720_() instanceof BanknoteItem note) {
                counts[note.denomination().ordinal()] += stack.m_41613_();
            }
        }
        List<Integer> result = new ArrayList<>();
        for (long count : counts) result.add((int) Math.min(count, MAX_NOTES));
        return result;
    }

    /**
     * A note matches by item alone and NBT is ignored, so held() and take() count tagged notes
     * too.
     */
    private static boolean isNote(ItemStack stack, BankDenomination denomination) {
        return !stack.m_41619_() && stack.m_41720_() instanceof BanknoteItem note
                && note.denomination() == denomination;
    }

    private static long held(Inventory inventory, BankDenomination denomination) {
        long held = 0;
        for (int slot = 0; slot < MAIN_SLOTS; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (isNote(stack, denomination)) held += stack.m_41613_();
        }
        return held;
    }

    /**
     * Free room for new notes: the rest of each untagged stack of the same note, plus a full stack
     * per empty slot. Tagged notes do not merge with new ones.
     */
    private static long room(Inventory inventory, BankDenomination denomination) {
        long room = 0;
        for (int slot = 0; slot < MAIN_SLOTS; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) room += STACK;
            else if (isNote(stack, denomination) && !stack.m_41782_()) room += Math.max(0, STACK - stack.m_41613_());
        }
        return room;
    }

    /** Tops up existing stacks first, then fills empty slots in order. */
    private static void give(Inventory inventory, BankDenomination denomination, int count) {
        int left = count;
        for (int slot = 0; slot < MAIN_SLOTS && left > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // This must skip exactly the stacks room() skips. room() was checked before the debit,
            // and if the two disagreed some paid-for notes would find no slot.
            if (isNote(stack, denomination) && !stack.m_41782_() && stack.m_41613_() < STACK) {
                int added = Math.min(left, STACK - stack.m_41613_());
                stack.m_41769_(added);
                left -= added;
            }
        }
        for (int slot = 0; slot < MAIN_SLOTS && left > 0; slot++) {
            if (inventory.m_8020_(slot).m_41619_()) {
                int added = Math.min(left, STACK);
                inventory.m_6836_(slot, new ItemStack(BankContent.note(denomination), added));
                left -= added;
            }
        }
    }

    private static void take(Inventory inventory, BankDenomination denomination, int count) {
        int left = count;
        for (int slot = 0; slot < MAIN_SLOTS && left > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (isNote(stack, denomination)) {
                // Notes are taken in slot order from any matching stack, tagged or oversized.
                int taken = Math.min(left, stack.m_41613_());
                stack.m_41774_(taken);
                // An emptied stack is replaced so the slot reads as empty everywhere.
                if (stack.m_41619_()) inventory.m_6836_(slot, ItemStack.f_41583_);
                left -= taken;
            }
        }
    }
}
