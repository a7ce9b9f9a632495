/*
 * Game tests that check how trades are written to the per-actor trade history. Each test installs
 * a fixed market rule set through withRules, runs trades or automatic sales against the live
 * server state, and reads the history back through rows. The first test drives manual sells and
 * buys through a fake player standing at a placed trade console. The other two call
 * AutomaticSaleService for a random offline actor, first with a personal wallet and then with a
 * team wallet. Checks compare each recorded row against the receipt or result and the ledger
 * balance.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.history.TradeHistory;
import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.history.TradeHistoryStore;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.AutomaticSaleService;
import dev.valnerio.service.TradeItemPolicy;
import dev.valnerio.service.TradeKind;
import dev.valnerio.service.TradeReceipt;
import dev.valnerio.service.TradeService;
import dev.valnerio.service.TradeStatus;
import dev.valnerio.team.TeamRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Templates named in each test are looked up as given, without the class-name prefix.
 */
@GameTestHolder("valnerio_history")
@PrefixGameTestTemplate(false)
public final class TradeHistoryGameTests {
    /**
     * Only holds static test methods, so it is never instantiated.
     */
    private TradeHistoryGameTests() {
    }

    /**
     * Covers one sale, an identical replay, a funded purchase and a failing purchase, checking the
     * history after each step.
     */
    @GameTest(template = "terminal_crafting_empty")
    public static void manualTradesRecordActualExecutionAndNeverDuplicateAReplayedRequest(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        var player = fixture.player();
        var menu = fixture.menu();
        MinecraftServer server = helper.m_177100_().m_7654_();
        UUID actor = player.m_20148_();
        WalletId wallet = WalletId.personal(actor);

        try {
            // The rule set is installed only for the lambda; withRules puts the previous rules
            // back even if a check throws.
            withRules(helper, new MarketRules(100, 0L, 0L, 0, 0, false, false), () -> {
                var ledger = CreditLedger.get(server);
                MarketRulesData rules = MarketRulesData.get(server);
                TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
                TradeEntry commodity = catalog.find(Items.f_42385_).orElseThrow();

                ItemStack sold = new ItemStack(Items.f_42385_);
                sold.m_41721_(37);
                // The expected unit price comes from the same sale assessment the service applies
                // to this exact stack, not from the catalog's list price, because the row must
                // hold the executed price.
                long saleUnit = TradeItemPolicy.assessSale(
                        sold, commodity.sellPrice()).unitPrice();
                menu.m_38853_(0).m_5852_(sold.m_41777_());
                // The wallet revision is read before the sale so the replay below can send exactly
                // the same arguments.
                long beforeSale = ledger.view(wallet).revision();

                // The 1L argument, along with the other values, identifies this request; the
                // purchases use 2L and 3L so they are not treated as replays of it.
                TradeReceipt sale = TradeService.sell(player, menu, catalog.revision(), 1L,
                        wallet, beforeSale, rules.revision());
                helper.m_246336_(sale.status() == TradeStatus.SUCCESS,
                        "Manual sale failed: " + sale.status());

                List<TradeHistoryEntry> soldRows = rows(helper, actor);
                helper.m_246336_(soldRows.size() == 1,
                        "Successful manual sale must append exactly one row");
                TradeHistoryEntry soldRow = soldRows.get(0);
                helper.m_246336_(soldRow.kind() == TradeKind.SELL
                                && soldRow.source() == TradeHistoryEntry.Source.MANUAL
                                && soldRow.unitPrice() == saleUnit
                                && soldRow.total() == sale.total()
                                && soldRow.count() == 1
                                && soldRow.balanceAfter() == sale.balance(),
                        "Sale history did not preserve executed amounts or balance");
                // The item rebuilt from the stored NBT must match the stack that was sold, as the
                // failure message says.
                helper.m_246336_(ItemStack.m_150942_(
                                sold, specimen(soldRow)),
                        "Sale history lost the item's actual durability state");

                // Sends the same request again, including the pre-sale wallet revision; it must
                // return an equal receipt and leave the history unchanged.
                TradeReceipt replayed = TradeService.sell(player, menu, catalog.revision(), 1L,
                        wallet, beforeSale, rules.revision());
                helper.m_246336_(replayed.equals(sale),
                        "Duplicate request did not return its cached receipt");
                helper.m_246336_(rows(helper, actor).equals(soldRows),
                        "Receipt replay appended another history row");

                // Funds four buy prices so that buying two units is affordable.
                helper.m_246336_(ledger.credit(actor, commodity.buyPrice() * 4L),
                        "Could not fund the purchase fixture");
                TradeReceipt buy = TradeService.buy(player, menu, catalog.revision(), 2L,
                        wallet, ledger.view(wallet).revision(), commodity.itemId(), 2,
                        rules.revision());
                helper.m_246336_(buy.status() == TradeStatus.SUCCESS,
                        "Manual purchase failed: " + buy.status());

                List<TradeHistoryEntry> boughtRows = rows(helper, actor);
                // Rows come back newest first, so the sale moves to index 1 while keeping the ID
                // it had before.
                helper.m_246336_(boughtRows.size() == 2
                                && boughtRows.get(1).id().equals(soldRow.id()),
                        "New buy must be first without changing the older sale's stable ID");
                TradeHistoryEntry bought = boughtRows.get(0);
                helper.m_246336_(bought.kind() == TradeKind.BUY
                                && bought.count() == 2
                                && bought.unitPrice() == buy.unitPrice()
                                && bought.total() == buy.total()
                                && bought.balanceAfter() == buy.balance()
                                && specimen(bought).m_41773_() == 0,
                        "Purchase history did not preserve actual price, quantity, "
                                + "balance and delivered default state");

                // The test expects a purchase of this quantity to fail, and a failed trade must
                // not add a row.
                TradeReceipt failed = TradeService.buy(player, menu, catalog.revision(), 3L,
                        wallet, ledger.view(wallet).revision(), commodity.itemId(), 2304,
                        rules.revision());
                helper.m_246336_(failed.status() != TradeStatus.SUCCESS,
                        "Expected an unaffordable purchase to fail");
                helper.m_246336_(rows(helper, actor).equals(boughtRows),
                        "Failed purchase changed history");
            });
        } finally {
            // Runs on the player whether or not the checks inside the try passed.
            menu.m_6877_(player);
        }
        helper.m_177412_();
    }

