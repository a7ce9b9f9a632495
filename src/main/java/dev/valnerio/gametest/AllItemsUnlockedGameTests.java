/*
 * Game tests check how the market rule that opens every catalog item combines with buying,
 * selling, delayed settlement, quotas, price pressure, catalog broadcasts, rule edits and the
 * automatic sale port. Each test builds a Fixture: a fake player with a trade menu on a freshly
 * placed console, plus a sink connection that captures catalog packets. It installs MarketRules,
 * records a Snapshot, drives trades through submit and PendingTradeService, then compares later
 * Snapshots with settled or unchanged. Every fixture must be paired with cleanup, and every rule
 * install with a restoring install in a finally block, because the rules and the online-player
 * index are server-wide. Tests that move world time restore it before cleanup.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.Valnerio;
import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.AutomaticSalePort;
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
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.CatalogEntryDeltaS2C;
import dev.valnerio.network.packet.CatalogSnapshotS2C;
import dev.valnerio.network.packet.MarketRulesUpdateC2S;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.MarketTradePricing;
import dev.valnerio.service.PendingTradeService;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.TradeStatus;
import dev.valnerio.team.TeamRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Groups these static game tests under the "valnerio_unlock" namespace. With template prefixing
 * turned off, the TEMPLATE name is used as the structure name directly.
 */
@GameTestHolder("valnerio_unlock")
@PrefixGameTestTemplate(false)
public final class AllItemsUnlockedGameTests {
    /**
     * Every test runs in this structure, and fixture places the console at relative position (2,
     * 1, 2) inside it.
     */
    private static final String TEMPLATE = "terminal_crafting_empty";
    /**
     * DIAMOND is the item whose availability the tests switch on and off, and the item whose
     * statistics each Snapshot records.
     */
    private static final ResourceLocation DIAMOND = new ResourceLocation("minecraft", "diamond");
    /**
     * OAK_LOG is learned through one real sale, which gives the player a permanent discovery to
     * compare against.
     */
    private static final ResourceLocation OAK_LOG = new ResourceLocation("minecraft", "oak_log");
    /**
     * The balance is large enough to cover any quote in these tests. Ten to the fifteenth also
     * stays below Long.MAX_VALUE when quotas are added to it.
     */
    private static final long FUNDS = 1_000_000_000_000_000L;

    /**
     * Holds only static test methods, so no instance is created.
     */
    private AllItemsUnlockedGameTests() {
    }

    /** Runs the complete pricing, settlement, quota and balance path for every fixed condition. */
    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void temporaryAccessComposesWithRealSettlementAcrossSettings(GameTestHelper helper) {
        // The server's rule data is read once, so the original rules can be reinstalled in the
        // outer finally whatever happens inside the matrix.
        MarketRulesData data = MarketRulesData.get(helper.m_177100_().m_7654_());
        MarketRules original = data.rules();
        // Counts completed scenarios. The matrix visits 2 access × 2 fluctuation × 4 ratio × 3
        // limit × 4 duration × 4 operation = 768 cases, which is checked after the loops.
        int scenarios = 0;
        try {
            // The operation index selects the trade path: 0 is a buy by an undiscovered but funded
            // buyer, 1 sells one diamond from the tray, 2 sells nine with the batch upgrade
            // fitted, and 3 pushes 64 diamonds through the automatic sale port.
            for (boolean all : new boolean[] {false, true})
                for (boolean floating : new boolean[] {false, true})
                    for (int ratio : new int[] {0, 1, 37, 100})
                        for (int limit : new int[] {0, 1, 2})
                            for (int duration : new int[] {0, 2, 40, 400})
                                for (int op = 0; op < 4; op++) {
                                    // This prefix goes into every failure message, so a failing
                                    // case names its exact combination.
                                    String context = "all=" + all + ",float=" + floating + ",ratio=" + ratio
                                            + ",limit=" + limit + ",duration=" + duration + ",operation=" + op;
                                    // Rules are reinstalled for each case, and each case gets a
                                    // new fixture with a random UUID, so no quota, pressure or
                                    // history carries over between cases.
                                    install(helper, data, rules(all, floating, ratio, limit, duration));
                                    // Only the nine-slot batch sale needs the batch selling
                                    // upgrade in the console.
                                    Fixture f = fixture(helper, op == 2);
                                    // The start time is kept for two uses: working out the pending
                                    // deadlines, and restoring world time in the finally block.
                                    long time = f.player.f_8924_.m_129783_().m_46467_();
                                    try {
                                        // The buy case funds the selected wallet first, and the
                                        // sell cases load the tray. The pipe case loads nothing
                                        // because the port is offered its own stack.
                                        if (op == 0)
                                            helper.m_246336_(
                                                    CreditLedger.get(f.player.f_8924_).credit(f.wallet(), FUNDS),
                                                    context + ": could not fund an undiscovered buyer");
                                        else if (op != 3)
                                            fillSale(f, op == 2 ? 9 : 1, DIAMOND);
                                        // The reference state, taken after funding or tray
                                        // loading, so only the trade itself shows up as a
                                        // difference.
                                        Snapshot before = snapshot(f);
                                        // The pipe path has its own acceptance and cooldown
                                        // checks, so it replaces the submit flow for this
                                        // operation.
                                        if (op == 3)
                                            runPipe(helper, f, before, all, floating, ratio, duration, context);
                                        else {
                                            // Sales take the whole tray, so the quoted count is
                                            // the number of loaded slots. The submitted count of 1
                                            // only matters for the buy.
                                            int count = op == 2 ? 9 : 1;
                                            // A buy with access closed must fail as
                                            // ITEM_NOT_UNLOCKED, because the buyer never
                                            // discovered diamonds. Any sale with ratio 0 must fail
                                            // as SELLING_DISABLED. For example, all=false with
                                            // op=0 is rejected whatever the ratio, while op=2 with
                                            // ratio=37 is expected to succeed. The limit settings
                                            // never pick a rejection here.
                                            TradeStatus rejection =
                                                    op == 0 && !all ? TradeStatus.ITEM_NOT_UNLOCKED
                                                            : op != 0 && ratio == 0 ? TradeStatus.SELLING_DISABLED
                                                            : null;
                                            // The quote is taken before submitting so it reflects
                                            // pre-trade pressure. A rejected case expects a total
                                            // of 0.
                                            long expected = rejection == null ? quote(f, op == 0, DIAMOND, count) : 0;
                                            // Request id 1 is reused below, both to fetch the
                                            // settled receipt from the menu and to test replay.
                                            TradeReceipt receipt = submit(f, op == 0, DIAMOND, 1, 1);
                                            if (rejection != null) {
                                                helper.m_246336_(
                                                        receipt.status() == rejection,
                                                        context + ": wrong rejection " + receipt.status());
                                                // A rejection must leave money, statistics, market
                                                // pressure, quota usage, history, tray and inventory
                                                // exactly as before.
                                                unchanged(helper, f, before, context);
                                            } else {
                                                // A positive duration makes the order pending. The
                                                // receipt must already carry the quoted total, while
                                                // nothing has moved yet.
                                                if (duration > 0) {
                                                    helper.m_246336_(
                                                            receipt.status() == TradeStatus.PENDING
                                                                    && receipt.total() == expected,
                                                            context + ": preview did not preserve quote");
                                                    unchanged(helper, f, before, context + ": preview");
                                                    // One tick before the deadline (start + duration −
                                                    // 1), the order must still be pending and state
                                                    // untouched. For example, with duration 40 and start
                                                    // 1000, time 1039 must not settle.
                                                    setTime(f, time + duration - 1);
                                                    PendingTradeService.tick(f.player.f_8924_);
                                                    helper.m_246336_(
                                                            PendingTradeService.hasPending(
                                                                    f.player.f_8924_, f.player.m_20148_()),
                                                            context + ": settled before deadline");
                                                    unchanged(helper, f, before, context + ": before deadline");
                                                    // At exactly start + duration, the tick settles the
                                                    // order. Its final receipt is then read from the
                                                    // menu under request id 1.
                                                    setTime(f, time + duration);
                                                    PendingTradeService.tick(f.player.f_8924_);
                                                    receipt = f.menu.completedRequest(1).orElseThrow();
                                                }
                                                // Immediate and delayed settlement must both end as
                                                // SUCCESS at the originally quoted total.
                                                helper.m_246336_(
                                                        receipt.status() == TradeStatus.SUCCESS
                                                                && receipt.total() == expected,
                                                        context + ": settlement returned " + receipt.status());
                                                // Checks every effect of one successful order
                                                // against the pre-trade snapshot.
                                                settled(
                                                        helper,
                                                        f,
                                                        before,
                                                        op == 0,
                                                        count,
                                                        expected,
                                                        all,
                                                        floating,
                                                        context);
                                                // The post-settlement state is what a replayed
                                                // request must leave untouched.
                                                Snapshot after = snapshot(f);
                                                // Resubmitting request id 1 must return an equal
                                                // receipt rather than running a second trade. A
                                                // further tick must not change anything either.
                                                helper.m_246336_(
                                                        submit(f, op == 0, DIAMOND, 1, 1).equals(receipt),
                                                        context + ": replay changed receipt");
                                                PendingTradeService.tick(f.player.f_8924_);
                                                unchanged(helper, f, after, context + ": replay");
                                            }
                                        }
                                    } finally {
                                        // Time is restored before cleanup so the next case starts
                                        // from the same clock. This runs even when a check throws.
                                        setTime(f, time);
                                        cleanup(f);
                                    }
                                    // Only reached when a case finishes without throwing, so the
                                    // final count proves that every case ran.
                                    scenarios++;
                                }
        } finally {
            // Puts back whatever rules the world had before the matrix.
            install(helper, data, original);
        }
        // 768 is the product of the six loop sizes above.
        helper.m_246336_(
                scenarios == 768, "The intended 768 real settlement scenarios were not all visited");
        helper.m_177412_();
    }

