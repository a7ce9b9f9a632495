/*
 * Checks the Furnace Upgrade's smelting, both on a placed console ticking with its menu closed and
 * on a carried link whose furnace is read back from the item's tag. loadFurnace installs the
 * upgrade, selects the furnace tool and moves one input and one fuel into their menu slots, and
 * each scenario then waits 200 ticks for one smelt. The second test drives a standalone
 * TerminalFurnace directly, checking when fuel is taken and how cook progress resets.
 */
package dev.valnerio.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J18: the Furnace Upgrade smelts on the console's tick with the menu closed, and in a carried link's NBT. */
class TerminalFurnaceTest {
    /**
     * A coordinate no other console test in this package uses.
     */
    private static final BlockPos POS = new BlockPos(-210, 64, -200);

    @Test
    void furnaceSmeltsOnTheConsoleAndOnACarriedLinkWithTheMenuClosed() {
        ConsoleRig rig = ConsoleRig.remote("FurnaceBea", POS);
        try {
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            rig.place(POS);
            rig.hold(1, new ItemStack(ModContent.FURNACE_UPGRADE.get()));
            rig.hold(2, new ItemStack(Items.f_151050_));
            rig.hold(3, new ItemStack(Items.f_42413_));
            // The menu returned by open is the one loadFurnace checks for the installed upgrade.
            loadFurnace(rig, rig.open());
            rig.closeMenu();
            // 200 ticks is one full cook, since cookProgress times 200 gives ticks cooked in the
            // second test.
            ConsoleRig.tick(200);
            TerminalFurnace furnace = ((TradeConsoleBlockEntity) rig.player.m_284548_().m_7702_(POS)).furnace();
            // Exactly one result from the single input moved in by spread.
            assertEquals(1, furnace.m_8020_(TerminalFurnace.RESULT).m_41613_());
            assertTrue(furnace.m_8020_(TerminalFurnace.RESULT).m_150930_(Items.f_42416_));

            rig.hold(0, new ItemStack(ModContent.TRADE_LINK.get()));
            rig.hold(1, new ItemStack(ModContent.FURNACE_UPGRADE.get()));
            rig.hold(2, new ItemStack(Items.f_151050_));
            rig.hold(3, new ItemStack(Items.f_42413_));
            rig.select(0);
            // Using the link held in slot 0 opens its menu without any console, and rig.menu()
            // then returns it.
            rig.player.f_8941_.m_6261_(rig.player, rig.player.m_284548_(), rig.player.m_21205_(), InteractionHand.MAIN_HAND);
            loadFurnace(rig, rig.menu());
            rig.closeMenu();
            ConsoleRig.tick(200);
            // A fresh furnace with a no-op callback reads the state stored on the link item in
            // slot 0.
            TerminalFurnace carried = new TerminalFurnace(() -> { });
            carried.load(rig.player.m_150109_().m_8020_(0).m_41783_());
            assertTrue(carried.m_8020_(TerminalFurnace.RESULT).m_150930_(Items.f_42416_));
            // The input was used up, so the smelt ran while carried with the menu closed.
            assertTrue(carried.m_8020_(TerminalFurnace.INPUT).m_41619_());
        } finally {
            rig.leave();
        }
    }

    /** Installs the furnace upgrade from inventory slot 1, picks the furnace tool, puts slot 2 in as input and 3 as fuel. */
    private static void loadFurnace(ConsoleRig rig, TradeMenu menu) {
        // install shift-clicks inventory slot 1 (menu slot 37) into the plugin centre, then button
        // 21 closes it.
        rig.install(1);
        // Tool 1 is the furnace; for this server-only player it is menu button 11.
        rig.tool(1);
        // spread picks up the whole stack, drops one into the input slot with a right click and
        // puts the rest back.
        rig.spread(2, TradeMenu.FURNACE_INPUT_SLOT);
        rig.spread(3, TradeMenu.FURNACE_FUEL_SLOT);
        assertTrue(menu.hasFurnaceUpgrade());
    }

    @Test
    void fuelBurnsOnlyForASmeltThatCanFinishAndAnotherInputRestartsIt() {
        ServerLevel level = TestGame.server().m_129783_();
        // A furnace on its own, with no console or menu; the level is only passed to tick.
        TerminalFurnace furnace = new TerminalFurnace(() -> { });
        furnace.m_6836_(TerminalFurnace.FUEL, new ItemStack(Items.f_42413_, 2));

        // No recipe for the input: no fuel is taken.
        furnace.m_6836_(TerminalFurnace.INPUT, new ItemStack(Items.f_42594_));
        // No recipe for this input, so the two fuel items stay.
        furnace.tick(level);
        assertEquals(2, furnace.m_8020_(TerminalFurnace.FUEL).m_41613_());

        // A result slot holding something else: nothing can come out, so no fuel either.
        furnace.m_6836_(TerminalFurnace.INPUT, new ItemStack(Items.f_151050_, 2));
        furnace.m_6836_(TerminalFurnace.RESULT, new ItemStack(Items.f_42413_));
        furnace.tick(level);
        assertEquals(2, furnace.m_8020_(TerminalFurnace.FUEL).m_41613_());
        // A blocked result slot also keeps progress at zero.
        assertFalse(furnace.cookProgress() > 0);

        // Room for the result: one coal burns and cooking starts; a different input starts over.
        furnace.m_6836_(TerminalFurnace.RESULT, ItemStack.f_41583_);
        for (int tick = 0; tick < 50; tick++) furnace.tick(level);
        assertEquals(1, furnace.m_8020_(TerminalFurnace.FUEL).m_41613_());
        // 50 of 200 ticks gives 0.25, which rounds back to 50, and one of the two fuel items is
        // gone.
        assertEquals(50, Math.round(furnace.cookProgress() * 200));
        furnace.m_6836_(TerminalFurnace.INPUT, new ItemStack(Items.f_42594_));
        // Swapping in another input drops progress straight to zero, with no tick in between.
        assertEquals(0, Math.round(furnace.cookProgress() * 200));
        furnace.m_6836_(TerminalFurnace.INPUT, new ItemStack(Items.f_151050_));
        // 200 ticks on the smeltable input yields its result.
        for (int tick = 0; tick < 200; tick++) furnace.tick(level);
        assertTrue(furnace.m_8020_(TerminalFurnace.RESULT).m_150930_(Items.f_42416_));
        // After this smelt, canUninstall is expected to report false.
        assertFalse(furnace.canUninstall());
    }
}
