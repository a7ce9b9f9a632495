/*
 * Checks that terminal preferences written to the client config file survive a re-read of that
 * file, and that failed saves change nothing. Each test runs in the shared game started once in
 * start, so restoreDefaults puts the catalog sort, appearance, shortcuts and fullscreen back after
 * every test. The tool and watchlist entries are keyed by a world key and a player UUID, which
 * must both be in canonical form to be stored. One test swaps the config file for a directory to
 * force the write to fail, then deletes it and saves a fresh file.
 */
package dev.valnerio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.TestGame;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.network.TerminalClient;
import dev.valnerio.stock.client.StockPreferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J25: the client preferences the terminal keeps in the client config, read back at the next start. */
class ClientPreferencesTest {
    /**
     * A shortcut list different from the defaults, so the assertions can tell whether a save took
     * effect.
     */
    private static final List<TerminalShortcutPreferences.Entry> BANK_ONLY = List.of(TerminalShortcutPreferences.Entry.BANK);

    private static Path file() {
        // The config file lives in the Forge config directory, and acceptConfig reads it again
        // from this path.
        return FMLPaths.CONFIGDIR.get().resolve("valnerio-client.toml");
    }

    @BeforeAll
    static void start() {
        TestGame.server();
    }

    @AfterEach
    void restoreDefaults() {
        ClientConfig.rememberCatalogSort("ADDED", false);
        // The final false leaves fullscreen off, matching what aFailedSaveLeavesEveryValueAsItWas
        // expects at its start.
        ClientConfig.saveGeneralPreferences(AppearancePreferences.Settings.defaults(), TerminalShortcutPreferences.defaults(), false);
    }

    @Test
    void sortFullscreenToolAndWatchlistAreReadBackAtTheNextStart() {
        ServerPlayer alex = TerminalClient.player();
        TerminalClient.open(alex);
        TerminalClient.press("Price");
        TerminalClient.press("");
        TerminalClient.click("Search settings");
        Minecraft.m_91087_().typeText("全屏");
        TerminalClient.click("Full-screen terminal");
        TerminalClient.click("On");
        TerminalClient.click("Apply");
        TerminalClient.close(alex);
        // The world key from the market rules, together with the player's UUID, keys the
        // remembered tool and watchlist.
        String world = MarketRulesData.get(alex.f_8924_).worldKey().toString();
        UUID id = alex.m_20148_();
        ClientConfig.rememberTerminalTool(world, id, "FURNACE");
        StockPreferences.remember(world, id, Set.of(2, 0));

        // The next start reads the file again.
        ClientConfig.SPEC.acceptConfig(file());
        assertEquals("PRICE", ClientConfig.catalogSort());
        assertTrue(ClientConfig.terminalFullscreen());
        assertEquals("FURNACE", ClientConfig.terminalTool(world, id));
        // A player with nothing stored gets the CRAFTING default.
        assertEquals("CRAFTING", ClientConfig.terminalTool(world, UUID.randomUUID()));
        // The watchlist is a set: {2, 0} comes back equal to {0, 2}.
        assertEquals(Set.of(0, 2), StockPreferences.load(world, id));

        // Puts the tool and watchlist back so the shared config keeps no entry for this player; an
        // empty set also reads back as empty.
        ClientConfig.rememberTerminalTool(world, id, "CRAFTING");
        StockPreferences.remember(world, id, Set.of());
        assertEquals(Set.of(), StockPreferences.load(world, id));
    }

    @Test
    void aFailedSaveLeavesEveryValueAsItWas() throws IOException {
        AppearancePreferences.Settings before = AppearancePreferences.load();
        // Two appearance changes that would be visible after a save that went through.
        AppearancePreferences.Settings changed = before.withTextShadow(false).withBrightness(10);
        // A non-library image is refused before anything changes.
        assertThrows(IllegalArgumentException.class, () -> AppearancePreferences.save(
                changed.withAppearance(1, 50, "/tmp/picture.png", 0.5, 0.5), BANK_ONLY));
        // The refused image path leaves both appearance and shortcuts at their earlier values.
        assertEquals(before, AppearancePreferences.load());
        assertEquals(TerminalShortcutPreferences.defaults(), TerminalShortcutPreferences.load());

        // The file cannot be written: fullscreen, appearance and shortcuts all roll back together.
        Files.delete(file());
        // A directory at the config path makes every write to it throw.
        Files.createDirectory(file());
        try {
            assertThrows(RuntimeException.class, () -> ClientConfig.saveGeneralPreferences(changed, BANK_ONLY, true));
            assertEquals(before, AppearancePreferences.load());
            assertFalse(ClientConfig.terminalFullscreen());
            assertEquals(TerminalShortcutPreferences.defaults(), TerminalShortcutPreferences.load());
            // A shortcut-only save fails the same way and also keeps the defaults.
            assertThrows(RuntimeException.class, () -> TerminalShortcutPreferences.save(BANK_ONLY));
            assertEquals(TerminalShortcutPreferences.defaults(), TerminalShortcutPreferences.load());
        } finally {
            Files.delete(file());
            // With the directory gone, save writes a fresh config file from the current values, so
            // later tests can read it.
            ClientConfig.SPEC.save();
        }
    }

    @Test
    void toolAndWatchlistEntriesNeedCanonicalIdentities() {
        UUID player = UUID.randomUUID();
        String world = UUID.randomUUID().toString();
        // The accepted form is world UUID, a slash, player UUID, then "=" and a known tool name.
        assertTrue(ClientConfig.isTerminalToolPreference(world + "/" + player + "=FURNACE"));
        for (String entry : List.of(world + "/" + player + "=", world + "/" + player + "=ANVIL",
                world.toUpperCase() + "/" + player + "=FURNACE", "overworld/" + player + "=FURNACE", world + "=FURNACE")) {
            // Rejected in turn: an empty tool, an unknown tool, an upper-cased world UUID, a world
            // key that is no UUID, and a missing player part.
            assertFalse(ClientConfig.isTerminalToolPreference(entry), entry);
        }
        // A world key that is no UUID is never stored.
        ClientConfig.rememberTerminalTool("overworld", player, "FURNACE");
        assertEquals("CRAFTING", ClientConfig.terminalTool("overworld", player));
        // The watchlist throws where the tool silently ignores a bad key, and a null world loads
        // an empty set.
        assertThrows(IllegalArgumentException.class, () -> StockPreferences.remember("overworld", player, Set.of(1)));
        assertEquals(Set.of(), StockPreferences.load(null, player));
    }
}
