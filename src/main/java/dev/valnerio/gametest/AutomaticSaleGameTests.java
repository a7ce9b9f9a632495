/*
 * Game tests for the trade console's automatic sale port, the item handler that sells items pushed
 * into the console once a pipe upgrade is installed and bound to a buyer. Each test builds a fresh
 * console and fake player through fixture and console, installs and binds the upgrade through
 * bind, and then drives the handler obtained from port. Each test installs market rules through
 * withRules for its whole body and puts the server-wide rules back afterwards. After each insert,
 * the tests read the credit ledger, the daily usage in MarketRulesData and the serialized port
 * state, and check them against sale prices taken from the trade catalog.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.AutomaticSalePort;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;
import dev.valnerio.team.TeamRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

/**
 * Registers these tests under the "valnerio" namespace, and the false flag makes the template name
 * be used as written, without the class name as a prefix.
 */
@GameTestHolder("valnerio")
@PrefixGameTestTemplate(false)
public final class AutomaticSaleGameTests {
    /**
     * Every test in the class runs in this one template and places its own blocks through console.
     */
    private static final String TEMPLATE = "terminal_crafting_empty";

    private AutomaticSaleGameTests() {
    }

    @GameTest(template = TEMPLATE)
    public static void onlyFiveLowerFacesExposeAnInsertOnlyPort(GameTestHelper helper) {
        // Before bind runs, the console has no upgrade, so the first loop expects no item
        // capability on any face.
        Fixture fixture = fixture(helper);
        for (Direction side : Direction.values()) {
            helper.m_246336_(!fixture.console().getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent(),
                    "Uninstalled console exposed item capability on " + side);
        }

        bind(helper, fixture.console(), fixture.player(), false);
        // A manual trade menu is opened on the same console and 7 of Items.f_42616_ are placed in
        // its slot 0, so the test can show that the automatic port never reads or drains that
        // inventory.
        TradeMenu menu = new TradeMenu(1, fixture.player().m_150109_(), TradeAccess.forConsole(fixture.pos()),
                TradeMenu.createNonce());
        // The menu is stored on the player before its slot is filled, and the finally block below
        // hands it the player again so it is released even when a check throws.
        fixture.player().f_36096_ = menu;
        menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42616_, 7));

        try {
            for (Direction side : Direction.values()) {
                LazyOptional<IItemHandler> capability =
                        fixture.console().getCapability(ForgeCapabilities.ITEM_HANDLER, side);
                // The port is present on exactly the five faces other than UP, so a hopper above
                // the console gets nothing from this block.
                helper.m_246336_(capability.isPresent() == (side != Direction.UP),
                        "Unexpected lower-half capability on " + side);
                if (side != Direction.UP) {
                    IItemHandler handler = capability.orElseThrow(IllegalStateException::new);
                    // The handler reports one slot with a limit of 64, not the console's real
                    // inventory.
                    helper.m_246336_(handler.getSlots() == 1 && handler.getSlotLimit(0) == 64,
                            "Automatic endpoint exposed private inventory slots");
                    // Both a simulated and a real extraction of 64 must come back empty, so
                    // automation can only insert.
                    helper.m_246336_(handler.getStackInSlot(0).m_41619_()
                            && handler.extractItem(0, 64, true).m_41619_()
                            && handler.extractItem(0, 64, false).m_41619_(),
                            "Automatic endpoint exposed or extracted private sale items");
                }
                // The upper half may have no block entity at all, and that counts as passing
                // because then nothing can be exposed there.
                BlockEntity upper = helper.m_177100_().m_7702_(fixture.pos().m_7494_());
                helper.m_246336_(upper == null || !upper.getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent(),
                        "Upper half exposed item capability on " + side);
            }
            // A null side is what some callers use for a side-less lookup, and it must not expose
            // the port either.
            helper.m_246336_(!fixture.console().getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent(),
                    "Unsided capability exposed the port");
            BlockEntity upper = helper.m_177100_().m_7702_(fixture.pos().m_7494_());
            helper.m_246336_(upper == null || !upper.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent(),
                    "Upper half exposed an unsided capability");
            // The 7 items put in at the start must still be there, unchanged in item and count.
            assertStack(helper, menu.m_38853_(0).m_7993_(), Items.f_42616_, 7,
                    "Capability access changed the manual sale inventory");
        } finally {
            menu.m_6877_(fixture.player());
        }
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void simulationIsReadOnlyAndExecutionAcceptsOnlyTheAmountBudget(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        bind(helper, fixture.console(), fixture.player(), false);
        long unit = price(Items.f_41837_);
        // The third argument is the amount budget. With a unit price of 10 it is 10*5+9 = 59, so
        // five items (50) fit and a sixth (60) does not. An offer of 32 then leaves 27 and a sale
        // worth 50.
        MarketRules rules = new MarketRules(100, 0L, unit * 5L + unit - 1L, 0, 0, false, false);
        withRules(helper, rules, () -> {
            MinecraftServer server = helper.m_177100_().m_7654_();
            CreditLedger ledger = CreditLedger.get(server);
            MarketRulesData quotas = MarketRulesData.get(server);
            UUID actor = fixture.player().m_20148_();
            // Serialized snapshots of the ledger, the quota data and the port are taken before the
            // simulated insert, so any change a simulation makes shows up as a tag mismatch.
            CompoundTag ledgerBefore = ledger.m_7176_(new CompoundTag());
            CompoundTag quotaBefore = quotas.m_7176_(new CompoundTag());
            CompoundTag portBefore = new CompoundTag();
            fixture.console().automaticSalePort().save(portBefore);

            ItemStack offered = new ItemStack(Items.f_41837_, 32);
            IItemHandler handler = port(fixture.console());
            // A simulated insert must already return the 27 that the budget cannot take, the same
            // answer the real insert gives later.
            assertStack(helper, handler.insertItem(0, offered, true), Items.f_41837_, 27,
                    "Simulation did not respect the remaining amount budget");
            assertStack(helper, offered, Items.f_41837_, 32,
                    "Simulation mutated the upstream stack");
            CompoundTag portAfter = new CompoundTag();
            fixture.console().automaticSalePort().save(portAfter);
            helper.m_246336_(ledgerBefore.equals(ledger.m_7176_(new CompoundTag()))
                    && quotaBefore.equals(quotas.m_7176_(new CompoundTag()))
                    && portBefore.equals(portAfter),
                    "Simulation changed balance, unlocks, quota, or port cooldown");

            // The real insert is handed the same offered stack after the simulation, so the
            // simulation must have left it at 32.
            assertStack(helper, handler.insertItem(0, offered, false), Items.f_41837_, 27,
                    "Execution did not return the unaccepted upstream remainder");
            // The caller's stack is still 32 after a real sale, so the port works on its own copy
            // and reports the remainder by returning a new stack.
            assertStack(helper, offered, Items.f_41837_, 32,
                    "Execution mutated the caller-owned input stack");
            helper.m_246336_(ledger.view(actor).balance() == unit * 5L,
                    "Partial sale credited the wrong amount");
            // One insert counts as one order, whatever its item count: five items give orders 1
            // and an amount of unit*5.
            MarketRulesData.Usage usage = quotas.previewUsage(actor,
                    MarketRulesData.worldDay(server));
            helper.m_246336_(usage.orders() == 1L && usage.amount() == unit * 5L,
                    "Partial sale consumed the wrong quota");
            // A real sale also marks the sold commodity as unlocked for the actor in the ledger.
            helper.m_246336_(ledger.isUnlocked(actor,
                            TradeCatalog.snapshot().find(Items.f_41837_).orElseThrow().itemId()),
                    "Real automatic sale did not unlock its commodity");

            // Only unit-1 of the budget is left, which is less than one item's price, so even a
            // single item comes back whole.
            assertStack(helper, handler.insertItem(0, new ItemStack(Items.f_41837_), false),
                    Items.f_41837_, 1, "An insufficient sub-item budget accepted another log");
        });
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void threeMixedBatchesCountThreeOrdersSharedAcrossConsoles(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        // A second console at (3,1,3) is bound to the same player, so limits must be kept per
        // actor and not per device.
        TradeConsoleBlockEntity second = console(helper, new BlockPos(3, 1, 3));
        bind(helper, fixture.console(), fixture.player(), false);
        bind(helper, second, fixture.player(), false);
        // The 3L in the second position is the limit this test relies on: three accepted inserts
        // pass and the fourth is refused on the other console.
        withRules(helper, new MarketRules(100, 3L, 0L, 0, 0, false, false), () -> {
            IItemHandler firstPort = port(fixture.console());
            IItemHandler secondPort = port(second);
            helper.m_246336_(firstPort.insertItem(0, new ItemStack(Items.f_41837_, 32), false).m_41619_(),
                    "First 32-log batch was rejected");
            helper.m_246336_(secondPort.insertItem(0, new ItemStack(Items.f_42415_), false).m_41619_(),
                    "Second diamond batch was rejected");
            helper.m_246336_(firstPort.insertItem(0, new ItemStack(Items.f_41837_, 32), false).m_41619_(),
                    "Third 32-log batch was rejected");

            MinecraftServer server = helper.m_177100_().m_7654_();
            UUID actor = fixture.player().m_20148_();
            // The three accepted batches were 32 + 32 of Items.f_41837_ and one of Items.f_42415_,
            // so the expected credit and quota amount is 64 times the first price plus one of the
            // second.
            long expected = price(Items.f_41837_) * 64L + price(Items.f_42415_);
            CreditLedger ledger = CreditLedger.get(server);
            MarketRulesData.Usage usage = MarketRulesData.get(server)
                    .previewUsage(actor, MarketRulesData.worldDay(server));
            helper.m_246336_(usage.orders() == 3L && usage.amount() == expected
                    && ledger.view(actor).balance() == expected,
                    "Mixed stacks were counted per item or per device instead of per accepted batch");
            ResourceLocation logId = TradeCatalog.snapshot().find(Items.f_41837_).orElseThrow().itemId();
            // The commodity record for Items.f_41837_ counts one trade per accepted batch, so its
            // two batches give 2 and not 64.
            helper.m_246336_(ledger.commodity(actor, logId).orElseThrow().tradeCount() == 2L,
                    "Two log batches did not produce two commodity trades");

            ItemStack rejected = new ItemStack(Items.f_42415_);
            // The refused fourth batch comes back whole with its count of 1, and the balance stays
            // at the three-batch total.
            assertStack(helper, secondPort.insertItem(0, rejected, false), Items.f_42415_, 1,
                    "Second console bypassed the actor's shared daily order limit");
            helper.m_246336_(ledger.view(actor).balance() == expected,
                    "Rejected fourth batch credited funds");
        });
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void removingTheUpgradeRevokesAlreadyObtainedHandlers(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        bind(helper, fixture.console(), fixture.player(), false);
        withRules(helper, MarketRules.DEFAULTS, () -> {
            // The handler is fetched while the upgrade is still installed, so it is a reference
            // held from before the removal.
            IItemHandler stale = port(fixture.console());
            // Clearing upgrade slot 2, the slot that bind fills, is enough to drop the upgrade,
            // the exposed capability and the binding together.
            fixture.console().upgradeContainer().m_6836_(2, ItemStack.f_41583_);
            helper.m_246336_(!fixture.console().hasPipeUpgrade()
                    && !fixture.console().getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).isPresent(),
                    "Removed pipe upgrade retained a live capability");
            helper.m_246336_(fixture.console().automaticSalePort().bindingKind() == 0,
                    "Upgrade removal retained the destination binding");

            ItemStack offered = new ItemStack(Items.f_41837_, 32);
            // The old handler still exists as an object, but both simulated and real inserts must
            // hand back all 32 items and credit nothing.
            assertStack(helper, stale.insertItem(0, offered, true), Items.f_41837_, 32,
                    "Stale capability simulated acceptance after removal");
            assertStack(helper, stale.insertItem(0, offered, false), Items.f_41837_, 32,
                    "Stale capability accepted items after removal");
            helper.m_246336_(CreditLedger.get(helper.m_177100_().m_7654_())
                            .view(fixture.player().m_20148_()).balance() == 0L,
                    "Stale capability credited a removed device");
        });
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void losingTeamMembershipRejectsFurtherItemsWithoutChangingTheDestination(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        TeamRegistry teams = TeamRegistry.get(helper.m_177100_().m_7654_());
        // The team is created with a random owner and a name made unique by eight UUID characters,
        // so repeated runs do not collide with teams that earlier runs left behind.
        TeamRegistry.TeamView team = teams.create(UUID.randomUUID(),
                        "AutoSale" + UUID.randomUUID().toString().substring(0, 8))
                .team().orElseThrow();
        try {
            // Membership changes pass the team revision they expect, so the revision from the
            // create result is used here.
            helper.m_246336_(teams.addMember(team.id(), fixture.player().m_20148_(), team.revision())
                            .successful(),
                    "Could not create the team membership fixture");
            // Passing true binds the port to the actor's team wallet rather than the personal one.
            bind(helper, fixture.console(), fixture.player(), true);
            withRules(helper, new MarketRules(100, 0L, 0L, 0, 0, false, false), () -> {
                IItemHandler handler = port(fixture.console());
                helper.m_246336_(handler.insertItem(0, new ItemStack(Items.f_42415_), false).m_41619_(),
                        "Valid team-bound automatic sale was rejected");
                // The team is looked up again to get its revision after the sale and membership
                // change, because removeMember is checked against the current revision.
                TeamRegistry.TeamView current = teams.find(team.id()).orElseThrow();
                helper.m_246336_(teams.removeMember(team.id(), fixture.player().m_20148_(),
                                current.revision()).successful(),
                        "Could not remove the bound actor from the team");

                ItemStack offered = new ItemStack(Items.f_41837_, 32);
                assertStack(helper, handler.insertItem(0, offered, true), Items.f_41837_, 32,
                        "Invalid team membership simulated acceptance");
                assertStack(helper, handler.insertItem(0, offered, false), Items.f_41837_, 32,
                        "Invalid team membership accepted items");
                CreditLedger ledger = CreditLedger.get(helper.m_177100_().m_7654_());
                // Only the first sale reached the team wallet, and after membership is lost the
                // personal wallet gets nothing.
                helper.m_246336_(ledger.view(WalletId.team(team.id())).balance() == price(Items.f_42415_)
                                && ledger.view(fixture.player().m_20148_()).balance() == 0L,
                        "Rejected sale credited the team or silently fell back to a personal wallet");
            });
        } finally {
            // The team is disbanded with its latest revision in finally, so it is removed even
            // when a check fails, provided it still exists.
            teams.find(team.id()).ifPresent(current -> teams.disband(current.id(), current.revision()));
        }
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void durationRejectsTheNextOfferWithoutBufferingUpstreamItems(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        bind(helper, fixture.console(), fixture.player(), false);
        // The 20 in the fourth position is the per-port wait this test and the NBT test rely on
        // after a sale.
        withRules(helper, new MarketRules(100, 0L, 0L, 20, 0, false, false), () -> {
            IItemHandler handler = port(fixture.console());
            helper.m_246336_(handler.insertItem(0, new ItemStack(Items.f_42415_), false).m_41619_(),
                    "Initial automatic sale was rejected");
            ItemStack offered = new ItemStack(Items.f_41837_, 32);
            // During the wait, isItemValid still says yes, so automation treats the refusal as
            // temporary instead of dropping the item type.
            helper.m_246336_(handler.isItemValid(0, offered),
                    "Temporary cooldown reported a permanently invalid item to automation");
            assertStack(helper, handler.insertItem(0, offered, true), Items.f_41837_, 32,
                    "Cooldown simulated acceptance");
            assertStack(helper, handler.insertItem(0, offered, false), Items.f_41837_, 32,
                    "Cooldown removed items from upstream");
            assertStack(helper, offered, Items.f_41837_, 32,
                    "Cooldown mutated the upstream stack");
            // A refused offer is neither credited nor held in the port slot, so nothing sits
            // between upstream and the ledger.
            helper.m_246336_(handler.getStackInSlot(0).m_41619_(),
                    "Cooldown buffered items inside the sale port");
            MinecraftServer server = helper.m_177100_().m_7654_();
            helper.m_246336_(CreditLedger.get(server).view(fixture.player().m_20148_()).balance()
                            == price(Items.f_42415_)
                            && MarketRulesData.get(server).previewUsage(fixture.player().m_20148_(),
                                    MarketRulesData.worldDay(server)).orders() == 1L,
                    "Cooldown rejection changed balance or order count");
        });
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void aRealSideHopperPushCreditsExactlyTheRemovedItem(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        bind(helper, fixture.console(), fixture.player(), false);
        // The hopper goes on a block next to the console, with its facing property set to EAST and
        // the other property set to true, and placed with flag 3.
        BlockPos hopperPos = fixture.pos().m_122024_();
        BlockState hopperState = Blocks.f_50332_.m_49966_()
                .m_61124_(HopperBlock.f_54021_, Direction.EAST)
                .m_61124_(HopperBlock.f_54022_, true);
        helper.m_177100_().m_7731_(hopperPos, hopperState, 3);
        BlockEntity blockEntity = helper.m_177100_().m_7702_(hopperPos);
        helper.m_246336_(blockEntity instanceof HopperBlockEntity,
                "Side hopper fixture was not created");
        HopperBlockEntity hopper = (HopperBlockEntity) blockEntity;
        // The hopper is loaded with 32 of Items.f_41837_.
        hopper.m_6836_(0, new ItemStack(Items.f_41837_, 32));

        withRules(helper, MarketRules.DEFAULTS, () -> {
            // m_59395_(0) is called on the hopper before the static m_155573_ step runs for it,
            // and the test expects that one step to push into the console.
            hopper.m_59395_(0);
            HopperBlockEntity.m_155573_(helper.m_177100_(), hopperPos, hopperState, hopper);
            // One log leaves the hopper, and the credit and quota each equal one log's price with
            // one order. If the hopper asks for a simulated insert before the real one, the
            // simulation adds no second order.
            assertStack(helper, hopper.m_8020_(0), Items.f_41837_, 31,
                    "Real hopper push did not remove exactly one upstream log");
            MinecraftServer server = helper.m_177100_().m_7654_();
            long expected = price(Items.f_41837_);
            helper.m_246336_(CreditLedger.get(server).view(fixture.player().m_20148_()).balance() == expected,
                    "Real hopper push did not credit exactly one log's sale price");
            MarketRulesData.Usage usage = MarketRulesData.get(server)
                    .previewUsage(fixture.player().m_20148_(), MarketRulesData.worldDay(server));
            helper.m_246336_(usage.orders() == 1L && usage.amount() == expected,
                    "Hopper simulation and execution produced duplicate orders or quota consumption");
            helper.m_246336_(port(fixture.console()).getStackInSlot(0).m_41619_(),
                    "Hopper transfer buffered an already sold item in the console");
        });
        helper.m_177412_();
    }

    @GameTest(template = TEMPLATE)
    public static void blockEntityNbtRestoresBindingAndCooldown(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        bind(helper, fixture.console(), fixture.player(), false);
        withRules(helper, new MarketRules(100, 0L, 0L, 20, 0, false, false), () -> {
            helper.m_246336_(port(fixture.console()).insertItem(0, new ItemStack(Items.f_42415_), false)
                            .m_41619_(),
                    "Could not establish a persisted automatic-sale cooldown");
            // The whole block entity is saved while the port is bound and a sale has just started
            // its wait.
            CompoundTag saved = fixture.console().m_187482_();
            // Loading an empty tag into the port clears it in memory first, so the restore below
            // has to rebuild everything from the saved tag.
            fixture.console().automaticSalePort().load(new CompoundTag());
            helper.m_246336_(fixture.console().automaticSalePort().bindingKind() == 0,
                    "Fixture failed to clear the in-memory binding");

            fixture.console().m_142466_(saved);
            AutomaticSalePort restored = fixture.console().automaticSalePort();
            // After the reload the upgrade is present, the binding kind is 1 for a personal
            // binding, and the bound actor is the player.
            helper.m_246336_(fixture.console().hasPipeUpgrade()
                            && restored.bindingKind() == 1
                            && fixture.player().m_20148_().equals(restored.boundActor()),
                    "Block entity NBT lost the installed upgrade or personal binding");
            // A random other player may not reconfigure the restored binding.
            helper.m_246336_(!restored.canConfigure(UUID.randomUUID()),
                    "Restored binding lost its owner restriction");
            // One item is refused whole, which shows the wait was saved with the block entity and
            // restored too.
            assertStack(helper, port(fixture.console()).insertItem(0, new ItemStack(Items.f_41837_), false),
                    Items.f_41837_, 1, "Reloading the block entity bypassed its saved cooldown");
        });
        helper.m_177412_();
    }

    /**
     * The fake player gets a random UUID on each call, so its wallet, quotas and unlocks start
     * empty in every test.
     */
    private static Fixture fixture(GameTestHelper helper) {
        TradeConsoleBlockEntity console = console(helper, new BlockPos(1, 1, 1));
        BlockPos pos = console.m_58899_();
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "AutoSaleTest"));
        // The player is placed half a block into x and one and a half blocks along z from the
        // console's lower block.
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 1.5D);
        return new Fixture(player, console, pos);
    }

    private static TradeConsoleBlockEntity console(GameTestHelper helper, BlockPos relative) {
        // The relative position is turned into the absolute one the level needs. The block below
        // is placed first with flag 3, so the console has support.
        BlockPos pos = helper.m_177449_(relative);
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState console = ModContent.TRADE_CONSOLE.get().m_49966_();
        // The lower half is placed before the upper half, both with flag 2, and the
        // complete-structure check below confirms that both halves are in place.
        helper.m_177100_().m_7731_(pos,
                console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(),
                console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        BlockEntity blockEntity = helper.m_177100_().m_7702_(pos);
        helper.m_246336_(blockEntity instanceof TradeConsoleBlockEntity,
                "Console fixture did not create a block entity");
        helper.m_246336_(TradeConsoleBlock.isCompleteStructure(helper.m_177100_(), pos),
                "Console fixture is incomplete");
        // This cast is reached only after the instanceof check above.
        return (TradeConsoleBlockEntity) blockEntity;
    }

    private static void bind(GameTestHelper helper, TradeConsoleBlockEntity console, FakePlayer actor,
                             boolean team) {
        // The upgrade always goes in slot 2, the same slot that the removal test clears.
        console.upgradeContainer().m_6836_(2, new ItemStack(ModContent.PIPE_UPGRADE.get()));
        // configure runs only when hasPipeUpgrade is already true, because the && stops early, and
        // both must hold for the check to pass.
        helper.m_246336_(console.hasPipeUpgrade()
                        && console.automaticSalePort().configure(actor, team),
                "Could not install and bind the automatic sale port");
    }

    private static IItemHandler port(TradeConsoleBlockEntity console) {
        // The NORTH face is one of the five lower faces that expose the port. An absent capability
        // throws IllegalStateException here instead of returning null.
        return console.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH)
                .orElseThrow(IllegalStateException::new);
    }

    private static long price(Item item) {
        // Prices come from the same catalog snapshot the port sells from, so expected values
        // follow catalog changes. An item not in the catalog throws from orElseThrow.
        return TradeCatalog.snapshot().find(item).orElseThrow().sellPrice();
    }

    private static void withRules(GameTestHelper helper, MarketRules rules, Runnable assertions) {
        MarketRulesData data = MarketRulesData.get(helper.m_177100_().m_7654_());
        // The current rules are saved before the test rules are installed, so the finally block
        // can put them back.
        MarketRules original = data.rules();
        helper.m_246336_(data.updateRules(data.revision(), rules), "Could not install test market rules");
        try {
            assertions.run();
        } finally {
            // The revision is read again at restore time, so the restore is checked against
            // whatever revision the data holds after the assertions.
            helper.m_246336_(data.updateRules(data.revision(), original),
                    "Could not restore original market rules");
        }
    }

    private static void assertStack(GameTestHelper helper, ItemStack stack, Item item,
                                    int count, String message) {
        // Both the item and the exact count must match. The failure message gets the actual stack
        // appended, which shows what was returned.
        helper.m_246336_(stack.m_150930_(item) && stack.m_41613_() == count,
                message + ": " + stack);
    }

    /**
     * Holds the fake player, the lower-half console block entity and its absolute position for one
     * test.
     */
    private record Fixture(FakePlayer player, TradeConsoleBlockEntity console, BlockPos pos) {
    }
}