    /**
     * A rule value of unit * 4 - 1 is the budget that caps the batch, so three of the 32 offered
     * units fit. For example, with a unit price of 5 the budget is 19: three units cost 15 and
     * four would cost 20.
     */
    @GameTest(template = "terminal_crafting_empty")
    public static void offlineAutomaticSalesRecordOnlyTheExecutedPartialBatch(
            GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // A random UUID makes sure no connected player matches the actor.
        UUID actor = UUID.randomUUID();
        WalletId wallet = WalletId.personal(actor);
        ItemStack offered = new ItemStack(Items.f_41837_, 32);
        long unit = TradeCatalog.snapshot().find(Items.f_41837_)
                .orElseThrow().sellPrice();
        withRules(helper, new MarketRules(100, 0L, unit * 4L - 1L, 0, 0, false, false), () -> {
            helper.m_246336_(server.m_6846_().m_11259_(actor) == null,
                    "The automatic actor must be offline");
            // The true flag asks for a simulation: it must report the same 3 accepted units but
            // write no row.
            var simulated = AutomaticSaleService.offer(server, actor, wallet, offered, true);
            helper.m_246336_(simulated.accepted() == 3 && rows(helper, actor).isEmpty(),
                    "Simulation must estimate the partial batch without recording a trade");

            var actual = AutomaticSaleService.offer(server, actor, wallet, offered, false);
            helper.m_246336_(actual.accepted() == 3,
                    "Actual accepted quantity differed from the quota budget");
            // Only the real offer is recorded, as one row for the accepted 3 units rather than the
            // 32 offered.
            List<TradeHistoryEntry> journal = rows(helper, actor);
            helper.m_246336_(journal.size() == 1,
                    "Offline automatic sale did not append one record");
            var entry = journal.get(0);
            helper.m_246336_(entry.kind() == TradeKind.SELL
                            && entry.source() == TradeHistoryEntry.Source.AUTOMATIC
                            && entry.actor().equals(actor)
                            && entry.wallet().equals(wallet)
                            && entry.count() == 3
                            && entry.unitPrice() == unit
                            && entry.total() == unit * 3L
                            && entry.balanceAfter() == CreditLedger.get(server)
                            .view(wallet).balance(),
                    "Automatic history did not preserve accepted quantity, source, "
                            + "owner and executed balance");

            // The earlier sale used up the budget, so the same offer accepts nothing and must
            // leave the journal as it was.
            helper.m_246336_(AutomaticSaleService.offer(server, actor,
                            wallet, offered, false).accepted() == 0,
                    "Daily budget should reject another sale");
            helper.m_246336_(rows(helper, actor).equals(journal),
                    "Rejected automatic sale appended a record");
        });
        helper.m_177412_();
    }

