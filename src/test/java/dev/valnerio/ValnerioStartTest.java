/*
 * Starts the shared game through TestGame, then checks what the mod's start leaves behind: the
 * console, trade and item ids in their registries, one banknote per denomination, and a published
 * trade catalog.
 */
package dev.valnerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.bank.BankDenomination;
import dev.valnerio.catalog.TradeCatalog;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ValnerioStartTest {
    @Test
    void startRegistersContentAndPublishesTheCatalog() {
        // The first call starts the game; later tests in the run reuse the same server.
        TestGame.server();
        assertTrue(BuiltInRegistries.f_256975_.m_7804_(Valnerio.id("trade_console")));
        assertTrue(BuiltInRegistries.f_257049_.m_7804_(Valnerio.id("trade_console")));
        assertTrue(BuiltInRegistries.f_256818_.m_7804_(Valnerio.id("trade")));
        for (String item : List.of("trade_console", "trade_link", "blank_upgrade", "crafting_upgrade",
                "furnace_upgrade", "pipe_upgrade", "batch_selling_upgrade"))
            assertTrue(BuiltInRegistries.f_257033_.m_7804_(Valnerio.id(item)), item);
        // Each denomination needs its own item, named banknote_ followed by its token.
        for (BankDenomination denomination : BankDenomination.values())
            assertTrue(BuiltInRegistries.f_257033_.m_7804_(Valnerio.id("banknote_" + denomination.token())));

        TradeCatalog.Snapshot catalog = TradeCatalog.snapshot();
        // A revision above zero means a catalog was published; diamond's buy price is pinned at
        // 10_000.
        assertTrue(catalog.revision() > 0);
        assertEquals(10_000L, catalog.find(new ResourceLocation("minecraft", "diamond")).orElseThrow().buyPrice());
    }
}
