/*
 * Game test that sweeps 192 market-rule combinations through a console's AutomaticSalePort: 2
 * floating-price settings × 4 sell percents × 3 quota modes × 4 cooldowns × 2 capacity bounds. For
 * each one it works out the expected accepted count and total from MarketTradePricing. It then
 * checks that two simulated insertions agree and leave saved ledger, rules, market and port data
 * unchanged. It also checks that the real insertion pays and records one order, and that the
 * cooldown refuses sales until its exact deadline. The finally block restores the world time and
 * the original rules even if the loops exit by exception.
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
import dev.valnerio.pricing.market.PersonalMarketData;
import dev.valnerio.registry.ModContent;
import dev.valnerio.service.MarketTradePricing;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("valnerio_trade_matrix")
@PrefixGameTestTemplate(false)
public final class AutomaticMarketInteractionGameTests {
    private AutomaticMarketInteractionGameTests() {
    }

    @GameTest(template = "terminal_crafting_empty", timeoutTicks = 400)
    public static void automationComposesPricingQuotaCapacityAndCooldown(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        MarketRulesData rules = MarketRulesData.get(server);
        MarketRules original = rules.rules();
        CreditLedger ledger = CreditLedger.get(server);
        PersonalMarketData market = PersonalMarketData.get(server);
        TradeEntry entry = TradeCatalog.snapshot().find(Items.f_41837_).orElseThrow();
        // Baseline game time. Each scenario's cooldown checks move the clock relative to it, and
        // it is put back after every scenario.
        long time = server.m_129783_().m_46467_();
        int scenarios = 0;

        try {
            for (boolean floatingPrice : new boolean[]{false, true}) {
                for (int sellPercent : new int[]{0, 1, 50, 100}) {
                    for (int quotaMode : new int[]{0, 1, 2}) {
                        for (int cooldown : new int[]{0, 2, 40, 400}) {
                            for (boolean capacityBound : new boolean[]{false, true}) {
                                // A new random-UUID actor per scenario gives each run its own
                                // wallet, quota usage and market revision. That way checks like
                                // usage.orders() == 1 and revision == 1 aren't affected by earlier
                                // scenarios.
                                FakePlayer actor = new FakePlayer(helper.m_177100_(),
                                        new GameProfile(UUID.randomUUID(), "AutoMatrix"));
                                WalletId wallet = WalletId.personal(actor.m_20148_());
                                // The first update sets no quota fields, and pricing is then read.
                                // oneSale is the price of 3 items, or 0 when sellPercent is 0.
                                rules.updateRules(rules.revision(), new MarketRules(sellPercent, 0L, 0L,
                                        cooldown, 0, floatingPrice, false));
                                MarketTradePricing pricing = MarketTradePricing.current(server, actor.m_20148_());
                                long oneSale = sellPercent == 0 ? 0L
                                        : pricing.sell(server, entry.itemId(), entry.buyPrice(), entry.sellPrice(), 3);
                                // With capacityBound, the wallet is credited to MAX_BALANCE −
                                // oneSale, leaving room for exactly oneSale more. For example,
                                // oneSale 12 gives capacity 12, and oneSale 0 fills the wallet
                                // completely.
                                long capacity = capacityBound ? oneSale : CreditLedger.MAX_BALANCE;
                                if (capacityBound) {
                                    helper.m_246336_(ledger.credit(wallet, CreditLedger.MAX_BALANCE - capacity),
                                            "Could not set wallet capacity boundary");
                                }
                                // quotaMode 1 sets the second rule field to 1 and quotaMode 2 sets
                                // the third to max(1, oneSale); only mode 2 feeds expectedBudget
                                // below.
                                rules.updateRules(rules.revision(), new MarketRules(sellPercent,
                                        quotaMode == 1 ? 1L : 0L,
                                        quotaMode == 2 ? Math.max(1L, oneSale) : 0L,
                                        cooldown, 0, floatingPrice, false));
                                // Budget is the smaller of the wallet room and, in mode 2, max(1,
                                // oneSale). For example, an unbounded wallet with mode 2 and
                                // oneSale 12 gives 12.
                                long expectedBudget = Math.min(capacity,
                                        quotaMode == 2 ? Math.max(1L, oneSale) : CreditLedger.MAX_BALANCE);
                                int expectedAccepted = 0;
                                long expectedTotal = 0L;
                                if (sellPercent != 0) {
                                    // Keeps the last count from 1 to 64 whose positive total fits
                                    // the budget, without assuming totals rise with count. So at
                                    // most 64 of the 128 offered items are ever expected to be
                                    // accepted, and none when sellPercent is 0.
                                    for (int count = 1; count <= 64; count++) {
                                        long total = pricing.sell(server, entry.itemId(), entry.buyPrice(),
                                                entry.sellPrice(), count);
                                        if (total > 0L && total <= expectedBudget) {
                                            expectedAccepted = count;
                                            expectedTotal = total;
                                        }
                                    }
                                }

                                TradeConsoleBlockEntity console = console(helper);
                                // The entity is live and not loading, so this slot write runs
                                // onUpgradesChanged and installs the capability path.
                                console.upgradeContainer().m_6836_(2,
                                        new ItemStack(ModContent.PIPE_UPGRADE.get()));
                                AutomaticSalePort port = console.automaticSalePort();
                                helper.m_246336_(port.configure(actor, false), "Could not bind pipe fixture");
                                ItemStack offered = new ItemStack(Items.f_41837_, 128);
                                // Serialized snapshots let the simulation checks compare whole
                                // saved states rather than single fields.
                                CompoundTag ledgerBefore = ledger.m_7176_(new CompoundTag());
                                CompoundTag rulesBefore = rules.m_7176_(new CompoundTag());
                                CompoundTag marketBefore = market.m_7176_(new CompoundTag());
                                CompoundTag portBefore = new CompoundTag();
                                port.save(portBefore);
                                long balanceBefore = ledger.view(wallet).balance();

                                // Simulating twice shows the answer is repeatable and that offered
                                // keeps its 128 count, meaning simulation doesn't shrink the
                                // caller's stack.
                                for (int repeat = 0; repeat < 2; repeat++) {
                                    ItemStack remainder = port.insertItem(0, offered, true);
                                    helper.m_246336_(remainder.m_41613_() == 128 - expectedAccepted
                                                    && offered.m_41613_() == 128,
                                            "Simulation acceptance differs or mutates upstream stack");
                                }
                                CompoundTag portAfter = new CompoundTag();
                                port.save(portAfter);
                                helper.m_246336_(ledgerBefore.equals(ledger.m_7176_(new CompoundTag()))
                                                && rulesBefore.equals(rules.m_7176_(new CompoundTag()))
                                                && marketBefore.equals(market.m_7176_(new CompoundTag()))
                                                && portBefore.equals(portAfter),
                                        "Repeated simulation changed persisted money, quota, market or cooldown");

                                // The real insertion must accept exactly the simulated count and
                                // credit expectedTotal. It must record one order only if something
                                // was accepted, with quota amount equal to that total.
                                ItemStack remainder = port.insertItem(0, offered, false);
                                MarketRulesData.Usage usage = rules.previewUsage(actor.m_20148_(),
                                        MarketRulesData.worldDay(server));
                                helper.m_246336_(remainder.m_41613_() == 128 - expectedAccepted
                                                && offered.m_41613_() == 128
                                                && ledger.view(wallet).balance() == balanceBefore + expectedTotal
                                                && usage.orders() == (expectedAccepted > 0 ? 1 : 0)
                                                && usage.amount() == expectedTotal,
                                        "Execution did not match simulation, money or one-order quota");
                                // For this fresh actor, the market revision must be 1 only with
                                // floating price and a sale, and 0 otherwise.
                                helper.m_246336_(market.revision(actor.m_20148_()) ==
                                                (floatingPrice && expectedAccepted > 0 ? 1 : 0),
                                        "Execution did not update only the bound actor's floating state once");

                                // One tick before the deadline, a single item must be refused in
                                // both simulated and real insertion with the ledger unchanged. For
                                // example, cooldown 2 refuses at time + 1 and releases at time +
                                // 2. The release is checked only when neither capacity nor quota
                                // could refuse the item for another reason.
                                if (expectedAccepted > 0 && cooldown > 0) {
                                    CompoundTag cooledLedger = ledger.m_7176_(new CompoundTag());
                                    setTime(server, time + cooldown - 1L);
                                    helper.m_246336_(port.insertItem(0, new ItemStack(Items.f_41837_), true)
                                                    .m_41613_() == 1
                                                    && port.insertItem(0, new ItemStack(Items.f_41837_), false)
                                                    .m_41613_() == 1
                                                    && cooledLedger.equals(ledger.m_7176_(new CompoundTag())),
                                            "Cooldown accepted or paid one tick early");
                                    setTime(server, time + cooldown);
                                    if (!capacityBound && quotaMode == 0) {
                                        helper.m_246336_(port.insertItem(0, new ItemStack(Items.f_41837_), true)
                                                        .m_41619_(),
                                                "Cooldown did not release at exact deadline");
                                    }
                                }
                                setTime(server, time);
                                scenarios++;
                            }
                        }
                    }
                }
            }
        } finally {
            setTime(server, time);
            rules.updateRules(rules.revision(), original);
        }

        // Confirms every inner iteration ran to the end rather than exiting the loops early.
        helper.m_246336_(scenarios == 192, "Automation settings matrix was incomplete");
        helper.m_177412_();
    }

    /**
     * Writes game time straight into the level data so cooldown deadlines can be hit on exact
     * ticks.
     */
    private static void setTime(MinecraftServer server, long gameTime) {
        ((ServerLevelData) server.m_129783_().m_6106_()).m_6253_(gameTime);
    }

    /**
     * The lower position is overwritten before the two console halves are placed, so each
     * scenario's console comes from a new placement. The lower position's block entity is what
     * gets returned.
     */
    private static TradeConsoleBlockEntity console(GameTestHelper helper) {
        BlockPos lower = helper.m_177449_(new BlockPos(1, 1, 1));
        helper.m_177100_().m_7731_(lower, Blocks.f_50016_.m_49966_(), 2);
        helper.m_177100_().m_7731_(lower.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(lower, state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(lower.m_7494_(),
                state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        return (TradeConsoleBlockEntity) helper.m_177100_().m_7702_(lower);
    }
}