    /** Verifies that closing and reopening temporary access preserves learning order and real trade frequency. */
    @GameTest(template = TEMPLATE)
    public static void closingAndReopeningPreservesLearningOrderAndRealTransactions(GameTestHelper helper) {
        // Each fluctuation setting starts with access closed, full sell ratio, no limits and no
        // duration, so every trade settles immediately.
        for (boolean floating : new boolean[] {false, true})
            withRules(helper, rules(false, floating, 100, 0, 0), () -> {
                Fixture f = fixture(helper, false);
                try {
                    CreditLedger ledger = CreditLedger.get(f.player.f_8924_);
                    MarketRulesData data = MarketRulesData.get(f.player.f_8924_);
                    helper.m_246336_(
                            ledger.credit(f.wallet(), FUNDS), "Could not fund learning fixture");
                    // Learning relies on oak log being priced in the current catalog, so its
                    // absence stops the test here.
                    helper.m_246336_(
                            TradeCatalog.snapshot().find(OAK_LOG).isPresent(),
                            "Learning fixture requires a currently tradable oak log");
                    // One real sale permanently learns oak log. Its commodity view becomes the
                    // reference for learning order.
                    fillSale(f, 1, OAK_LOG);
                    TradeReceipt initialSale = submit(f, false, OAK_LOG, 1, 1);
                    helper.m_246336_(
                            initialSale.status() == TradeStatus.SUCCESS,
                            "Initial normal sale did not learn oak log: " + initialSale.status());
                    CreditLedger.CommodityView learned =
                            ledger.commodity(f.player.m_20148_(), OAK_LOG).orElseThrow();

                    // Opening access must show diamonds without learning them.
                    install(helper, data, rules(true, floating, 100, 0, 0));
                    helper.m_246336_(
                            catalogContains(f, DIAMOND), "Temporary diamond missing from open catalog");
                    // An untraded temporary listing must report zero trades and the Long.MAX_VALUE
                    // learning order, meaning no learning ordinal was given out.
                    CatalogEntryDeltaS2C firstDelta =
                            CatalogEntryDeltaS2C.create(f.player, f.menu, DIAMOND).orElseThrow();
                    helper.m_246336_(
                            firstDelta.entry().tradeCount() == 0L
                                    && firstDelta.entry().addedOrder() == Long.MAX_VALUE,
                            "Untraded temporary listing had fake history or learning order");

                    // Requests 2 to 4 are three sales, and request 5 is a buy, so diamonds gain
                    // four real trades while access is open.
                    for (int request = 2; request < 5; request++) {
                        fillSale(f, 1, DIAMOND);
                        helper.m_246336_(
                                submit(f, false, DIAMOND, 1, request).status() == TradeStatus.SUCCESS,
                                "Temporary-access sale failed");
                    }
                    helper.m_246336_(
                            submit(f, true, DIAMOND, 1, 5).status() == TradeStatus.SUCCESS,
                            "Temporary commodity with real statistics could not be bought");
                    Snapshot traded = snapshot(f);
                    // After four temporary trades, diamonds must still be unlearned, yet the
                    // stored trade count must be exactly 4.
                    helper.m_246336_(
                            !ledger.isUnlocked(f.player.m_20148_(), DIAMOND)
                                    && traded.commodity.orElseThrow().tradeCount() == 4L,
                            "Temporary transactions learned permanently or discarded frequency");
                    helper.m_246336_(
                            CatalogEntryDeltaS2C.create(f.player, f.menu, DIAMOND).orElseThrow().entry()
                                    .tradeCount()
                                    == 4L,
                            "Temporary delta discarded real transaction frequency");

                    // Three close-and-reopen cycles. Closed-mode buy attempts use request ids 6, 8
                    // and 10, from 6 + toggle × 2, so none of them replays an earlier request.
                    for (int toggle = 0; toggle < 3; toggle++) {
                        install(helper, data, rules(false, floating, 100, 0, 0));
                        // Closing must hide diamonds again and keep oak log listed with its
                        // commodity view equal to the one captured at learning time.
                        helper.m_246336_(
                                !catalogContains(f, DIAMOND)
                                        && catalogContains(f, OAK_LOG)
                                        && ledger.isUnlocked(f.player.m_20148_(), OAK_LOG)
                                        && ledger.commodity(f.player.m_20148_(), OAK_LOG)
                                        .orElseThrow()
                                        .equals(learned),
                                "Closing did not restore the original discovered catalog and order");
                        helper.m_246336_(
                                CatalogEntryDeltaS2C.create(f.player, f.menu, DIAMOND).isEmpty(),
                                "A closed-mode delta could reinsert a temporary listing");
                        unchanged(helper, f, traded, "closing preserved money, inventory, frequency and market");
                        // Stored frequency from temporary trades must not count as discovery, so a
                        // closed-mode buy is rejected.
                        helper.m_246336_(
                                submit(f, true, DIAMOND, 1, 6 + toggle * 2).status()
                                        == TradeStatus.ITEM_NOT_UNLOCKED,
                                "Stored temporary frequency accidentally allowed a closed-mode purchase");
                        unchanged(helper, f, traded, "closed purchase rejection");
                        install(helper, data, rules(true, floating, 100, 0, 0));
                        helper.m_246336_(
                                catalogContains(f, DIAMOND),
                                "Reopening forgot temporary access");
                        unchanged(helper, f, traded, "reopening preserved real transaction state");
                    }

                    // With access closed, a real sale now learns diamonds. It must receive the
                    // learning order right after oak log, and its count of 5 must equal the 4
                    // temporary trades plus this one.
                    install(helper, data, rules(false, floating, 100, 0, 0));
                    fillSale(f, 1, DIAMOND);
                    helper.m_246336_(
                            submit(f, false, DIAMOND, 1, 20).status() == TradeStatus.SUCCESS,
                            "Normal sale after closing could not learn");
                    CreditLedger.CommodityView newlyLearned =
                            ledger.commodity(f.player.m_20148_(), DIAMOND).orElseThrow();
                    helper.m_246336_(
                            ledger.isUnlocked(f.player.m_20148_(), DIAMOND)
                                    && newlyLearned.addedOrder() == learned.addedOrder() + 1L
                                    && newlyLearned.tradeCount() == 5L
                                    && catalogContains(f, DIAMOND),
                            "Learning after closing lost temporary frequency or consumed phantom "
                                    + "learning ordinals");
                } finally {
                    cleanup(f);
                }
            });
        helper.m_177412_();
    }

