/*
 * Game tests that push market-rule edits straight into TradeNetwork's update handler for fake
 * players standing at a freshly placed trade console. They then inspect both the MarketRulesData
 * world store and the market-state packets the server sends back. Each submission carries a
 * request id and the revision the writer believes is current. The tests expect forbidden and stale
 * writes to leave rules, revision and catalog snapshot untouched, and each accepted write to raise
 * the revision by exactly one. Both tests restore the original rules in a finally block, because
 * the rules store belongs to the whole server and outlives the test.
 */
package dev.valnerio.gametest;

import com.mojang.authlib.GameProfile;

import dev.valnerio.Valnerio;
import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.catalog.TradeCatalogValuation;
import dev.valnerio.catalog.TradeEntry;
import dev.valnerio.config.MarketRules;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.menu.TradeAccess;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.MarketRulesUpdateC2S;
import dev.valnerio.network.packet.MarketStateS2C;
import dev.valnerio.registry.ModContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.ServerOpList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("valnerio_settings")
@PrefixGameTestTemplate(false)
public final class MarketRulesGameTests {
    /**
     * Holds only static test methods and is never instantiated.
     */
    private MarketRulesGameTests() {
    }

    @GameTest(template = "terminal_crafting_empty")
    public static void realPermissionsGateWorldRulesAndStaleWritersCannotOverwriteThem(GameTestHelper helper) {
        Fixture reader = fixture(helper, "RulesReader");
        Fixture admin = fixture(helper, "RulesAdmin");
        Fixture secondAdmin = fixture(helper, "RulesAdminTwo");
        // The operator list is server-wide, so any entry added here must be removed in the finally
        // block or it would leak into later tests.
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerOpList operators = server.m_6846_().m_11307_();
        MarketRulesData data = MarketRulesData.get(server);
        MarketRules original = data.rules();
        // After the first accepted write, any submission still carrying this value is one revision
        // behind and must be rejected as stale.
        long initialRevision = data.revision();
        // Sell percent, limits, duration and fluctuation differ from what the later stale draft
        // submits, so an overwrite by that draft would be detected.
        MarketRules replacement = new MarketRules(70, 0L, 123_400L, 40, 0, true, false);
        try {
            helper.m_246336_(!reader.player().m_20310_(1)
                            && !TradeNetwork.canEditMarketRules(reader.player()),
                    "An ordinary player unexpectedly has permission to edit world rules");
            // The request id only has to be unique per test so the acknowledgement can be matched;
            // the reply lands in the reader's own Capture.
            submit(reader, 1L, initialRevision, replacement);
            helper.m_246336_(reader.capture().last().status() == MarketStateS2C.SaveStatus.FORBIDDEN,
                    "A permission-zero player's request was not rejected");
            helper.m_246336_(data.rules().equals(original) && data.revision() == initialRevision,
                    "Rejected edits changed global rules");
            helper.m_246336_(reader.capture().last().rules().equals(original)
                            && !reader.capture().last().canEdit(),
                    "A read-only player did not receive the authoritative rules");

            // Both admins get operator level 2, which the following assertion treats as the exact
            // level needed to edit rules.
            operators.m_11381_(new ServerOpListEntry(admin.player().m_36316_(),
                    2, false));
            operators.m_11381_(new ServerOpListEntry(secondAdmin.player().m_36316_(),
                    2, false));
            helper.m_246336_(admin.player().m_20310_(2)
                            && !admin.player().m_20310_(3)
                            && TradeNetwork.canEditMarketRules(admin.player()),
                    "The test operator did not receive exactly level-two permission");
            // The revision passed is still current, so this write should succeed and be
            // acknowledged with request id 2.
            submit(admin, 2L, initialRevision, replacement);
            MarketStateS2C accepted = admin.capture().last();
            helper.m_246336_(accepted.status() == MarketStateS2C.SaveStatus.SAVED
                            && accepted.canEdit() && accepted.acknowledgedRequestId() == 2L,
                    "A level-two administrator's request was not acknowledged");
            helper.m_246336_(data.rules().equals(replacement)
                            && data.revision() == initialRevision + 1L,
                    "Accepted rules were not installed in the world store");
            // Reads back the nested "rules" compound and compares each key with the replacement. A
            // key renamed on the writing side would fail this check.
            CompoundTag savedRules = data.m_7176_(new CompoundTag()).m_128469_("rules");
            helper.m_246336_(savedRules.m_128451_("sellPercent") == replacement.sellPercent()
                            && savedRules.m_128454_("dailyOrderLimit") == replacement.dailyOrderLimit()
                            && savedRules.m_128454_("dailyAmountLimit") == replacement.dailyAmountLimit()
                            && savedRules.m_128451_("durationTicks") == replacement.durationTicks()
                            && savedRules.m_128471_("priceFluctuation") == replacement.priceFluctuation(),
                    "Accepted world rules were not serialized");

            // Sends the reader fresh state without any write, so the read-only and admin views can
            // be compared on rules, revision and world key.
            TradeNetwork.sendMarketState(reader.player(), reader.menu());
            MarketStateS2C visible = reader.capture().last();
            helper.m_246336_(visible.rules().equals(replacement) && !visible.canEdit()
                            && visible.rulesRevision() == accepted.rulesRevision()
                            && visible.worldKey().equals(accepted.worldKey()),
                    "Read-only and administrator clients did not receive the same world rules");

            // Still carries initialRevision, now one behind. The reply must carry the current
            // rules rather than this draft, and the store must keep the replacement.
            submit(secondAdmin, 3L, initialRevision, new MarketRules(35, 9L, 0L, 0, 0, false, false));
            helper.m_246336_(secondAdmin.capture().last().status() == MarketStateS2C.SaveStatus.STALE
                            && secondAdmin.capture().last().rules().equals(replacement)
                            && data.rules().equals(replacement)
                            && data.revision() == accepted.rulesRevision(),
                    "A second administrator overwrote newer rules with a stale draft");

            // Request 4 passes the current revision, so a FORBIDDEN reply can only come from
            // permission being checked again on each request, not remembered by the open menu.
            operators.m_11393_(admin.player().m_36316_());
            submit(admin, 4L, data.revision(), MarketRules.DEFAULTS);
            helper.m_246336_(admin.capture().last().status() == MarketStateS2C.SaveStatus.FORBIDDEN
                            && !admin.capture().last().canEdit()
                            && data.rules().equals(replacement),
                    "Revoked permission remained effective until the menu was reopened");
        } finally {
            // Restoring passes the live revision so the restore itself is not stale. The revision
            // keeps climbing rather than returning to initialRevision.
            operators.m_11393_(admin.player().m_36316_());
            operators.m_11393_(secondAdmin.player().m_36316_());
            helper.m_246336_(TradeCatalogValuation.updateMarketRules(
                            server, data.revision(), original),
                    "Could not restore test rules");
        }
        helper.m_177412_();
    }

