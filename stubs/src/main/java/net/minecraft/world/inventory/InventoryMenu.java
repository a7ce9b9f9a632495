// Stand-in of net.minecraft.world.inventory.InventoryMenu for the mod's build and run; not the game's code.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * The player's own menu (container id 0): 0 craft result, 1-4 the 2x2 grid, 5-8 armor (head to feet),
 * 9-35 main inventory, 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        m_38897_(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++)
            for (int column = 0; column < 2; column++)
                m_38897_(new Slot(craftSlots, column + row * 2, 98 + column * 18, 18 + row * 18));
        // Armor slots here only cap stacks at one; the game's armor slots also refuse items not
        // worn in that slot and hold items cursed with binding.
        for (int armor = 0; armor < 4; armor++) m_38897_(new Slot(inventory, 39 - armor, 8, 8 + armor * 18) {
            @Override public int m_6641_() { return 1; }
        });
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, column, 8 + column * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override public boolean m_6875_(Player player) { return true; }

    @Override public void m_6199_(Container container) {
        if (!(owner instanceof ServerPlayer player)) return;
        Level level = player.m_9236_();
        ItemStack result = ItemStack.f_41583_;
        Optional<CraftingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, craftSlots, level);
        if (recipe.isPresent() && resultSlots.m_40135_(level, player, recipe.get()))
            result = recipe.get().m_5874_(craftSlots, level.m_9598_());
        resultSlots.m_6836_(0, result);
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        resultSlots.m_6211_();
        // The game returns the grid's items to the player only on the server side; this stub does
        // it on either side.
        m_150411_(player, craftSlots);
    }

    /** Shift-click: result and grid to the inventory, main to hotbar and back, offhand to the inventory. */
    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack moving = slot.m_7993_();
        ItemStack original = moving.m_41777_();
        boolean moved;
        // Unlike the game, shift-click here never fills an empty armor slot or the offhand with an
        // item worn there.
        if (index == 0) {
            moving.m_41720_().m_7836_(moving, player.m_9236_(), player);
            moved = m_38903_(moving, 9, 45, true);
            if (moved) slot.m_40234_(moving, original);
        } else if (index < 9 || index == 45) moved = m_38903_(moving, 9, 45, false);
        else if (index < 36) moved = m_38903_(moving, 36, 45, false);
        else moved = m_38903_(moving, 9, 36, false);
        if (!moved) return ItemStack.f_41583_;
        if (moving.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        if (moving.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, moving);
        if (index == 0) player.m_36176_(moving, false);
        return original;
    }
}