    /** Verifies the first all-items purchase needs no prior discovery in personal and team wallets. */
    @GameTest(template = TEMPLATE)
    public static void firstPurchaseWorksForPersonalAndTeamWalletsWithoutPriorDiscovery(GameTestHelper helper) {
        // Runs all four combinations of fluctuation and personal-versus-team wallet, each with
        // access open.
        for (boolean floating : new boolean[] {false, true})
            for (boolean teamWallet : new boolean[] {false, true}) {
                withRules(helper, rules(true, floating, 100, 0, 0), () -> {
                    Fixture f = fixture(helper, false);
                    // teamId stays null for personal runs, so the finally block only disbands a
                    // team this run created.
                    TeamRegistry teams = TeamRegistry.get(f.player.f_8924_);
                    UUID teamId = null;
                    try {
                        CreditLedger ledger = CreditLedger.get(f.player.f_8924_);
                        if (teamWallet) {
                            // The team name uses the first 8 characters of the fake player's
                            // random UUID, which keeps names apart between runs.
                            TeamRegistry.TeamView team = teams
                                    .create(
                                            f.player.m_20148_(),
                                            "unlock" + f.player.m_20148_().toString().substring(0, 8))
                                    .team()
                                    .orElseThrow();
                            teamId = team.id();
                            // Switching the active wallet requires the member's current revision.
                            // After the switch, Fixture.wallet resolves to the team wallet.
                            helper.m_246336_(
                                    teams.setActiveWallet(
                                                    f.player.m_20148_(),
                                                    WalletId.Scope.TEAM,
                                                    teams.member(f.player.m_20148_()).orElseThrow().revision())
                                            .successful(),
                                    "Could not select team wallet");
                        }
                        // Funds whichever wallet is active, so the team run seeds the team wallet
                        // only.
                        helper.m_246336_(
                                ledger.credit(f.wallet(), FUNDS), "Could not seed selected wallet");
                        // A brand-new buyer must have no diamond statistics before the first
                        // purchase.
                        helper.m_246336_(
                                ledger.commodity(f.player.m_20148_(), DIAMOND).isEmpty(),
                                "Buyer already had commodity state");
                        // A personal account revision of 0 shows the personal ledger was never
                        // written for the team buyer.
                        if (teamWallet)
                            helper.m_246336_(
                                    ledger.view(f.player.m_20148_()).revision() == 0L,
                                    "Team buyer unexpectedly had a personal ledger account");
                        Snapshot before = snapshot(f);
                        // The 64-item quote is taken before buying, so it reflects the empty
                        // starting pressure.
                        long expected = quote(f, true, DIAMOND, 64);
                        TradeReceipt receipt = submit(f, true, DIAMOND, 64, 1);
                        helper.m_246336_(
                                receipt.status() == TradeStatus.SUCCESS,
                                "First purchase failed: " + receipt.status());
                        settled(
                                helper,
                                f,
                                before,
                                true,
                                64,
                                expected,
                                true,
                                floating,
                                "new selected-wallet buyer");
                        // The team purchase must leave the player's personal balance at zero.
                        if (teamWallet)
                            helper.m_246336_(
                                    ledger.view(f.player.m_20148_()).balance() == 0L,
                                    "Team purchase changed personal funds");
                    } finally {
                        // Disbanding needs the team's current revision, which is looked up just
                        // before the call.
                        if (teamId != null)
                            teams.disband(
                                    teamId, teams.find(teamId).orElseThrow().revision());
                        cleanup(f);
                    }
                });
            }
        helper.m_177412_();
    }

    /** Verifies server-authoritative closing, no passive cancellation and monotonic stale protection. */
    @GameTest(template = TEMPLATE)
    public static void authorizedSwitchCancelsPendingOrdersAndRejectsStaleOrRevokedEdits(GameTestHelper helper) {
        // Duration 2 keeps each order pending, so a rule switch can cancel it. This runs for both
        // directions and both fluctuation settings.
        for (boolean floating : new boolean[] {false, true})
            for (boolean buying : new boolean[] {false, true})
                withRules(helper, rules(true, floating, 100, 0, 2), () -> {
                    Fixture f = fixture(helper, false);
                    MarketRulesData data = MarketRulesData.get(f.player.f_8924_);
                    // The server operator list is used to grant and later remove permission to
                    // edit rules.
                    ServerOpList operators = f.player.f_8924_.m_6846_().m_11307_();
                    long time = f.player.f_8924_.m_129783_().m_46467_();
                    try {
                        if (buying)
                            helper.m_246336_(
                                    CreditLedger.get(f.player.f_8924_)
                                            .credit(f.wallet(), FUNDS),
                                    "Could not fund pending buyer");
                        else fillSale(f, 1, DIAMOND);
                        // All later checks compare against this state, because a cancelled or
                        // rejected action must leave everything as it was.
                        Snapshot before = snapshot(f);
                        // The revision before any edit. Later edits prove that stale revisions are
                        // refused.
                        long originalRevision = data.revision();
                        MarketRules off = rules(false, floating, 100, 0, 2);
                        helper.m_246336_(
                                submit(f, buying, DIAMOND, 1, 1).status() == TradeStatus.PENDING,
                                "Could not start pending order");
                        // A non-operator edit with the current revision must change neither the
                        // rules nor the revision, and must leave the pending order alive.
                        edit(f, 1, originalRevision, off);
                        helper.m_246336_(
                                data.rules().allItemsUnlocked()
                                        && data.revision() == originalRevision
                                        && PendingTradeService.hasPending(f.player.f_8924_, f.player.m_20148_()),
                                "Ordinary player altered world rules or cancelled pending work");

                        // Grants operator level 2 to the fake player's profile.
                        operators.m_11381_(new ServerOpListEntry(f.player.m_36316_(), 2, false));
                        // The same edit from an operator applies. The revision rises by exactly
                        // one, and pending request 1 ends as CANCELLED.
                        edit(f, 2, originalRevision, off);
                        helper.m_246336_(
                                !data.rules().allItemsUnlocked()
                                        && data.revision() == originalRevision + 1
                                        && !PendingTradeService.hasPending(f.player.f_8924_, f.player.m_20148_())
                                        && f.menu.completedRequest(1).orElseThrow().status()
                                        == TradeStatus.CANCELLED,
                                "Authorized close did not cancel the pending order");
                        unchanged(helper, f, before, "switch cancellation");
                        // Passing the original deadline must not revive the cancelled order.
                        setTime(f, time + 2);
                        PendingTradeService.tick(f.player.f_8924_);
                        unchanged(helper, f, before, "cancelled deadline");

                        // The revision after closing is the only value a later edit could
                        // legitimately use.
                        long closedRevision = data.revision();
                        // An operator edit carrying the older revision is stale and must be
                        // refused, so access stays closed.
                        edit(f, 3, originalRevision, rules(true, floating, 100, 0, 2));
                        helper.m_246336_(
                                data.revision() == closedRevision && !data.rules().allItemsUnlocked(),
                                "Stale administrator re-enabled temporary access");
                        // With the operator entry removed, even an edit carrying the current
                        // revision must be refused.
                        operators.m_11393_(f.player.m_36316_());
                        edit(f, 4, closedRevision, rules(true, floating, 100, 0, 2));
                        helper.m_246336_(
                                data.revision() == closedRevision && !data.rules().allItemsUnlocked(),
                                "Revoked administrator re-enabled temporary access");
                        unchanged(helper, f, before, "rejected edits");
                    } finally {
                        // The finally block removes the operator entry again, in case a check
                        // failed before the earlier removal.
                        operators.m_11393_(f.player.m_36316_());
                        setTime(f, time);
                        cleanup(f);
                    }
                });
        helper.m_177412_();
    }

