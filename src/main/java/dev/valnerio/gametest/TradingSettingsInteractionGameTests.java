/*
 * Game tests that drive the trading services through a fake player standing at a freshly placed
 * trade console. They cross market rule settings with three operations, a one-slot sale, a
 * nine-slot batch sale and a purchase, and check that accepted trades settle exactly once while
 * rejected or cancelled ones change nothing. Each scenario installs rules through withRules,
 * builds a Fixture, seeds money or tray stacks with prepare and captures a Snapshot of wallet,
 * commodity, personal market, quota usage, tray, inventory and history. It then submits a request
 * through submit and compares the result with settled or unchanged. Delayed orders are advanced by
 * rewriting the level's game time with setTime and calling the pending service's tick. The fake
 * player is put into the server's online-player map by reflection, so cleanup has to run in a
 * finally block to cancel orders, empty slots, close the menu and remove that entry.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.history.TradeHistory;
import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.history.TradeHistoryStore;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.PersonalMarketSync;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.MarketTradePricing;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.TradeService;
import dev.valnerio.service.TradeStatus;
import dev.valnerio.team.TeamRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Checks trade settlement and cancellation invariants across combinations of market settings. */
@GameTestHolder("valnerio_trade_matrix")
@PrefixGameTestTemplate(false)
public final class TradingSettingsInteractionGameTests {
    /**
     * Structure template shared by every test here; fixture places the console blocks itself at
     * relative position (2, 1, 2).
     */
    private static final String TEMPLATE = "terminal_crafting_empty";
    /**
     * Item id passed to every ledger, pricing and personal market call, so the commodity, unlock,
     * usage and pressure checks all read state under this id.
     */
    private static final ResourceLocation DIAMOND = new ResourceLocation("minecraft", "diamond");
    /**
     * Seed balance that prepare gives buyers, and the daily amount limit used by the matrix's
     * limit setting 2; the matrix expects SUCCESS or PENDING under that limit, so every order it
     * tests must fit within it.
     */
    private static final long FUNDS = 1_000_000_000_000_000L;

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private TradingSettingsInteractionGameTests() {
    }

