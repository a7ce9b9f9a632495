/*
 * Game tests for selling a whole tray of up to nine stacks through a trade console that holds the
 * batch-selling upgrade. Each test installs its own market rules with withRules and builds a fresh
 * console, fake player and menu with fixture. It then sells through TradeService or
 * PendingTradeService and checks the ledger, the quota usage, the personal market, the history and
 * the tray. Successful orders must settle exactly once and match the batch quote. Rejected or
 * pending orders must leave every one of those stores as the snapshot recorded before the call.
 * Every fixture closes its menu in a finally block, and withRules restores the previous rules even
 * when a check fails.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.history.TradeHistory;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.pricing.market.SaleQuote;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.MarketTradePricing;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeItemPolicy;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.TradeService;
import dev.valnerio.service.TradeStatus;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these tests under the given holder name; with prefixing disabled, TEMPLATE is looked
 * up as written rather than with the class name in front.
 */
@GameTestHolder("valnerio_batch_upgrade")
@PrefixGameTestTemplate(false)
public final class BatchSaleGameTests {

    /**
     * All five tests share this one structure template and build their console in it at the same
     * relative position.
     */
    private static final String TEMPLATE = "terminal_crafting_empty";

    private BatchSaleGameTests() {
    }

    /**
     * Runs the same nine-slot sale twice, once with fixed and once with floating prices.
     */
    @GameTest(template = TEMPLATE)
    public static void nineSlotFixedAndFloatingOrdersSettleOnceAndDiscoverEveryItem(GameTestHelper helper) {
        // Each pass builds a new fixture with a random player UUID, so the second pass starts with
        // an empty wallet, history and market.
        for (var floating : new boolean[]{false, true}) {
            // Only the sixth argument differs between the passes; the market revision check
            // further down expects it to decide whether a sale commits a market revision.
            var rules = new MarketRules(80, 200L, 0L, 0, 0, floating, false);
            withRules(helper, rules, () -> {
                var fixture = fixture(helper);
                try {
                    // Seven distinct items; the first two are repeated in slots 3 and 4, so
                    // grouping by item must merge slots.
                    var items = List.of(
                            Items.f_42415_, Items.f_41837_, Items.f_42416_,
                            Items.f_42415_, Items.f_41837_, Items.f_42413_,
                            Items.f_42451_, Items.f_42417_, Items.f_42594_);
                    // Slot i gets i + 1 items, so the tray holds 1 + 2 + … + 9 = 45 items, which
                    // the receipt count is checked against.
                    for (var slot = 0; slot < 9; slot++) {
                        fixture.menu.m_38853_(slot).m_5852_(new ItemStack(items.get(slot), slot + 1));
                    }
                    // The quote is taken before selling, because a floating sale changes the
                    // market prices it was built from.
                    var quote = quote(fixture);
                    var ledger = CreditLedger.get(fixture.player.f_8924_);
                    var before = ledger.view(fixture.wallet());
                    // Request id 1 is reused for the replay below, so that second call must be
                    // recognised as the same order.
                    var receipt = sell(fixture, 1L);
                    helper.m_246336_(receipt.status() == TradeStatus.SUCCESS
                                    && receipt.total() == quote.total()
                                    && receipt.items().size() == 9
                                    && receipt.count() == 45,
                            "Nine-slot batch did not settle its displayed whole-order amount");
                    // A revision step of exactly one shows the 45 items were credited in a single
                    // mutation, not once per slot.
                    helper.m_246336_(ledger.view(fixture.wallet()).balance() == before.balance() + quote.total()
                                    && ledger.view(fixture.wallet()).revision() == before.revision() + 1L,
                            "Batch performed more than one wallet mutation");
                    helper.m_246336_(fixture.menu.saleStacks().stream().allMatch(ItemStack::m_41619_),
                            "Successful batch left tray items");
                    // The quota is read for the current world day, the same day the sale recorded
                    // it under.
                    var usage = MarketRulesData.get(fixture.player.f_8924_).usage(
                            fixture.player.m_20148_(), day(fixture));
                    helper.m_246336_(usage.orders() == 1L && usage.amount() == receipt.total(),
                            "Batch quota was counted per slot");
                    // Repeated items appear twice in this loop; each must still have a trade count
                    // of 1 because discovery counts per distinct item.
                    for (var item : items) {
                        var id = BuiltInRegistries.f_257033_.m_7981_(item);
                        helper.m_246336_(ledger.isUnlocked(fixture.player.m_20148_(), id)
                                        && ledger.commodity(fixture.player.m_20148_(), id)
                                        .orElseThrow().tradeCount() == 1L,
                                "Batch did not discover each distinct item exactly once");
                    }
                    // A null cursor with a limit of 20 reads the newest page, which must hold the
                    // single batch entry.
                    var history = TradeHistory.page(fixture.player.f_8924_,
                            fixture.player.m_20148_(), null, 20);
                    helper.m_246336_(!history.incomplete() && history.entries().size() == 1
                                    && history.entries().get(0).batch()
                                    && history.entries().get(0).batchItems().size() == 9
                                    && history.entries().get(0).total() == quote.total(),
                            "Batch must append one history record containing every item");
                    var market = PersonalMarketData.get(fixture.player.f_8924_);
                    helper.m_246336_(market.revision(fixture.player.m_20148_()) == (floating ? 1 : 0),
                            "Batch did not commit exactly one personal market revision");
                    // quote.after() has one entry per distinct item, so the two repeated items
                    // must end at the combined pressure of both their slots.
                    quote.after().forEach((item, pressure) ->
                            helper.m_246336_(market.pressure(fixture.player.m_20148_(), item)
                                            .value().compareTo(pressure) == 0,
                                    "Repeated item slots did not share their aggregate pressure change"));
                    // The account view is captured after the first sale so the replay can be
                    // checked for any further change.
                    var account = ledger.view(fixture.wallet());
                    helper.m_246336_(sell(fixture, 1L).equals(receipt)
                                    && ledger.view(fixture.wallet()).equals(account)
                                    && MarketRulesData.get(fixture.player.f_8924_)
                                    .usage(fixture.player.m_20148_(), day(fixture)).equals(usage)
                                    && TradeHistory.page(fixture.player.f_8924_,
                                    fixture.player.m_20148_(), null, 20).entries()
                                    .equals(history.entries()),
                            "Replaying a batch request duplicated money, quota, or history");
                } finally {
                    // Closes the menu even when a check throws, so the next pass or test starts
                    // from a closed menu.
                    fixture.menu.m_6877_(fixture.player);
                }
            });
        }
        // Reached only after both pricing passes have run their checks.
        helper.m_177412_();
    }

