/*
 * Game tests drive a TradeMenu the way a player would, through slot clicks and numbered menu
 * buttons, and check crafting, furnace, pipe and upgrade-slot behaviour for both a placed two-half
 * console and a carried link item. Each test builds its fixture through console or player,
 * installs the crafting card through install, fills the grid through ironRecipe, and checks stacks
 * through assertStack and count. A Session record carries the fake player, its open menu and the
 * position that these helpers share. Reopening is simulated by building a new TradeMenu with a
 * fresh nonce and pointing the player's f_36096_ at it.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.content.TerminalUpgradeStorage;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.content.TradeLinkItem;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.TradeItemPolicy;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

/**
 * Every test names TEMPLATE as its structure, so all of them start from the same empty layout and
 * place their own blocks through console.
 */
@GameTestHolder("valnerio")
@PrefixGameTestTemplate(false)
public final class TerminalCraftingGameTests {
    private static final String TEMPLATE = "terminal_crafting_empty";

    /**
     * All tests are static, so the class is never instantiated.
     */
    private TerminalCraftingGameTests() {
    }

    @GameTest(template = TEMPLATE)
    public static void upgradeGatesCraftingAndRemoval(GameTestHelper helper) {
        // Before the card is installed, a PICKUP click on slot 47, a crafting input, must leave
        // the grid and result empty and keep the rejected iron stack where it was.
        Session session = console(helper);
        TradeMenu menu = session.menu();
        menu.m_142503_(new ItemStack(Items.f_42416_));
        menu.m_150399_(47, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(menu.getCraftingContainer().m_7983_(), "Uninstalled grid accepted input");
        helper.m_246336_(menu.getCraftingResult().m_7983_(), "Uninstalled grid exposed a result");
        helper.m_246336_(menu.m_142621_().m_150930_(Items.f_42416_),
                "Rejected input was lost");
        // The leftover stack is cleared so that install starts with nothing on the cursor.
        menu.m_142503_(ItemStack.f_41583_);

        install(helper, session);
        ironRecipe(menu, 1);
        assertStack(helper, menu.getCraftingResult().m_8020_(0), Items.f_41913_, 1, "Iron recipe result");

        // Button 20 comes before any click on upgrade slot 45. With nine ingots still in the grid,
        // removal must be refused and the card must stay installed.
        menu.m_6366_(session.player(), 20);
        menu.m_150399_(45, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(menu.hasCraftingUpgrade() && menu.m_142621_().m_41619_(),
                "Upgrade was removed while ingredients remained");
        menu.m_6366_(session.player(), 21);

        // Slot 46 is the result slot. One ingot in each of the nine slots gives exactly one craft,
        // so the grid must be empty afterwards.
        menu.m_150399_(46, 0, ClickType.PICKUP, session.player());
        assertStack(helper, menu.m_142621_(), Items.f_41913_, 1, "Normal result pickup");
        helper.m_246336_(menu.getCraftingContainer().m_7983_(),
                "Normal pickup did not consume nine iron ingots");
        helper.m_246336_(menu.getCraftingResult().m_7983_(), "Consumed recipe retained a ghost result");

        // Once the grid is empty, the same click on slot 45 must hand back exactly one card.
        menu.m_142503_(ItemStack.f_41583_);
        menu.m_6366_(session.player(), 20);
        menu.m_150399_(45, 0, ClickType.PICKUP, session.player());
        assertStack(helper, menu.m_142621_(), ModContent.CRAFTING_UPGRADE.get(), 1, "Empty-grid removal");
        helper.m_246336_(!menu.hasCraftingUpgrade(), "Removed upgrade remained active");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void cakePickupKeepsThreeBucketRemainders(GameTestHelper helper) {
        Session session = console(helper);
        install(helper, session);
        // The grid is filled in row order, so the three copies of Items.f_42455_ occupy slots 0 to
        // 2, which are the only slots expected to keep a remainder afterwards.
        Item[] ingredients = {
            Items.f_42455_, Items.f_42455_, Items.f_42455_,
            Items.f_42501_, Items.f_42521_, Items.f_42501_,
            Items.f_42405_, Items.f_42405_, Items.f_42405_
        };
        for (int slot = 0; slot < ingredients.length; slot++) {
            session.menu().getCraftingContainer().m_6836_(slot, new ItemStack(ingredients[slot]));
        }
        assertStack(helper, session.menu().getCraftingResult().m_8020_(0), Items.f_42502_, 1, "Cake recipe result");
        session.menu().m_150399_(46, 0, ClickType.PICKUP, session.player());
        assertStack(helper, session.menu().m_142621_(), Items.f_42502_, 1, "Cake pickup");
        // Slots 0 to 2 must each hold one Items.f_42446_ after the pickup, and slots 3 to 8 must
        // be empty.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack remaining = session.menu().getCraftingContainer().m_8020_(slot);
            if (slot < 3) {
                assertStack(helper, remaining, Items.f_42446_, 1, "Milk bucket remainder " + slot);
            } else {
                helper.m_246336_(remaining.m_41619_(), "Cake ingredient was not consumed at " + slot);
            }
        }
        helper.m_246336_(session.menu().getCraftingResult().m_7983_(), "Cake produced a ghost result");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void shiftCraftWithFullInventoryDoesNotConsumeInputs(GameTestHelper helper) {
        Session session = console(helper);
        install(helper, session);
        // Two items per grid slot allow two crafts. All 36 counted inventory slots are then filled
        // with 64 of Items.f_42594_, so a QUICK_MOVE on slot 46 has nowhere to put its output.
        ironRecipe(session.menu(), 2);
        for (int slot = 0; slot < 36; slot++) {
            session.player().m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
        session.menu().m_150399_(46, 0, ClickType.QUICK_MOVE, session.player());
        // With no room, every input slot must still hold its original 2 and the preview must
        // remain, so a refused shift-craft consumes nothing.
        for (int slot = 0; slot < 9; slot++) {
            assertStack(helper, session.menu().getCraftingContainer().m_8020_(slot), Items.f_42416_, 2,
                    "Full inventory changed ingredient " + slot);
        }
        assertStack(helper, session.menu().getCraftingResult().m_8020_(0), Items.f_41913_, 1,
                "Full inventory lost craft preview");
        helper.m_246336_(count(session, Items.f_41913_) == 0, "Full inventory unexpectedly received output");

        // Clearing one slot gives room for the two crafts that two ingredients per slot allow: 9
        // slots × 2 ingots = 2 results.
        session.player().m_150109_().m_6836_(0, ItemStack.f_41583_);
        session.menu().m_150399_(46, 0, ClickType.QUICK_MOVE, session.player());
        helper.m_246336_(count(session, Items.f_41913_) == 2,
                "Shift craft did not produce exactly two blocks");
        helper.m_246336_(session.menu().getCraftingContainer().m_7983_(),
                "Shift craft left consumed inputs");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void closingReturnsInputsButKeepsConsoleUpgrade(GameTestHelper helper) {
        Session session = console(helper);
        install(helper, session);
        // Four ingots go into grid slot 4 and three of Items.f_42415_ into menu slot 0. After
        // closing, count must find exactly 4 and 3 in the inventory, and no crafting card.
        session.menu().getCraftingContainer().m_6836_(4, new ItemStack(Items.f_42416_, 4));
        session.menu().m_38853_(0).m_5852_(new ItemStack(Items.f_42415_, 3));
        session.menu().m_6877_(session.player());
        // After the close call, f_36096_ is pointed back at f_36095_, so the player no longer
        // refers to the closed menu while its inventory is counted.
        session.player().f_36096_ = session.player().f_36095_;

        helper.m_246336_(count(session, Items.f_42416_) == 4, "Closing lost crafting inputs");
        helper.m_246336_(count(session, Items.f_42415_) == 3, "Closing lost sale-tray inputs");
        helper.m_246336_(session.menu().getCraftingContainer().m_7983_(), "Closing retained recipe inputs");
        helper.m_246336_(count(session, ModContent.CRAFTING_UPGRADE.get()) == 0,
                "Closing duplicated the installed upgrade into inventory");

        // A second menu for the same console position is built to show that the card survives on
        // the console while the closed session's inputs do not come back.
        TradeMenu reopened = new TradeMenu(2, session.player().m_150109_(),
            TradeAccess.forConsole(session.pos()), TradeMenu.createNonce());
        session.player().f_36096_ = reopened;
        helper.m_246336_(reopened.hasCraftingUpgrade(), "Console upgrade did not survive reopening");
        helper.m_246336_(reopened.getCraftingContainer().m_7983_(),
                "Closed session inputs reappeared");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void breakingUpperHalfDropsExactlyOneUpgrade(GameTestHelper helper) {
        Session session = console(helper);
        install(helper, session);
        // Only the upper half, at pos.m_7494_(), is broken. Item entities within 2.0 of the lower
        // position are then searched and their card counts summed, so a drop from each half would
        // total 2 and fail.
        helper.m_177100_().m_46961_(session.pos().m_7494_(), true);
        int upgrades = helper.m_177100_().m_45976_(ItemEntity.class,
                new AABB(session.pos()).m_82400_(2.0)).stream()
            .map(ItemEntity::m_32055_)
            .filter(stack -> stack.m_150930_(ModContent.CRAFTING_UPGRADE.get()))
            .mapToInt(ItemStack::m_41613_)
            .sum();
        helper.m_246336_(upgrades == 1, "Breaking upper half must drop exactly one installed upgrade");
        // The old menu must also stop reporting the card, so the dropped item is the only copy
        // left.
        helper.m_246336_(!session.menu().m_6875_(session.player()), "Broken console remained accessible");
        helper.m_246336_(!session.menu().hasCraftingUpgrade(), "Destroyed storage retained a duplicate upgrade");
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void portableUpgradePersistsAndInstalledDeviceCannotBeSold(GameTestHelper helper) {
        // The link sits in inventory slot 0, with f_35977_ also set to 0, matching
        // TradeAccess.forLink(MAIN_HAND, 0). The Session built below uses the player's own
        // position, since no console block is placed.
        FakePlayer player = player(helper, helper.m_177449_(new BlockPos(2, 1, 2)));
        ItemStack link = new ItemStack(ModContent.TRADE_LINK.get());
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, link);
        TradeAccess access = TradeAccess.forLink(InteractionHand.MAIN_HAND, 0);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), access, TradeMenu.createNonce());
        player.f_36096_ = menu;
        install(helper, new Session(player, menu, player.m_20183_()));
        // Menu slot 36 is expected to be the host slot holding the open link. It must refuse both
        // the m_8010_ and the m_5857_ check shown.
        int host = 36;
        helper.m_246336_(menu.isHostSlot(host) && !menu.m_38853_(host).m_8010_(player)
                && !menu.m_38853_(host).m_5857_(new ItemStack(Items.f_42398_)),
                "Portable host must be excluded from moves and JEI ingredients");
        // A PICKUP on the host and a SWAP of slot 9 with hotbar button 0 must both leave the same
        // ItemStack object in inventory slot 0, which the identity comparison checks.
        menu.m_150399_(host, 0, ClickType.PICKUP, player);
        menu.m_150399_(9, 0, ClickType.SWAP, player);
        helper.m_246336_(player.m_150109_().m_8020_(0) == link && menu.m_142621_().m_41619_(),
                "Click or hotkey swap moved the open portable device");
        // The installed card is stored in the link's tag. While a card is present, assessSale at a
        // price of 1_000L must reject the link; after removal the same call must accept it.
        assertStack(helper, TerminalUpgradeStorage.read(link.m_41783_(), ModContent.CRAFTING_UPGRADE.get()),
            ModContent.CRAFTING_UPGRADE.get(), 1, "Portable upgrade NBT");
        helper.m_246336_(!TradeItemPolicy.assessSale(link, 1_000L).accepted(),
                "Installed portable device was accepted as an ordinary sale item");

        menu.m_6877_(player);
        TradeMenu reopened = new TradeMenu(2, player.m_150109_(), access, TradeMenu.createNonce());
        player.f_36096_ = reopened;
        helper.m_246336_(reopened.hasCraftingUpgrade(), "Portable upgrade did not survive reopening");
        // The upgrade is removed through button 20 and slot 45, the same path as on the console,
        // and the tag entry must then read back as empty.
        reopened.m_6366_(player, 20);
        reopened.m_150399_(45, 0, ClickType.PICKUP, player);
        assertStack(helper, reopened.m_142621_(), ModContent.CRAFTING_UPGRADE.get(), 1, "Portable removal");
        helper.m_246336_(TerminalUpgradeStorage.read(link.m_41783_(), ModContent.CRAFTING_UPGRADE.get()).m_41619_(),
                "Portable removal retained upgrade NBT");
        helper.m_246336_(TradeItemPolicy.assessSale(link, 1_000L).accepted(),
                "Uninstalled clean portable device remained unsellable");
        helper.m_177412_();
    }

    private static Session console(GameTestHelper helper) {
        // The console fixture puts a block from Blocks.f_50069_ under pos with flag 3. The LOWER
        // half goes at pos and the UPPER half at pos.m_7494_(), both with flag 2.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState console = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, console.m_61124_(TradeConsoleBlock.HALF,
                DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(), console.m_61124_(TradeConsoleBlock.HALF,
                DoubleBlockHalf.UPPER), 2);
        // The menu is opened with id 1 through console access, and m_6875_ must hold for the
        // player before any test runs, otherwise the fixture itself fails.
        FakePlayer player = player(helper, pos);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos), TradeMenu.createNonce());
        player.f_36096_ = menu;
        helper.m_246336_(menu.m_6875_(player), "Console fixture is incomplete or out of reach");
        return new Session(player, menu, pos);
    }

    @GameTest(template = TEMPLATE)
    public static void physicalPipeChangesNotifyExistingNeighborsOnceAndInvalidateOldCapability(GameTestHelper helper) {
        Session session = console(helper);
        // The block entity is taken from the lower-half position, the same position the listener
        // below filters on.
        TradeConsoleBlockEntity device =
            (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(session.pos());
        AtomicInteger notifications = new AtomicInteger();
        // Only events for this test's level at the console position are counted, so block updates
        // elsewhere cannot change the expected totals of 1 and 2.
        Consumer<BlockEvent.NeighborNotifyEvent> listener = event -> {
            if (event.getLevel() == helper.m_177100_() && event.getPos().equals(session.pos())) {
                notifications.incrementAndGet();
            }
        };
        // The listener is registered on the global bus. The finally block removes it even when a
        // check throws, so it cannot count events from later tests.
        MinecraftForge.EVENT_BUS.addListener(listener);
        try {
            helper.m_246336_(!device.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).isPresent(),
                    "Uninstalled port exposed a capability");
            // Upgrade slot 2 takes the pipe card. Installing it must expose the NORTH item handler
            // and raise exactly one notification.
            device.upgradeContainer().m_6836_(2, new ItemStack(ModContent.PIPE_UPGRADE.get()));
            LazyOptional<IItemHandler> installed =
                device.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH);
            helper.m_246336_(installed.isPresent() && notifications.get() == 1,
                    "Installing pipe did not notify existing neighbors exactly once");

            // Filling slots 0 and 1 and writing the same pipe into slot 2 again must leave the
            // count at 1 and keep the earlier LazyOptional valid.
            device.upgradeContainer().m_6836_(0, new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
            device.upgradeContainer().m_6836_(1, new ItemStack(ModContent.FURNACE_UPGRADE.get()));
            device.upgradeContainer().m_6836_(2, new ItemStack(ModContent.PIPE_UPGRADE.get()));
            helper.m_246336_(notifications.get() == 1 && installed.isPresent(),
                    "Unrelated upgrades or unchanged pipe recreated the endpoint");

            // Emptying slot 2 must raise the count to 2, make the held LazyOptional report absent,
            // and return no handler on a fresh query.
            device.upgradeContainer().m_6836_(2, ItemStack.f_41583_);
            helper.m_246336_(notifications.get() == 2 && !installed.isPresent()
                    && !device.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).isPresent(),
                    "Removing pipe failed to invalidate and notify exactly once");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        helper.m_177412_();
    }

    /**
     * The timeout of 260 is larger than the 205 passed to m_177306_ below, so the delayed checks
     * run before the test times out.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 260)
    public static void consoleFurnaceContinuesAfterClosingWithoutExposingOtherToolSlots(GameTestHelper helper) {
        Session session = console(helper);
        TradeMenu menu = session.menu();
        menu.m_6366_(session.player(), 20);
        menu.m_142503_(new ItemStack(ModContent.FURNACE_UPGRADE.get()));
        // Slot 56 is the furnace-card slot. At button 20, slot 58 must be inactive; after button
        // 11, slot 58 must be active and crafting slot 47 inactive.
        menu.m_150399_(56, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(menu.hasFurnaceUpgrade() && menu.m_142621_().m_41619_(), "Furnace card not installed");
        helper.m_246336_(!menu.m_38853_(58).m_6659_(), "Plugin center exposed furnace input");
        menu.m_6366_(session.player(), 11);
        helper.m_246336_(menu.m_38853_(58).m_6659_() && !menu.m_38853_(47).m_6659_(),
            "Wrong tool slot activity");
        // Furnace slot 0 gets the input and slot 1 the fuel. With both loaded, slot 56 must refuse
        // removal of the furnace card.
        menu.getFurnaceContainer().m_6836_(0, new ItemStack(Items.f_151050_));
        menu.getFurnaceContainer().m_6836_(1, new ItemStack(Items.f_42413_));
        menu.m_6366_(session.player(), 20);
        helper.m_246336_(!menu.m_38853_(56).m_8010_(session.player()),
            "Loaded furnace upgrade could be uninstalled");
        menu.m_6877_(session.player()); session.player().f_36096_ = session.player().f_36095_;
        // The menu is closed before the wait, so the result at slot 2 and the empty slot 0 show
        // that smelting went on in the block entity without an open menu.
        helper.m_177306_(205L, () -> {
            TradeConsoleBlockEntity device =
                (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(session.pos());
            assertStack(helper, device.furnace().m_8020_(2), Items.f_42416_, 1, "Closed-console smelting output");
            helper.m_246336_(device.furnace().m_8020_(0).m_41619_(), "Completed furnace retained input");
            helper.m_177412_();
        });
    }

    @GameTest(template = TEMPLATE)
    public static void carriedLinkKeepsBothUpgradesAndTicksItsOwnFurnaceNbt(GameTestHelper helper) {
        FakePlayer player = player(helper, helper.m_177449_(new BlockPos(2, 1, 2)));
        ItemStack link = new ItemStack(ModContent.TRADE_LINK.get());
        // The two write overloads store the crafting card and, under an explicit key, the furnace
        // card. The menu must then report both, so loading one card does not erase the other.
        TerminalUpgradeStorage.write(link.m_41784_(), new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
        TerminalUpgradeStorage.write(link.m_41784_(), "valnerio_furnace_upgrade",
            new ItemStack(ModContent.FURNACE_UPGRADE.get()));
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, link);
        TradeAccess access = TradeAccess.forLink(InteractionHand.MAIN_HAND, 0);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), access, TradeMenu.createNonce());
        player.f_36096_ = menu;
        helper.m_246336_(menu.hasCraftingUpgrade() && menu.hasFurnaceUpgrade(),
            "Loading one card erased another");
        menu.getFurnaceContainer().m_6836_(0, new ItemStack(Items.f_151050_));
        menu.getFurnaceContainer().m_6836_(1, new ItemStack(Items.f_42448_));
        menu.m_6877_(player); player.f_36096_ = player.f_36095_;
        // Simulate the link being carried in the inventory while its furnace keeps working
        for (int tick = 0; tick < 200; tick++) {
            ((TradeLinkItem) link.m_41720_()).m_6883_(link, helper.m_177100_(), player, 0, true);
        }
        // After the 200 calls, the reopened menu reads the link's stored furnace. Slot 2 must hold
        // one ingot and slot 1 one Items.f_42446_, the same item the cake test expects as its
        // remainder.
        TradeMenu reopened = new TradeMenu(2, player.m_150109_(), access, TradeMenu.createNonce());
        player.f_36096_ = reopened;
        assertStack(helper, reopened.getFurnaceContainer().m_8020_(2), Items.f_42416_, 1, "Portable smelting output");
        assertStack(helper, reopened.getFurnaceContainer().m_8020_(1), Items.f_42446_, 1, "Portable lava remainder");
        helper.m_246336_(reopened.hasCraftingUpgrade() && reopened.hasFurnaceUpgrade(), "Portable upgrades were lost");
        reopened.m_6366_(player, 20);
        // Unlike the console, the link menu must keep slot 57 inactive at button 20.
        helper.m_246336_(!reopened.m_38853_(57).m_6659_(), "Link exposed a pipe installation slot");
        helper.m_177412_();
    }

    private static FakePlayer player(GameTestHelper helper, BlockPos pos) {
        // Each call makes a new profile with a random UUID, so fake players from separate tests do
        // not share an identity. The override of m_9232_ returns false.
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "ValnerioTest")) {
            @Override
            public boolean m_9232_() {
                return false;
            }
        };
        // The player is placed at the block's x and z centre, shifted one more block along z and
        // level with pos, close enough for the reach check in console.
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 1.5D);
        return player;
    }

    private static void install(GameTestHelper helper, Session session) {
        // Installing means button 20, the card on the cursor, a PICKUP on slot 45, and then button
        // 21. Both assertions must pass before the caller goes on to fill the grid.
        session.menu().m_6366_(session.player(), 20);
        session.menu().m_142503_(new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
        session.menu().m_150399_(45, 0, ClickType.PICKUP, session.player());
        helper.m_246336_(session.menu().hasCraftingUpgrade(), "Upgrade slot did not install the item");
        helper.m_246336_(session.menu().m_142621_().m_41619_(), "Installed upgrade remained on cursor");
        session.menu().m_6366_(session.player(), 21);
    }

    private static void ironRecipe(TradeMenu menu, int count) {
        for (int slot = 0; slot < 9; slot++) {
            // Every grid slot gets count items, so count 1 allows one craft and count 2 allows
            // two.
            menu.getCraftingContainer().m_6836_(slot, new ItemStack(Items.f_42416_, count));
        }
    }

    private static int count(Session session, Item item) {
        int total = 0;
        // Only slots 0 to 35 are summed, across every matching stack. For example, stacks of 64
        // and 1 in two slots give 65.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = session.player().m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private static void assertStack(GameTestHelper helper, ItemStack stack, Item item, int count, String label) {
        // Both the item and the exact count must match, so a stack of 2 fails an expected count of
        // 1. The failure message appends the stack's text after the label.
        helper.m_246336_(stack.m_150930_(item) && stack.m_41613_() == count, label + ": " + stack);
    }

    /**
     * pos is the console's lower half for console sessions and the player's own position for link
     * sessions.
     */
    private record Session(FakePlayer player, TradeMenu menu, BlockPos pos) {
    }
}