    /**
     * Enumerates all 2 * 4 * 3 * 3 * 4 * 2 = 576 settings combinations. Each scenario checks disabled selling,
     * immediate settlement and replay, or a delayed order's pending guard, cancellation and exact-deadline completion.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void settingsCrossProductPreservesSettlementAndCancellationInvariants(GameTestHelper helper) {
        // Incremented only after withRules returns for a combination, so the final count proves
        // that every one of the 576 combinations ran to the end without an exception escaping.
        int scenarios = 0;
        // Becomes the rules' price-fluctuation flag; settled expects the personal market revision
        // and pressure to move only when it is true.
        for (boolean floating : new boolean[] {false, true}) {
            // Sell percentage: 0 must make both sale operations return SELLING_DISABLED while
            // purchases (operation 2) still go through, and 1, 37 and 100 cover a low, an uneven
            // and the full ratio.
            for (int percent : new int[] {0, 1, 37, 100}) {
                for (int limit : new int[] {0, 1, 2}) { // unlimited, tight count 1, and large amount
                    // 0 sells one tray slot, 1 sells nine tray slots through the batch upgrade,
                    // and 2 buys.
                    for (int operation : new int[] {0, 1, 2}) {
                        // 0 settles at once; any other value creates a pending order that must
                        // finish exactly at submission time plus this many ticks.
                        for (int duration : new int[] {0, 2, 40, 400}) {
                            // Items per tray slot for sales or items bought for purchases; with
                            // the batch sale a count of 64 moves 9 * 64 = 576 items.
                            for (int count : new int[] {1, 64}) {
                                // Prefixed to every failure message so a failing combination can
                                // be read straight from the report.
                                String scenario = "float=" + floating + ", percent=" + percent
                                        + ", limit=" + limit + ", op=" + operation
                                        + ", duration=" + duration + ", count=" + count;
                                 // Setting 1 becomes an order-count limit of one and setting 2 an
                                 // amount limit of FUNDS; setting 0 leaves both at zero, which the
                                 // limit test below treats as no quota.
                                 withRules(helper, new MarketRules(percent, limit == 1 ? 1 : 0,
                                         limit == 2 ? FUNDS : 0, duration, 0, floating, false), () -> {
                                    // Only the batch sale gets the upgrade installed in the
                                    // console.
                                    Fixture f = fixture(helper, operation == 1);
                                    try {
                                        // Seeding happens before the baseline snapshot, so funds
                                        // or tray stacks placed here count as the starting state
                                        // rather than as trade effects.
                                        prepare(helper, f, operation, count);
                                        Snapshot before = snapshot(f);
                                        // The quote is taken from current pricing before
                                        // submission, because a floating trade then shifts the
                                        // personal market and a later price would differ; a
                                        // zero-percent sale is expected to be refused, so no price
                                        // is computed for it.
                                        long expected = percent == 0 && operation != 2
                                                ? 0 : expected(f, operation, count);
                                        // Request id 1; later submissions reuse it to test replay
                                        // or use new ids 2 and 3 to test the pending guard.
                                        TradeReceipt result = submit(f, operation, count, 1);
                                        // A zero sell percentage must refuse sales outright with
                                        // no effect at all.
                                        if (percent == 0 && operation != 2) {
                                            helper.m_246336_(result.status() == TradeStatus.SELLING_DISABLED,
                                                    scenario + ": zero ratio did not disable selling");
                                            unchanged(helper, f, before, scenario);
                                        } else if (duration == 0) {
                                            helper.m_246336_(result.status() == TradeStatus.SUCCESS
                                                            && result.total() == expected,
                                                    scenario + ": wrong immediate status or total: " + result.status());
                                            settled(helper, f, before, result, operation, count, floating, scenario);
                                            Snapshot after = snapshot(f);
                                            // Resubmitting request 1 after settlement must return
                                            // the stored receipt and leave the post-trade snapshot
                                            // untouched, so request ids make settlement
                                            // idempotent.
                                            helper.m_246336_(submit(f, operation, count, 1).equals(result),
                                                    scenario + ": replay changed receipt");
                                            unchanged(helper, f, after, scenario + ": replay");
                                        } else {
                                            // A delayed order returns PENDING carrying the quoted
                                            // total, but nothing may change until its deadline.
                                            helper.m_246336_(result.status() == TradeStatus.PENDING
                                                            && result.total() == expected,
                                                    scenario + ": pending order did not retain quote");
                                            unchanged(helper, f, before, scenario + ": preview");
                                            // Repeating request 1 while it is pending returns the
                                            // same pending receipt instead of queuing a second
                                            // order.
                                            helper.m_246336_(submit(f, operation, count, 1).equals(result),
                                                    scenario + ": repeated pending request changed");
                                            // A different request id (2) while one order is
                                            // pending must be answered BUSY, which limits each
                                            // player to one pending order.
                                            helper.m_246336_(submit(f, operation, count, 2).status() == TradeStatus.BUSY,
                                                    scenario + ": second request escaped pending guard");
                                            // Cancelling with an id that matches no order must
                                            // leave the pending order in place.
                                            PendingTradeService.cancel(f.player, f.menu, 999);
                                            helper.m_246336_(PendingTradeService.hasPending(f.player.f_8924_,
                                                            f.player.m_20148_()),
                                                    scenario + ": wrong request cancelled order");
                                            // Cancelling with the matching id ends the order and
                                            // records a CANCELLED receipt under request 1.
                                            PendingTradeService.cancel(f.player, f.menu, 1);
                                            helper.m_246336_(!PendingTradeService.hasPending(f.player.f_8924_,
                                                            f.player.m_20148_())
                                                            && f.menu.completedRequest(1).orElseThrow().status()
                                                            == TradeStatus.CANCELLED,
                                                    scenario + ": explicit cancel did not finish request");
                                            unchanged(helper, f, before, scenario + ": cancellation");
                                            // Replaying the cancelled id must return its CANCELLED
                                            // receipt rather than opening a new order.
                                            helper.m_246336_(submit(f, operation, count, 1).status()
                                                            == TradeStatus.CANCELLED,
                                                    scenario + ": cancelled request replay started another trade");
                                            unchanged(helper, f, before, scenario + ": cancelled replay");
                                            // A fresh id (3) starts the order that is driven to
                                            // its deadline below.
                                            helper.m_246336_(submit(f, operation, count, 3).status()
                                                            == TradeStatus.PENDING,
                                                    scenario + ": fresh request after cancel failed");

                                            // No ticks pass inside the test method, so this is
                                            // also the time at which request 3 was submitted; the
                                            // finally block restores it so the next combination
                                            // starts from the same clock.
                                            long time = f.player.f_8924_.m_129783_().m_46467_();
                                            try {
                                                // One tick short of the deadline, for example T + 39
                                                // for a duration of 40, the order must still be
                                                // pending and have no effect.
                                                setTime(f, time + duration - 1L);
                                                PendingTradeService.tick(f.player.f_8924_);
                                                helper.m_246336_(PendingTradeService.hasPending(f.player.f_8924_,
                                                                f.player.m_20148_()),
                                                        scenario + ": order completed one tick early");
                                                unchanged(helper, f, before, scenario + ": before deadline");
                                                // At exactly T + duration the tick must complete
                                                // request 3; with a duration of 2 that means pending
                                                // at T + 1 and settled at T + 2.
                                                setTime(f, time + duration);
                                                PendingTradeService.tick(f.player.f_8924_);
                                                TradeReceipt completed = f.menu.completedRequest(3).orElseThrow();
                                                helper.m_246336_(completed.status() == TradeStatus.SUCCESS
                                                                && completed.total() == expected
                                                                && !PendingTradeService.hasPending(
                                                                f.player.f_8924_, f.player.m_20148_()),
                                                        scenario + ": order failed at its exact deadline: "
                                                                + completed.status());
                                                // Compared with the snapshot from before any
                                                // submission, since the earlier cancellation was
                                                // required to leave that state intact.
                                                settled(helper, f, before, completed, operation, count, floating,
                                                        scenario);
                                                Snapshot after = snapshot(f);
                                                // A further tick after completion must not settle
                                                // the order a second time.
                                                PendingTradeService.tick(f.player.f_8924_);
                                                helper.m_246336_(submit(f, operation, count, 3).equals(completed),
                                                        scenario + ": completed delayed request replay changed receipt");
                                                unchanged(helper, f, after, scenario + ": repeated completion tick");
                                            } finally {
                                                // Restores the original game time even if a check
                                                // above throws.
                                                setTime(f, time);
                                            }
                                        }
                                    } finally {
                                        // Runs whether or not a check failed, so no pending order,
                                        // tray stack or online-map entry leaks into the next
                                        // combination.
                                        cleanup(f);
                                    }
                                });
                                scenarios++;
                            }
                        }
                    }
                }
            }
        }
        // 2 * 4 * 3 * 3 * 4 * 2 = 576, so a changed value array without a matching change here
        // fails the test.
        helper.m_246336_(scenarios == 576, "The intended settings matrix was not fully enumerated");
        helper.m_177412_();
    }

    /**
     * Tests exact limit boundaries: an amount limit one cent below the order value fails without effects, an exact
     * limit succeeds, a fully consumed quota refuses another order, switching limit modes keeps recorded usage, and
     * unlimited mode keeps tracking usage.
     */
    @GameTest(template = TEMPLATE)
    public static void exactAmountAndOrderLimitsAreInclusiveAndModesRetainUsage(GameTestHelper helper) {
        for (boolean floating : new boolean[] {false, true}) {
            for (int operation : new int[] {0, 1, 2}) {
            // Sell percentage 37, no quota and immediate settlement; each step below replaces only
            // the limit fields.
            withRules(helper, new MarketRules(37, 0, 0, 0, 0, floating, false), () -> {
                Fixture f = fixture(helper, operation == 1);
                try {
                    prepare(helper, f, operation, 1);
                    MarketRulesData rules = MarketRulesData.get(f.player.f_8924_);
                    // Priced before any limit is installed; every amount limit below is derived
                    // from this exact total.
                    long total = expected(f, operation, 1);

                    // An amount limit one below the order value, for example 369 for a total of
                    // 370, must refuse the order.
                    install(helper, rules, new MarketRules(37, 0, total - 1, 0, 0, floating, false));
                    Snapshot initial = snapshot(f);
                    helper.m_246336_(submit(f, operation, 1, 1).status() == TradeStatus.DAILY_AMOUNT_LIMIT,
                            "An amount limit one cent below order value accepted the order");
                    unchanged(helper, f, initial, "one cent over quota");

                    // A limit equal to the total must accept it; the new request id keeps the
                    // refused request 1 from being replayed.
                    install(helper, rules, new MarketRules(37, 0, total, 0, 0, floating, false));
                    TradeReceipt accepted = submit(f, operation, 1, 2);
                    helper.m_246336_(accepted.status() == TradeStatus.SUCCESS && accepted.total() == total,
                            "An order exactly equal to remaining amount was rejected");
                    // The accepted sale emptied the tray, so it is refilled to give the next sale
                    // something to offer; purchases need no refill.
                    if (operation != 2) {
                        fillSale(f, operation, 1);
                    }
                    Snapshot used = snapshot(f);
                    // Recorded usage now equals the limit, so any further order would exceed it.
                    helper.m_246336_(submit(f, operation, 1, 3).status() == TradeStatus.DAILY_AMOUNT_LIMIT,
                            "A fully consumed amount limit allowed another order");
                    unchanged(helper, f, used, "exhausted amount");

                    // With the amount limit off and a count limit of one, the single successful
                    // order already recorded must block request 4.
                    install(helper, rules, new MarketRules(37, 1, 0, 0, 0, floating, false));
                    helper.m_246336_(submit(f, operation, 1, 4).status() == TradeStatus.DAILY_ORDER_LIMIT,
                            "Switching amount to count mode reset the successful order count");
                    unchanged(helper, f, used, "switch to count");

                    // With both limits off, request 5 succeeds and the usage count must reach 2
                    // (requests 2 and 5), so usage is still recorded while unlimited.
                    install(helper, rules, new MarketRules(37, 0, 0, 0, 0, floating, false));
                    helper.m_246336_(submit(f, operation, 1, 5).status() == TradeStatus.SUCCESS,
                            "Turning quota off failed to permit an otherwise valid order");
                    helper.m_246336_(rules.usage(f.player.m_20148_(), day(f)).orders() == 2,
                            "Unlimited mode stopped tracking usage");

                    if (operation != 2) {
                        fillSale(f, operation, 1);
                    }
                    // A count limit of two is already reached by those two successful orders, so
                    // request 6 must be refused.
                    install(helper, rules, new MarketRules(37, 2, 0, 0, 0, floating, false));
                    Snapshot second = snapshot(f);
                    helper.m_246336_(submit(f, operation, 1, 6).status() == TradeStatus.DAILY_ORDER_LIMIT,
                            "Re-enabling count mode forgot unlimited-mode activity");
                    unchanged(helper, f, second, "re-enable count");
                } finally {
                    cleanup(f);
                }
            });
        }
        }
        helper.m_177412_();
    }

