/*
 * Game tests for the batch selling upgrade of the trade menu. Each test builds its own trade
 * console (or, in one case, a portable link held by a player) through console or player, opens a
 * TradeMenu for a fake player, drives it with slot clicks, then checks the result against a
 * failure message. install brings the upgrade in from inventory index 9 with a shift-click on menu
 * slot 9, bracketed by the ids 20 and 21. count totals a player's main inventory so that item
 * amounts can be compared after closing, installing or removing. The tests share no state.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.content.TerminalUpgradeStorage;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Forge registers every method here under this namespace, and the false flag keeps the class name
 * from being put in front of the template name.
 */
@GameTestHolder("valnerio_batch_upgrade")
@PrefixGameTestTemplate(false)
public final class BatchSellingUpgradeGameTests {
    /**
     * Every test runs in this one structure and then places the blocks it needs itself.
     */
    private static final String TEMPLATE = "terminal_crafting_empty";

    /**
     * Only static test methods and helpers, so nothing should create an instance.
     */
    private BatchSellingUpgradeGameTests() {
    }

    @GameTest(template = TEMPLATE)
    public static void unupgradedTrayRejectsHiddenCellsAndShiftOverflow(GameTestHelper helper) {
        // Without the upgrade, only cell 0 is visible, yet the snapshot list still has all nine
        // entries, so callers can index the cells by position whether the upgrade is there or not.
        Session session = console(helper);
        TradeMenu menu = session.menu();
        helper.m_246336_(menu.saleSlotCount() == 1 && menu.saleStacks().size() == 9,
                "Unupgraded tray must expose one cell and retain a stable nine-cell snapshot");
        // Cells 1 to 8 are tried one at a time with a fresh carried stack, so one refused cell
        // cannot hide another that accepts it.
        for (int slot = 1; slot < 9; ++slot) {
            menu.m_142503_(new ItemStack(Items.f_42415_));
            menu.m_150399_(slot, 0, ClickType.PICKUP, session.player());
            helper.m_246336_(!menu.m_38853_(slot).m_6659_() && menu.m_38853_(slot).m_7993_().m_41619_()
                    && menu.m_142621_().m_150930_(Items.f_42415_),
                    "Hidden sale cell accepted an item");
        }
        // The carried stack is cleared so that the shift-click below starts from an empty cursor.
        menu.m_142503_(ItemStack.f_41583_);
        // Cell 0 is filled with 64 of a different item, so the 16 items shift-clicked next have
        // nowhere valid to go and must all stay in the player's inventory.
        menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42594_, 64));
        session.player().m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 16));
        menu.m_150399_(9, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(count(session.player(), Items.f_42415_) == 16,
                "Shift-click routed overflow into unavailable batch cells");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void installedTrayMergesStacksAndReturnsEveryCellOnClose(GameTestHelper helper) {
        Session session = console(helper);
        TradeMenu menu = session.menu();
        install(helper, session);
        for (int slot = 0; slot < 9; ++slot) {
            helper.m_246336_(menu.m_38853_(slot).m_6659_(), "Installed cell is inactive");
        }
        // 60 plus the 12 shift-clicked below is 72: the expected result is 4 topping cell 0 up to
        // 64 and the other 8 going into cell 1, which proves that merging comes before empty
        // cells.
        menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42594_, 60));
        session.player().m_150109_().m_6836_(9, new ItemStack(Items.f_42594_, 12));
        menu.m_150399_(9, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(menu.m_38853_(0).m_7993_().m_41613_() == 64
                        && menu.m_38853_(1).m_7993_().m_41613_() == 8 && count(session.player(), Items.f_42594_) == 0,
                "Shift-click did not merge a partial stack before filling an empty cell");
        // Each cell from 2 to 8 gets as many items as its index, so 2+3+…+8 = 35 must come back on
        // close.
        for (int slot = 2; slot < 9; ++slot) {
            menu.m_38853_(slot).m_5852_(new ItemStack(Items.f_42415_, slot));
        }
        menu.m_6877_(session.player());
        // After closing, the player must hold 64+8 = 72 and 35 items, and every cell must be
        // empty. This catches both loss and duplication.
        helper.m_246336_(menu.saleStacks().stream().allMatch(ItemStack::m_41619_)
                        && count(session.player(), Items.f_42594_) == 72
                        && count(session.player(), Items.f_42415_) == 35,
                "Closing lost or duplicated a batch sale item");
        helper.m_246336_(menu.hasBatchSellingUpgrade(), "Closing removed the device-owned upgrade");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void occupiedTrayBlocksRemovalUntilAllItemsAreReturned(GameTestHelper helper) {
        Session session = console(helper);
        TradeMenu menu = session.menu();
        install(helper, session);
        // Only the last cell is filled, to show that one item anywhere in the tray is enough to
        // block removal.
        menu.m_38853_(8).m_5852_(new ItemStack(Items.f_42415_, 3));
        // Id 20 is passed before any click on slot 61, and id 21 before clicking sale cells again.
        // The test depends on this switching order.
        menu.m_6366_(session.player(), 20);
        // Three click types are tried so that none of them gives a way around the occupancy check.
        // Each one must leave the upgrade in place and the cursor empty.
        for (ClickType click : List.of(ClickType.PICKUP, ClickType.QUICK_MOVE, ClickType.THROW)) {
            menu.m_150399_(61, 0, click, session.player());
            helper.m_246336_(menu.hasBatchSellingUpgrade() && menu.m_142621_().m_41619_(),
                    "Occupied tray allowed the capacity upgrade to be removed");
        }
        // The 3 items are first moved back out of cell 8, which empties the tray so that the later
        // removal of the upgrade should succeed.
        menu.m_6366_(session.player(), 21);
        menu.m_150399_(8, 0, ClickType.QUICK_MOVE, session.player());
        menu.m_6366_(session.player(), 20);
        menu.m_150399_(61, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(!menu.hasBatchSellingUpgrade()
                        && count(session.player(), Items.f_42415_) == 3
                        && count(session.player(), ModContent.BATCH_SELLING_UPGRADE.get()) == 1,
                "Empty tray could not release its upgrade safely");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void traySnapshotsAndRollbackPreserveSparsePositionsWithoutAliasing(GameTestHelper helper) {
        Session session = console(helper);
        TradeMenu menu = session.menu();
        install(helper, session);
        menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42594_, 12));
        menu.m_38853_(8).m_5852_(new ItemStack(Items.f_42415_, 3));
        // The snapshot taken here is changed on purpose. The live cell must keep 12, which shows
        // that the snapshot holds separate stacks.
        List<ItemStack> snapshot = menu.saleStacks();
        snapshot.get(0).m_41764_(1);
        helper.m_246336_(menu.m_38853_(0).m_7993_().m_41613_() == 12, "Quote snapshot mutates the live tray");
        // The removed list keeps the sparse layout: entries 0 and 8 are filled and 1 to 7 are
        // empty.
        List<ItemStack> removed = menu.removeSaleStacks();
        helper.m_246336_(menu.saleStacks().stream().allMatch(ItemStack::m_41619_),
                "Batch removal left live items");
        menu.restoreSaleStacks(removed);
        // The list is changed after the restore. Live cell 8 must still read 3 and cell 1 must
        // stay empty, which shows that the restore copies by index and keeps no reference to the
        // list's stacks.
        removed.get(8).m_41764_(1);
        helper.m_246336_(menu.m_38853_(0).m_7993_().m_41613_() == 12
                        && menu.m_38853_(8).m_7993_().m_41613_() == 3
                        && menu.m_38853_(1).m_7993_().m_41619_(),
                "Rollback aliased or rearranged a sparse batch");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void installedUpgradePersistsOnConsoleButSaleContentsRemainSessionLocal(GameTestHelper helper) {
        Session session = console(helper);
        install(helper, session);
        session.menu().m_38853_(8).m_5852_(new ItemStack(Items.f_42415_, 2));
        // The block entity is saved and loaded into a new instance at the same position and state,
        // so the check below reads only what the saved tag carries.
        TradeConsoleBlockEntity device = (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(session.pos());
        CompoundTag saved = device.m_187482_();
        TradeConsoleBlockEntity restored = new TradeConsoleBlockEntity(session.pos(), device.m_58900_());
        restored.m_142466_(saved);
        // Upgrade index 3 is where the batch selling upgrade is expected to be stored on the
        // console.
        helper.m_246336_(restored.upgradeContainer().m_8020_(3).m_150930_(ModContent.BATCH_SELLING_UPGRADE.get()),
                "Console save did not persist the new upgrade");
        // A second fake player with its own random profile opens the same console while the first
        // session still holds 2 items in cell 8. It must see the upgrade but not those items.
        FakePlayer other = player(helper, session.pos());
        TradeMenu second = new TradeMenu(2, other.m_150109_(), TradeAccess.forConsole(session.pos()),
                TradeMenu.createNonce());
        other.f_36096_ = second;
        helper.m_246336_(second.hasBatchSellingUpgrade()
                        && second.saleStacks().stream().allMatch(ItemStack::m_41619_),
                "A second viewer lost the shared upgrade or received another player's sale contents");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void portableUpgradeSurvivesReopenWithoutAffectingAnotherDevice(GameTestHelper helper) {
        FakePlayer player = player(helper, helper.m_177449_(new BlockPos(2, 1, 2)));
        ItemStack link = new ItemStack(ModContent.TRADE_LINK.get());
        ItemStack otherLink = new ItemStack(ModContent.TRADE_LINK.get());
        // The link in inventory index 0 is the one addressed by TradeAccess.forLink(MAIN_HAND, 0).
        // The second link in index 1 is the control for the leak check.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, link);
        player.m_150109_().m_6836_(1, otherLink);
        TradeAccess access = TradeAccess.forLink(InteractionHand.MAIN_HAND, 0);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), access, TradeMenu.createNonce());
        player.f_36096_ = menu;
        install(helper, new Session(player, menu, player.m_20183_()));
        menu.m_38853_(7).m_5852_(new ItemStack(Items.f_42415_, 2));
        menu.m_6877_(player);
        // Reopening with the same access but a new nonce and id must find the upgrade stored on
        // the link, while the 2 items from cell 7 are already back in the inventory.
        TradeMenu reopened = new TradeMenu(2, player.m_150109_(), access, TradeMenu.createNonce());
        player.f_36096_ = reopened;
        helper.m_246336_(reopened.hasBatchSellingUpgrade()
                        && reopened.saleStacks().stream().allMatch(ItemStack::m_41619_)
                        && count(player, Items.f_42415_) == 2,
                "Portable upgrade or returned items were lost on reopen");
        // The second link's tag is read under the upgrade key and must give an empty stack, so the
        // upgrade was written only to the link that was opened.
        helper.m_246336_(TerminalUpgradeStorage.read(otherLink.m_41783_(),
                "valnerio_batch_selling_upgrade", ModContent.BATCH_SELLING_UPGRADE.get()).m_41619_(),
                "Upgrade leaked to another portable device");
        helper.m_177412_();
    }

    private static void install(GameTestHelper helper, Session session) {
        // Ids 20 and 21 surround the shift-click, and callers rely on the menu being back in its
        // 21 state afterwards.
        session.menu().m_6366_(session.player(), 20);
        session.player().m_150109_().m_6836_(9, new ItemStack(ModContent.BATCH_SELLING_UPGRADE.get()));
        // The shift-click on menu slot 9 acts on inventory index 9, as the empty-slot check below
        // confirms.
        session.menu().m_150399_(9, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(session.menu().hasBatchSellingUpgrade()
                        && session.player().m_150109_().m_8020_(9).m_41619_(),
                "Shift-click did not install the batch selling upgrade");
        session.menu().m_6366_(session.player(), 21);
    }

    private static Session console(GameTestHelper helper) {
        // Relative position (2,1,2) is turned into an absolute one. A block is set beneath it, and
        // the console's lower and upper halves are set at that position and the one above.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos,
                state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(),
                state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        FakePlayer player = player(helper, pos);
        // Menu id 1 is used for the first menu here. The tests use id 2 for a second viewer or a
        // reopened menu.
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos), TradeMenu.createNonce());
        player.f_36096_ = menu;
        return new Session(player, menu, pos);
    }

    private static FakePlayer player(GameTestHelper helper, BlockPos pos) {
        // A random UUID gives each player a separate profile, so two viewers in one test are never
        // the same player.
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "BatchUpgrade")) {
            @Override
            public boolean m_9232_() {
                return false;
            }
        };
        // The player stands centred on x and one block further along z than the console.
        player.m_6034_(pos.m_123341_() + .5D, pos.m_123342_(), pos.m_123343_() + 1.5D);
        return player;
    }

    private static int count(FakePlayer player, Item item) {
        int count = 0;
        // Only indices 0 to 35, the main inventory and hotbar, are counted. For example, stacks of
        // 64 and 8 give 72.
        for (int slot = 0; slot < 36; ++slot) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * For portable sessions, pos is the player's own block position rather than a console.
     */
    private record Session(FakePlayer player, TradeMenu menu, BlockPos pos) {
    }
}
