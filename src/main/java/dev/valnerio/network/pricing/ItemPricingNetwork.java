/*
 * Registers the pricing request and result messages on a shared channel and serves requests on the
 * server. The request handler queues work, execute checks the session, replay, permission,
 * revision and item, applies the action through the backend, and handle sends the reply to the
 * sender, whose client passes it to ClientItemPricingBridge. register must run before request or
 * handle, since both use the stored channel. A per-player map keeps the last completed request and
 * its reply for replay.
 */
package dev.valnerio.network.pricing;

import dev.valnerio.catalog.TradeCatalog;
import dev.valnerio.command.DefaultValemCommandBackend;
import dev.valnerio.command.ValemCommandBackend;
import dev.valnerio.command.ValemCommandBackend.PriceSource;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.pricing.ItemPriceRequestC2S.Action;
import dev.valnerio.network.pricing.ItemPriceResultS2C.Status;
import dev.valnerio.service.PendingTradeService;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ItemPricingNetwork {
    private static SimpleChannel channel;
    /**
     * Keyed weakly by player and holding one receipt per player, overwritten by each completed
     * request.
     */
    private static final Map<ServerPlayer, Completed> completed = new WeakHashMap<>();

    private ItemPricingNetwork() {}

    /**
     * Uses two consecutive message ids and returns the next free one: starting at 7 returns 9, so
     * the caller can keep numbering.
     */
    public static int register(SimpleChannel target, int id) {
        channel = target;
        target.registerMessage(id++, ItemPriceRequestC2S.class, ItemPriceRequestC2S::encode,
                ItemPriceRequestC2S::decode, (request, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    // The work is queued off the network thread, and a context without a sending
                    // player is ignored.
                    ctx.enqueueWork(() -> { if (ctx.getSender() != null) handle(ctx.getSender(), request); });
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        target.registerMessage(id++, ItemPriceResultS2C.class, ItemPriceResultS2C::encode,
                ItemPriceResultS2C::decode, (result, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> ClientItemPricingBridge.receive(result));
                    ctx.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        return id;
    }

    public static void request(ItemPriceRequestC2S request) { channel.sendToServer(request); }

    public static void handle(ServerPlayer player, ItemPriceRequestC2S request) {
        ItemPriceResultS2C result = execute(player, request, DefaultValemCommandBackend.INSTANCE);
        channel.send(PacketDistributor.PLAYER.with(() -> player), result);
    }

    // Checks the menu session, replays an identical request's receipt, and applies permitted price changes.
    static ItemPriceResultS2C execute(ServerPlayer player, ItemPriceRequestC2S request, ValemCommandBackend backend) {
        // The player's open container must be a TradeMenu with the same container id and nonce
        // that also accepts the player. Otherwise the reply is INVALID_SESSION and nothing is
        // stored.
        if (!(player.f_36096_ instanceof TradeMenu menu) || menu.f_38840_ != request.containerId()
                || menu.nonce() != request.nonce() || !menu.m_6875_(player)) {
            return response(player, request, backend, Status.INVALID_SESSION, "");
        }
        Completed previous = completed.get(player);
        // Replay applies only within the same nonce. An identical request gets the stored receipt,
        // and a different one with an id at or below the last is STALE: after id 3, another id 3
        // with a new price is refused. A new nonce skips this block.
        if (previous != null && previous.request.nonce() == request.nonce()) {
            if (previous.request.equals(request)) return previous.result;
            if (request.requestId() <= previous.request.requestId()) {
                return response(player, request, backend, Status.STALE, "");
            }
        }

        Status status = Status.READY;
        String detail = "";
        if (request.action() != Action.QUERY) {
            // Order of checks: permission first, so a non-operator gets FORBIDDEN even with a
            // stale revision. Then the revision must equal the live catalog. Then the item must be
            // registered and not resolve to Items.f_41852_.
            if (!player.m_20310_(2)) {
                status = Status.FORBIDDEN;
            } else if (request.catalogRevision() != TradeCatalog.snapshot().revision()) {
                status = Status.STALE;
            } else if (!BuiltInRegistries.f_257033_.m_7804_(request.itemId())
                    || BuiltInRegistries.f_257033_.m_7745_(request.itemId()) == Items.f_41852_) {
                status = Status.FAILED;
            } else {
                try {
                    boolean changed = switch (request.action()) {
                        case SET -> backend.setPrice(player.f_8924_, request.itemId(), request.price());
                        case RESET -> backend.resetPrice(player.f_8924_, request.itemId());
                        case BAN -> backend.addBan(player.f_8924_, request.itemId());
                        case UNBAN -> backend.removeBan(player.f_8924_, request.itemId());
                        // QUERY never reaches the switch because of the outer check. This case
                        // only keeps the switch exhaustive.
                        case QUERY -> throw new AssertionError();
                    };
                    status = changed ? Status.SAVED : Status.UNCHANGED;
                    if (changed) {
                        // After a real change, pending trades are cancelled and prices are synced
                        // to every player in the list before the reply is built.
                        PendingTradeService.cancelAll(player.f_8924_);
                        TradeNetwork.syncPricesAndOpenMenus(player.f_8924_.m_6846_().m_11314_());
                    }
                } catch (ValemCommandBackend.BackendFailure | IllegalArgumentException failure) {
                    status = Status.FAILED;
                    detail = failure.getMessage() == null ? "" : failure.getMessage();
                }
            }
        }
        ItemPriceResultS2C result = response(player, request, backend, status, detail);
        // Every request that reaches this point is stored, including failures, so a resend
        // replays it rather than re-running; stale replies above are not stored.
        completed.put(player, new Completed(request, result));
        return result;
    }

    private static ItemPriceResultS2C response(ServerPlayer player, ItemPriceRequestC2S request,
                                               ValemCommandBackend backend, Status status, String detail) {
        // Starts as UNPRICED without a price, which passes the reply's consistency check. If
        // inspect fails, the status becomes FAILED even after a saved change.
        var view = ValemCommandBackend.PriceView.withoutPrice(PriceSource.UNPRICED);
        try {
            view = backend.inspect(player.f_8924_, request.itemId());
        } catch (ValemCommandBackend.BackendFailure failure) {
            status = Status.FAILED;
            detail = failure.getMessage();
        }
        if (detail == null) detail = "";
        // Reports the current revision rather than the request's, recomputes canEdit from the
        // level-2 check, and cuts the detail to 512 characters so the constructor accepts it.
        return new ItemPriceResultS2C(request.containerId(), request.nonce(), request.requestId(),
                TradeCatalog.snapshot().revision(), request.itemId(), status, view.source(),
                view.price().orElse(0L), player.m_20310_(2), detail.substring(0, Math.min(512, detail.length())));
    }

    private record Completed(ItemPriceRequestC2S request, ItemPriceResultS2C result) {}
}
