/*
 * Drives the terminal's item price panel in two ways. The first test acts as an operator through
 * the client screen, using clicks on drawn text and typed keys: it finds the gold ingot by search,
 * has a non-numeric price refused, saves 25.5, then bans and unbans the item, checking the catalog
 * and the files under config/valnerio after each step. The second test calls
 * ItemPricingNetwork.execute with hand-built requests to check each refusal status and how a
 * repeated or older request is answered. Both tests record the gold price first and put it back in
 * finally.
 */
package dev.valnerio.network.pricing;

import static dev.valnerio.network.TerminalClient.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.command.DefaultValemCommandBackend;
import dev.valnerio.command.ValemCommandBackend.PriceSource;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TerminalClient;
import dev.valnerio.network.pricing.ItemPriceRequestC2S.Action;
import dev.valnerio.network.pricing.ItemPriceResultS2C.Status;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** J13: an item's base price set, banned and unbanned from the terminal's item price panel, by operators only. */
class ItemPricingTest {
    /**
     * GOLD is the only item either test changes; price() reads its buy price from the current
     * catalog snapshot.
     */
    private static final ResourceLocation GOLD = new ResourceLocation("minecraft", "gold_ingot");

    @Test
    void operatorSetsBansAndUnbansAPriceInThePanel() throws Exception {
        ServerPlayer alex = TerminalClient.player();
        MinecraftServer server = alex.f_8924_;
        // Read before any change so that finally can restore it and the last assert can prove the
        // restore.
        long before = price();
        // The player is shared with other tests, so its earlier operator state is kept and handed
        // back in finally.
        boolean wasOp = TerminalClient.op(alex, true);
        TerminalClient.open(alex);
        try {
            // press matches a widget's message exactly, so this presses the visible widget whose
            // message is empty; the settings page clicked next must be reachable from it.
            TerminalClient.press("");
            TerminalClient.click(text("screen.valnerio.settings.page.prices"));
            TerminalClient.click(text("screen.valnerio.item_prices.search"));
            // The text goes to the search field focused by the click above; the two ticks pass
            // before the result list is clicked.
            StandIn.client().typeText("Gold Ingot");
            TerminalClient.tick(2);
            // Search results are drawn as the id string, "minecraft:gold_ingot".
            TerminalClient.click(GOLD.toString());
            assertTrue(TerminalClient.frame().contains(text("screen.valnerio.item_prices.source.manual")));

            // The price field draws whole units, before / 100 by integer division (for example
            // 2,550 draws "25"); clicking that text focuses the field so that retype can replace
            // it.
            TerminalClient.click(Long.toString(before / 100));
            // "abc" does not parse, so the panel shows invalid_price and the catalog still holds
            // before.
            TerminalClient.retype("abc");
            TerminalClient.click(text("screen.valnerio.item_prices.set"));
            assertTrue(TerminalClient.frame().contains(text("screen.valnerio.item_prices.invalid_price")));
            assertEquals(before, price());
            // The field now draws "abc", so that text is clicked to focus it again.
            TerminalClient.click("abc");
            // 25.5 is stored in hundredths, 25.5 * 100 = 2,550, and is written to item_values.json
            // with two decimals as 25.50.
            TerminalClient.retype("25.5");
            TerminalClient.click(text("screen.valnerio.item_prices.set"));
            assertEquals(2_550L, price());
            assertTrue(config("item_values.json").contains("\"minecraft:gold_ingot\": 25.50"));

            TerminalClient.click(text("screen.valnerio.item_prices.ban"));
            assertTrue(TradeCatalog.isBanned(GOLD));
            assertTrue(config("item_bans.json").contains("minecraft:gold_ingot"));
            assertTrue(TerminalClient.frame().contains(text("screen.valnerio.item_prices.source.banned")));
            // Unban clears both the catalog flag and the file entry, but the manual price of 2,550
            // set earlier stays.
            TerminalClient.click(text("screen.valnerio.item_prices.unban"));
            assertFalse(TradeCatalog.isBanned(GOLD));
            assertFalse(config("item_bans.json").contains("minecraft:gold_ingot"));
            assertEquals(2_550L, price());
        } finally {
            // Done through the backend instead of the screen so it runs even after a failed
            // assert, and no ban or price carries over into later tests.
            DefaultValemCommandBackend.INSTANCE.removeBan(server, GOLD);
            DefaultValemCommandBackend.INSTANCE.setPrice(server, GOLD, before);
            TerminalClient.close(alex);
            TerminalClient.op(alex, wasOp);
        }
        assertEquals(before, price());
    }

