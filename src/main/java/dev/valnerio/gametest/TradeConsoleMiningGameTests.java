/*
 * Game tests check the trade console's two-block form for hardness, blast resistance, mining tags,
 * break speed and drops. placeConsole() builds the lower and upper halves at relative position
 * (2,1,2). player() adds a grounded fake player in the chosen game mode beside the console on a
 * support block. checkDestruction() breaks one half, requires both halves to be gone and counts
 * console items dropped nearby. Each test loops over both halves, since breaking either one must
 * remove the pair.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.registry.ModContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("valnerio_console")
@PrefixGameTestTemplate(false)
public final class TradeConsoleMiningGameTests {
    private TradeConsoleMiningGameTests() {
    }

    @GameTest(templateNamespace = "valnerio_console",
            template = "terminal_crafting_empty")
    public static void registeredMiningPropertiesAndDiamondSpeed(GameTestHelper helper) {
        BlockPos lowerPos = placeConsole(helper);
        FakePlayer player = player(helper, lowerPos, GameType.SURVIVAL);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
            BlockPos pos = half == DoubleBlockHalf.LOWER ? lowerPos : lowerPos.m_7494_();
            BlockState state = helper.m_177100_().m_8055_(pos);
            helper.m_246336_(Math.abs(state.m_60800_(helper.m_177100_(), pos) - 64F / 1.5F)
                            < 0.0001F, half + " console hardness changed");
            helper.m_246336_(state.m_60734_().m_7325_() == 20F,
                    half + " console explosion resistance must be 20");
            helper.m_246336_(state.m_60834_(), half + " allows tool-free harvesting");
            helper.m_246336_(state.m_204336_(BlockTags.f_144282_)
                            && state.m_204336_(BlockTags.f_144284_),
                    half + " console is missing its diamond-pickaxe mining tags");

            // Break progress is a per-tick fraction, so its reciprocal is the tick count. Under
            // the vanilla formula a correct pickaxe of speed 8 gives 8 / (64/1.5) / 30 = 0.00625
            // per tick, which is 160 ticks.
            float ticks = 1F / state.m_60625_(player, helper.m_177100_(), pos);
            helper.m_246336_(Math.abs(ticks - 160F) < 0.01F,
                    half + " plain grounded diamond pickaxe takes " + ticks + " ticks instead of 160");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "valnerio_console",
            template = "terminal_crafting_empty")
    public static void survivalHarvestsEachHalfOnlyWithDiamondOrNetheritePickaxe(GameTestHelper helper) {
        // Only the third and fourth tools count as correct here; the first is compared to no tool
        // at all, the iron pickaxe falls below the required tier and the axe is the wrong tool.
        Item[] tools = {
                Items.f_41852_,
                Items.f_42385_,
                Items.f_42390_,
                Items.f_42395_,
                Items.f_42391_
        };
        for (Item tool : tools) {
            // expectedDrops also serves as the expected harvest decision in checkDestruction: 1
            // means the tool must count as correct.
            int expectedDrops = tool == Items.f_42390_ || tool == Items.f_42395_
                    ? 1 : 0;
            for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
                checkDestruction(helper, tool, half, GameType.SURVIVAL, expectedDrops);
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "valnerio_console",
            template = "terminal_crafting_empty")
    public static void creativeDestructionOfEitherHalfDropsNoConsole(GameTestHelper helper) {
        // The pickaxe held here is one that drops the console in survival, so any drop in this
        // test would have to come from creative mode.
        for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
            checkDestruction(helper, Items.f_42390_, half, GameType.CREATIVE, 0);
        }
        helper.m_177412_();
    }

    private static void checkDestruction(GameTestHelper helper, Item tool, DoubleBlockHalf half,
                                         GameType mode, int expectedDrops) {
        BlockPos lowerPos = placeConsole(helper);
        FakePlayer player = player(helper, lowerPos, mode);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(tool));
        BlockPos target = half == DoubleBlockHalf.LOWER ? lowerPos : lowerPos.m_7494_();
        String label = mode + " " + tool + " " + half;
        // Only survival is asked for a harvest decision; creative is checked just for removal and
        // drops.
        if (mode == GameType.SURVIVAL) {
            helper.m_246336_(player.m_36298_(helper.m_177100_().m_8055_(target))
                            == (expectedDrops == 1), label + " has an incorrect harvest-tool decision");
        }
        helper.m_246336_(player.f_8941_.m_9280_(target), label + " could not destroy the console");
        helper.m_246336_(helper.m_177100_().m_8055_(lowerPos).m_60795_()
                        && helper.m_177100_().m_8055_(lowerPos.m_7494_()).m_60795_(),
                label + " left a console half behind");
        // The search box is the lower block stretched up one to cover the upper half, then grown
        // by one in every direction. This way drops from either half are found.
        List<ItemEntity> drops = helper.m_177100_().m_45976_(
                ItemEntity.class, new AABB(lowerPos).m_82363_(0, 1, 0).m_82400_(1));
        int consoles = drops.stream().map(ItemEntity::m_32055_)
                .filter(stack -> stack.m_150930_(ModContent.TRADE_CONSOLE.get().m_5456_()))
                .mapToInt(ItemStack::m_41613_).sum();
        helper.m_246336_(consoles == expectedDrops,
                label + " dropped " + consoles + " consoles; expected " + expectedDrops);
        // Drops are discarded because the next call rebuilds the console in the same place and
        // must count only its own drops.
        drops.forEach(Entity::m_146870_);
    }

    private static BlockPos placeConsole(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
        BlockState console = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER),
                2);
        helper.m_177100_().m_7731_(pos.m_7494_(),
                console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        return pos;
    }

    private static FakePlayer player(GameTestHelper helper, BlockPos consolePos, GameType mode) {
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "ConsoleMining"));
        // The player stands on a block at this offset from the console, and a support block is
        // placed under its feet.
        BlockPos feet = consolePos.m_122019_();
        helper.m_177100_().m_7731_(feet.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        player.m_6034_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
        player.m_143403_(mode);
        // The player is marked as on the ground, which the 160-tick break time in the first test
        // relies on.
        player.m_6853_(true);
        return player;
    }
}
