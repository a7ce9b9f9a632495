/*
 * Game test that drives ItemPricingNetwork.execute against the real backend and the live config
 * files. It opens a TradeMenu for a placed console, sends requests with rising ids, and checks
 * permissions, replay, staleness, session checks, ban and unban, cash items and a rejected config.
 * Both config files are snapshotted first and written back in finally, followed by a price reload,
 * so later tests see the original state.
 */
package dev.valnerio.network.pricing;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.command.DefaultValemCommandBackend;
import dev.valnerio.command.ValemCommandBackend.PriceSource;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.pricing.ItemPriceRequestC2S.Action;
import dev.valnerio.network.pricing.ItemPriceResultS2C.Status;
import dev.valnerio.registry.ModContent;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.ServerOpList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("valnerio_price_admin")
@PrefixGameTestTemplate(false)
public final class ItemPricingGameTests {
    private ItemPricingGameTests() {}

    @GameTest(template = "terminal_crafting_empty", timeoutTicks = 400)
    public static void realAdministrationPreservesPricesAcrossBansAndEnforcesRequestBoundaries(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // The test rewrites real config files, so it refuses to run on anything but a
        // GameTestServer.
        helper.m_246336_(server instanceof GameTestServer, "Price administration tests require an isolated GameTest server");
        Path values = FMLPaths.CONFIGDIR.get().resolve("valnerio/item_values.json");
        Path bans = FMLPaths.CONFIGDIR.get().resolve("valnerio/item_bans.json");
        // Read before any change so finally can restore them byte for byte. A missing file throws
        // here, before anything is modified.
        byte[] originalValues = Files.readAllBytes(values);
        byte[] originalBans = Files.readAllBytes(bans);
        BlockPos pos = helper.m_177449_(new BlockPos(2, 1, 2));
        // Places a block beneath, then the console's lower and upper halves, at the test-relative
        // position the menu is opened for.
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState state = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos, state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(), state.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "PriceAdmin"));
        // The listener is built over Sink, so packets sent to this player during price syncs go
        // nowhere.
        player.f_8906_ = new ServerGamePacketListenerImpl(server, new Sink(), player);
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(), TradeAccess.forConsole(pos), TradeMenu.createNonce());
        // execute only accepts a request when the player's open container is this TradeMenu with
        // matching id and nonce.
        player.f_36096_ = menu;
        ResourceLocation item = new ResourceLocation("minecraft:stone");
        DefaultValemCommandBackend backend = DefaultValemCommandBackend.INSTANCE;
        ServerOpList operators = server.m_6846_().m_11307_();
        try {
            ItemPriceRequestC2S query = request(menu, 1L, item, Action.QUERY, 0L);
            // QUERY needs no operator rights because execute checks permission only for other
            // actions.
            helper.m_246336_(ItemPricingNetwork.execute(player, query, backend).status() == Status.READY,
                    "Read-only query failed");
            helper.m_246336_(ItemPricingNetwork.execute(player, request(menu, 2L, item, Action.SET, 12_345L), backend)
                    .status() == Status.FORBIDDEN, "A non-operator changed a price");
            // The forbidden SET must leave item_values.json byte-identical to the snapshot.
            helper.m_246336_(Arrays.equals(originalValues, Files.readAllBytes(values)), "Forbidden action modified configuration");
            // Grants an operator entry at level 2, the level execute passes to its permission
            // check.
            operators.m_11381_(new ServerOpListEntry(player.m_36316_(), 2, false));
            ItemPriceRequestC2S set = request(menu, 3L, item, Action.SET, 12_345L);
            ItemPriceResultS2C applied = ItemPricingNetwork.execute(player, set, backend);
            helper.m_246336_(applied.status() == Status.SAVED && applied.source() == PriceSource.MANUAL
                    && applied.price() == 12_345L, "Explicit price was not applied through the real backend");
            long revision = TradeCatalog.snapshot().revision();
            // Resending the identical request must return the stored receipt without a rebuild, so
            // the catalog revision stays the same.
            helper.m_246336_(ItemPricingNetwork.execute(player, set, backend).equals(applied)
                    && TradeCatalog.snapshot().revision() == revision, "Replay rebuilt the catalog or changed the receipt");
            // Reuses the revision captured before the SET. With id 4 above the last id 3, it
            // passes replay, then fails the revision check because the SET is expected to have
            // moved the revision.
            ItemPriceRequestC2S stale = new ItemPriceRequestC2S(menu.f_38840_, menu.nonce(), 4L,
                    set.catalogRevision(), item, Action.RESET, 0L);
            helper.m_246336_(ItemPricingNetwork.execute(player, stale, backend).status() == Status.STALE,
                    "An obsolete displayed revision changed the price");
            // Nonce plus one no longer matches the menu, so execute answers INVALID_SESSION before
            // touching anything.
            ItemPriceRequestC2S wrongSession = new ItemPriceRequestC2S(menu.f_38840_, menu.nonce() + 1L, 5L,
                    revision, item, Action.BAN, 0L);
            helper.m_246336_(ItemPricingNetwork.execute(player, wrongSession, backend).status() == Status.INVALID_SESSION,
                    "A foreign menu session changed configuration");
            helper.m_246336_(ItemPricingNetwork.execute(player, request(menu, 6L, item, Action.BAN, 0L), backend)
                    .source() == PriceSource.BANNED, "Explicit ban was not applied");
            // The file stores the SET price 12 345 as the decimal 123.45, and the ban must leave
            // that entry in place.
            helper.m_246336_(JsonParser.parseString(Files.readString(values)).getAsJsonObject()
                    .get("minecraft:stone").getAsBigDecimal().compareTo(new BigDecimal("123.45")) == 0,
                    "Ban deleted the stored manual price");
            ItemPriceResultS2C restored = ItemPricingNetwork.execute(player, request(menu, 7L, item, Action.UNBAN, 0L), backend);
            helper.m_246336_(restored.source() == PriceSource.MANUAL && restored.price() == 12_345L,
                    "Unban did not restore the stored override");
            for (String cash : new String[] {"banknote_1", "banknote_10m"}) {
                ResourceLocation id = new ResourceLocation("valnerio", cash);
                helper.m_246336_(!DefaultValemCommandBackend.eligible(id), "Cash acquired commodity eligibility");
                // Ids 8 and 9 keep request ids rising. Under the same nonce, an id at or below the
                // last one would be answered STALE instead of reaching the backend.
                helper.m_246336_(ItemPricingNetwork.execute(player, request(menu, cash.equals("banknote_1") ? 8L : 9L,
                        id, Action.SET, 100L), backend).status() == Status.FAILED, "A cash item accepted a manual price");
            }
            byte[] valid = Files.readAllBytes(values);
            // Saves the valid bytes, then writes a zero entry that the reset below must reject
            // without publishing a new revision, and restores the bytes afterwards.
            Files.writeString(values, "{\"minecraft:stone\":0}");
            long beforeFailure = TradeCatalog.snapshot().revision();
            helper.m_246336_(ItemPricingNetwork.execute(player, request(menu, 10L, item, Action.RESET, 0L), backend)
                    .status() == Status.FAILED && TradeCatalog.snapshot().revision() == beforeFailure,
                    "An invalid zero directive was silently repaired or partially published");
            Files.write(values, valid);
            ItemPriceResultS2C reset = ItemPricingNetwork.execute(player, request(menu, 11L, item, Action.RESET, 0L), backend);
            // With the valid file back, RESET must succeed and leave a source other than MANUAL.
            helper.m_246336_(reset.status() == Status.SAVED && reset.source() != PriceSource.MANUAL,
                    "Reset did not restore the automatic source");
            operators.m_11393_(player.m_36316_());
            // After the operator entry is removed, the same write must be refused again.
            helper.m_246336_(ItemPricingNetwork.execute(player, request(menu, 12L, item, Action.BAN, 0L), backend)
                    .status() == Status.FORBIDDEN, "Revoked permission still authorized a write");
        } finally {
            // Cleanup runs even when a check fails: the operator entry is removed, both files are
            // restored, and prices are reloaded so the catalog matches the restored files.
            operators.m_11393_(player.m_36316_());
            Files.write(values, originalValues);
            Files.write(bans, originalBans);
            helper.m_246336_(TradeCatalogValuation.reloadPrices(server).success(), "Could not restore isolated pricing configuration");
            menu.m_6877_(player);
        }
        helper.m_177412_();
    }

    /**
     * Each request carries the live catalog revision at the time it is built, so it passes the
     * staleness check unless an earlier step changed the revision.
     */
    private static ItemPriceRequestC2S request(TradeMenu menu, long id, ResourceLocation item, Action action, long price) {
        return new ItemPriceRequestC2S(menu.f_38840_, menu.nonce(), id, TradeCatalog.snapshot().revision(), item, action, price);
    }

    /**
     * Connection that sends nothing. A custom-payload packet's buffer is released here because the
     * packet never reaches a channel that would consume it.
     */
    private static final class Sink extends Connection {
        Sink() { super(PacketFlow.SERVERBOUND); }
        @Override public void m_129512_(Packet<?> packet) {
            if (packet instanceof ClientboundCustomPayloadPacket payload) payload.m_132045_().release();
        }
        @Override public void m_243124_(Packet<?> packet, PacketSendListener listener) { m_129512_(packet); }
    }
}
