/*
 * Sends each player their personal market state in chunks and keeps each player's two latest
 * quotes, keyed by UUID. send stores the quote before the chunks go out. lookup later accepts a
 * quoted clock and revision only if the revision is unchanged, the quote was enabled, the sell
 * percent still matches, and at most 40 units of gameTime have passed.
 */
package dev.valnerio.network;

import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.network.packet.PersonalMarketS2C;
import dev.valnerio.pricing.market.PersonalMarketData;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class PersonalMarketSync {
    private static final Map<UUID, ArrayDeque<Issued>> ISSUED = new HashMap<>();

    private PersonalMarketSync() {}

    public static void send(ServerPlayer player, boolean enabled, int sellPercent) {
        PersonalMarketData data = PersonalMarketData.get(player.f_8924_);
        // A quote is marked disabled whenever the market data is unavailable, and lookup never
        // accepts a disabled quote.
        enabled = enabled && data.available();
        PersonalMarketData.Snapshot snapshot = data.snapshot(player.m_20148_());
        Issued issued = new Issued(
                data.clock(),
                player.f_8924_.m_129783_().m_46467_(),
                snapshot.revision(),
                enabled,
                sellPercent,
                snapshot.states());
        // Stored before any chunk is sent, so the entry already exists when a reply to these
        // chunks is checked.
        remember(player.m_20148_(), issued);
        for (PersonalMarketS2C chunk : PersonalMarketS2C.createChunks(
                issued.clock(),
                issued.revision(),
                enabled,
                sellPercent,
                issued.states())) {
            TradeNetwork.sendPersonalMarket(player, chunk);
        }
    }

    // Keeps the last two issued quotes per player, replacing a re-issue of the same clock and revision.
    static void remember(UUID player, Issued issued) {
        ArrayDeque<Issued> recent = ISSUED.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        // Issuing (clock 5, rev 2), then (6, 2), then (6, 2) again leaves [(5, 2), newest (6, 2)];
        // a later (7, 3) pushes out (5, 2).
        if (!recent.isEmpty()
                && recent.getLast().clock() == issued.clock()
                && recent.getLast().revision() == issued.revision()) {
            recent.removeLast();
        }
        recent.addLast(issued);
        while (recent.size() > 2) {
            recent.removeFirst();
        }
    }

    public static Optional<Issued> lookup(ServerPlayer player, long quotedClock, long quotedRevision) {
        PersonalMarketData data = PersonalMarketData.get(player.f_8924_);
        if (!data.available()) {
            return Optional.empty();
        }
        // Revision and sell percent come from live server data, so a quote fails once either has
        // changed since send.
        return lookup(
                player.m_20148_(),
                quotedClock,
                quotedRevision,
                data.revision(player.m_20148_()),
                player.f_8924_.m_129783_().m_46467_(),
                MarketRulesData.get(player.f_8924_).rules().sellPercent());
    }

    static Optional<Issued> lookup(
            UUID player,
            long quotedClock,
            long quotedRevision,
            long currentRevision,
            long gameTime,
            int sellPercent) {
        if (quotedRevision != currentRevision) {
            return Optional.empty();
        }
        ArrayDeque<Issued> recent = ISSUED.get(player);
        if (recent == null) {
            return Optional.empty();
        }
        // A quote issued at gameTime 1000 passes from 1000 through 1040 and fails at 999 or 1041.
        return recent.stream().filter(issued ->
                issued.clock() == quotedClock
                        && issued.revision() == quotedRevision
                        && issued.enabled()
                        && issued.sellPercent() == sellPercent
                        && gameTime >= issued.gameTime()
                        && gameTime - issued.gameTime() <= 40L)
                .findFirst();
    }

    /**
     * Drops one player's quotes, so their lookups find nothing until send runs again.
     */
    public static void clear(UUID player) {
        ISSUED.remove(player);
    }

    public static void clear() {
        ISSUED.clear();
    }

    public record Issued(long clock, long gameTime, long revision, boolean enabled,
                         int sellPercent,
                         Map<ResourceLocation, PersonalMarketData.Pressure> states) {
        public Issued {
            states = Map.copyOf(states);
        }

        public BigDecimal pressure(ResourceLocation item) {
            // Items missing from the quote fall back to Pressure.ZERO, and pressure is taken at
            // the quote's own clock.
            return states.getOrDefault(item, PersonalMarketData.Pressure.ZERO).at(clock);
        }
    }
}