    /**
     * Verifies resource boundaries. Wallet tests seed balances exactly at or one cent past the boundary. Inventory
     * tests fill every slot and leave room in the last slot for none, one or 64 diamonds. Rejections must leave no
     * partial wallet or inventory effect.
     */
    @GameTest(template = TEMPLATE)
    public static void exactWalletCapacityAndInventorySpaceUseAllOrNothingSettlement(GameTestHelper helper) {
        for (boolean floating : new boolean[] {false, true}) {
            // Full sell percentage, no quota and immediate settlement, so only wallet and
            // inventory limits can refuse these trades.
            withRules(helper, new MarketRules(100, 0, 0, 0, 0, floating, false), () -> {
                for (int operation : new int[] {0, 1, 2}) {
                    for (boolean exact : new boolean[] {false, true}) {
                        Fixture f = fixture(helper, operation == 1);
                        try {
                            CreditLedger ledger = CreditLedger.get(f.player.f_8924_);
                            // Quote for one unit per slot, which is nine units for the batch sale.
                            long amount = expected(f, operation, 1);
                            // A buyer is seeded with exactly the price or one below it, so the
                            // exact case must end at a zero balance and the other must fail as
                            // INSUFFICIENT_BALANCE.
                            if (operation == 2) {
                                helper.m_246336_(ledger.creditAndRecordSale(f.player.m_20148_(),
                                                exact ? amount : amount - 1, DIAMOND, false)
                                        .successful(), "Could not seed boundary purchase");
                            } else {
                                // A seller is seeded so the sale lands exactly on MAX_BALANCE or
                                // one past it; with a quote of 500 the wallet holds MAX_BALANCE -
                                // 500 or MAX_BALANCE - 499, and the second must be refused as
                                // BALANCE_LIMIT.
                                fillSale(f, operation, 1);
                                helper.m_246336_(ledger.credit(f.wallet(),
                                        CreditLedger.MAX_BALANCE - amount + (exact ? 0L : 1L)),
                                        "Could not seed boundary sale");
                            }
                            Snapshot before = snapshot(f);
                            TradeReceipt receipt = submit(f, operation, 1, 1);
                            helper.m_246336_(receipt.status() == (exact ? TradeStatus.SUCCESS
                                            : operation == 2 ? TradeStatus.INSUFFICIENT_BALANCE
                                            : TradeStatus.BALANCE_LIMIT),
                                    "Wallet capacity boundary returned wrong result");
                            if (exact) {
                                // Exact cases must leave the precise boundary balance, zero after
                                // a purchase and MAX_BALANCE after a sale.
                                helper.m_246336_(ledger.view(f.wallet()).balance()
                                                == (operation == 2 ? 0 : CreditLedger.MAX_BALANCE),
                                        "Exact wallet boundary did not settle exact cents");
                            } else {
                                unchanged(helper, f, before, "wallet capacity rejection");
                            }
                        } finally {
                            cleanup(f);
                        }
                    }
                }

                // Room left in the last inventory slot: 0 (no room), 1 (room to merge one item) or
                // 64 (an empty slot).
                for (int missing : new int[] {0, 1, 64}) {
                    Fixture f = fixture(helper, false);
                    try {
                        // Seeds the buyer with FUNDS so money can never be the reason for a
                        // refusal here.
                        prepare(helper, f, 2, 1);
                        // Fills all 36 slots with full stacks of 64.
                        for (int i = 0; i < 36; i++) {
                            f.player.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
                        }
                        // Slot 35 is replaced with a stack of 64 - missing of the bought item: 63
                        // leaves room to merge one, and 0 gives a zero-count, empty stack that a
                        // purchase of 64 must fill.
                        if (missing > 0) {
                            f.player.m_150109_().m_6836_(35, new ItemStack(Items.f_42415_, 64 - missing));
                        }
                        Snapshot before = snapshot(f);
                        // Buys 64 only when the last slot is empty and 1 otherwise, so the full
                        // case attempts one item with no room anywhere.
                        TradeReceipt receipt = submit(f, 2, missing == 64 ? 64 : 1, 1);
                        helper.m_246336_(receipt.status() == (missing == 0
                                        ? TradeStatus.INVENTORY_FULL : TradeStatus.SUCCESS),
                                "Full, merge-only or last-slot inventory boundary failed");
                        if (missing == 0) {
                            unchanged(helper, f, before, "full inventory");
                        } else {
                            // Both accepted cases must end with slot 35 at exactly 64, from 63 + 1
                            // or 0 + 64.
                            helper.m_246336_(f.player.m_150109_().m_8020_(35).m_41613_() == 64,
                                    "Purchase did not fill the exact available inventory space");
                        }
                    } finally {
                        cleanup(f);
                    }
                }
            });
        }
        helper.m_177412_();
    }

