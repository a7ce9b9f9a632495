/*
 * Drives the trade terminal through the client screen against the shared test server. Outcomes are
 * checked on the server player's inventory and wallet, and on the text and items drawn in the last
 * rendered frame. Each test first calls player(), which also sets mc, then opens the terminal with
 * openConsole or a held link. It acts by clicking drawn labels or typing, and moves time forward
 * with tick or settle. Rule changes go through withRules so they are undone even when an assertion
 * fails, and closeScreen resets the screen and language after every test.
 */
package dev.valnerio.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.config.MarketRules;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.registry.ModContent;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The trade terminal as the local player uses it: open, catalog, sell, buy, orders, history, tooltips. */
class TerminalScreenTest {
    /**
     * Set by player() and read by closeScreen, so every test must call player() before anything
     * else.
     */
    private Minecraft mc;

    /**
     * Closes any screen left open and ticks once so the server handles the close before the next
     * test. The language goes back to en_us because the catalog test switches to zh_cn, and the
     * text checks compare against English strings.
     */
    @AfterEach
    void closeScreen() {
        if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
        StandIn.tick();
        mc.selectLanguage("en_us");
    }

    @Test
    void sellThenBuyAtConsoleWithDelayedOrdersAndHistory() {
        ServerPlayer alex = player();
        clearInventory(alex);
        // Ten go in slot 1. With the rules as they stand, the tray estimate of $1,000 means $100
        // each.
        alex.m_150109_().m_6836_(1, new ItemStack(Items.f_42415_, 10));
        openConsole(alex);
        assertInstanceOf(TradeScreen.class, mc.f_91080_);

        // Diamonds into the tray: the estimate shows before the sale, which waits the rules' 40 ticks.
        mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, 37, 0, ClickType.QUICK_MOVE, mc.f_91074_);
        tick(2);
        assertTrue(text().contains("$1,000"), text());
        // Balances are in hundredths, so the $1,000 sale adds 100_000.
        long before = balance(alex);
        clickText("screen.valnerio.sell");
        // Twenty ticks is short of the 40-tick wait, so the balance has not moved yet. Another 25
        // ticks (45 in all) carry it past the wait.
        tick(20);
        assertEquals(before, balance(alex));
        tick(25);
        assertEquals(before + 100_000L, balance(alex));
        assertTrue(text().contains("for $1,000."), text());

        // The diamond is now unlocked in the catalog: buy one, then a typed quantity.
        clickCatalogItem("diamond");
        clickText("×1");
        clickText("screen.valnerio.buy");
        // One costs 10_000 hundredths ($100), so the balance falls from before + 100_000 to before
        // + 90_000.
        tick(45);
        assertEquals(1, alex.m_150109_().m_18947_(Items.f_42415_));
        assertEquals(before + 90_000L, balance(alex));
        typeQuantity("#", "3");
        clickText("screen.valnerio.buy");
        tick(45);
        // Three more make four held. The four purchases total 40_000, which is where the before +
        // 60_000 checked below comes from.
        assertEquals(4, alex.m_150109_().m_18947_(Items.f_42415_));

        // 0 cannot be ordered; more than the wallet holds is refused by the server; nothing changes.
        typeQuantity("3", "0");
        // With quantity 0 the buy widget's flag reads false, so no order can be placed.
        assertFalse(widget("screen.valnerio.buy").f_93623_);
        // 2000 at $100 each would cost 20_000_000 hundredths, more than the wallet holds. The
        // server refuses it, so the count and balance stay as they were after the four purchases.
        typeQuantity("0", "2000");
        clickText("screen.valnerio.buy");
        tick(45);
        assertTrue(text().contains("Not enough"), text());
        assertEquals(4, alex.m_150109_().m_18947_(Items.f_42415_));
        assertEquals(before + 60_000L, balance(alex));

        // History lists the trades newest first.
        clickText("screen.valnerio.history.title");
        settle();
        List<String> kinds = mc.lastFrame().drawnText().stream().map(GuiGraphics.DrawnText::text)
                .filter(t -> t.equals("Buy") || t.equals("Sell")).toList();
        // Newest first: the purchase of three, the purchase of one, then the sale. The refused
        // order adds no Buy line, otherwise the first three would all be Buy.
        assertEquals(List.of("Buy", "Buy", "Sell"), kinds.subList(0, 3));