    /** Proves temporary availability does not bypass validation or account for untraded frequency. */
    @GameTest(template = TEMPLATE)
    public static void temporaryAccessStillRejectsInvalidOrdersWithoutLearningOrCounting(GameTestHelper helper) {
        // Six failure kinds for each fluctuation setting. Kinds 0 to 2 are buys and 3 to 5 are
        // batch sales.
        for (boolean floating : new boolean[] {false, true})
        for (int boundary = 0; boundary < 6; boundary++) {
            // The loop variable is copied into a final local so the lambda can read it.
            final int failure = boundary;
            withRules(helper, rules(true, floating, 100, 0, 0), () -> {
                // The batch upgrade is fitted only for the sale cases, which load nine tray slots.
                Fixture f = fixture(helper, failure >= 3);
                try {
                    CreditLedger ledger = CreditLedger.get(f.player.f_8924_);
                    boolean buying = failure < 3;
                    // Case 0 leaves the wallet empty, which must produce INSUFFICIENT_BALANCE.
                    if (failure != 0)
                        helper.m_246336_(
                                ledger.credit(f.wallet(), FUNDS), "Could not fund rejection fixture");
                    // Case 1 fills all 36 inventory slots with full stacks, so a bought diamond
                    // has nowhere to go.
                    if (failure == 1)
                        for (int slot = 0; slot < 36; slot++)
                            f.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
                    // Case 2 sets the third rule value to one below the quote for a single
                    // diamond. For example, a quote of 500 gives a cap of 499, which must produce
                    // DAILY_AMOUNT_LIMIT. The quote is read under the rules that were active
                    // before this install.
                    if (failure == 2)
                        install(
                                helper,
                                MarketRulesData.get(f.player.f_8924_),
                                new MarketRules(
                                        100, 0L, quote(f, true, DIAMOND, 1) - 1L, 0, 0, floating, true));
                    if (!buying) {
                        fillSale(f, 9, DIAMOND);
                        // Case 3 puts a different item into tray slot 8, so the batch contains an
                        // item that is not traded.
                        if (failure == 3)
                            f.menu.m_38853_(8).m_5852_(
                                    new ItemStack(Items.f_41829_));
                        else if (failure == 4)
                            f.menu.m_38853_(8).m_7993_().m_41784_().m_128359_("untrusted_state", "reject");
                        else
                            install(
                                    helper,
                                    MarketRulesData.get(f.player.f_8924_),
                                    new MarketRules(
                                            100, 0L, quote(f, false, DIAMOND, 9) - 1L, 0, 0, floating, true));
                    }
                    Snapshot before = snapshot(f);
                    // Maps each failure kind to the status it must produce. Cases 2 and 5 share
                    // the daily amount limit.
                    TradeStatus expected =
                            switch (failure) {
                                case 0 -> TradeStatus.INSUFFICIENT_BALANCE;
                                case 1 -> TradeStatus.INVENTORY_FULL;
                                case 2, 5 -> TradeStatus.DAILY_AMOUNT_LIMIT;
                                case 3 -> TradeStatus.ITEM_NOT_TRADED;
                                case 4 -> TradeStatus.UNSUPPORTED_ITEM_STATE;
                                default -> throw new AssertionError();
                            };
                    TradeReceipt result = submit(f, buying, DIAMOND, 1, 1);
                    helper.m_246336_(
                            result.status() == expected,
                            "Temporary-access invalid order returned "
                                    + result.status()
                                    + " instead of "
                                    + expected);
                    // A rejected order must not move money, items, pressure, quota or history.
                    unchanged(helper, f, before, "invalid order " + expected);
                    // Even with access open, a failed order must not learn diamonds.
                    helper.m_246336_(
                            !ledger.isUnlocked(f.player.m_20148_(), DIAMOND),
                            "Rejected order learned a commodity");
                } finally {
                    cleanup(f);
                }
            });
        }
        helper.m_177412_();
    }

    /** Proves the directory never becomes a bypass for banned, unregistered or otherwise unavailable items. */
    @GameTest(template = TEMPLATE)
    public static void allItemsCannotPurchaseBannedUnpricedOrUnsupportedCommodities(GameTestHelper helper) {
        // Collects identifiers that must stay untradeable: an unregistered id, two listed vanilla
        // items, and every registry key that TradeCatalog.isBanned accepts. The ordered set
        // iterates in insertion order and keeps a single copy of any duplicate.
        LinkedHashSet<ResourceLocation> excluded = new LinkedHashSet<>();
        excluded.add(new ResourceLocation("valnerio_test", "unregistered"));
        excluded.add(new ResourceLocation("minecraft", "bedrock"));
        excluded.add(new ResourceLocation("minecraft", "potion"));
        // Every key of this registry is tested against TradeCatalog.isBanned.
        BuiltInRegistries.f_257033_.m_6566_().stream()
                .filter(TradeCatalog::isBanned)
                .forEach(excluded::add);
        for (boolean floating : new boolean[] {false, true})
            withRules(helper, rules(true, floating, 100, 0, 0), () -> {
                Fixture f = fixture(helper, false);
                try {
                    CreditLedger ledger = CreditLedger.get(f.player.f_8924_);
                    helper.m_246336_(
                            ledger.credit(f.wallet(), FUNDS),
                            "Could not fund excluded-item buyer");
                    // Each excluded item is bought under a fresh request id, so no attempt replays
                    // an earlier one.
                    long request = 1;
                    for (ResourceLocation item : excluded) {
                        // Each item must be absent from the price catalog, the all-items directory
                        // and the single-entry delta.
                        helper.m_246336_(
                                TradeCatalog.snapshot().find(item).isEmpty(),
                                "Excluded fixture is tradable: " + item);
                        helper.m_246336_(
                                !catalogContains(f, item),
                                "All-items directory bypassed exclusion: " + item);
                        helper.m_246336_(
                                CatalogEntryDeltaS2C.create(f.player, f.menu, item).isEmpty(),
                                "Delta bypassed exclusion: " + item);
                        Snapshot before = snapshot(f);
                        // The buy must fail with ITEM_NOT_TRADED and leave both state and
                        // statistics untouched.
                        TradeReceipt receipt = submit(f, true, item, 1, request++);
                        helper.m_246336_(
                                receipt.status() == TradeStatus.ITEM_NOT_TRADED,
                                "All-items buy bypassed exclusion for "
                                        + item
                                        + ": "
                                        + receipt.status());
                        unchanged(helper, f, before, "excluded buy " + item);
                        helper.m_246336_(
                                ledger.commodity(f.player.m_20148_(), item).isEmpty(),
                                "Rejected buy created statistics: " + item);
                    }
                } finally {
                    cleanup(f);
                }
            });
        helper.m_177412_();
    }