    /**
     * Submits trades with a stale catalog, wallet or rules revision; each must be rejected with no account,
     * commodity, market, quota, history, tray or inventory change. With floating prices, a request whose quote was
     * never issued to the client must be rejected the same way.
     */
    @GameTest(template = TEMPLATE)
    public static void staleWalletRulesCatalogAndUnissuedQuotesHaveNoSettlementEffects(GameTestHelper helper) {
        for (boolean floating : new boolean[] {false, true}) {
            for (int operation : new int[] {0, 1, 2}) {
                // Full sell percentage with a count limit of one, so an order that slipped past a
                // stale check would also use up the quota that the snapshot compares.
                withRules(helper, new MarketRules(100, 1, 0, 0, 0, floating, false), () -> {
                    Fixture f = fixture(helper, operation == 1);
                    try {
                        prepare(helper, f, operation, 1);
                        Snapshot before = snapshot(f);
                        // Current catalog, wallet and rules revisions; each boundary subtracts one
                        // from exactly one of them.
                        long catalog = TradeCatalog.snapshot().revision();
                        long wallet = before.account.revision();
                        long rules = MarketRulesData.get(f.player.f_8924_).revision();
                        // Boundary 0 makes the catalog revision stale, 1 the wallet revision and 2
                        // the rules revision.
                        for (int boundary = 0; boundary < 3; boundary++) {
                            // Ids 1 to 3 give each attempt its own request, so no refusal is
                            // answered from an earlier attempt's receipt.
                            long request = boundary + 1L;
                            // Calls TradeService directly, without the pending layer or the
                            // personal market clock and revision; a sale takes its goods from the
                            // tray, so no item or count is passed.
                            TradeReceipt rejected = operation == 2
                                    ? TradeService.buy(f.player, f.menu,
                                    catalog - (boundary == 0 ? 1 : 0), request, f.wallet(),
                                    wallet - (boundary == 1 ? 1 : 0), DIAMOND, 1,
                                    rules - (boundary == 2 ? 1 : 0))
                                    : TradeService.sell(f.player, f.menu,
                                    catalog - (boundary == 0 ? 1 : 0), request, f.wallet(),
                                    wallet - (boundary == 1 ? 1 : 0),
                                    rules - (boundary == 2 ? 1 : 0));
                            TradeStatus status = boundary == 0 ? TradeStatus.STALE_CATALOG
                                    : boundary == 1 ? TradeStatus.STALE_WALLET : TradeStatus.STALE_RULES;
                            helper.m_246336_(rejected.status() == status, "Stale boundary failed: " + status);
                            // A stale refusal must leave everything as it was, including the tray
                            // that still holds the goods.
                            unchanged(helper, f, before, status.toString());
                        }
                        // With floating prices the synced quote is cleared first, and request 4
                        // then passes clock 0 and revision 0, so no issued quote exists for it and
                        // it must be refused as STALE_QUOTE.
                        if (floating) {
                            PersonalMarketSync.clear(f.player.m_20148_());
                            TradeReceipt rejected = operation == 2
                                    ? PendingTradeService.submitBuy(f.player, f.menu, catalog, 4,
                                    f.wallet(), wallet, DIAMOND, 1, rules, 0, 0)
                                    : PendingTradeService.submitSell(f.player, f.menu, catalog, 4,
                                    f.wallet(), wallet, rules, 0, 0);
                            helper.m_246336_(rejected.status() == TradeStatus.STALE_QUOTE,
                                    "Unissued floating quote was accepted");
                            unchanged(helper, f, before, "unissued quote");
                        }
                    } finally {
                        cleanup(f);
                    }
                });
            }
        }
        helper.m_177412_();
    }

