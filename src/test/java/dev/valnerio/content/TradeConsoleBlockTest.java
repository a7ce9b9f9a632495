/*
 * Checks that the two-block trade console places as a lower and upper half only with room above,
 * breaks as a whole from either half, and drops its upgrades and furnace contents every time.
 * Whether the console item drops depends on the breaking tool and on survival mode, and the
 * upgrade stacks drop in both game modes. Each break is followed by pickUpDrops, which removes the
 * dropped entities so the next round counts only its own drops. The finally block puts the game
 * mode back and clears the block above POS in case a failed assertion left it behind.
 */
package dev.valnerio.content;

import static dev.valnerio.content.ConsoleRig.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.registry.ModContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;

/** J2: the two-block console is placed and broken with survival tool rules, its loot table and its contents. */
class TradeConsoleBlockTest {
    /**
     * A coordinate not shared with the other console tests.
     */
    private static final BlockPos POS = new BlockPos(-200, 64, -200);

    @Test
    void placedConsoleBreaksWholeAndDropsItselfUpgradesAndFurnace() {
        ConsoleRig rig = ConsoleRig.remote("ConsoleBea", POS);
        try {
            ServerLevel level = rig.player.m_284548_();
            // Two console items so the test can show that placing uses up exactly one.
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get(), 2));
            assertTrue(rig.place(POS));
            assertEquals(DoubleBlockHalf.LOWER, level.m_8055_(POS).m_61143_(TradeConsoleBlock.HALF));
            assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(POS.m_7494_()).m_61143_(TradeConsoleBlock.HALF));
            assertEquals(1, rig.player.m_21205_().m_41613_());

            TradeConsoleBlockEntity console = (TradeConsoleBlockEntity) level.m_7702_(POS);
            // Two upgrade slots and two furnace slots are filled so every kind of content must
            // come out on breaking.
            console.upgradeContainer().m_6836_(1, new ItemStack(ModContent.FURNACE_UPGRADE.get()));
            console.upgradeContainer().m_6836_(3, new ItemStack(ModContent.BATCH_SELLING_UPGRADE.get()));
            console.furnace().m_6836_(TerminalFurnace.INPUT, new ItemStack(Items.f_151050_, 5));
            console.furnace().m_6836_(TerminalFurnace.FUEL, new ItemStack(Items.f_42413_, 2));

            // hold selects hotbar slot 1, so the breaking tool becomes the main-hand item.
            rig.hold(1, new ItemStack(Items.f_42390_));
            // Breaking the upper half alone must remove the lower half too.
            assertTrue(rig.breakBlock(POS.m_7494_()));
            assertTrue(level.m_8055_(POS).m_60795_() && level.m_8055_(POS.m_7494_()).m_60795_());
            List<ItemStack> drops = rig.pickUpDrops();
            assertEquals(1, count(drops, ModContent.TRADE_CONSOLE_ITEM.get()));
            assertEquals(1, count(drops, ModContent.FURNACE_UPGRADE.get()));
            assertEquals(1, count(drops, ModContent.BATCH_SELLING_UPGRADE.get()));
            assertEquals(5, count(drops, Items.f_151050_));
            assertEquals(2, count(drops, Items.f_42413_));
            // 1 console + 1 + 1 upgrades + 5 input + 2 fuel = 10 items, so nothing else dropped.
            assertEquals(10, drops.stream().mapToInt(ItemStack::m_41613_).sum());
        } finally {
            rig.leave();
        }
    }

    @Test
    void placementNeedsRoomAndOnlyDiamondPickaxesOrBetterDropTheConsole() {
        ConsoleRig rig = ConsoleRig.remote("ConsoleBea", POS);
        ServerLevel level = rig.player.m_284548_();
        try {
            // No room above: nothing placed, nothing used up.
            level.m_46597_(POS.m_7494_(), Blocks.f_50652_.m_49966_());
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            assertFalse(rig.place(POS));
            assertTrue(level.m_8055_(POS).m_60795_());
            // The failed placement consumed nothing.
            assertEquals(1, rig.player.m_21205_().m_41613_());
            // Clears the blocker so the next placements have room.
            level.m_46597_(POS.m_7494_(), Blocks.f_50016_.m_49966_());

            // Breaking either half: the console drops only for a diamond pickaxe or better.
            Object[][] cases = {{Items.f_42385_, POS.m_7494_(), 0}, {Items.f_42390_, POS, 1}};
            for (Object[] breaking : cases) {
                rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
                // The console is placed again each round, since the previous break removed it.
                assertTrue(rig.place(POS));
                ((TradeConsoleBlockEntity) level.m_7702_(POS)).upgradeContainer()
                        .m_6836_(0, new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
                rig.hold(1, new ItemStack((Item) breaking[0]));
                assertTrue(rig.breakBlock((BlockPos) breaking[1]));
                assertTrue(level.m_8055_(POS).m_60795_() && level.m_8055_(POS.m_7494_()).m_60795_());
                List<ItemStack> drops = rig.pickUpDrops();
                // The tool's name labels any failing assertion for this round.
                String tool = breaking[0].toString();
                assertEquals((int) breaking[2], count(drops, ModContent.TRADE_CONSOLE_ITEM.get()), tool);
                assertEquals(1, count(drops, ModContent.CRAFTING_UPGRADE.get()), tool);
            }

            // Creative: no console, the upgrades still come out.
            rig.player.f_8941_.m_143473_(GameType.CREATIVE);
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            assertTrue(rig.place(POS));
            ((TradeConsoleBlockEntity) level.m_7702_(POS)).upgradeContainer()
                    .m_6836_(2, new ItemStack(ModContent.PIPE_UPGRADE.get()));
            rig.hold(1, new ItemStack(Items.f_42390_));
            assertTrue(rig.breakBlock(POS.m_7494_()));
            List<ItemStack> drops = rig.pickUpDrops();
            assertEquals(0, count(drops, ModContent.TRADE_CONSOLE_ITEM.get()));
            assertEquals(1, count(drops, ModContent.PIPE_UPGRADE.get()));
        } finally {
            rig.player.f_8941_.m_143473_(GameType.SURVIVAL);
            // Clears the block above POS even when the test stopped before doing it.
            level.m_46597_(POS.m_7494_(), Blocks.f_50016_.m_49966_());
            rig.leave();
        }
    }
}