    /** Rebuilds the real valuation pipeline and proves that access never freezes stale Valnerio prices. */
    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void processingRecalculationPreservesAccessAndActualCatalogPrices(GameTestHelper helper) {
        // One fixture is used for all twelve rebuild cases, so learning metadata can be compared
        // across them.
        MinecraftServer server = helper.m_177100_().m_7654_();
        MarketRulesData data = MarketRulesData.get(server);
        MarketRules original = data.rules();
        Fixture f = fixture(helper, false);
        int scenarios = 0;
        try {
            // The rules are set through the valuation pipeline so the catalog is rebuilt from a
            // closed, zero-cost baseline.
            helper.m_246336_(
                    TradeCatalogValuation.updateMarketRules(
                            server, data.revision(), rules(false, false, 100, 0, 0)),
                    "Could not initialize processing fixture");
            helper.m_246336_(
                    TradeCatalog.snapshot().find(OAK_LOG).isPresent(),
                    "Processing fixture requires a currently tradable oak log");
            // One real oak-log sale is the only permanent discovery in this test.
            fillSale(f, 1, OAK_LOG);
            TradeReceipt initialSale = submit(f, false, OAK_LOG, 1, 1);
            helper.m_246336_(
                    initialSale.status() == TradeStatus.SUCCESS,
                    "Could not seed one real discovery: " + initialSale.status());

            // Baseline buy prices for diamonds and for the derived item, read at cost 0.
            long diamondPrice =
                    TradeCatalog.snapshot()
                            .find(Items.f_42415_)
                            .orElseThrow()
                            .buyPrice();
            long blockPrice =
                    TradeCatalog.snapshot()
                            .find(Items.f_41959_)
                            .orElseThrow()
                            .buyPrice();
            // Diamonds must be a fixed anchor and diamond_block must not be one, with the derived
            // price exactly nine anchors. For example, a diamond price of 100 gives 900.
            // multiplyExact throws instead of wrapping on overflow.
            helper.m_246336_(
                    TradeCatalog.isFixedAnchor(DIAMOND)
                            && !TradeCatalog.isFixedAnchor(
                            new ResourceLocation("minecraft", "diamond_block"))
                            && blockPrice == Math.multiplyExact(diamondPrice, 9L),
                    "Processing fixture is not anchor plus derived block");
            Snapshot before = snapshot(f);
            CreditLedger.CommodityView learned =
                    CreditLedger.get(server)
                            .commodity(f.player.m_20148_(), OAK_LOG)
                            .orElseThrow();

            // Twelve cases, from 2 access × 2 fluctuation × 3 processing costs.
            for (boolean all : new boolean[] {false, true})
                for (boolean floating : new boolean[] {false, true})
                    for (int cost : new int[] {0, 50, 100}) {
                        // Only the fifth value, the processing cost, varies the prices here.
                        // Access and fluctuation must survive each rebuild unchanged.
                        MarketRules replacement =
                                new MarketRules(100, 0L, 0L, 0, cost, floating, all);
                        helper.m_246336_(
                                TradeCatalogValuation.updateMarketRules(
                                        server, data.revision(), replacement)
                                        && data.rules().equals(replacement),
                                "Processing rebuild lost temporary-access or fluctuation setting");
                        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
                        // The anchor price must not move, while the derived price scales by (100 +
                        // cost) / 100 with integer division. For example, 900 at cost 50 gives 900
                        // × 150 / 100 = 1350.
                        helper.m_246336_(
                                catalog.find(Items.f_42415_)
                                        .orElseThrow()
                                        .buyPrice()
                                        == diamondPrice
                                        && catalog
                                        .find(Items.f_41959_)
                                        .orElseThrow()
                                        .buyPrice()
                                        == Math.multiplyExact(blockPrice, 100L + cost) / 100L,
                                "Rebuilt catalog changed fixed anchor or used wrong derived processing "
                                        + "cost");
                        // Gathers every item id across all snapshot chunks built for this player
                        // and menu.
                        Set<ResourceLocation> visible =
                                CatalogSnapshotS2C.createChunks(
                                        f.player, f.menu, 1)
                                        .stream()
                                        .flatMap(
                                                chunk ->
                                                        chunk.entries().stream())
                                        .map(CatalogSnapshotS2C.EntryView::itemId)
                                        .collect(Collectors.toSet());
                        // When access is open, every catalog entry should be visible. Otherwise
                        // only entries the player has unlocked should be.
                        Set<ResourceLocation> expected =
                                catalog.entries().stream()
                                        .filter(
                                                entry ->
                                                        all
                                                                || CreditLedger.get(
                                                                server)
                                                                .isUnlocked(
                                                                        f.player.m_20148_(),
                                                                        entry.itemId()))
                                        .map(entry -> entry.itemId())
                                        .collect(Collectors.toSet());
                        // Oak log must always be visible, and diamonds exactly when access is
                        // open.
                        helper.m_246336_(
                                visible.equals(expected)
                                        && visible.contains(OAK_LOG)
                                        && visible.contains(DIAMOND) == all,
                                "Recalculation did not use the current valid catalog and access "
                                        + "rule");
                        // A rebuild must not touch the stored view of the learned oak log.
                        helper.m_246336_(
                                CreditLedger.get(server)
                                        .commodity(f.player.m_20148_(), OAK_LOG)
                                        .orElseThrow()
                                        .equals(learned),
                                "Processing rebuild modified permanent learning metadata");
                        unchanged(helper, f, before, "processing rebuild");
                        scenarios++;
                    }
            // Closing after all rebuilds must hide diamonds again while keeping oak log.
            helper.m_246336_(
                    TradeCatalogValuation.updateMarketRules(
                            server, data.revision(), rules(false, false, 100, 0, 0))
                            && !catalogContains(f, DIAMOND)
                            && catalogContains(f, OAK_LOG),
                    "Closing after repricing lost original discovery state");
        } finally {
            // The original rules go back through the same pipeline, so the catalog is rebuilt to
            // match them.
            helper.m_246336_(
                    TradeCatalogValuation.updateMarketRules(
                            server, data.revision(), original),
                    "Could not restore real catalog and rules");
            cleanup(f);
        }
        // Twelve is the product of the three loop sizes.
        helper.m_246336_(
                scenarios == 12, "The 12 processing/access/fluctuation cases were not all visited");
        helper.m_177412_();
    }