        // Closing the screen cancels a pending order.
        clickText("screen.valnerio.history.back");
        settle();
        clickText("×1");
        clickText("screen.valnerio.buy");
        // Five ticks is well inside the 40-tick wait, so the order is still pending when the
        // screen closes. The 45 ticks after that show it never completed.
        tick(5);
        mc.f_91080_.m_7379_();
        tick(45);
        assertEquals(4, alex.m_150109_().m_18947_(Items.f_42415_));
        assertEquals(before + 60_000L, balance(alex));
    }

    @Test
    void linkOpensTheTerminalOnlyWhileHeld() {
        ServerPlayer alex = player();
        clearInventory(alex);
        alex.m_150109_().m_6836_(0, new ItemStack(ModContent.TRADE_LINK.get()));
        // With the field at 0, the link in slot 0 is the stack used below. Setting it to 1, a slot
        // that clearInventory left empty, takes the link out of hand, and two ticks later no
        // screen is open.
        alex.m_150109_().f_35977_ = 0;
        alex.f_8941_.m_6261_(alex, alex.m_284548_(), alex.m_21205_(), InteractionHand.MAIN_HAND);
        settle();
        assertInstanceOf(TradeScreen.class, mc.f_91080_);
        alex.m_150109_().f_35977_ = 1;
        tick(2);
        assertNull(mc.f_91080_);
    }

    @Test
    void catalogListsSortsAndSearchesAlsoByPinyin() {
        ServerPlayer alex = player();
        clearInventory(alex);
        // Only the last field changes, the one read as allItemsUnlocked, so every item is in the
        // catalog and more than ten show.
        withRules(rules -> new MarketRules(rules.sellPercent(), rules.dailyOrderLimit(), rules.dailyAmountLimit(),
                rules.durationTicks(), rules.processingCostPercent(), rules.priceFluctuation(), true), () -> {
            openConsole(alex);
            List<String> all = catalogItems();
            assertTrue(all.size() > 10 && all.contains("diamond_block"), all.toString());
            // The price-sort button draws no label, so it is pressed directly. diamond_block then
            // leads the list.
            widgetPress("screen.valnerio.sort.price");
            tick(1);
            assertEquals("diamond_block", catalogItems().get(0));
            clickText("screen.valnerio.search");
            mc.typeText("diamond");
            tick(10);
            // The search keeps the price order: the block first, then the plain diamond.
            assertEquals(List.of("diamond_block", "diamond"), catalogItems());
            mc.selectLanguage("zh_cn");
            // Clicks the typed search text to focus the box again. The seven presses that follow,
            // one per letter of "diamond", empty it before the pinyin is typed.
            clickText("diamond");
            mc.keyPress(269, 0, 0);
            for (int i = 0; i < 7; i++) mc.keyPress(259, 0, 0);
            mc.typeText("zuanshikuai");
            tick(10);
            // Under zh_cn the pinyin matches only the block, which shows the search also matches
            // names by pinyin.
            assertEquals(List.of("diamond_block"), catalogItems());
        });
    }

    @Test
    void quotesFollowTheOpenTerminalWithFloatingPricesAndTooltipsShowPrices() {
        ServerPlayer alex = player();
        clearInventory(alex);
        alex.m_150109_().m_6836_(1, new ItemStack(Items.f_42415_, 2));
        // Sell percent 80 and floating prices switched on; every other field is kept.
        withRules(rules -> new MarketRules(80, rules.dailyOrderLimit(), rules.dailyAmountLimit(),
                rules.durationTicks(), rules.processingCostPercent(), true, rules.allItemsUnlocked()), () -> {
            openConsole(alex);
            mc.f_91072_.m_171799_(mc.f_91074_.f_36096_.f_38840_, 37, 0, ClickType.QUICK_MOVE, mc.f_91074_);
            // Longer than one quote lives: the open terminal keeps receiving fresh ones.
            tick(60);
            long before = balance(alex);
            clickText("screen.valnerio.sell");
            tick(45);
            // Prices float, so only a rise is checked, not an exact amount.
            assertTrue(balance(alex) > before, text());
            mc.f_91080_.m_7379_();
            tick(1);
            // One item in slot 0 with no screen open. Its tooltip is drawn into the last frame's
            // graphics at (10, 10).
            alex.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_));
            tick(1);
            GuiGraphics graphics = mc.lastFrame();
            graphics.m_280153_(mc.f_91062_, mc.f_91074_.m_150109_().m_8020_(0), 10, 10);
            String tooltip = String.join("|", graphics.drawnText().stream().map(GuiGraphics.DrawnText::text).toList());
            // The tooltip shows base prices even while prices float: buy $100, and sell $80, which
            // is 80 percent of $100.
            assertTrue(tooltip.contains(Component.m_237110_("tooltip.valnerio.base_buy", "$100").getString())
                    && tooltip.contains(Component.m_237110_("tooltip.valnerio.base_sell", "$80").getString()), tooltip);
        });
    }

    /**
     * Starts the shared server if needed and binds mc. It reuses the local server player when
     * there is one, and otherwise joins TermAlex.
     */
    private ServerPlayer player() {
        TestGame.server();
        mc = Minecraft.m_91087_();
        return StandIn.localServerPlayer() != null ? StandIn.localServerPlayer() : StandIn.join("TermAlex");
    }

    private static void clearInventory(ServerPlayer player) {
        // Empties all 36 slots and resets the field to 0, the slot that openConsole and the link
        // test rely on.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        player.m_150109_().f_35977_ = 0;
    }

    /** Places a console two blocks off the player (once) and uses it. */
    private void openConsole(ServerPlayer player) {
        // The console goes two blocks south of the player. It is placed only if that block is not
        // a console already, so later tests reuse the same one.
        BlockPos pos = player.m_20183_().m_121945_(Direction.SOUTH).m_121945_(Direction.SOUTH);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        if (!player.m_9236_().m_8055_(pos).m_60713_(ModContent.TRADE_CONSOLE.get())) {
            player.m_150109_().m_6836_(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            // Uses the console item on the top face to place it; the same hit is then used on the
            // block to open the terminal.
            player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        player.f_8941_.m_7179_(player, player.m_9236_(), player.m_21205_(), InteractionHand.MAIN_HAND, hit);
        settle();
    }

    private static void withRules(UnaryOperator<MarketRules> change, Runnable action) {
        MarketRulesData data = MarketRulesData.get(TestGame.server());
        MarketRules previous = data.rules();
        // Each update passes the revision read at that moment. The finally block restores the
        // previous rules, so a failed assertion cannot leak the change into later tests.
        data.updateRules(data.revision(), change.apply(previous));
        try {
            action.run();
        } finally {
            data.updateRules(data.revision(), previous);
        }
    }

    private static long balance(ServerPlayer player) {
        // Reads the personal wallet in hundredths, so $1,000 reads as 100_000.
        return CreditLedger.get(player.f_8924_).view(WalletId.personal(player.m_20148_())).balance();
    }

    private static void tick(int count) {
        for (int i = 0; i < count; i++) StandIn.tick();
    }

    /** Ticks past the terminal's opening animation, which runs on the wall clock. */
    private static void settle() {
        // Three ticks, then 550 ms of real time for the animation, then one more tick so the
        // finished screen is drawn. An interrupt is flagged again rather than swallowed.
        tick(3);
        try {
            Thread.sleep(550);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        tick(1);
    }

    private String text() {
        // Everything drawn in the last frame, joined with |, so a contains check can span several
        // labels and a failure prints the whole screen.
        return String.join("|", mc.lastFrame().drawnText().stream().map(GuiGraphics.DrawnText::text).toList());
    }

    /** Clicks the label drawn with this text (a translation key or plain text) in the last frame. */
    private void clickText(String key) {
        String label = Component.m_237115_(key).getString();
        GuiGraphics.DrawnText drawn = mc.lastFrame().drawnText().stream().filter(t -> t.text().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no text " + label + " in " + text()));
        // Clicks the first match 2 right and 3 down from where its text was drawn, then ticks once
        // so the screen reacts.
        mc.mouseClick(drawn.x() + 2, drawn.y() + 3, 0, 0);
        tick(1);
    }

    /** Clicks the quantity box (showing old) and types a new quantity after clearing it. */
    private void typeQuantity(String old, String quantity) {
        // Finds the box by its current text and clears it with key presses. The final tick lets
        // the screen update the buy widget for the new value.
        clickText(old);
        mc.keyPress(269, 0, 0);
        for (int i = 0; i < 4; i++) mc.keyPress(259, 0, 0);
        mc.typeText(quantity);
        tick(1);
    }

    private AbstractWidget widget(String key) {
        String label = Component.m_237115_(key).getString();
        // Returns the first child of the open screen whose message equals the translated label,
        // and throws AssertionError when none does.
        return mc.f_91080_.m_6702_().stream().filter(w -> w instanceof AbstractWidget aw && aw.m_6035_().getString().equals(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no widget " + label));
    }

    /** Presses an icon button, which draws no label to click. */
    private void widgetPress(String key) {
        ((AbstractButton) widget(key)).m_5691_();
    }

    /** The item ids drawn in the catalog grid, in order (the grid lies right of the tray and above the inventory). */
    private List<String> catalogItems() {
        // Only items drawn with x from 240 to 384 and y from 140 to 239 count, so tray and
        // inventory items are left out. Ids are paths without the namespace, such as
        // diamond_block.
        return mc.lastFrame().drawnItems().stream().filter(i -> i.x() >= 240 && i.x() < 385 && i.y() >= 140 && i.y() < 240)
                .map(i -> BuiltInRegistries.f_257033_.m_7981_(i.stack().m_41720_()).m_135815_()).toList();
    }

    private void clickCatalogItem(String id) {
        GuiGraphics.DrawnItem item = mc.lastFrame().drawnItems().stream().filter(i -> i.x() >= 240 && i.x() < 385 && i.y() >= 140 && i.y() < 240
                && BuiltInRegistries.f_257033_.m_7981_(i.stack().m_41720_()).m_135815_().equals(id)).findFirst().orElseThrow();
        // Clicks 8 pixels in from the item's drawn corner. The orElseThrow above fails the test
        // when the id is not in the grid.
        mc.mouseClick(item.x() + 8, item.y() + 8, 0, 0);
        tick(1);
    }
}