    /**
     * Checks that a single bad stack in the last slot blocks the valid first slot too.
     */
    @GameTest(template = TEMPLATE)
    public static void oneInvalidSlotRejectsTheEntireBatchWithoutDiscovery(GameTestHelper helper) {
        withRules(helper, new MarketRules(100, 200L, 0L, 0, 0, true, false), () -> {
            // Three invalid variants are tried in turn: a renamed stack, a stack whose damage
            // equals its maximum, and a stack of 65.
            var named = new ItemStack(Items.f_42415_);
            named.m_41714_(Component.m_237113_("Unsupported custom item"));
            var broken = new ItemStack(Items.f_42385_);
            broken.m_41721_(broken.m_41776_());
            for (var invalid : List.of(named, broken, new ItemStack(Items.f_42415_, 65))) {
                // A new fixture per variant, so one variant's rejection cannot hide state left by
                // another.
                var fixture = fixture(helper);
                try {
                    fixture.menu.m_38853_(0).m_5852_(new ItemStack(Items.f_41837_, 64));
                    // The slot receives a copy so the shared invalid stack is not consumed or
                    // changed by the menu.
                    fixture.menu.m_38853_(8).m_5852_(invalid.m_41777_());
                    fixture.menu.m_38853_(8).m_7993_().m_41764_(invalid.m_41613_());
                    // Captured after the tray is filled so that unchanged compares the tray
                    // contents as well.
                    var before = snapshot(fixture);
                    helper.m_246336_(sell(fixture, 1L).status()
                                    != TradeStatus.SUCCESS,
                            "Invalid last slot was silently sold or skipped");
                    unchanged(helper, fixture, before);
                    // Discovery must not happen for a valid item when its order as a whole fails.
                    helper.m_246336_(!CreditLedger.get(fixture.player.f_8924_).isUnlocked(
                                    fixture.player.m_20148_(),
                                    BuiltInRegistries.f_257033_.m_7981_(Items.f_41837_)),
                            "Failed batch unlocked its valid first item");
                } finally {
                    fixture.menu.m_6877_(fixture.player);
                }
            }
        });
        helper.m_177412_();
    }