    /**
     * Exercises a real metadata-only save against an administrator and an observer that are both open
     * on the terminal. Every visibility change must refresh both without triggering pricing work.
     */
    @GameTest(template = TEMPLATE)
    public static void switchingRefreshesAdministratorAndObserverCatalogsWithoutRepricing(GameTestHelper helper) {
        // Two fixtures share one console position and both have the menu open. Only one of them is
        // an operator.
        withRules(
                helper,
                rules(false, false, 100, 0, 0),
                () -> {
                    Fixture admin = fixture(helper, false);
                    Fixture observer = fixture(helper, false);
                    MinecraftServer server = admin.player.f_8924_;
                    // Both fake players are added to the mutable online list so broadcasts reach
                    // their capture connections. They are removed in the finally block.
                    List<ServerPlayer> players = onlinePlayerList(admin.player);
                    ServerOpList operators = server.m_6846_().m_11307_();
                    MarketRulesData data = MarketRulesData.get(server);
                    try {
                        players.add(admin.player);
                        players.add(observer.player);
                        operators.m_11381_(new ServerOpListEntry(admin.player.m_36316_(), 2, false));
                        // Changing only access must not rebuild prices, so this catalog revision
                        // must stay the same after every toggle.
                        long catalogRevision = TradeCatalog.snapshot().revision();

                        // Starting from closed, each of the four values is a real change of
                        // visibility.
                        for (boolean all : new boolean[] {true, false, true, false}) {
                            // Packet counts before the edit mark where each viewer's new packets
                            // begin.
                            int adminBefore = admin.capture.catalogs.size();
                            int observerBefore = observer.capture.catalogs.size();
                            // data.revision() + 1 serves as a new request id, and the current
                            // revision makes the edit up to date.
                            edit(admin, data.revision() + 1L, data.revision(), rules(all, false, 100, 0, 0));

                            helper.m_246336_(
                                    data.rules().allItemsUnlocked() == all
                                            && TradeCatalog.snapshot().revision() == catalogRevision,
                                    "Access-only save did not preserve the price catalog revision");
                            assertLatestCatalog(helper, admin, adminBefore, all);
                            assertLatestCatalog(helper, observer, observerBefore, all);
                        }
                    } finally {
                        players.remove(admin.player);
                        players.remove(observer.player);
                        operators.m_11393_(admin.player.m_36316_());
                        cleanup(admin);
                        cleanup(observer);
                    }
                });
        helper.m_177412_();
    }

    /**
     * Looks only at packets after previousPackets. They must form exactly one full refresh: the
     * count must equal the first chunk's chunkCount. For example, three chunks that each report 3
     * pass, while six packets from two refreshes fail.
     */
    private static void assertLatestCatalog(GameTestHelper helper, Fixture f, int previousPackets, boolean all) {
        List<CatalogSnapshotS2C> received = f.capture.catalogs.subList(previousPackets, f.capture.catalogs.size());
        helper.m_246336_(
                !received.isEmpty() && received.size() == received.get(0).chunkCount(),
                "An open viewer did not receive exactly one complete refreshed catalog");
        Set<ResourceLocation> visible = received.stream()
                .flatMap(chunk -> chunk.entries().stream())
                .map(CatalogSnapshotS2C.EntryView::itemId)
                .collect(Collectors.toSet());
        // Expected visibility is every catalog entry when open, or only this player's unlocked
        // entries when closed.
        Set<ResourceLocation> expected = TradeCatalog.snapshot().entries().stream()
                .filter(entry -> all
                        || CreditLedger.get(f.player.f_8924_).isUnlocked(f.player.m_20148_(), entry.itemId()))
                .map(entry -> entry.itemId())
                .collect(Collectors.toSet());
        helper.m_246336_(
                visible.equals(expected) && visible.contains(DIAMOND) == all,
                "A broadcast viewer received stale temporary availability");
    }

    /**
     * Drives the automatic sale port: simulations, one real insertion, then the cooldown check
     * when a duration is set.
     */
    private static void runPipe(
            GameTestHelper helper,
            Fixture f,
            Snapshot before,
            boolean all,
            boolean floating,
            int ratio,
            int duration,
            String context) {
        // Fits the pipe upgrade in upgrade slot 2 so the console exposes a sale port.
        f.console.upgradeContainer().m_6836_(2, new ItemStack(ModContent.PIPE_UPGRADE.get()));
        AutomaticSalePort port = f.console.automaticSalePort();
        helper.m_246336_(port.configure(f.player, false), context + ": could not bind pipe");
        ItemStack offered = new ItemStack(Items.f_42415_, 64);
        // The port's saved state is taken before simulating, to show that simulation starts no
        // cooldown.
        CompoundTag portBefore = new CompoundTag();
        port.save(portBefore);
        // Two simulations must give the same answer: all 64 accepted when selling is enabled, none
        // when ratio is 0. The offered stack and all persistent state must stay untouched.
        for (int repeat = 0; repeat < 2; repeat++) {
            ItemStack rest = port.insertItem(0, offered, true);
            helper.m_246336_(
                    rest.m_41613_() == (ratio == 0 ? 64 : 0) && offered.m_41613_() == 64,
                    context + ": simulation returned wrong acceptance or changed source");
            unchanged(helper, f, before, context + ": simulation");
        }
        CompoundTag portAfter = new CompoundTag();
        port.save(portAfter);
        helper.m_246336_(
                portBefore.equals(portAfter), context + ": simulation changed pipe cooldown");

        // The expected payout for 64 diamonds is quoted before the real insertion changes
        // pressure.
        long expected = ratio == 0 ? 0L : quote(f, false, DIAMOND, 64);
        // The real insertion must match the simulation and must not shrink the caller's stack.
        ItemStack remainder = port.insertItem(0, offered, false);
        helper.m_246336_(
                offered.m_41613_() == 64 && remainder.m_41613_() == (ratio == 0 ? 64 : 0),
                context + ": execution acceptance differs from simulation");
        if (ratio == 0)
            unchanged(helper, f, before, context + ": disabled pipe");
        else {
            settled(helper, f, before, false, 64, expected, all, floating, context);
            // After a sale, a single diamond offered one tick before the cooldown ends must come
            // back unaccepted, with state unchanged. Time is then restored.
            if (duration > 0) {
                long time = f.player.f_8924_.m_129783_().m_46467_();
                Snapshot after = snapshot(f);
                setTime(f, time + duration - 1);
                helper.m_246336_(
                        port.insertItem(0, new ItemStack(Items.f_42415_), false).m_41613_()
                                == 1,
                        context + ": cooldown accepted early");
                unchanged(helper, f, after, context + ": cooldown");
                setTime(f, time);
            }
        }
    }

