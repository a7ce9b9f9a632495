/*
 * Drives the /valem price, ban, help and reload commands from chat, both as an operator through
 * asOperator and as a plain player. It checks the effect on TradeCatalog and on the JSON files in
 * the valnerio config folder. Prices are read back in hundredths through price, where -1 means the
 * catalog has no entry. The first test changes redstone's price and ban state, then restores its
 * manual price in finally so the other tests see the same catalog.
 */
package dev.valnerio.command;

import static dev.valnerio.command.CommandChat.asOperator;
import static dev.valnerio.command.CommandChat.player;
import static dev.valnerio.command.CommandChat.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.value.CurrencyFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ValemCommandsTest {
    private static final ResourceLocation REDSTONE = new ResourceLocation("minecraft", "redstone");

    private static long price(ResourceLocation item) {
        // Buy price in hundredths, or -1 when the catalog has no entry, as with a banned item.
        return TradeCatalog.snapshot().find(item).map(entry -> entry.buyPrice()).orElse(-1L);
    }

    private static String configFile(String name) throws IOException {
        return Files.readString(FMLPaths.CONFIGDIR.get().resolve("valnerio").resolve(name));
    }

    @Test
    void operatorSetsBansAndResetsAPriceFromChat() {
        CommandChat chat = new CommandChat();
        ServerPlayer alex = player("CmdAlex");
        // Whether redstone already had a manual price, and what that price was, so the finally
        // block can put it back.
        boolean seeded = TradeCatalog.isManualOverride(REDSTONE);
        long original = price(REDSTONE);
        asOperator(alex, () -> {
            try {
                assertEquals(1, chat.run(alex, "/valem"));
                assertEquals(List.of(text("commands.valnerio.help")), chat.told(alex));

                // 4.5 is kept as 450 and written to item_values.json in the form it was typed.
                assertEquals(1, chat.run(alex, "/valem price set minecraft:redstone 4.5"));
                assertEquals(List.of(text("commands.valnerio.price.set.success", REDSTONE, CurrencyFormat.exact(450))),
                        chat.told(alex));
                assertEquals(450L, price(REDSTONE));
                assertTrue(configFile("item_values.json").contains("\"minecraft:redstone\": 4.5"), configFile("item_values.json"));
                chat.run(alex, "/valem price show redstone");
                assertEquals(List.of(text("commands.valnerio.price.show.priced", REDSTONE, CurrencyFormat.exact(450),
                        text("commands.valnerio.price.source.manual"))), chat.told(alex));

                assertEquals(1, chat.run(alex, "/valem ban add minecraft:redstone"));
                assertTrue(TradeCatalog.isBanned(REDSTONE));
                assertEquals(-1L, price(REDSTONE), "a banned item leaves the catalog, so it cannot be sold");
                assertTrue(configFile("item_bans.json").contains("minecraft:redstone"));
                chat.run(alex, "/valem price show redstone");
                assertEquals(List.of(text("commands.valnerio.price.show.banned", REDSTONE)), chat.told(alex));
                // The list command returns the ban count: emerald, emerald_block and redstone make
                // 3, on page 1 of 1, sorted by id.
                assertEquals(3, chat.run(alex, "/valem ban list"));
                assertEquals(List.of(text("commands.valnerio.ban.list.header", 1, 1, 3), "- minecraft:emerald",
                        "- minecraft:emerald_block", "- minecraft:redstone"), chat.told(alex));

                assertEquals(1, chat.run(alex, "/valem ban remove redstone"));
                assertFalse(TradeCatalog.isBanned(REDSTONE));
                // Lifting the ban brings back the manual price of 450.
                assertEquals(450L, price(REDSTONE));

                // With the held item: the item in hand names what is reset.
                alex.m_150109_().m_6836_(alex.m_150109_().f_35977_, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(REDSTONE)));
                // With no item argument the held stack names the item. The hand is emptied again
                // before the checks, and the reset drops the manual price back to 300.
                assertEquals(1, chat.run(alex, "/valem price reset"));
                alex.m_150109_().m_6836_(alex.m_150109_().f_35977_, ItemStack.f_41583_);
                assertEquals(List.of(text("commands.valnerio.price.reset.success", REDSTONE)), chat.told(alex));
                assertEquals(300L, price(REDSTONE));

                assertEquals(1, chat.run(alex, "/valem reload"));
                String reloaded = chat.told(alex).get(0);
                // The reload line must include the number of catalog entries.
                assertTrue(reloaded.contains(String.valueOf(TradeCatalog.snapshot().entries().size())), reloaded);
            } catch (IOException exception) {
                throw new AssertionError(exception);
            } finally {
                // The first start copies the built-in prices into item_values.json; put that entry back.
                if (seeded) chat.run(alex, "/valem price set minecraft:redstone " + java.math.BigDecimal.valueOf(original, 2).toPlainString());
            }
        });
    }

    @Test
    void playersWithoutPermissionLevelTwoCanOnlyLook() {
        CommandChat chat = new CommandChat();
        player("CmdAlex");
        ServerPlayer bob = player("CmdBob");
        long before = price(REDSTONE);
        // Without operator rights each of these fails to parse with the same generic line, and
        // nothing changes: redstone keeps its price and stays unbanned, and emerald stays banned.
        for (String command : List.of("/valem price set minecraft:redstone 1", "/valem price reset redstone",
                "/valem ban add redstone", "/valem ban remove emerald", "/valem reload")) {
            assertEquals(0, chat.run(bob, command), command);
            assertEquals("Incorrect argument for command", chat.told(bob).get(0), command);
        }
        assertEquals(before, price(REDSTONE));
        assertFalse(TradeCatalog.isBanned(REDSTONE));
        assertTrue(TradeCatalog.isBanned(new ResourceLocation("minecraft", "emerald")));

        chat.run(bob, "/valem price");
        assertEquals(List.of(text("commands.valnerio.price.help"), text("commands.valnerio.item.help")), chat.told(bob));
        assertEquals(1, chat.run(bob, "/valem price show minecraft:redstone"));
        // Looking still works: show returns 1, and the ban list returns its count, 2, for the two
        // bans present.
        assertEquals(2, chat.run(bob, "/valem ban list"));
    }

    @Test
    void badArgumentsAndValuesAreRefusedWithoutChange() {
        CommandChat chat = new CommandChat();
        ServerPlayer alex = player("CmdAlex");
        long before = price(REDSTONE);
        asOperator(alex, () -> {
            assertEquals(0, chat.run(alex, "/valem price show nosuch:item"));
            assertEquals("Unknown item 'nosuch:item'", chat.told(alex).get(0));
            // Pages 0 and 9 are both out of range with only one page; only the message for 9 is
            // checked.
            assertEquals(0, chat.run(alex, "/valem ban list 0"));
            assertEquals(0, chat.run(alex, "/valem ban list 9"));
            assertEquals(List.of(text("commands.valnerio.ban.list.page_out_of_range", 9, 1)), chat.told(alex));
            // A third decimal place cannot be held in hundredths, so 1.234 is refused.
            assertEquals(0, chat.run(alex, "/valem price set minecraft:redstone 1.234"));
            assertEquals(List.of(text("commands.valnerio.price.invalid", "1.234")), chat.told(alex));
            // There is no item argument and the hand is empty, so there is nothing to show.
            assertEquals(0, chat.run(alex, "/valem price show"));
            assertEquals(List.of(text("commands.valnerio.price.held.empty")), chat.told(alex));
            // A banned item takes no price until its ban is lifted.
            assertEquals(0, chat.run(alex, "/valem price set minecraft:emerald 5"));
            assertTrue(chat.told(alex).get(0).startsWith(text("commands.valnerio.backend_failed", "")));
        });
        assertEquals(before, price(REDSTONE));
    }
}