    /**
     * Sells through a personal and then a team wallet to check that pricing, discovery and the order quota follow
     * the acting player, and that none of them are shared with another team member.
     */
    @GameTest(template = TEMPLATE)
    public static void personalAndTeamWalletsShareActorQuotaAndPressureWithoutSharingDiscovery(GameTestHelper helper) {
        for (boolean floating : new boolean[] {false, true}) {
            // Sell percentage 83 with a count limit of two, so the actor's third order of the day
            // must be refused whichever wallet it uses.
            withRules(helper, new MarketRules(83, 2, 0, 0, 0, floating, false), () -> {
                // The peer only needs an identity to join the team; the acting player gets the
                // batch upgrade and sells through operation 1.
                Fixture peer = fixture(helper, false);
                Fixture f = fixture(helper, true);
                TeamRegistry teams = TeamRegistry.get(f.player.f_8924_);
                // The name ends with the first eight characters of the actor's random UUID, so
                // each run creates a team with a different name.
                TeamRegistry.TeamView team = teams.create(f.player.m_20148_(),
                        "matrix" + f.player.m_20148_().toString().substring(0, 8)).team().orElseThrow();
                try {
                    helper.m_246336_(teams.addMember(team.id(), peer.player.m_20148_(), team.revision())
                            .successful(), "Could not add test member");
                    // The first sale, paid into the personal wallet, uses one of the actor's two
                    // daily orders.
                    fillSale(f, 1, 1);
                    helper.m_246336_(submit(f, 1, 1, 1).status() == TradeStatus.SUCCESS,
                            "Initial personal sale failed");
                    // Personal account state kept after the first sale, to show that the later
                    // team sale does not pay into it.
                    var personalAfter = CreditLedger.get(f.player.f_8924_)
                            .view(WalletId.personal(f.player.m_20148_()));
                    // Selecting the team wallet changes what f.wallet() returns, since Fixture
                    // reads the active wallet on every call.
                    helper.m_246336_(teams.setActiveWallet(f.player.m_20148_(), WalletId.Scope.TEAM,
                            teams.member(f.player.m_20148_()).orElseThrow().revision()).successful(),
                            "Could not select team wallet");
                    fillSale(f, 1, 1);
                    // Priced after the first sale, so with floating prices the quote already
                    // includes the pressure that sale added.
                    long expected = expected(f, 1, 1);
                    var commodityBefore = CreditLedger.get(f.player.f_8924_)
                            .commodity(f.player.m_20148_(), DIAMOND).orElseThrow();
                    TradeReceipt sold = submit(f, 1, 1, 2);
                    var personalNow = CreditLedger.get(f.player.f_8924_)
                            .view(WalletId.personal(f.player.m_20148_()));
                    // The team wallet is new and starts empty, so after the sale its balance must
                    // equal the quote exactly.
                    helper.m_246336_(sold.status() == TradeStatus.SUCCESS && sold.total() == expected
                                    && CreditLedger.get(f.player.f_8924_).view(f.wallet()).balance()
                                    == expected,
                            "Team sale did not retain personal pricing: floating=" + floating
                                    + ", status=" + sold.status() + ", total=" + sold.total()
                                    + ", expected=" + expected);
                    // The personal balance must stay the same while its revision rises by one, and
                    // the actor's commodity trade count must rise by one.
                    helper.m_246336_(personalNow.balance() == personalAfter.balance()
                                    && personalNow.revision() == personalAfter.revision() + 1
                                    && CreditLedger.get(f.player.f_8924_)
                                    .commodity(f.player.m_20148_(), DIAMOND).orElseThrow().tradeCount()
                                    == commodityBefore.tradeCount() + 1,
                            "Team sale changed personal money or failed to record actor discovery/frequency: before="
                                    + personalAfter + ", after=" + personalNow);
                    // The peer must have no unlock, no recorded orders and no personal market
                    // state, so none of these passes between team members.
                    helper.m_246336_(!CreditLedger.get(f.player.f_8924_)
                                    .isUnlocked(peer.player.m_20148_(), DIAMOND)
                                    && MarketRulesData.get(f.player.f_8924_)
                                    .usage(peer.player.m_20148_(), day(peer)).orders() == 0
                                    && PersonalMarketData.get(f.player.f_8924_)
                                    .snapshot(peer.player.m_20148_()).states().isEmpty(),
                            "Team wallet shared discovery, quota consumption or personal market with another member");
                    // Refills the tray so the third sale is refused only by the limit: the two
                    // successful orders used both allowed slots across the two wallets.
                    fillSale(f, 1, 1);
                    Snapshot before = snapshot(f);
                    helper.m_246336_(submit(f, 1, 1, 3).status() == TradeStatus.DAILY_ORDER_LIMIT,
                            "Wallet switch reset actor's shared order limit");
                    unchanged(helper, f, before, "cross-wallet limit");
                } finally {
                    // The team is disbanded against its current revision before the fixtures are
                    // cleaned up, so each floating setting creates its own team.
                    teams.disband(team.id(), teams.find(team.id()).orElseThrow().revision());
                    cleanup(f);
                    cleanup(peer);
                }
            });
        }
        helper.m_177412_();
    }