    /**
     * Checks one successful order against the earlier snapshot. The newest history entry sits at
     * index 0.
     */
    private static void settled(
            GameTestHelper helper,
            Fixture f,
            Snapshot before,
            boolean buying,
            int count,
            long total,
            boolean all,
            boolean floating,
            String context) {
        Snapshot after = snapshot(f);
        // The balance must move by the total, down for a buy and up for a sale. The account
        // revision, order count and history size each grow by one, and quota usage grows by the
        // total.
        helper.m_246336_(
                after.account.balance() == before.account.balance() + (buying ? -total : total)
                        && after.account.revision() == before.account.revision() + 1
                        && after.usage.orders() == before.usage.orders() + 1
                        && after.usage.amount() == before.usage.amount() + total
                        && after.history.size() == before.history.size() + 1
                        && after.history.get(0).total() == total,
                context + ": money, one-order quota or history disagrees");
        // Each trade adds one to the per-commodity count. Permanent learning happens only on a
        // sale while access is closed.
        helper.m_246336_(
                after.commodity.isPresent()
                        && after.commodity.orElseThrow().tradeCount()
                        == before.commodity.map(CreditLedger.CommodityView::tradeCount).orElse(0L)
                        + 1L
                        && CreditLedger.get(f.player.f_8924_).isUnlocked(f.player.m_20148_(), DIAMOND)
                        == (!all && !buying),
                context + ": wrong permanent learning or per-commodity frequency");
        // A buyer must hold exactly count diamonds, and a seller's tray must be empty.
        helper.m_246336_(
                buying
                        ? f.player.m_150109_().m_18947_(Items.f_42415_) == count
                        : f.menu.saleStacks().stream().allMatch(ItemStack::m_41619_),
                context + ": physical items disagree");
        PersonalMarketData market = PersonalMarketData.get(f.player.f_8924_);
        // The market revision is 1 after one trade when fluctuation is on, and 0 otherwise.
        // Pressure equals plus count for a buy or minus count for a sale, for example −9 after a
        // nine-item sale. This holds because each fixture's UUID starts with no market history.
        helper.m_246336_(
                market.revision(f.player.m_20148_()) == (floating ? 1 : 0)
                        && market.readPressure(f.player.m_20148_(), DIAMOND, market.clock()).compareTo(
                        BigDecimal.valueOf(floating ? (buying ? count : -count) : 0L)) == 0,
                context + ": real pressure did not match successful physical quantity");
    }

    /**
     * Prices through the player's current market pricing, from the catalog's buy price, with the
     * sell price added for sales. It must be called before the trade it predicts.
     */
    private static long quote(Fixture f, boolean buying, ResourceLocation item, int count) {
        TradeEntry entry = TradeCatalog.snapshot().find(item).orElseThrow();
        MarketTradePricing pricing = MarketTradePricing.current(f.player.f_8924_, f.player.m_20148_());
        return buying
                ? pricing.buy(f.player.f_8924_, item, entry.buyPrice(), count)
                : pricing.sell(f.player.f_8924_, item, entry.buyPrice(), entry.sellPrice(), count);
    }

    /**
     * DIAMOND maps to one vanilla item and any other id to the other, one item per slot for the
     * first slots menu slots.
     */
    private static void fillSale(Fixture f, int slots, ResourceLocation item) {
        Item vanillaItem = item.equals(DIAMOND) ? Items.f_42415_ : Items.f_41837_;
        for (int slot = 0; slot < slots; slot++) f.menu.m_38853_(slot).m_5852_(new ItemStack(vanillaItem));
    }

    /**
     * Sends the market sync, then submits with the current catalog, wallet, rules and market
     * revisions and the market clock, so the request is never stale. Sales take the tray contents,
     * so item and count matter only for buys.
     */
    private static TradeReceipt submit(
            Fixture f, boolean buying, ResourceLocation item, int count, long request) {
        MarketRulesData rules = MarketRulesData.get(f.player.f_8924_);
        PersonalMarketData market = PersonalMarketData.get(f.player.f_8924_);
        PersonalMarketSync.send(
                f.player, rules.rules().priceFluctuation(), rules.rules().sellPercent());
        long catalog = TradeCatalog.snapshot().revision();
        long wallet = CreditLedger.get(f.player.f_8924_).view(f.wallet()).revision();
        return buying
                ? PendingTradeService.submitBuy(
                f.player,
                f.menu,
                catalog,
                request,
                f.wallet(),
                wallet,
                item,
                count,
                rules.revision(),
                market.clock(),
                market.revision(f.player.m_20148_()))
                : PendingTradeService.submitSell(
                f.player,
                f.menu,
                catalog,
                request,
                f.wallet(),
                wallet,
                rules.revision(),
                market.clock(),
                market.revision(f.player.m_20148_()));
    }

    /**
     * Builds snapshot chunks for this player and menu and checks whether any entry carries the id.
     */
    private static boolean catalogContains(Fixture f, ResourceLocation item) {
        return CatalogSnapshotS2C.createChunks(f.player, f.menu, 1).stream()
                .flatMap(chunk -> chunk.entries().stream())
                .anyMatch(entry -> entry.itemId().equals(item));
    }

    /**
     * Sends a rule edit as the client would, with the menu's container id and nonce, a request id
     * and the revision the editor believes is current.
     */
    private static void edit(Fixture f, long request, long revision, MarketRules rules) {
        TradeNetwork.handleMarketRulesUpdate(
                f.player,
                f.menu,
                new MarketRulesUpdateC2S(f.menu.f_38840_, f.menu.nonce(), request, revision, rules));
    }

    /**
     * Copies every inventory stack so later changes cannot alter the record. History is read as
     * one page of up to 20 entries. An incomplete page fails at once, because comparisons would
     * otherwise be partial.
     */
    private static Snapshot snapshot(Fixture f) {
        List<ItemStack> inventory = new ArrayList<>();
        for (int slot = 0; slot < f.player.m_150109_().m_6643_(); slot++)
            inventory.add(f.player.m_150109_().m_8020_(slot).m_41777_());
        TradeHistoryStore.Page history = TradeHistory.page(f.player.f_8924_, f.player.m_20148_(), null, 20);
        if (history.incomplete()) throw new AssertionError("Trade history fixture is incomplete");
        return new Snapshot(
                CreditLedger.get(f.player.f_8924_).view(f.wallet()),
                CreditLedger.get(f.player.f_8924_).commodity(f.player.m_20148_(), DIAMOND),
                PersonalMarketData.get(f.player.f_8924_).snapshot(f.player.m_20148_()),
                MarketRulesData.get(f.player.f_8924_)
                        .previewUsage(
                                f.player.m_20148_(),
                                MarketRulesData.worldDay(f.player.f_8924_)),
                f.menu.saleStacks(),
                inventory,
                history.entries());
    }

    /**
     * Compares ledger, commodity, market, usage and history as values, and tray and inventory
     * stack by stack.
     */
    private static void unchanged(GameTestHelper helper, Fixture f, Snapshot expected, String context) {
        Snapshot actual = snapshot(f);
        helper.m_246336_(
                actual.account.equals(expected.account)
                        && actual.commodity.equals(expected.commodity)
                        && actual.market.equals(expected.market)
                        && actual.usage.equals(expected.usage)
                        && actual.history.equals(expected.history),
                context + ": persistent state changed");
        sameStacks(helper, actual.tray, expected.tray, context + ": tray");
        sameStacks(helper, actual.inventory, expected.inventory, context + ": inventory");
    }

    /**
     * A size mismatch is reported first, then each slot is compared and named in its message.
     */
    private static void sameStacks(
            GameTestHelper helper, List<ItemStack> actual, List<ItemStack> expected, String context) {
        helper.m_246336_(actual.size() == expected.size(), context + ": size changed");
        for (int slot = 0; slot < actual.size(); slot++)
            helper.m_246336_(
                    ItemStack.m_41728_(actual.get(slot), expected.get(slot)), context + ": changed slot " + slot);
    }

