/*
 * Game tests checking that a confirmed MarketTradePricing context fixes the buy price. Previewing
 * an order must leave wallet, pressure and quota data untouched. A settlement forty ticks later
 * must charge the previewed total. A quote whose personal revision is out of date must be rejected
 * as STALE_QUOTE with nothing changed. Each test runs inside withRules, which installs delayed
 * floating-price rules and puts the previous rules back in a finally block, and builds its world
 * through fixture. State is compared by writing each saved-data object into a fresh CompoundTag
 * before and after the call under test.
 */
package dev.valnerio.service;

import com.mojang.authlib.GameProfile;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.pricing.market.PriceFluctuationCurve;
import dev.valnerio.registry.ModContent;
import dev.valnerio.team.TeamRegistry;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("valnerio")
@PrefixGameTestTemplate(false)
public final class MarketQuoteGameTests {
    private MarketQuoteGameTests() {
    }

    @GameTest(template = "terminal_crafting_empty")
    public static void previewIsReadOnlyAndTwoSecondSettlementKeepsTheConfirmedPrice(GameTestHelper helper) {
        withRules(helper, () -> {
            Fixture fixture = fixture(helper);
            FakePlayer player = fixture.player();
            CreditLedger ledger = CreditLedger.get(player.f_8924_);
            PersonalMarketData market = PersonalMarketData.get(player.f_8924_);
            TradeEntry entry = TradeCatalog.snapshot().find(Items.f_42415_).orElseThrow();
            WalletId wallet = TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());

            // Seeds 64 units of pressure at the current clock, passing the player's current
            // revision, so the confirmed snapshot below carries nonzero pressure. That pressure
            // can then recover while the test waits, which lowers the live price.
            helper.m_246336_(market.apply(player.m_20148_(), entry.itemId(), BigDecimal.valueOf(64L),
                    market.clock(), market.revision(player.m_20148_())), "Could not seed existing price pressure");
            // The confirmed context fixes both the clock tick and the personal snapshot at this
            // moment. Preview and settlement both receive this same object, so any price
            // difference between them would have to come from live state.
            MarketTradePricing confirmed = MarketTradePricing.current(player.f_8924_, player.m_20148_());
            long catalogRevision = TradeCatalog.snapshot().revision();
            long rulesRevision = MarketRulesData.get(player.f_8924_).revision();
            long walletRevision = ledger.view(wallet).revision();
            long balance = ledger.view(wallet).balance();
            // Serialized copies of ledger, market and quota data taken before the preview. They
            // are compared afterwards to show that previewing wrote nothing.
            CompoundTag beforeLedger = ledger.m_7176_(new CompoundTag());
            CompoundTag beforeMarket = market.m_7176_(new CompoundTag());
            CompoundTag beforeQuota = MarketRulesData.get(player.f_8924_).m_7176_(new CompoundTag());

            // Uses request id 1L. The check below requires completedRequest(1L) to still be empty,
            // so a preview must not record the request as done.
            TradeReceipt preview = TradeService.previewBuy(player, fixture.menu(), catalogRevision, 1L, wallet,
                    walletRevision, entry.itemId(), 64, rulesRevision, confirmed);
            helper.m_246336_(preview.status() == TradeStatus.SUCCESS
                            && preview.total() == confirmed.buy(player.f_8924_, entry.itemId(), entry.buyPrice(), 64),
                    "Preview did not use its immutable pricing context");
            helper.m_246336_(beforeLedger.equals(ledger.m_7176_(new CompoundTag()))
                            && beforeMarket.equals(market.m_7176_(new CompoundTag()))
                            && beforeQuota.equals(MarketRulesData.get(player.f_8924_).m_7176_(new CompoundTag()))
                            && player.m_150109_().m_7983_()
                            && fixture.menu().completedRequest(1L).isEmpty(),
                    "Merely previewing or abandoning an order changed wallet, pressure, quota, or inventory");

            // Forty ticks is two seconds at twenty ticks per second. The recovery over this gap
            // makes the fresh quote cheaper than the preview, proving the live price really moved
            // before settlement.
            market.advanceTicks(40L);
            long latestQuote = MarketTradePricing.current(player.f_8924_, player.m_20148_())
                    .buy(player.f_8924_, entry.itemId(), entry.buyPrice(), 64);
            helper.m_246336_(latestQuote < preview.total(),
                    "Fixture did not produce a changed live price after two seconds");
            // Settles with the same request id, the wallet revision read before the preview, and
            // the old confirmed context. The charge must therefore equal preview.total() and not
            // latestQuote.
            TradeReceipt settled = TradeService.settleBuy(player, fixture.menu(), catalogRevision, 1L, wallet,
                    walletRevision, entry.itemId(), 64, rulesRevision, confirmed);
            helper.m_246336_(settled.status() == TradeStatus.SUCCESS
                            && settled.total() == preview.total()
                            && ledger.view(wallet).balance() == balance - preview.total()
                            && player.m_150109_().m_18947_(Items.f_42415_) == 64,
                    "Delayed settlement replaced the confirmed price with a later quote");
            // Expected stored pressure is the confirmed pressure normalized against the base price
            // and shifted by 64. Its stored tick must be the confirmed tick, not the current
            // clock. Reading it at the current clock then applies the forty ticks of recovery
            // exactly once.
            PersonalMarketData.Pressure stored = market.pressure(player.m_20148_(), entry.itemId());
            BigDecimal settledPressure = PriceFluctuationCurve.shift(
                    PriceFluctuationCurve.normalize(entry.buyPrice(), confirmed.pressure(entry.itemId())), 64);
            helper.m_246336_(stored.tick() == confirmed.tick()
                            && stored.value().compareTo(settledPressure) == 0
                            && market.readPressure(player.m_20148_(), entry.itemId(), market.clock())
                            .compareTo(PriceFluctuationCurve.recover(settledPressure, 40L)) == 0,
                    "Locked settlement lost or counted the waiting-period recovery twice");
        });
        helper.m_177412_();
    }

    @GameTest(template = "terminal_crafting_empty")
    public static void changedPersonalStateRejectsOldQuoteWithoutAnyEconomicMutation(GameTestHelper helper) {
        withRules(helper, () -> {
            Fixture fixture = fixture(helper);
            FakePlayer player = fixture.player();
            CreditLedger ledger = CreditLedger.get(player.f_8924_);
            PersonalMarketData market = PersonalMarketData.get(player.f_8924_);
            TradeEntry entry = TradeCatalog.snapshot().find(Items.f_42415_).orElseThrow();
            WalletId wallet = TeamRegistry.get(player.f_8924_).activeWallet(player.m_20148_());
            long catalogRevision = TradeCatalog.snapshot().revision();
            long rulesRevision = MarketRulesData.get(player.f_8924_).revision();
            // Captured before the first purchase. That purchase commits a pressure change, which
            // moves the player's personal revision past this snapshot's revision.
            MarketTradePricing oldQuote = MarketTradePricing.current(player.f_8924_, player.m_20148_());
            TradeReceipt first = TradeService.settleBuy(player, fixture.menu(), catalogRevision, 1L, wallet,
                    ledger.view(wallet).revision(), entry.itemId(), 1, rulesRevision, oldQuote);
            helper.m_246336_(first.status() == TradeStatus.SUCCESS, "Initial purchase failed");
            CompoundTag walletBefore = ledger.m_7176_(new CompoundTag());
            CompoundTag marketBefore = market.m_7176_(new CompoundTag());
            CompoundTag quotaBefore = MarketRulesData.get(player.f_8924_).m_7176_(new CompoundTag());

            // Request id 2L and a freshly read wallet revision leave only the pricing snapshot out
            // of date. The STALE_QUOTE result must therefore come from the quote itself.
            TradeReceipt rejected = TradeService.settleBuy(player, fixture.menu(), catalogRevision, 2L, wallet,
                    ledger.view(wallet).revision(), entry.itemId(), 64, rulesRevision, oldQuote);
            // The item count stays at 1, the quantity from the first purchase, so the rejected 64
            // were never delivered.
            helper.m_246336_(rejected.status() == TradeStatus.STALE_QUOTE
                            && walletBefore.equals(ledger.m_7176_(new CompoundTag()))
                            && marketBefore.equals(market.m_7176_(new CompoundTag()))
                            && quotaBefore.equals(MarketRulesData.get(player.f_8924_).m_7176_(new CompoundTag()))
                            && player.m_150109_().m_18947_(Items.f_42415_) == 1,
                    "A stale confirmed price changed wallet, pressure, quota, or inventory");
        });
        helper.m_177412_();
    }

    /**
     * Places a block below the console position and the console's lower and upper halves. It then
     * creates a fake player with a random UUID, standing at (0.5, 0, 1.5) from the console. A
     * TradeMenu for that console is opened and assigned to player.f_36096_.
     */
    private static Fixture fixture(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(1, 1, 1));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(), state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "QuoteTest"));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos), TradeMenu.createNonce());
        player.f_36096_ = menu;
        TradeEntry entry = TradeCatalog.snapshot().find(Items.f_42415_).orElseThrow();
        // Credits 10^18 minor units and records a sale of the item, so a 64-item buy cannot fail
        // for lack of funds or discovery.
        helper.m_246336_(CreditLedger.get(player.f_8924_).creditAndRecordSale(player.m_20148_(),
                1_000_000_000_000_000L, entry.itemId(), false).successful(), "Could not seed test wallet and discovery");
        return new Fixture(player, menu);
    }

    /**
     * Runs the assertions under MarketRules(100, 0L, 0L, 40, ...) with the sixth argument true.
     * The processing cost and allItemsUnlocked values are kept from the original rules.
     */
    private static void withRules(GameTestHelper helper, Runnable assertions) {
        MarketRulesData data = MarketRulesData.get(helper.m_177100_().m_7654_());
        MarketRules original = data.rules();
        // Each update passes the current revision as the expected one. The restore step reads
        // data.revision() again because installing the rules has changed it.
        helper.m_246336_(data.updateRules(data.revision(), new MarketRules(100, 0L, 0L, 40,
                original.processingCostPercent(), true, original.allItemsUnlocked())), "Could not install delayed floating-price rules");
        try {
            assertions.run();
        } finally {
            helper.m_246336_(data.updateRules(data.revision(), original), "Could not restore original rules");
        }
    }

    /**
     * Pairs the fake player with the menu it holds open, since both tests pass the same menu to
     * TradeService.
     */
    private record Fixture(FakePlayer player, TradeMenu menu) {
    }
}