    /**
     * Changes the rules, wallet balance, sale tray, wallet selection, membership revision or personal market while a
     * delayed order is pending. The next tick must cancel the order without further effects.
     */
    @GameTest(template = TEMPLATE)
    public static void pendingOrdersRevalidateChangedInputsWalletRulesMembershipAndMarket(GameTestHelper helper) {
        for (boolean floating : new boolean[] {false, true}) {
            for (int operation : new int[] {0, 1, 2}) {
                // Change 0 edits the rules, 1 credits the wallet, 2 and 3 edit a tray stack, 4
                // switches to the team wallet, 5 switches there and back, and 6 edits the personal
                // market.
                for (int change = 0; change < 7; change++) {
                    // Tray edits are skipped for purchases, whose tray prepare leaves empty, and
                    // the personal-market edit runs only when prices float.
                    if ((change == 2 || change == 3) && operation == 2 || change == 6 && !floating) {
                        continue;
                    }
                    // Effectively final copy for use inside the lambda.
                    int mutation = change;
                    // Sell percentage 83, count limit one and a 40-tick delay, so the order stays
                    // pending across the single tick below.
                    withRules(helper, new MarketRules(83, 1, 0, 40, 0, floating, false), () -> {
                        Fixture f = fixture(helper, operation == 1);
                        TeamRegistry teams = TeamRegistry.get(f.player.f_8924_);
                        // Every case creates a team so cases 4 and 5 have a team wallet to select;
                        // the finally block disbands it.
                        TeamRegistry.TeamView team = teams.create(f.player.m_20148_(),
                                "cancel" + f.player.m_20148_().toString().substring(0, 8)).team().orElseThrow();
                        try {
                            prepare(helper, f, operation, 1);
                            helper.m_246336_(submit(f, operation, 1, 1).status() == TradeStatus.PENDING,
                                    "Could not start pending invalidation fixture");
                            MarketRulesData rules = MarketRulesData.get(f.player.f_8924_);
                            PersonalMarketData market = PersonalMarketData.get(f.player.f_8924_);
                            switch (mutation) {
                                // Lowers the sell percentage by one, which also advances the rules
                                // revision.
                                case 0 -> install(helper, rules, new MarketRules(82, 1, 0, 40, 0, floating, false));
                                // Crediting one unit changes both the wallet balance and its
                                // revision.
                                case 1 -> helper.m_246336_(CreditLedger.get(f.player.f_8924_)
                                        .credit(f.wallet(), 1), "Could not mutate wallet");
                                // Cases 2 and 3 edit the stack in slot 8 for the batch sale, the
                                // last of its nine filled slots, and in slot 0 for a one-slot
                                // sale.
                                case 2 -> f.menu.m_38853_(operation == 1 ? 8 : 0).m_7993_().m_41769_(1);
                                case 3 -> f.menu.m_38853_(operation == 1 ? 8 : 0).m_7993_()
                                        .m_41714_(Component.m_237113_("changed"));
                                case 4 -> helper.m_246336_(teams.setActiveWallet(f.player.m_20148_(), WalletId.Scope.TEAM,
                                        teams.member(f.player.m_20148_()).orElseThrow().revision()).successful(),
                                        "Could not switch wallet");
                                // Switching to the team wallet and back leaves the same wallet
                                // active while advancing the membership revision twice; each call
                                // reads the revision again so both updates are accepted.
                                case 5 -> {
                                    helper.m_246336_(teams.setActiveWallet(f.player.m_20148_(), WalletId.Scope.TEAM,
                                            teams.member(f.player.m_20148_()).orElseThrow().revision()).successful(),
                                            "Could not change membership revision");
                                    helper.m_246336_(teams.setActiveWallet(f.player.m_20148_(), WalletId.Scope.PERSONAL,
                            teams.member(f.player.m_20148_()).orElseThrow().revision()).successful(),
                                            "Could not restore wallet selection");
                                }
                                // Applies pressure of one at the current clock and revision, which
                                // advances the player's personal market revision.
                                case 6 -> helper.m_246336_(market.apply(f.player.m_20148_(), DIAMOND,
                                        BigDecimal.ONE, market.clock(), market.revision(f.player.m_20148_())),
                                        "Could not mutate personal pricing revision");
                                // Unreachable while change stays below 7.
                                default -> throw new AssertionError("Unrecognized mutation");
                            }
                            // Taken after the edit, so only effects of the tick itself count as
                            // changes.
                            Snapshot afterExternalChange = snapshot(f);
                            // Game time is not advanced, so the 40-tick deadline is not reached
                            // and the order must be cancelled by revalidation rather than
                            // completed.
                            PendingTradeService.tick(f.player.f_8924_);
                            helper.m_246336_(!PendingTradeService.hasPending(f.player.f_8924_, f.player.m_20148_())
                                            && f.menu.completedRequest(1).orElseThrow().status() == TradeStatus.CANCELLED,
                                    "Changed pending input was not cancelled: " + mutation + ", operation=" + operation);
                            unchanged(helper, f, afterExternalChange, "pending mutation " + mutation);
                        } finally {
                            teams.disband(team.id(), teams.find(team.id()).orElseThrow().revision());
                            cleanup(f);
                        }
                    });
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Uses up the order or amount quota, or fills the inventory, while an order is pending. Settlement must check
     * again and reject the order without effects.
     */
    @GameTest(template = TEMPLATE)
    public static void quotaAndInventoryChangesDuringDelayAreCheckedAgainAtSettlement(GameTestHelper helper) {
        for (boolean floating : new boolean[] {false, true}) {
            for (int operation : new int[] {0, 1, 2}) {
                // Boundary 0 uses up the order quota, 1 the amount quota, and 2 fills the
                // inventory, which only matters for purchases.
                for (int boundary = 0; boundary < 3; boundary++) {
                    if (boundary == 2 && operation != 2) {
                        continue;
                    }
                    int finalBoundary = boundary;
                    // A two-tick delay, with a count limit of one for boundary 0 and no quota
                    // otherwise until boundary 1 installs its amount limit.
                    withRules(helper, new MarketRules(83, boundary == 0 ? 1 : 0, 0, 2, 0, floating, false),
                            () -> {
                        Fixture f = fixture(helper, operation == 1);
                        // Saved before any change so the finally block can put the clock back.
                        long time = f.player.f_8924_.m_129783_().m_46467_();
                        try {
                            prepare(helper, f, operation, 1);
                            MarketRulesData rules = MarketRulesData.get(f.player.f_8924_);
                            if (finalBoundary == 1) {
                                // An amount limit equal to the quote lets the order pass at
                                // submission while leaving no spare amount.
                                install(helper, rules, new MarketRules(83, 0, expected(f, operation, 1), 2, 0, floating, false));
                            }
                            helper.m_246336_(submit(f, operation, 1, 1).status() == TradeStatus.PENDING,
                                    "Could not start final allowance check fixture");
                            // Full stacks in all 36 slots leave no room for the purchase that the
                            // order will try to deliver.
                            if (finalBoundary == 2) {
                                for (int slot = 0; slot < 36; slot++) {
                                    f.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
                                }
                            } else {
                                // Use up the quota while the order is still pending.
                                rules.record(f.player.m_20148_(), day(f), 1);
                            }
                            Snapshot afterExternalChange = snapshot(f);
                            // Jumps straight to the deadline so the tick tries to settle the
                            // order.
                            setTime(f, time + 2);
                            PendingTradeService.tick(f.player.f_8924_);
                            // Each boundary has its own refusal status at settlement.
                            TradeStatus expected = finalBoundary == 0 ? TradeStatus.DAILY_ORDER_LIMIT
                                    : finalBoundary == 1 ? TradeStatus.DAILY_AMOUNT_LIMIT
                                    : TradeStatus.INVENTORY_FULL;
                            helper.m_246336_(f.menu.completedRequest(1).orElseThrow().status() == expected,
                                    "Final settlement failed to recheck " + expected);
                            unchanged(helper, f, afterExternalChange, "final recheck " + expected);
                            // An order refused at settlement must also leave the pending set.
                            helper.m_246336_(!PendingTradeService.hasPending(f.player.f_8924_, f.player.m_20148_()),
                                    "Rejected due order remained pending");
                        } finally {
                            setTime(f, time);
                            cleanup(f);
                        }
                    });
                }
            }
        }
        helper.m_177412_();
    }

    /* ---------------------------------- expectations ---------------------------------- */

    private static void settled(
            GameTestHelper helper,
            Fixture f,
            Snapshot before,
            TradeReceipt receipt,
            int operation,
            int count,
            boolean floating,
            String scenario
    ) {
        // Checks a settled trade against the snapshot taken before it: money, quota, history,
        // commodity count, inventory and personal market must each move by exactly one trade.
        Snapshot after = snapshot(f);
        // Batch sales move nine slots of count items, for example 9 * 64 = 576, while the other
        // operations move count items.
        int quantity = count * (operation == 1 ? 9 : 1);
        // Purchases debit the wallet and sales credit it, so the balance check uses a signed
        // total.
        long delta = operation == 2 ? -receipt.total() : receipt.total();
        // Balance moves by the total, wallet revision by one, usage by one order and the full
        // total, and history gains one entry; entry 0 must carry the receipt total, so the newest
        // entry is expected first.
        helper.m_246336_(after.account.balance() == before.account.balance() + delta
                        && after.account.revision() == before.account.revision() + 1
                        && after.usage.orders() == before.usage.orders() + 1
                        && after.usage.amount() == before.usage.amount() + receipt.total()
                        && after.history.size() == before.history.size() + 1
                        && after.history.get(0).total() == receipt.total(),
                scenario + ": money/quota/history conservation failed");
        // The receipt count must equal the quantity moved, and the commodity's trade count rises
        // by one, counting from zero when no commodity record existed before.
        helper.m_246336_(receipt.count() == quantity && after.commodity.isPresent()
                        && after.commodity.orElseThrow().tradeCount() == before.commodity
                        .map(CreditLedger.CommodityView::tradeCount).orElse(0L) + 1,
                scenario + ": per-item discovery or count was applied more than once");
        // After a purchase the inventory holds exactly count of the bought item; after a sale
        // every tray stack must be empty.
        helper.m_246336_(operation == 2
                        ? f.player.m_150109_().m_18947_(Items.f_42415_) == count
                        : f.menu.saleStacks().stream().allMatch(ItemStack::m_41619_),
                scenario + ": inventory conservation failed");
        PersonalMarketData market = PersonalMarketData.get(f.player.f_8924_);
        // A fresh player has no personal market history, so after one floating trade the revision
        // is 1 and the pressure is +quantity for a purchase and -quantity for a sale, for example
        // -9 for a batch sale of count 1; with fixed prices both stay at 0.
        helper.m_246336_(market.revision(f.player.m_20148_()) == (floating ? 1 : 0)
                        && market.readPressure(f.player.m_20148_(), DIAMOND, market.clock())
                        .compareTo(BigDecimal.valueOf(floating
                                ? operation == 2 ? quantity : -(long) quantity : 0L)) == 0,
                scenario + ": wrong aggregate personal market change");
    }

    /**
     * Quotes the trade with the player's current pricing and the catalog entry's prices, the buy
     * price for purchases and both prices for sales, over the quantity the trade will move.
     */
    private static long expected(Fixture f, int operation, int count) {
        TradeEntry entry = TradeCatalog.snapshot().find(Items.f_42415_).orElseThrow();
        MarketTradePricing pricing = MarketTradePricing.current(f.player.f_8924_, f.player.m_20148_());
        int quantity = count * (operation == 1 ? 9 : 1);
        return operation == 2
                ? pricing.buy(f.player.f_8924_, DIAMOND, entry.buyPrice(), quantity)
                : pricing.sell(f.player.f_8924_, DIAMOND, entry.buyPrice(), entry.sellPrice(), quantity);
    }

    /**
     * Purchases get FUNDS credited through the ledger; sales get their tray filled.
     */
    private static void prepare(GameTestHelper helper, Fixture f, int operation, int count) {
        if (operation == 2) {
            helper.m_246336_(CreditLedger.get(f.player.f_8924_)
                            .creditAndRecordSale(f.player.m_20148_(), FUNDS, DIAMOND, false).successful(),
                    "Could not seed buyer");
        } else {
            fillSale(f, operation, count);
        }
    }

    /**
     * Puts a stack of count items into slot 0, or into slots 0 to 8 for the batch sale.
     */
    private static void fillSale(Fixture f, int operation, int count) {
        for (int slot = 0; slot < (operation == 1 ? 9 : 1); slot++) {
            f.menu.m_38853_(slot).m_5852_(new ItemStack(Items.f_42415_, count));
        }
    }

    /**
     * Submits through the pending service with revisions read just now, so only the staleness a
     * test builds in on purpose can refuse a request.
     */
    private static TradeReceipt submit(Fixture f, int operation, int count, long request) {
        MarketRulesData rules = MarketRulesData.get(f.player.f_8924_);
        PersonalMarketData market = PersonalMarketData.get(f.player.f_8924_);
        // Sends the personal market quote first, which the unissued-quote test shows submission
        // requires for floating prices.
        PersonalMarketSync.send(f.player, rules.rules().priceFluctuation(), rules.rules().sellPercent());
        long catalog = TradeCatalog.snapshot().revision();
        long wallet = CreditLedger.get(f.player.f_8924_).view(f.wallet()).revision();
        return operation == 2
                ? PendingTradeService.submitBuy(f.player, f.menu, catalog, request, f.wallet(), wallet,
                DIAMOND, count, rules.revision(), market.clock(), market.revision(f.player.m_20148_()))
                : PendingTradeService.submitSell(f.player, f.menu, catalog, request, f.wallet(), wallet,
                rules.revision(), market.clock(), market.revision(f.player.m_20148_()));
    }

    /**
     * Gathers every piece of state a trade may touch into one Snapshot for later comparison.
     */
    private static Snapshot snapshot(Fixture f) {
        List<ItemStack> inventory = new ArrayList<>();
        // Records the stack in every inventory slot through m_41777_, in slot order.
        for (int slot = 0; slot < f.player.m_150109_().m_6643_(); slot++) {
            inventory.add(f.player.m_150109_().m_8020_(slot).m_41777_());
        }
        // Reads the newest 20 history entries, starting from a null cursor.
        TradeHistoryStore.Page history = TradeHistory.page(
                f.player.f_8924_, f.player.m_20148_(), null, 20);
        // An incomplete page would make the history comparisons unreliable, so the test aborts
        // instead.
        if (history.incomplete()) {
            throw new AssertionError("Trade history fixture is incomplete");
        }
        return new Snapshot(CreditLedger.get(f.player.f_8924_).view(f.wallet()),
                CreditLedger.get(f.player.f_8924_).commodity(f.player.m_20148_(), DIAMOND),
                PersonalMarketData.get(f.player.f_8924_).snapshot(f.player.m_20148_()),
                MarketRulesData.get(f.player.f_8924_).usage(f.player.m_20148_(), day(f)),
                f.menu.saleStacks(), inventory, history.entries());
    }

    /**
     * Compares a fresh snapshot with an earlier one; the ledger, market, usage and history parts
     * use equals.
     */
    private static void unchanged(GameTestHelper helper, Fixture f, Snapshot expected, String context) {
        Snapshot actual = snapshot(f);
        helper.m_246336_(actual.account.equals(expected.account)
                        && actual.commodity.equals(expected.commodity)
                        && actual.market.equals(expected.market)
                        && actual.usage.equals(expected.usage)
                        && actual.history.equals(expected.history),
                context + ": persistent state changed");
        // Tray and inventory stacks are compared slot by slot with ItemStack.m_41728_ in
        // sameStacks rather than by list equality.
        sameStacks(helper, actual.tray, expected.tray, context + ": tray");
        sameStacks(helper, actual.inventory, expected.inventory, context + ": inventory");
    }

    private static void sameStacks(
            GameTestHelper helper,
            List<ItemStack> actual,
            List<ItemStack> expected,
            String context
    ) {
        // A size mismatch is reported first, and each differing slot index is named in its own
        // failure message.
        helper.m_246336_(actual.size() == expected.size(), context + ": size changed");
        for (int slot = 0; slot < actual.size(); slot++) {
            helper.m_246336_(ItemStack.m_41728_(actual.get(slot), expected.get(slot)),
                    context + ": changed slot " + slot);
        }
    }

    /* ---------------------------------- fixture/settings ---------------------------------- */

    /**
     * Places a trade console, optionally with the batch selling upgrade, and opens its menu for a fake player with a
     * fresh UUID that is registered as online so pending orders can find it.
     */
    private static Fixture fixture(GameTestHelper helper, boolean batch) {
        // Relative position (2, 1, 2) in the test structure; the block below the console is set
        // with flag 3, and both console halves with flag 2, which skips the neighbour updates that
        // flag 3 includes.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos,
                state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(),
                state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        // The block entity sits at the lower half.
        TradeConsoleBlockEntity console = (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(pos);
        // Slot 3 of the upgrade container is set on every call, so a console reused at the same
        // position never keeps the upgrade from an earlier fixture.
        console.upgradeContainer().m_6836_(3, batch
                ? new ItemStack(ModContent.BATCH_SELLING_UPGRADE.get())
                : ItemStack.f_41583_);

        // A random UUID per fixture keeps ledger, quota, market and history state separate between
        // scenarios.
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "TradeMatrix")) {
            @Override
            public boolean m_9232_() {
                return false;
            }
        };
        // Gives the player a packet listener over SinkConnection, so packets sent to it, such as
        // the quote sync, are dropped.
        player.f_8906_ = new ServerGamePacketListenerImpl(player.f_8924_, new SinkConnection(), player);
        // Stands the player at the centre of the block next to the console along +z, at the
        // console's base height.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
        // Opens the console's trade menu with container id 1 and a new nonce.
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos),
                TradeMenu.createNonce());
        // Makes this menu the player's open container.
        player.f_36096_ = menu;
        // An existing entry for the UUID aborts the test rather than replacing another player.
        if (onlinePlayers(player).putIfAbsent(player.m_20148_(), player) != null) {
            throw new AssertionError("Test UUID already exists in online player index");
        }
        return new Fixture(player, menu);
    }

    private static void cleanup(Fixture f) {
        // Cancels any pending order first; removal from the online-player map comes last, after
        // the menu is closed.
        PendingTradeService.cancel(f.player, f.menu, 0);
        PersonalMarketSync.clear(f.player.m_20148_());
        // Empties all nine tray slots whatever the operation was.
        for (int slot = 0; slot < 9; slot++) {
            f.menu.m_38853_(slot).m_5852_(ItemStack.f_41583_);
        }
        // Clears the player's inventory.
        f.player.m_150109_().m_6211_();
        f.menu.m_6877_(f.player);
        onlinePlayers(f.player).remove(f.player.m_20148_(), f.player);
    }

    /**
     * Overwrites the stored game time directly; no ticks run, so pending orders move only when
     * tick is called.
     */
    private static void setTime(Fixture f, long gameTime) {
        ((ServerLevelData) f.player.f_8924_.m_129783_().m_6106_()).m_6253_(gameTime);
    }

    /**
     * Finds the server's UUID-to-player map by scanning PlayerList fields for the generic type
     * Map<UUID, ServerPlayer>, without relying on a field name; the first match is returned.
     */
    private static Map<UUID, ServerPlayer> onlinePlayers(ServerPlayer player) {
        for (Field field : PlayerList.class.getDeclaredFields()) {
            if (field.getGenericType() instanceof ParameterizedType type
                    && type.getRawType() == Map.class) {
                Type[] arguments = type.getActualTypeArguments();
                if (arguments.length == 2 && arguments[0] == UUID.class && arguments[1] == ServerPlayer.class) {
                    try {
                        field.setAccessible(true);
                        // Returns the live map, so puts and removes on it change who the server
                        // sees online.
                        return (Map<UUID, ServerPlayer>) field.get(player.f_8924_.m_6846_());
                    } catch (ReflectiveOperationException exception) {
                        throw new AssertionError("Could not register isolated pending-order actor", exception);
                    }
                }
            }
        }
        // Reached only when no field has that generic type.
        throw new AssertionError("Minecraft online-player index was not found");
    }

    /**
     * Current day as the rules data computes it, used as the key for quota usage.
     */
    private static long day(Fixture f) {
        return MarketRulesData.worldDay(f.player.f_8924_);
    }

    private static void install(GameTestHelper helper, MarketRulesData data, MarketRules rules) {
        // Passes the current revision as the expected one, so the update applies on top of the
        // latest rules and any refusal fails the test.
        helper.m_246336_(data.updateRules(data.revision(), rules), "Could not install test market rules");
    }

    /**
     * Installs rules for one block of checks and restores the previous rules afterwards.
     */
    private static void withRules(GameTestHelper helper, MarketRules rules, Runnable assertions) {
        // Rules are read from the server, so they apply to every fixture in the block.
        MarketRulesData data = MarketRulesData.get(helper.m_177100_().m_7654_());
        MarketRules original = data.rules();
        install(helper, data, rules);
        try {
            assertions.run();
        } finally {
            // Runs even when a check throws, so one failing scenario does not leave its rules for
            // the next.
            install(helper, data, original);
        }
    }

    /**
     * A fake player and its open trade menu.
     */
    private record Fixture(FakePlayer player, TradeMenu menu) {
        /**
         * Read again on every call, so a wallet switch shows up right away in later submissions
         * and snapshots.
         */
        WalletId wallet() {
            return TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());
        }
    }

    /**
     * Holds the state captured by snapshot(); the tray and inventory lists are compared by
     * sameStacks, the other parts by equals.
     */
    private record Snapshot(
            CreditLedger.AccountView account,
            Optional<CreditLedger.CommodityView> commodity,
            PersonalMarketData.Snapshot market,
            MarketRulesData.Usage usage,
            List<ItemStack> tray,
            List<ItemStack> inventory,
            List<TradeHistoryEntry> history
    ) {
    }

    /** Discards outbound packets, releasing the buffers of custom payload packets. */
    private static final class SinkConnection extends Connection {
        /**
         * Packets flow serverbound from this connection's side; outbound sends go through the
         * overrides below.
         */
        SinkConnection() {
            super(PacketFlow.SERVERBOUND);
        }

        @Override
        public void m_129512_(Packet<?> packet) {
            // Custom payload packets hold a buffer that is released here, since the packet is
            // never sent.
            if (packet instanceof ClientboundCustomPayloadPacket payload) {
                payload.m_132045_().release();
            }
        }

        @Override
        public void m_243124_(Packet<?> packet, PacketSendListener listener) {
            // Ignores the listener and forwards to the single-argument send, so the listener is
            // never called.
            m_129512_(packet);
        }
    }
}