    /**
     * Builds a console on a fresh player. The first write clears the position, the next places a
     * block underneath, and then the lower and upper halves are set.
     */
    private static Fixture fixture(GameTestHelper helper, boolean batch) {
        BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
        helper.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(), state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        TradeConsoleBlockEntity console =
                (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(pos);
        // Upgrade slot 3 holds the batch selling upgrade only when batch is requested, and is
        // emptied otherwise.
        console.upgradeContainer()
                .m_6836_(3, batch ? new ItemStack(ModContent.BATCH_SELLING_UPGRADE.get()) : ItemStack.f_41583_);
        // Each fake player gets a random UUID, so ledger, market and history state starts empty.
        // The overridden method always returns false.
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "UnlockMatrix")) {
            @Override
            public boolean m_9232_() {
                return false;
            }
        };
        // The packet listener writes into the sink connection, so catalog broadcasts can be
        // inspected.
        SinkConnection capture = new SinkConnection();
        player.f_8906_ = new ServerGamePacketListenerImpl(player.f_8924_, capture, player);
        // Places the player half a block across and one and a half blocks along from the console.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
        // The menu uses container id 1 and a fresh nonce, and is set as the player's open
        // container.
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos), TradeMenu.createNonce());
        player.f_36096_ = menu;
        // Registers the player in the server's UUID index so pending orders can find them. An
        // existing entry under the same UUID fails the test.
        if (onlinePlayers(player).putIfAbsent(player.m_20148_(), player) != null)
            throw new AssertionError("Test UUID already exists in online player index");
        return new Fixture(player, menu, console, capture);
    }

    /**
     * Cancels any pending order, clears the market sync, empties the nine tray slots and the
     * inventory, closes the menu, and removes the index entry only if it still maps to this
     * player.
     */
    private static void cleanup(Fixture f) {
        PendingTradeService.cancel(f.player, f.menu, 0);
        PersonalMarketSync.clear(f.player.m_20148_());
        for (int slot = 0; slot < 9; slot++) f.menu.m_38853_(slot).m_5852_(ItemStack.f_41583_);
        f.player.m_150109_().m_6211_();
        f.menu.m_6877_(f.player);
        onlinePlayers(f.player).remove(f.player.m_20148_(), f.player);
    }

    /**
     * Writes the game time directly into the overworld's level data, which
     * PendingTradeService.tick and the port cooldown read.
     */
    private static void setTime(Fixture f, long gameTime) {
        ((ServerLevelData) f.player.f_8924_.m_129783_().m_6106_()).m_6253_(gameTime);
    }

    @SuppressWarnings("unchecked")
    private static List<ServerPlayer> onlinePlayerList(ServerPlayer player) {
        PlayerList playerList = player.f_8924_.m_6846_();
        for (Field field : PlayerList.class.getDeclaredFields())
            if (field.getGenericType() instanceof ParameterizedType type
                    && type.getRawType() == List.class
                    && type.getActualTypeArguments().length == 1
                    && type.getActualTypeArguments()[0] == ServerPlayer.class)
                try {
                    field.setAccessible(true);
                    List<ServerPlayer> list = (List<ServerPlayer>) field.get(playerList);
                    // Skip the read-only view so broadcasts reach the registered test players.
                    if (list != playerList.m_11314_()) return list;
                } catch (ReflectiveOperationException exception) {
                    throw new AssertionError(
                            "Could not register isolated broadcast actors", exception);
                }
        throw new AssertionError("Minecraft mutable online-player list was not found");
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, ServerPlayer> onlinePlayers(ServerPlayer player) {
        for (Field field : PlayerList.class.getDeclaredFields())
            if (field.getGenericType() instanceof ParameterizedType type
                    && type.getRawType() == Map.class
                    && type.getActualTypeArguments().length == 2
                    && type.getActualTypeArguments()[0] == UUID.class
                    && type.getActualTypeArguments()[1] == ServerPlayer.class)
                try {
                    field.setAccessible(true);
                    return (Map<UUID, ServerPlayer>) field.get(player.f_8924_.m_6846_());
                } catch (ReflectiveOperationException exception) {
                    throw new AssertionError(
                            "Could not register isolated pending-order actor", exception);
                }
        throw new AssertionError("Minecraft online-player index was not found");
    }

    /**
     * Ratio comes first. Limit 1 sets the second value to 1, limit 2 sets the third to FUNDS, and
     * limit 0 leaves both at 0. Processing cost is always 0.
     */
    private static MarketRules rules(boolean all, boolean floating, int ratio, int limit, int duration) {
        return new MarketRules(
                ratio,
                limit == 1 ? 1L : 0L,
                limit == 2 ? FUNDS : 0L,
                duration,
                0,
                floating,
                all);
    }

    /**
     * Installs against the current revision, so a failed update is reported instead of silently
     * ignored.
     */
    private static void install(GameTestHelper helper, MarketRulesData data, MarketRules rules) {
        helper.m_246336_(
                data.updateRules(data.revision(), rules), "Could not install test market rules");
    }

    /**
     * Installs the rules, runs the assertions, and always reinstalls the previous rules
     * afterwards.
     */
    private static void withRules(GameTestHelper helper, MarketRules rules, Runnable assertions) {
        MarketRulesData data = MarketRulesData.get(helper.m_177100_().m_7654_());
        MarketRules original = data.rules();
        install(helper, data, rules);
        try {
            assertions.run();
        } finally {
            install(helper, data, original);
        }
    }

    /**
     * Collects decoded catalog snapshot chunks sent to the fake player and drops every other
     * packet.
     */
    private static final class SinkConnection extends Connection {
        private final List<CatalogSnapshotS2C> catalogs = new ArrayList<>();

        /**
         * Constructed with serverbound flow, as the server-side end of a player connection.
         */
        SinkConnection() {
            super(PacketFlow.SERVERBOUND);
        }

        /**
         * Reads the channel and message type from each custom payload and decodes only catalog
         * chunks. The buffer is released whether decoding succeeds or throws.
         */
        @Override
        public void m_129512_(Packet<?> packet) {
            if (packet instanceof ClientboundCustomPayloadPacket payload) {
                FriendlyByteBuf bytes = payload.m_132045_();
                try {
                    // Message type 3 on the trade channel is a catalog snapshot chunk.
                    if (payload.m_132042_().equals(Valnerio.id("trade"))
                            && bytes.m_130242_() == 3)
                        catalogs.add(CatalogSnapshotS2C.decode(bytes));
                } finally {
                    bytes.release();
                }
            }
        }

        /**
         * The overload that takes a listener forwards to the single-packet path. The listener is
         * never called.
         */
        @Override
        public void m_243124_(Packet<?> packet, PacketSendListener listener) {
            m_129512_(packet);
        }
    }

    /**
     * Bundles everything a test needs: the fake player, its open menu, the console entity and the
     * packet capture.
     */
    private record Fixture(
            FakePlayer player,
            TradeMenu menu,
            TradeConsoleBlockEntity console,
            SinkConnection capture) {
        /**
         * Resolved on every call, so once a team wallet is selected this returns the team wallet.
         */
        WalletId wallet() {
            return TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());
        }
    }

    /**
     * The state compared before and after trades: account, diamond statistics, market pressure,
     * quota usage, tray, inventory and recent history.
     */
    private record Snapshot(
            CreditLedger.AccountView account,
            Optional<CreditLedger.CommodityView> commodity,
            PersonalMarketData.Snapshot market,
            MarketRulesData.Usage usage,
            List<ItemStack> tray,
            List<ItemStack> inventory,
            List<TradeHistoryEntry> history) {
    }
}