    @GameTest(template = "terminal_crafting_empty", timeoutTicks = 400)
    public static void processingCostUpdatesRepriceOnlyAuthorizedCurrentChanges(GameTestHelper helper) {
        Fixture reader = fixture(helper, "CostReader");
        Fixture admin = fixture(helper, "CostAdmin");
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerOpList operators = server.m_6846_().m_11307_();
        MarketRulesData data = MarketRulesData.get(server);
        MarketRules original = data.rules();
        try {
            // Starts from zero cost so the baseline prices carry no markup. This write calls
            // TradeCatalogValuation directly and bypasses the permission check.
            helper.m_246336_(TradeCatalogValuation.updateMarketRules(
                            server, data.revision(), withProcessingCost(original, 0)),
                    "Could not initialize zero processing cost");
            TradeCatalog.Snapshot baseline = TradeCatalog.snapshot();
            TradeEntry diamond = baseline.find(Items.f_42415_).orElseThrow();
            TradeEntry block = baseline.find(Items.f_41959_).orElseThrow();
            long diamondPrice = diamond.buyPrice();
            long blockPrice = block.buyPrice();
            // Needs diamond to be a fixed anchor and the block to be derived at exactly nine times
            // its price. For example, a diamond at 100 gives a block at 900, and only the block
            // should react to processing cost.
            helper.m_246336_(TradeCatalog.isFixedAnchor(diamond.itemId())
                            && !TradeCatalog.isFixedAnchor(block.itemId())
                            && blockPrice == Math.multiplyExact(diamondPrice, 9L),
                    "The fixture requires a derived diamond block and its published diamond anchor");
            long baselineRevision = data.revision();
            MarketRules charged = withProcessingCost(data.rules(), 25);

            submit(reader, 1L, baselineRevision, charged);
            // Comparing snapshots with == checks object identity, so any rebuild, even one
            // producing equal prices, fails this check.
            helper.m_246336_(reader.capture().last().status() == MarketStateS2C.SaveStatus.FORBIDDEN
                            && data.revision() == baselineRevision
                            && data.rules().processingCostPercent() == 0
                            && TradeCatalog.snapshot() == baseline,
                    "A forbidden processing-cost edit changed rules or rebuilt the catalog");

            operators.m_11381_(new ServerOpListEntry(admin.player().m_36316_(),
                    2, false));
            submit(admin, 2L, baselineRevision, charged);
            TradeCatalog.Snapshot repriced = TradeCatalog.snapshot();
            helper.m_246336_(admin.capture().last().status() == MarketStateS2C.SaveStatus.SAVED
                            && data.rules().equals(charged)
                            && data.revision() == baselineRevision + 1L
                            && repriced.revision() > baseline.revision(),
                    "An authorized processing-cost change did not publish new rules and prices");
            // At 25 percent the block becomes blockPrice * 125 / 100 with integer division: 900
            // becomes 1125 while the diamond anchor stays at 100. multiplyExact throws rather than
            // wrapping if the product overflows.
            helper.m_246336_(repriced.find(Items.f_42415_).orElseThrow().buyPrice() == diamondPrice
                            && repriced.find(Items.f_41959_).orElseThrow().buyPrice()
                            == Math.multiplyExact(blockPrice, 125L) / 100L,
                    "Processing cost changed an anchor or failed to increase the derived block price");
            helper.m_246336_(data.m_7176_(new CompoundTag()).m_128469_("rules")
                            .m_128451_("processingCostPercent") == 25,
                    "Processing cost was not serialized with the world rules");

            // Passes baselineRevision again after the accepted write, so even the larger 100
            // percent cost must be rejected as stale.
            submit(admin, 3L, baselineRevision, withProcessingCost(charged, 100));
            helper.m_246336_(admin.capture().last().status() == MarketStateS2C.SaveStatus.STALE
                            && data.rules().equals(charged)
                            && data.revision() == baselineRevision + 1L
                            && TradeCatalog.snapshot() == repriced,
                    "A stale processing-cost edit changed rules or rebuilt the catalog");

            // Changes only sell percent, picking 71 or 70, whichever differs from the current
            // value. Processing cost stays at 25, so the rules revision advances while the catalog
            // snapshot must remain the same object.
            MarketRules otherRule = new MarketRules(
                    charged.sellPercent() == 70 ? 71 : 70, charged.dailyOrderLimit(),
                    charged.dailyAmountLimit(), charged.durationTicks(), 25,
                    charged.priceFluctuation(), charged.allItemsUnlocked());
            submit(admin, 4L, data.revision(), otherRule);
            helper.m_246336_(admin.capture().last().status() == MarketStateS2C.SaveStatus.SAVED
                            && data.rules().equals(otherRule)
                            && data.revision() == baselineRevision + 2L
                            && TradeCatalog.snapshot() == repriced,
                    "Changing another rule with unchanged processing cost unnecessarily rebuilt the catalog");

            // Dropping the cost back to zero must rebuild the catalog, giving a newer snapshot
            // revision whose entries equal the baseline again.
            submit(admin, 5L, data.revision(), withProcessingCost(otherRule, 0));
            TradeCatalog.Snapshot restored = TradeCatalog.snapshot();
            helper.m_246336_(admin.capture().last().status() == MarketStateS2C.SaveStatus.SAVED
                            && data.rules().processingCostPercent() == 0
                            && restored.revision() > repriced.revision()
                            && restored.entries().equals(baseline.entries()),
                    "Returning processing cost to zero did not restore the original catalog prices");
        } finally {
            // Runs even after a failed assertion, so the operator entry and the original prices
            // never carry over into other tests.
            operators.m_11393_(admin.player().m_36316_());
            helper.m_246336_(TradeCatalogValuation.updateMarketRules(
                            server, data.revision(), original),
                    "Could not restore processing-cost test rules and prices");
        }
        helper.m_177412_();
    }

