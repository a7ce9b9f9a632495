/*
 * Game tests drive a trade console's plugin workspace through a real menu held by a fake player
 * and exercise its crafting and furnace upgrades with simulated slot clicks. Each test starts from
 * console(), which builds the two-half console, opens the workspace and returns a Session pairing
 * player and menu. select() switches between tool 0, crafting, and tool 1, furnace; activeTool()
 * then checks which slot ranges are enabled. put() and install() feed items through the carried
 * stack, and count() tallies matches in the player's first 36 inventory indices. Menu slots are
 * fixed: 0 sale tray, 9-44 inventory, 45 crafting upgrade, 46 result, 47-55 grid, 56 furnace
 * upgrade, 58-60 furnace input, fuel and output.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.content.TerminalFurnace;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Prefixing is off, so every test names the bare template held in TEMPLATE.
 */
@GameTestHolder("valnerio_workspace")
@PrefixGameTestTemplate(false)
public final class TerminalWorkspaceGameTests {
    /**
     * All three tests share this structure; console() builds at relative position (2,1,2) inside
     * it.
     */
    private static final String TEMPLATE = "terminal_crafting_empty";

    private TerminalWorkspaceGameTests() {
    }

    @GameTest(template = TEMPLATE)
    public static void pluginWorkspaceCraftsAndProtectsOccupiedUpgrade(GameTestHelper helper) {
        Session session = console(helper);
        TradeMenu menu = session.menu();
        install(helper, session, 45, ModContent.CRAFTING_UPGRADE.get());
        select(helper, session, 0);
        activeTool(helper, menu, true);

        // Slots 47 to 55 are the nine grid cells, one ingredient each, so a single craft should
        // use up all of them.
        for (int slot = 47; slot < 56; slot++) {
            put(helper, session, slot, Items.f_42416_, 1);
        }
        assertStack(helper, menu.getCraftingResult().m_8020_(0), Items.f_41913_, 1,
                "Real crafting preview");
        // Both click kinds are tried because each is a separate way to remove the upgrade. The
        // check below requires the upgrade to stay installed, nothing carried and none in the
        // inventory.
        menu.m_150399_(45, 0, ClickType.PICKUP, session.player());
        menu.m_150399_(45, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(menu.hasCraftingUpgrade() && menu.m_142621_().m_41619_()
                        && count(session, ModContent.CRAFTING_UPGRADE.get()) == 0,
                "Plugin workspace removed a crafting upgrade with ingredients still present");

        menu.m_150399_(46, 0, ClickType.PICKUP, session.player());
        assertStack(helper, menu.m_142621_(), Items.f_41913_, 1,
                "Real result pickup in plugin workspace");
        helper.m_246336_(menu.getCraftingContainer().m_7983_() && menu.getCraftingResult().m_7983_(),
                "Taking the craft did not consume exactly the recipe or left a ghost result");
        // Slot 9 is the first inventory index, so the carried result lands there and count() must
        // find exactly one.
        menu.m_150399_(9, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(menu.m_142621_().m_41619_() && count(session, Items.f_41913_) == 1,
                "Plugin workspace could not put the crafted result into the real inventory");
        menu.m_150399_(45, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(!menu.hasCraftingUpgrade()
                        && count(session, ModContent.CRAFTING_UPGRADE.get()) == 1,
                "An empty crafting upgrade could not shift back to inventory");
        helper.m_246336_(menu.isPluginCenterOpen(),
                "Crafting or upgrade removal closed the plugin workspace");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void pluginToolSwitchKeepsSlotsExclusiveAndInventoryUsable(GameTestHelper helper) {
        Session session = console(helper);
        TradeMenu menu = session.menu();
        session.player().m_150109_().m_6836_(9, new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
        session.player().m_150109_().m_6836_(10, new ItemStack(ModContent.FURNACE_UPGRADE.get()));
        // The emptiness check below assumes that menu slots 9 and 10 show inventory indices 9 and
        // 10.
        menu.m_150399_(9, 0, ClickType.QUICK_MOVE, session.player());
        menu.m_150399_(10, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(menu.hasCraftingUpgrade() && menu.hasFurnaceUpgrade()
                        && session.player().m_150109_().m_8020_(9).m_41619_()
                        && session.player().m_150109_().m_8020_(10).m_41619_(),
                "Shift-clicking inventory upgrades did not install both real upgrades");

        select(helper, session, 0);
        activeTool(helper, menu, true);
        // The two grid items placed while crafting is active stay in grid index 0 across the
        // switch and are used later to test shift-moves.
        put(helper, session, 47, Items.f_41837_, 2);
        // Three items are carried onto furnace input 58 while crafting is active. The disabled
        // slot must return the stack unchanged and leave the furnace empty.
        menu.m_142503_(new ItemStack(Items.f_151050_, 3));
        menu.m_150399_(58, 0, ClickType.PICKUP, session.player());
        assertStack(helper, menu.m_142621_(), Items.f_151050_, 3,
                "Inactive furnace rejected input without loss");
        helper.m_246336_(menu.getFurnaceContainer().m_7983_(), "Inactive furnace accepted input");

        select(helper, session, 1);
        activeTool(helper, menu, false);
        menu.m_150399_(58, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(menu.m_142621_().m_41619_(), "Active furnace did not accept carried input");
        // With the furnace tool active the grid is disabled, so this shift-click must leave both
        // items in crafting container index 0.
        menu.m_150399_(47, 0, ClickType.QUICK_MOVE, session.player());
        assertStack(helper, menu.getCraftingContainer().m_8020_(0), Items.f_41837_, 2,
                "Inactive crafting grid allowed a shift move");
        menu.m_150399_(58, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(menu.getFurnaceContainer().m_7983_()
                        && count(session, Items.f_151050_) == 3,
                "Active furnace input did not shift back to the real inventory");

        select(helper, session, 0);
        activeTool(helper, menu, true);
        menu.m_150399_(47, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(menu.getCraftingContainer().m_7983_()
                        && count(session, Items.f_41837_) == 2,
                "Active crafting input did not shift back to the real inventory");

        // Sale slot 0 was shown as disabled by activeTool, so the carried three stay carried. They
        // are then dropped into inventory slot 11 for the shift test.
        menu.m_142503_(new ItemStack(Items.f_42415_, 3));
        menu.m_150399_(0, 0, ClickType.PICKUP, session.player());
        assertStack(helper, menu.m_142621_(), Items.f_42415_, 3,
                "Plugin workspace rejected sale-tray input");
        menu.m_150399_(11, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(menu.m_142621_().m_41619_(),
                "Inventory stopped accepting ordinary items in plugin workspace");
        // The shift-move must not reach the hidden sale tray: every sale stack stays empty and all
        // three items remain in the inventory.
        menu.m_150399_(11, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(menu.saleStacks().stream().allMatch(ItemStack::m_41619_)
                        && count(session, Items.f_42415_) == 3,
                "Shift-clicking an ordinary inventory item bypassed the hidden sale tray");
        helper.m_246336_(menu.hasCraftingUpgrade() && menu.hasFurnaceUpgrade()
                        && menu.isPluginCenterOpen(),
                "Tool switching disturbed upgrades or left the plugin workspace");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void pluginFurnaceProtectsContentsAndResidualFire(GameTestHelper helper) {
        Session session = console(helper);
        TradeMenu menu = session.menu();
        install(helper, session, 56,
                ModContent.FURNACE_UPGRADE.get());
        select(helper, session, 1);
        put(helper, session, 58, Items.f_151050_, 1);
        rejectFurnaceRemoval(helper, session, "Occupied cold input");

        put(helper, session, 59, Items.f_42413_, 1);
        TerminalFurnace furnace = menu.getFurnaceContainer();
        // The furnace container is ticked directly against the test level, and the test expects
        // one item to be finished within these 200 calls.
        for (int tick = 0; tick < 200; tick++) {
            furnace.tick(helper.m_177100_());
        }
        // Furnace container slots: 0 input, 1 fuel, 2 output.
        assertStack(helper, furnace.m_8020_(2), Items.f_42416_, 1,
                "Real furnace recipe did not complete in the plugin workspace");
        helper.m_246336_(furnace.m_8020_(0).m_41619_()
                        && furnace.m_8020_(1).m_41619_(),
                "Smelting did not consume exactly one raw iron and coal");

        rejectFurnaceRemoval(helper, session, "Occupied output");
        // Once the output is shifted out the furnace is empty, but litProgress must still be
        // positive. The test relies on one fuel lasting longer than one smelt.
        menu.m_150399_(60, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(furnace.m_7983_() && count(session, Items.f_42416_) == 1
                        && furnace.litProgress() > 0,
                "Furnace output did not shift to inventory while preserving residual fire");
        rejectFurnaceRemoval(helper, session, "Empty but still burning");

        // The loop stops as soon as litProgress reaches 0, or after 1601 ticks. A fire that never
        // ends therefore fails the canUninstall check instead of running forever.
        for (int tick = 0; tick < 1601 && furnace.litProgress() > 0; tick++) {
            furnace.tick(helper.m_177100_());
        }
        helper.m_246336_(furnace.canUninstall(),
                "Empty furnace did not become removable after fuel expired");
        menu.m_150399_(56, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(!menu.hasFurnaceUpgrade()
                        && count(session, ModContent.FURNACE_UPGRADE.get()) == 1,
                "Cooled empty furnace upgrade could not return to inventory");
        helper.m_246336_(menu.isPluginCenterOpen(),
                "Furnace operations closed the plugin workspace");
        helper.m_177412_();
    }

    /**
     * Tries both pickup and shift-click on upgrade slot 56. The upgrade must stay installed, the
     * cursor stay empty and no upgrade reach the inventory; phase labels the failure message.
     */
    private static void rejectFurnaceRemoval(GameTestHelper helper, Session session, String phase) {
        session.menu().m_150399_(56, 0, ClickType.PICKUP,
                session.player());
        session.menu().m_150399_(56, 0, ClickType.QUICK_MOVE,
                session.player());
        helper.m_246336_(session.menu().hasFurnaceUpgrade()
                        && session.menu().m_142621_().m_41619_()
                        && count(session, ModContent.FURNACE_UPGRADE.get()) == 0,
                phase + " allowed furnace-upgrade removal");
    }

    /**
     * Slots 46-55 must be enabled exactly when crafting is true and 58-60 exactly when it is
     * false. Sale slot 0 must always be off and inventory 9-44 always on. Slots 1-8, 45, 56 and 57
     * are not checked.
     */
    private static void activeTool(GameTestHelper helper, TradeMenu menu, boolean crafting) {
        for (int slot = 46; slot < 56; slot++) {
            helper.m_246336_(menu.m_38853_(slot).m_6659_() == crafting,
                    "Incorrect crafting-slot activation: " + slot);
        }
        for (int slot = 58; slot <= 60; slot++) {
            helper.m_246336_(menu.m_38853_(slot).m_6659_() != crafting,
                    "Incorrect furnace-slot activation: " + slot);
        }
        helper.m_246336_(!menu.m_38853_(0).m_6659_(),
                "Sale slot remained active in plugin workspace");
        for (int slot = 9; slot < 45; slot++) {
            helper.m_246336_(menu.m_38853_(slot).m_6659_(),
                    "Inventory slot disappeared in plugin workspace: " + slot);
        }
    }

    /**
     * The menu must accept button 10 + tool and keep the workspace open with that tool selected.
     * These tests use 0 for crafting and 1 for furnace.
     */
    private static void select(GameTestHelper helper, Session session, int tool) {
        // Tool selection buttons start at id 10.
        helper.m_246336_(session.menu().m_6366_(session.player(),
                        10 + tool),
                "Installed tool selection was rejected");
        helper.m_246336_(session.menu().isPluginCenterOpen()
                        && session.menu().selectedTool() == tool,
                "Tool selection closed the plugin workspace or chose the wrong tool");
    }

    /**
     * After placing a single upgrade item, the slot's own stack is read back to confirm exactly
     * one of that item sits there.
     */
    private static void install(GameTestHelper helper, Session session, int slot, Item item) {
        put(helper, session, slot, item, 1);
        assertStack(helper, session.menu().m_38853_(slot).m_7993_(), item, 1,
                "Installed upgrade slot");
    }

    /**
     * The cursor must be empty before the click, so nothing carried is overwritten, and empty
     * after it, so the slot took the whole stack.
     */
    private static void put(GameTestHelper helper, Session session, int slot, Item item, int count) {
        helper.m_246336_(session.menu().m_142621_().m_41619_(), "Fixture would overwrite a carried item");
        session.menu().m_142503_(new ItemStack(item, count));
        session.menu().m_150399_(slot, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(session.menu().m_142621_().m_41619_(),
                "Active slot rejected fixture input: " + slot);
    }

    /**
     * Places a support block under the lower half, then both console halves, and stands a fake
     * player one block off the console on the z axis. Finally builds a TradeMenu with container id
     * 1 bound to this position and a fresh nonce. Button 20 must open the workspace before the
     * session is returned.
     */
    private static Session console(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(),
                3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER),
                2);
        helper.m_177100_().m_7731_(pos.m_7494_(),
                state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "WorkspaceTest")) {
            @Override
            public boolean m_9232_() {
                return false;
            }
        };
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 1.5D);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos),
                TradeMenu.createNonce());
        // The menu is stored on the player before the validity check below runs against that
        // player.
        player.f_36096_ = menu;
        helper.m_246336_(menu.m_6875_(player), "Workspace fixture has no valid console");
        // Button 20 opens the plugin workspace.
        helper.m_246336_(menu.m_6366_(player, 20)
                        && menu.isPluginCenterOpen(),
                "Plugin workspace failed to open");
        return new Session(player, menu);
    }

    /**
     * Only inventory indices 0 to 35 are summed, so stacks carried on the cursor or held in slots
     * outside this range are not counted.
     */
    private static int count(Session session, Item item) {
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = session.player().m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * The actual stack is added to the message, so a failure shows what was found.
     */
    private static void assertStack(GameTestHelper helper, ItemStack stack, Item item,
                                     int count, String message) {
        helper.m_246336_(stack.m_150930_(item) && stack.m_41613_() == count, message + ": " + stack);
    }

    /**
     * Bundles the fake player with its open menu so helpers need only one argument.
     */
    private record Session(FakePlayer player, TradeMenu menu) {
    }
}
