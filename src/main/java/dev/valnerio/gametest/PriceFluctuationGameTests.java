/*
 * Game tests for fluctuating trade prices, run against a real trade console placed in the test
 * structure and a fake player with an open trade menu. Each test installs temporary market rules
 * through withRules and builds a fresh Fixture. It then drives TradeService buy and sell, or the
 * console's automatic sale port, and checks receipts, wallet balances, personal pressure and
 * compound-tag snapshots of saved data against quotes taken from MarketTradePricing before the
 * trade. The ledger, personal market and rules data come from the server, so the tests share them;
 * the rules are put back in a finally block.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.MarketTradePricing;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.TradeService;
import dev.valnerio.service.TradeStatus;
import dev.valnerio.team.TeamRegistry;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

@GameTestHolder("valnerio")
@PrefixGameTestTemplate(false)
public final class PriceFluctuationGameTests {
    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private PriceFluctuationGameTests() {}

    @GameTest(template = "terminal_crafting_empty")
    public static void oneAndSixtyFourItemOrdersUseDisplayedTotalsAndPersonalPressure(
            GameTestHelper helper
    ) {
        // Rules with a first field of 100 and fluctuation enabled; every check below runs inside
        // these rules.
        withRules(helper, 100, true, () -> {
            // Each pass builds a new fixture with a random player UUID, so pressure from the
            // 1-item pass cannot leak into the 64-item pass.
            for (int quantity : new int[] {1, 64}) {
                Fixture fixture = fixture(helper);
                MinecraftServer server = fixture.player.f_8924_;
                CreditLedger ledger = CreditLedger.get(server);
                PersonalMarketData market = PersonalMarketData.get(server);
                TradeEntry entry = TradeCatalog.snapshot().find(Items.f_42415_).orElseThrow();
                // Seeds 10^18 credits, enough to buy 64 items at any quoted price while staying
                // well below Long.MAX_VALUE, and records the item as sold so it counts as
                // discovered.
                helper.m_246336_(ledger.creditAndRecordSale(
                        fixture.player.m_20148_(), 1_000_000_000_000_000L, entry.itemId(), false
                ).successful(), "Could not seed test wallet and discovery");
                long initial = ledger.view(fixture.player.m_20148_()).balance();

                // The quote is taken before the trade so the receipt can be compared with it, and
                // it must stop being valid once the purchase changes this player's state.
                MarketTradePricing displayed =
                        MarketTradePricing.current(server, fixture.player.m_20148_());
                long expectedBuy = displayed.buy(
                        server, entry.itemId(), entry.buyPrice(), quantity
                );
                // Request id 1 for the purchase; the sale below uses id 2 so it is not taken for a
                // repeat of this request.
                TradeReceipt bought = buy(fixture, 1, entry.itemId(), quantity);
                helper.m_246336_(bought.status() == TradeStatus.SUCCESS
                                && bought.total() == expectedBuy
                                && ledger.view(fixture.player.m_20148_()).balance()
                                == initial - expectedBuy,
                        "Purchase did not debit exactly its pre-trade quoted total");
                // Buying adds the quantity as pressure, e.g. 64 items gives a pressure of exactly
                // 64.
                helper.m_246336_(market.readPressure(
                                        fixture.player.m_20148_(), entry.itemId(), market.clock()
                                ).compareTo(BigDecimal.valueOf(quantity)) == 0
                                && !displayed.valid(server, fixture.player.m_20148_()),
                        "Successful purchase failed to advance personal state or invalidate the old quote");
                // Isolation checks: an unknown player has no stored states, and this player's
                // emerald pressure is still zero.
                helper.m_246336_(market.snapshot(UUID.randomUUID()).states().isEmpty()
                                && market.readPressure(
                                        fixture.player.m_20148_(),
                                        new ResourceLocation("minecraft", "emerald"),
                                        market.clock()
                                ).signum() == 0,
                        "Trading one commodity changed another player or commodity");
                helper.m_246336_(fixture.player.m_150109_().m_18947_(Items.f_42415_)
                                == quantity,
                        "Purchase inventory does not match settled quantity");
                // The inventory is emptied so the sale uses only the stack put into sale slot 0,
                // and the later inventory checks start from nothing.
                fixture.player.m_150109_().m_6211_();
                fixture.menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42415_, quantity));
                // The sell quote is read after the purchase, so it reflects the pressure the
                // purchase just added.
                long expectedSell = MarketTradePricing.current(server, fixture.player.m_20148_())
                        .sell(
                                server, entry.itemId(), entry.buyPrice(), entry.sellPrice(),
                                quantity
                        );
                TradeReceipt sold = sell(fixture, 2);
                helper.m_246336_(sold.status() == TradeStatus.SUCCESS
                                && sold.total() == expectedSell
                                && fixture.menu.saleStacks().stream().allMatch(ItemStack::m_41619_)
                                && ledger.view(fixture.player.m_20148_()).balance()
                                == initial - expectedBuy + expectedSell,
                        "Sale did not credit exactly its pre-trade quoted total or consume its tray");
                // A purchase of +quantity followed by a sale of -quantity must bring pressure back
                // to 0, and the sale may not pay more than the purchase cost.
                helper.m_246336_(market.readPressure(
                                        fixture.player.m_20148_(), entry.itemId(), market.clock()
                                ).signum() == 0
                                && expectedSell <= expectedBuy,
                        "Immediate roundtrip failed to return pressure to zero or manufactured money");
                long after = ledger.view(fixture.player.m_20148_()).balance();
                // Sending request id 2 again must return an equal receipt and leave the balance
                // unchanged, so settlement is idempotent per request id.
                TradeReceipt duplicate = sell(fixture, 2);
                helper.m_246336_(duplicate.equals(sold)
                                && ledger.view(fixture.player.m_20148_()).balance() == after,
                        "A duplicate settlement request executed twice");
            }
        });
        helper.m_177412_();
    }

    @GameTest(template = "terminal_crafting_empty")
    public static void rejectedPurchaseLeavesWalletInventoryAndPressureUntouched(
            GameTestHelper helper
    ) {
        withRules(helper, 100, true, () -> {
            Fixture fixture = fixture(helper);
            MinecraftServer server = fixture.player.f_8924_;
            CreditLedger ledger = CreditLedger.get(server);
            PersonalMarketData market = PersonalMarketData.get(server);
            TradeEntry entry = TradeCatalog.snapshot().find(Items.f_42415_).orElseThrow();
            // Only 1 credit is seeded, so the 64-item purchase below cannot be afforded.
            helper.m_246336_(ledger.creditAndRecordSale(
                    fixture.player.m_20148_(), 1, entry.itemId(), false
            ).successful(), "Could not seed discovery");
            // Wallet and pressure state are captured as compound tags so that any change by the
            // rejected requests shows up as an inequality.
            CompoundTag balance = ledger.m_7176_(new CompoundTag());
            CompoundTag pressure = market.m_7176_(new CompoundTag());
            helper.m_246336_(
                    buy(fixture, 1, entry.itemId(), 64).status()
                            == TradeStatus.INSUFFICIENT_BALANCE,
                    "Unaffordable fluctuating purchase unexpectedly succeeded"
            );
            // A quantity of 2305 must be rejected as an invalid request before any money,
            // inventory or pricing state is touched.
            helper.m_246336_(buy(fixture, 2, entry.itemId(), 2305).status()
                            == TradeStatus.INVALID_REQUEST
                            && balance.equals(ledger.m_7176_(new CompoundTag()))
                            && pressure.equals(market.m_7176_(new CompoundTag()))
                            && fixture.player.m_150109_().m_7983_(),
                    "Rejected requests mutated money, inventory, or pricing state");
        });
        helper.m_177412_();
    }

    @GameTest(template = "terminal_crafting_empty")
    public static void automaticSaleSimulationIsReadOnlyAndExecutionUsesTheSameCurve(
            GameTestHelper helper
    ) {
        withRules(helper, 80, true, () -> {
            Fixture fixture = fixture(helper);
            // The pipe upgrade in upgrade slot 2 comes first; the port is then bound to the player
            // with configure.
            fixture.console.upgradeContainer().m_6836_(
                    2, new ItemStack(ModContent.PIPE_UPGRADE.get())
            );
            helper.m_246336_(
                    fixture.console.automaticSalePort().configure(fixture.player, false),
                    "Could not bind automatic sale port"
            );
            // The port is reached through the item-handler capability on the north face, the way
            // an external inserter would reach it.
            IItemHandler port = fixture.console.getCapability(
                    ForgeCapabilities.ITEM_HANDLER, Direction.NORTH
            ).orElseThrow(IllegalStateException::new);
            MinecraftServer server = fixture.player.f_8924_;
            CreditLedger ledger = CreditLedger.get(server);
            PersonalMarketData market = PersonalMarketData.get(server);
            TradeEntry entry = TradeCatalog.snapshot().find(Items.f_41837_).orElseThrow();
            // The 64-item quote is taken before anything is inserted; the new player's wallet is
            // expected to start at zero, so after the sale its balance must equal this quote.
            long expected = MarketTradePricing.current(server, fixture.player.m_20148_())
                    .sell(server, entry.itemId(), entry.buyPrice(), entry.sellPrice(), 64);
            // Market, wallet and rules state are captured before the simulated insert to show that
            // the simulation writes nothing.
            CompoundTag before = market.m_7176_(new CompoundTag());
            CompoundTag walletBefore = ledger.m_7176_(new CompoundTag());
            CompoundTag quotaBefore = MarketRulesData.get(server).m_7176_(new CompoundTag());
            ItemStack offered = new ItemStack(Items.f_41837_, 64);

            // A simulated insert must accept the whole stack (empty remainder) without shrinking
            // the caller's stack.
            helper.m_246336_(port.insertItem(0, offered, true).m_41619_()
                            && offered.m_41613_() == 64,
                    "Simulation changed or incorrectly rejected offered goods");
            helper.m_246336_(before.equals(market.m_7176_(new CompoundTag()))
                            && walletBefore.equals(ledger.m_7176_(new CompoundTag()))
                            && quotaBefore.equals(MarketRulesData.get(server)
                            .m_7176_(new CompoundTag())),
                    "Automatic sale simulation changed money, market pressure, or quota");
            // The real insert must accept all 64, leave the caller's stack intact, credit exactly
            // the earlier quote and record a pressure of -64 for the sale.
            helper.m_246336_(port.insertItem(0, offered, false).m_41619_()
                            && offered.m_41613_() == 64
                            && ledger.view(fixture.player.m_20148_()).balance() == expected
                            && market.readPressure(
                                            fixture.player.m_20148_(),
                                            entry.itemId(),
                                            market.clock()
                                    ).compareTo(BigDecimal.valueOf(-64L)) == 0,
                    "Automatic sale did not settle the same quantity-dependent quote or pressure");
        });
        helper.m_177412_();
    }

    @GameTest(template = "terminal_crafting_empty")
    public static void disabledFeatureKeepsFixedPricesAndDoesNotRecordPressure(
            GameTestHelper helper
    ) {
        // Fluctuation disabled; the sale must fall back to the fixed rules price.
        withRules(helper, 80, false, () -> {
            Fixture fixture = fixture(helper);
            MinecraftServer server = fixture.player.f_8924_;
            TradeEntry entry = TradeCatalog.snapshot().find(Items.f_42415_).orElseThrow();
            PersonalMarketData market = PersonalMarketData.get(server);
            fixture.menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42415_, 64));
            TradeReceipt receipt = sell(fixture, 1);
            // Expected total is the rules' fixed sell price for the entry times 64, with no
            // personal state stored and the player's revision still 0.
            helper.m_246336_(receipt.status() == TradeStatus.SUCCESS
                            && receipt.total()
                            == MarketRulesData.get(server).rules().sellPrice(entry.sellPrice()) * 64L
                            && market.snapshot(fixture.player.m_20148_()).states().isEmpty()
                            && market.revision(fixture.player.m_20148_()) == 0,
                    "Disabled feature changed existing sale totals or mutated personal pressure");
        });
        helper.m_177412_();
    }

    /**
     * Resolves the player's active wallet and reads the current catalog, wallet and rules
     * revisions just before the call, so each request carries up-to-date revisions.
     */
    private static TradeReceipt buy(
            Fixture fixture, long request, ResourceLocation item, int quantity
    ) {
        FakePlayer player = fixture.player;
        WalletId wallet = TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());
        return TradeService.buy(
                player, fixture.menu, TradeCatalog.snapshot().revision(), request, wallet,
                CreditLedger.get(player.f_8924_).view(wallet).revision(),
                item, quantity, MarketRulesData.get(player.f_8924_).revision()
        );
    }

    /**
     * Sells whatever is in the menu's sale slots, passing the same freshly read revisions that buy
     * passes.
     */
    private static TradeReceipt sell(Fixture fixture, long request) {
        FakePlayer player = fixture.player;
        WalletId wallet = TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());
        return TradeService.sell(
                player, fixture.menu, TradeCatalog.snapshot().revision(), request, wallet,
                CreditLedger.get(player.f_8924_).view(wallet).revision(),
                MarketRulesData.get(player.f_8924_).revision()
        );
    }

    private static Fixture fixture(GameTestHelper helper) {
        // The helper turns the relative position (1,1,1) into a world position; the console's
        // lower half goes there.
        BlockPos pos = helper.m_177449_(new BlockPos(1, 1, 1));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        // The console is two blocks tall: the lower half is set at pos and the upper half directly
        // above, each with its HALF property.
        helper.m_177100_().m_7731_(
                pos, state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2
        );
        helper.m_177100_().m_7731_(
                pos.m_7494_(), state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2
        );
        TradeConsoleBlockEntity console =
                (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(pos);
        FakePlayer player = new FakePlayer(
                helper.m_177100_(), new GameProfile(UUID.randomUUID(), "FluctuationTest")
        );
        // Centers the player on the block one step toward +z from the console.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
        // Window id 1, console access at pos and a fresh nonce from TradeMenu.createNonce.
        TradeMenu menu = new TradeMenu(
                1, player.m_150109_(), TradeAccess.forConsole(pos), TradeMenu.createNonce()
        );
        // The menu is stored on the player so that the player and the menu passed to TradeService
        // refer to each other.
        player.f_36096_ = menu;
        return new Fixture(player, menu, console);
    }

    /**
     * Installs rules built from percent and enabled, with the next three fields set to zero and
     * the processing cost and all-items-unlocked flag kept from the current rules, then runs the
     * assertions.
     */
    private static void withRules(
            GameTestHelper helper, int percent, boolean enabled, Runnable assertions
    ) {
        MarketRulesData data = MarketRulesData.get(helper.m_177100_().m_7654_());
        MarketRules original = data.rules();
        helper.m_246336_(
                data.updateRules(data.revision(), new MarketRules(
                        percent, 0L, 0L, 0, original.processingCostPercent(), enabled,
                        original.allItemsUnlocked()
                )),
                "Could not install test trading rules"
        );
        // The finally block puts the original rules back even when an assertion throws; it reads
        // the revision again because installing the test rules changed it.
        try {
            assertions.run();
        } finally {
            helper.m_246336_(
                    data.updateRules(data.revision(), original),
                    "Could not restore original rules"
            );
        }
    }

    /**
     * One console, fake player and open menu, built together by fixture for a single test pass.
     */
    private record Fixture(
            FakePlayer player, TradeMenu menu, TradeConsoleBlockEntity console
    ) {}
}