    @Test
    void onlyOperatorsChangePricesAndOnlyForTheCurrentSessionAndCatalog() throws Exception {
        // A server-only player gets no client replies, so this test reads the results that execute
        // returns.
        ServerPlayer bea = TerminalClient.serverPlayer("PricesBea");
        MinecraftServer server = bea.f_8924_;
        TradeMenu menu = TerminalClient.openLink(bea);
        long before = price();
        try {
            // The current catalog revision; requests carrying it pass the revision check, and
            // revision + 1 is answered STALE.
            long revision = TradeCatalog.snapshot().revision();
            ItemPriceResultS2C query = execute(bea, request(menu, 1, 0, GOLD, Action.QUERY, 0));
            assertEquals(Status.READY, query.status());
            assertEquals(PriceSource.MANUAL, query.source());
            assertEquals(before, query.price());
            // A non-operator may query the price but is told it cannot edit it, and a SET from it
            // is FORBIDDEN.
            assertFalse(query.canEdit());
            assertEquals(Status.FORBIDDEN, execute(bea, request(menu, 2, revision, GOLD, Action.SET, 9_900L)).status());
            assertEquals(before, price());

            TerminalClient.op(bea, true);
            // Now an operator, each request still fails for one reason only: a future revision, an
            // item that cannot be banned, an unknown namespace, or a nonce one off from the
            // menu's. Their ids climb from 3 to 6.
            assertEquals(Status.STALE, execute(bea, request(menu, 3, revision + 1, GOLD, Action.SET, 9_900L)).status());
            assertEquals(Status.FAILED, execute(bea, request(menu, 4, revision, new ResourceLocation("minecraft", "air"), Action.BAN, 0)).status());
            assertEquals(Status.FAILED, execute(bea, request(menu, 5, revision, new ResourceLocation("nomod", "thing"), Action.BAN, 0)).status());
            assertEquals(Status.INVALID_SESSION, execute(bea, new ItemPriceRequestC2S(menu.f_38840_, menu.nonce() + 1, 6, revision,
                    GOLD, Action.SET, 9_900L)).status());
            assertEquals(before, price());

            // Id 7 is above every earlier id and carries the current revision, so the set is SAVED
            // and the price becomes 9,900.
            ItemPriceRequestC2S set = request(menu, 7, revision, GOLD, Action.SET, 9_900L);
            ItemPriceResultS2C saved = execute(bea, set);
            assertEquals(Status.SAVED, saved.status());
            assertEquals(9_900L, price());
            // The same request again answers the same without a second change; an older id is stale.
            assertSame(saved, execute(bea, set));
            // Uses the revision the saved result reports, so only the id, 6, which is below 7,
            // makes this request stale.
            assertEquals(Status.STALE, execute(bea, request(menu, 6, saved.catalogRevision(), GOLD, Action.RESET, 0)).status());
            // Unbanning an item that is not banned is answered UNCHANGED.
            assertEquals(Status.UNCHANGED, execute(bea, request(menu, 8, saved.catalogRevision(), GOLD, Action.UNBAN, 0)).status());
        } finally {
            DefaultValemCommandBackend.INSTANCE.setPrice(server, GOLD, before);
            TerminalClient.op(bea, false);
            bea.m_6915_();
        }
        assertEquals(before, price());
    }

    /**
     * Uses the same backend instance that the cleanup calls in both tests.
     */
    private static ItemPriceResultS2C execute(ServerPlayer player, ItemPriceRequestC2S request) {
        return ItemPricingNetwork.execute(player, request, DefaultValemCommandBackend.INSTANCE);
    }

    /**
     * Fills the container id and nonce from the menu, so only the request id, revision, item,
     * action and price (in hundredths) vary.
     */
    private static ItemPriceRequestC2S request(TradeMenu menu, long id, long revision, ResourceLocation item, Action action, long price) {
        return new ItemPriceRequestC2S(menu.f_38840_, menu.nonce(), id, revision, item, action, price);
    }

    private static long price() {
        return TradeCatalog.snapshot().find(GOLD).orElseThrow().buyPrice();
    }

    /**
     * Reads the whole file as text; the callers match substrings, so the written format, such as
     * "25.50", matters.
     */
    private static String config(String file) throws IOException {
        return Files.readString(FMLPaths.CONFIGDIR.get().resolve("valnerio").resolve(file));
    }
}