    /**
     * Checks that a sale paid into a team wallet is recorded under the acting member, not under
     * the team owner or the team's own UUID.
     */
    @GameTest(template = "terminal_crafting_empty")
    public static void teamFundedAutomaticSalesBelongToTheOfflineActorRatherThanTheTeamOwner(
            GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        TeamRegistry teams = TeamRegistry.get(server);
        UUID owner = UUID.randomUUID();
        UUID actor = UUID.randomUUID();
        // The random eight-character suffix keeps team names distinct across runs.
        TeamRegistry.TeamView team = teams.create(owner,
                "History" + UUID.randomUUID().toString().substring(0, 8)).team().orElseThrow();
        try {
            // Passing the team's current revision lets addMember refuse a stale view.
            helper.m_246336_(teams.addMember(team.id(), actor, team.revision()).successful(),
                    "Could not join the test team");
            withRules(helper, new MarketRules(100, 0L, 0L, 0, 0, false, false), () -> {
                WalletId wallet = WalletId.team(team.id());
                helper.m_246336_(server.m_6846_().m_11259_(actor) == null,
                        "The bound actor must be offline");
                helper.m_246336_(TradeCatalog.snapshot().find(Items.f_41837_).isPresent(),
                        "The team sale fixture must use a currently tradable commodity");
                helper.m_246336_(AutomaticSaleService.validWallet(server, actor, wallet),
                        "The offline actor must retain access to its configured team wallet");
                var result = AutomaticSaleService.offer(
                        server, actor, wallet, new ItemStack(Items.f_41837_, 2), false);
                helper.m_246336_(result.accepted() == 2,
                        "Team automatic sale did not execute");
                List<TradeHistoryEntry> journal = rows(helper, actor);
                // The row must point at the team wallet but belong to the actor, and balanceAfter
                // must equal the team wallet's balance after the sale.
                helper.m_246336_(journal.size() == 1
                                && journal.get(0).actor().equals(actor)
                                && journal.get(0).wallet().equals(wallet)
                                && journal.get(0).balanceAfter() == CreditLedger.get(server)
                                .view(wallet).balance(),
                        "Team settlement must retain the acting player's journal "
                                + "ownership and target wallet");
                // Looking up history under the owner and under the team ID must return nothing,
                // because rows are stored by actor.
                helper.m_246336_(rows(helper, owner).isEmpty()
                                && rows(helper, team.id()).isEmpty(),
                        "The actor's team sale leaked into the owner or team UUID's "
                                + "personal history");
            });
        } finally {
            // Looks the team up again because adding the member changed its revision. Disbanding
            // then uses the current revision, and a team that is already gone is skipped.
            teams.find(team.id()).ifPresent(current -> teams.disband(
                    current.id(), current.revision()));
        }
        helper.m_177412_();
    }

    /**
     * Reads the first page of up to 20 rows for the actor, starting from the null cursor. No test
     * writes more than two rows, so one page holds them all.
     */
    private static List<TradeHistoryEntry> rows(GameTestHelper helper, UUID actor) {
        TradeHistoryStore.Page page = TradeHistory.page(
                helper.m_177100_().m_7654_(), actor, null, 20);
        // An incomplete page would make the equality checks meaningless, so it fails the test
        // here.
        helper.m_246336_(!page.incomplete(),
                "History I/O was incomplete in the isolated test world");
        return page.entries();
    }

    /**
     * Parses the stored NBT text back into an item so tests can compare it with the traded stack.
     */
    private static ItemStack specimen(TradeHistoryEntry entry) {
        try {
            return ItemStack.m_41712_(TagParser.m_129359_(entry.itemNbt()));
        } catch (CommandSyntaxException failure) {
            // The parse failure is rethrown unchecked because the callers run inside a Runnable,
            // which cannot throw a checked exception.
            throw new IllegalStateException(
                    "Journal did not preserve valid item NBT", failure);
        }
    }

    /**
     * Places a block under the console and both halves of the trade console, then opens a trade
     * menu for that console position for a new fake player.
     */
    private static Fixture fixture(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(1, 1, 1));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState console = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(), console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);

        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "HistoryTest"));
        // Puts the player half a block in from the console on x and one and a half blocks out on
        // z.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
        // Each fixture gets a fresh nonce from TradeMenu.createNonce.
        TradeMenu menu = new TradeMenu(1, player.m_150109_(),
                TradeAccess.forConsole(pos), TradeMenu.createNonce());
        player.f_36096_ = menu;
        return new Fixture(player, menu);
    }

    /**
     * Installs rules for the length of one block of checks and always restores the earlier ones.
     */
    private static void withRules(GameTestHelper helper,
                                  MarketRules rules,
                                  Runnable assertions) {
        MarketRulesData data = MarketRulesData.get(helper.m_177100_().m_7654_());
        MarketRules original = data.rules();
        // Each update is conditional on the revision just read, so the install uses the revision
        // current at that moment.
        helper.m_246336_(data.updateRules(data.revision(), rules),
                "Could not install history test rules");
        try {
            assertions.run();
        } finally {
            // The revision is read again here because the install changed it; reusing the first
            // value would make the restore fail.
            helper.m_246336_(data.updateRules(data.revision(), original),
                    "Could not restore market rules");
        }
    }

    /**
     * Keeps the fake player and its menu together so the test can close the menu in its finally
     * block.
     */
    private record Fixture(FakePlayer player, TradeMenu menu) {
    }
}