    /**
     * Modes 0, 1 and 2 make the wallet, the daily order count and the daily amount, in that order,
     * the limit the order hits.
     */
    @GameTest(template = TEMPLATE)
    public static void walletCapacityAndBothQuotaModesRejectWholeOrders(GameTestHelper helper) {
        for (var mode = 0; mode < 3; mode++) {
            // Copied into an effectively final local so the lambda can read it.
            var scenario = mode;
            // Mode 1 sets the second argument to 1 and mode 2 sets the third to 1; mode 0 leaves
            // both at 0 and relies on the full wallet instead.
            var rules = new MarketRules(100, mode == 1 ? 1L : 0L,
                    mode == 2 ? 1L : 0L, 0, 0, true, false);
            withRules(helper, rules, () -> {
                var fixture = fixture(helper);
                try {
                    fixture.menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42415_, 64));
                    fixture.menu.m_38853_(8).m_5852_(new ItemStack(Items.f_41837_, 64));
                    // Filling the wallet to MAX_BALANCE leaves no room for any sale proceeds, so
                    // the credit must fail with BALANCE_LIMIT.
                    if (scenario == 0) {
                        helper.m_246336_(CreditLedger.get(fixture.player.f_8924_).credit(
                                        fixture.wallet(),
                                        CreditLedger.MAX_BALANCE),
                                "Could not seed full test wallet");
                    }
                    // Recording one order for today uses up the one-order cap set for mode 1.
                    if (scenario == 1) {
                        MarketRulesData.get(fixture.player.f_8924_).record(
                                fixture.player.m_20148_(), day(fixture), 1L);
                    }
                    var before = snapshot(fixture);
                    // Maps each mode to the rejection status it must produce, in the same order as
                    // the rule setup above.
                    var expected = scenario == 0 ? TradeStatus.BALANCE_LIMIT
                            : scenario == 1 ? TradeStatus.DAILY_ORDER_LIMIT
                            : TradeStatus.DAILY_AMOUNT_LIMIT;
                    helper.m_246336_(sell(fixture, 1L).status() == expected,
                            "Wrong whole-order capacity or quota rejection");
                    unchanged(helper, fixture, before);
                } finally {
                    fixture.menu.m_6877_(fixture.player);
                }
            });
        }
        helper.m_177412_();
    }

    /**
     * Sells three copies of one tool with damage 0, 37 and 101, first in slots 0 to 2, then in
     * slots 8 to 6.
     */
    @GameTest(template = TEMPLATE)
    public static void movingDifferentlyDamagedCopiesBetweenSlotsCannotChangePayout(GameTestHelper helper) {
        withRules(helper, new MarketRules(83, 200L, 0L, 0, 0, true, false), () -> {
            // -1 marks that no run has finished yet; any settled total is compared against the
            // first run's value.
            var expected = -1L;
            PersonalMarketData.Snapshot expectedMarket = null;
            for (var reverse : new boolean[]{false, true}) {
                var fixture = fixture(helper);
                try {
                    var damage = new int[]{0, 37, 101};
                    for (var index = 0; index < damage.length; index++) {
                        var tool = new ItemStack(Items.f_42385_);
                        tool.m_41721_(damage[index]);
                        // With reverse set, index 0 goes to slot 8, 1 to slot 7 and 2 to slot 6.
                        fixture.menu.m_38853_(reverse ? 8 - index : index).m_5852_(tool);
                    }
                    var quoted = quote(fixture);
                    var sold = sell(fixture, 1L);
                    helper.m_246336_(sold.status() == TradeStatus.SUCCESS
                                    && sold.total() == quoted.total(),
                            "Mixed-durability batch did not match its quote");
                    // Each run has a fresh player, so both market snapshots start from the same
                    // empty state and may be compared directly.
                    var market = PersonalMarketData.get(fixture.player.f_8924_)
                            .snapshot(fixture.player.m_20148_());
                    if (expected < 0L) {
                        expected = sold.total();
                        expectedMarket = market;
                    } else {
                        helper.m_246336_(sold.total() == expected && market.equals(expectedMarket),
                                "Slot positions affected durability weighting or shared price pressure");
                    }
                } finally {
                    fixture.menu.m_6877_(fixture.player);
                }
            }
        });
        helper.m_177412_();
    }

    /**
     * Rule argument 40 sends the sale to PendingTradeService, whose two identical submissions must
     * return one shared pending receipt.
     */
    @GameTest(template = TEMPLATE)
    public static void pendingBatchAndRepeatedSubmitDoNotSpendMoneyQuotaOrItems(GameTestHelper helper) {
        withRules(helper, new MarketRules(100, 200L, 0L, 40, 0, false, false), () -> {
            var fixture = fixture(helper);
            try {
                fixture.menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42415_, 3));
                fixture.menu.m_38853_(8).m_5852_(new ItemStack(Items.f_41837_, 64));
                var before = snapshot(fixture);
                var ledger = CreditLedger.get(fixture.player.f_8924_);
                // Both submissions pass the same catalog, wallet and rules revisions, so the
                // second matches the first request exactly.
                var catalog = dev.valnerio.catalog.TradeCatalog.snapshot().revision();
                var rules = MarketRulesData.get(fixture.player.f_8924_).revision();
                var first = PendingTradeService.submitSell(fixture.player, fixture.menu,
                        catalog, 1L, fixture.wallet(),
                        ledger.view(fixture.wallet()).revision(), rules, 0L, 0L);
                var repeated = PendingTradeService.submitSell(fixture.player, fixture.menu,
                        catalog, 1L, fixture.wallet(),
                        ledger.view(fixture.wallet()).revision(), rules, 0L, 0L);
                // Two items in the receipt match the two filled slots, 0 and 8.
                helper.m_246336_(first.status() == TradeStatus.PENDING
                                && first.items().size() == 2 && first.equals(repeated)
                                && PendingTradeService.hasPending(fixture.player.f_8924_,
                                fixture.player.m_20148_()),
                        "Repeated submit failed to reuse one pending whole-order quote");
                unchanged(helper, fixture, before);
            } finally {
                // Clears all pending trades for the server first, so no pending order outlives the
                // test and affects later ones.
                PendingTradeService.clear(fixture.player.f_8924_);
                fixture.menu.m_6877_(fixture.player);
            }
        });
        helper.m_177412_();
    }

    /**
     * Builds the expected batch quote independently of TradeService from the current catalog and
     * pricing state.
     */
    private static SaleQuote quote(Fixture fixture) {
        var inputs = fixture.menu.saleStacks().stream()
                .filter(stack -> !stack.m_41619_())
                .map(stack -> {
                    // Throws IllegalStateException naming the item if a test stack is missing from
                    // the catalog, so a bad fixture fails loudly instead of being left out.
                    var entry = dev.valnerio.catalog.TradeCatalog.snapshot()
                            .find(stack.m_41720_()).orElseThrow(() ->
                                    new IllegalStateException("Batch test fixture is not tradable: "
                                            + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())));
                    // The unit price comes from TradeItemPolicy, so damage and other stack data
                    // affect the quote as they do the sale.
                    var policy = TradeItemPolicy.assessSale(stack, entry.sellPrice());
                    return new SaleQuote.Input(entry.itemId(), entry.buyPrice(), policy.unitPrice(),
                            stack.m_41613_());
                }).toList();
        // Inputs keep slot order, and repeated items stay separate inputs; saleBatch receives them
        // all in one call.
        return MarketTradePricing.current(fixture.player.f_8924_, fixture.player.m_20148_())
                .saleBatch(fixture.player.f_8924_, inputs);
    }

    /**
     * Always passes the current catalog, wallet and rules revisions, so a sale is never rejected
     * as stale; only the request id varies.
     */
    private static TradeReceipt sell(Fixture fixture, long request) {
        return TradeService.sell(fixture.player, fixture.menu,
                dev.valnerio.catalog.TradeCatalog.snapshot().revision(), request,
                fixture.wallet(),
                CreditLedger.get(fixture.player.f_8924_).view(fixture.wallet()).revision(),
                MarketRulesData.get(fixture.player.f_8924_).revision());
    }

    /**
     * Records everything a rejected or pending sale must leave alone: account view, market
     * snapshot, today's usage and the tray stacks.
     */
    private static Snapshot snapshot(Fixture fixture) {
        return new Snapshot(CreditLedger.get(fixture.player.f_8924_).view(fixture.wallet()),
                PersonalMarketData.get(fixture.player.f_8924_).snapshot(fixture.player.m_20148_()),
                MarketRulesData.get(fixture.player.f_8924_).usage(
                        fixture.player.m_20148_(), day(fixture)),
                fixture.menu.saleStacks());
    }

    /**
     * Compares a new snapshot with the earlier one, then the tray slot by slot, and expects no
     * history at all.
     */
    private static void unchanged(GameTestHelper helper, Fixture fixture, Snapshot before) {
        var after = snapshot(fixture);
        helper.m_246336_(after.account.equals(before.account)
                        && after.market.equals(before.market)
                        && after.usage.equals(before.usage),
                "Rejected or pending batch mutated a persistent account");
        // Assumes the tray has nine slots, matching the nine slots the tests fill.
        for (var index = 0; index < 9; index++) {
            helper.m_246336_(ItemStack.m_41728_(after.stacks.get(index), before.stacks.get(index)),
                    "Rejected or pending batch changed a tray slot");
        }
        // The history must be empty, not just unchanged, because each fixture's player is new and
        // has never settled a sale.
        var history = TradeHistory.page(fixture.player.f_8924_,
                fixture.player.m_20148_(), null, 20);
        helper.m_246336_(!history.incomplete() && history.entries().isEmpty(),
                "Unsettled batch wrote a journal entry");
    }

    /**
     * All quota reads and the seeded order in the quota test use this same day value.
     */
    private static long day(Fixture fixture) {
        return MarketRulesData.worldDay(fixture.player.f_8924_);
    }

    /**
     * Places the console at relative (2, 1, 2), fits the batch-selling upgrade and opens a
     * TradeMenu for a new fake player.
     */
    private static Fixture fixture(GameTestHelper helper) {
        var pos = helper.m_177449_(new BlockPos(2, 1, 2));
        // The stone below is placed with flag 3 and both halves with flag 2; placing both halves
        // by hand keeps the double block whole.
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        var state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, state.m_61124_(
                TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(), state.m_61124_(
                TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        var console = (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(pos);
        // The upgrade is put into slot 3 of the console's upgrade container.
        console.upgradeContainer().m_6836_(3,
                new ItemStack(ModContent.BATCH_SELLING_UPGRADE.get()));
        // A random UUID gives each fixture its own wallet, quota, market and history records.
        var player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "BatchSaleTest")) {
            @Override
            public boolean m_9232_() {
                return false;
            }
        };
        // Puts the player half a block across and one and a half blocks along from the console's
        // lower-half position.
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 1.5D);
        // Container id 1 and a fresh nonce; TradeAccess ties the menu to the console position
        // placed above.
        var menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos),
                TradeMenu.createNonce());
        // Sets the menu on the player before returning, so the sale calls see the player and the
        // menu linked.
        player.f_36096_ = menu;
        return new Fixture(player, menu);
    }

    /**
     * Swaps in the test rules for the duration of assertions and puts the previous rules back
     * afterwards.
     */
    private static void withRules(GameTestHelper helper, MarketRules rules, Runnable assertions) {
        var data = MarketRulesData.get(helper.m_177100_().m_7654_());
        var original = data.rules();
        // Each update passes the current revision, so installing or restoring fails if the rules
        // data does not accept that revision.
        helper.m_246336_(data.updateRules(data.revision(), rules),
                "Could not install batch test rules");
        try {
            assertions.run();
        } finally {
            // Restoring in finally keeps one test's rules from leaking into the next, even after a
            // failed check.
            helper.m_246336_(data.updateRules(data.revision(), original),
                    "Could not restore market rules");
        }
    }

    private record Fixture(FakePlayer player, TradeMenu menu) {

        /**
         * Sales in these tests go to the player's personal wallet, keyed by the player's UUID.
         */
        WalletId wallet() {
            return WalletId.personal(player.m_20148_());
        }
    }

    /**
     * The stacks list is whatever saleStacks returned when the snapshot was taken.
     */
    private record Snapshot(CreditLedger.AccountView account,
                            PersonalMarketData.Snapshot market,
                            MarketRulesData.Usage usage,
                            List<ItemStack> stacks) {
    }
}