    /**
     * Copies every field unchanged except processing cost, which is the fifth constructor
     * argument.
     */
    private static MarketRules withProcessingCost(MarketRules rules, int percent) {
        return new MarketRules(
                rules.sellPercent(), rules.dailyOrderLimit(), rules.dailyAmountLimit(),
                rules.durationTicks(), percent, rules.priceFluctuation(), rules.allItemsUnlocked());
    }

    /**
     * Builds the packet from the menu's f_38840_ and nonce, then calls the handler directly, so no
     * network is involved. Any reply reaches the fixture's Capture through the player's
     * connection.
     */
    private static void submit(Fixture fixture, long request, long revision, MarketRules rules) {
        TradeMenu menu = fixture.menu();
        TradeNetwork.handleMarketRulesUpdate(fixture.player(), menu,
                new MarketRulesUpdateC2S(menu.f_38840_, menu.nonce(), request, revision, rules));
    }

    /**
     * Every call uses the same relative position, so all fixtures in a test share one console.
     * Later calls simply place the same blocks again below, at and above pos.
     */
    private static Fixture fixture(GameTestHelper helper, String name) {
        BlockPos pos = helper.m_177449_(new BlockPos(1, 1, 1));
        helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        BlockState console = ModContent.TRADE_CONSOLE.get().m_49966_();
        helper.m_177100_().m_7731_(pos,
                console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.LOWER), 2);
        helper.m_177100_().m_7731_(pos.m_7494_(),
                console.m_61124_(TradeConsoleBlock.HALF, DoubleBlockHalf.UPPER), 2);
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        // Puts the player at the block's centre on x and one and a half blocks along z, next to
        // the console.
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 1.5D);
        TradeMenu menu = new TradeMenu(1, player.m_150109_(),
                TradeAccess.forConsole(pos), TradeMenu.createNonce());
        // Set as the player's f_36096_, while the menu object itself is also handed to the handler
        // in submit.
        player.f_36096_ = menu;
        Capture capture = new Capture();
        // The Capture connection is installed so that packets the server sends to this player are
        // recorded instead of transmitted.
        player.f_8906_ = new ServerGamePacketListenerImpl(
                player.f_8924_, capture, player);
        return new Fixture(player, menu, capture);
    }

    private static final class Capture extends Connection {
        private final List<MarketStateS2C> states = new ArrayList<>();

        Capture() {
            super(PacketFlow.SERVERBOUND);
        }

        @Override
        public void m_129512_(Packet<?> packet) {
            // Only custom payloads on the trade channel are examined; every other outgoing packet
            // is silently dropped.
            if (packet instanceof ClientboundCustomPayloadPacket payload
                    && payload.m_132042_().equals(Valnerio.id("trade"))) {
                FriendlyByteBuf bytes = payload.m_132045_();
                try {
                    // 12 identifies a market-state packet on the trade channel
                    if (bytes.m_130242_() == 12) {
                        states.add(MarketStateS2C.decode(bytes));
                    }
                } finally {
                    // Released in finally so the buffer is freed even if decoding throws, or when
                    // the packet id does not match.
                    bytes.release();
                }
            }
        }

        @Override
        public void m_243124_(Packet<?> packet, PacketSendListener listener) {
            m_129512_(packet);
        }

        /**
         * Throws AssertionError when nothing was recorded, so a test that expected a reply fails
         * instead of reading a missing state.
         */
        MarketStateS2C last() {
            if (states.isEmpty()) {
                throw new AssertionError("The server sent no market-state packet");
            }
            return states.get(states.size() - 1);
        }
    }

    /**
     * Bundles one fake player with its open menu and its capturing connection.
     */
    private record Fixture(FakePlayer player, TradeMenu menu, Capture capture) {
    }
}
