/*
 * Keeps per-player market state saved with the world: one shared tick clock and, for each player
 * UUID, a revisioned snapshot of item pressures, each with the tick it was last set at. Callers
 * advance the clock, read a pressure decayed to a tick no later than the clock, and commit through
 * applyBatch or restore. Both commits succeed only when the caller's expectedRevision equals the
 * stored revision, so a quote taken from an older snapshot is rejected. load checks the saved tag
 * strictly. On any malformed record it returns an unavailable instance that retains the saved tag,
 * refuses every change and writes that tag back on save.
 */
package dev.valnerio.pricing.market;

import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PersonalMarketData extends SavedData {
    private static final String DATA_NAME = "valnerio_personal_market";
    /**
     * Shared default for players with no stored entry: revision 0 and no pressures, so unknown
     * players read revision 0 and zero pressure.
     */
    private static final Snapshot EMPTY = new Snapshot(0, Map.of());

    private final Map<UUID, Snapshot> players = new HashMap<>();
    private long clock;
    /**
     * Non-null only when load rejected the save; it holds the retained tag and also serves as the
     * flag that available() tests.
     */
    private CompoundTag unavailableSave;

    /**
     * Looks up the instance in the server's storage under DATA_NAME, passing load for an existing
     * save and the no-argument constructor for a new one.
     */
    public static PersonalMarketData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                PersonalMarketData::load, PersonalMarketData::new, DATA_NAME);
    }

    public long clock() {
        return clock;
    }

    public boolean available() {
        return unavailableSave == null;
    }

    public void advanceTicks(long elapsed) {
        if (elapsed < 0) {
            throw new IllegalArgumentException("Negative elapsed time");
        }
        if (!available()) {
            return;
        }
        // Saturates instead of wrapping: with clock at Long.MAX_VALUE - 5 and elapsed 10, 10 > 5,
        // so the clock stops at Long.MAX_VALUE.
        long next = elapsed > Long.MAX_VALUE - clock ? Long.MAX_VALUE : clock + elapsed;
        // Zero elapsed time, or a clock already at the maximum, leaves the state untouched and
        // skips m_77762_.
        if (next != clock) {
            clock = next;
            m_77762_();
        }
    }

    public void advanceSleep(long previousDayTime, long newDayTime) {
        // Only forward jumps count; a new day time equal to or earlier than the previous one adds
        // nothing.
        if (newDayTime > previousDayTime) {
            long elapsed;
            try {
                // Overflow is possible only when previousDayTime is negative. The gap is then
                // clamped and advanceTicks saturates the clock.
                elapsed = Math.subtractExact(newDayTime, previousDayTime);
            } catch (ArithmeticException overflow) {
                elapsed = Long.MAX_VALUE;
            }
            advanceTicks(elapsed);
        }
    }

    public long revision(UUID player) {
        return snapshot(player).revision();
    }

    public Snapshot snapshot(UUID player) {
        // A null UUID throws here instead of being looked up.
        return players.getOrDefault(Objects.requireNonNull(player), EMPTY);
    }

    public Pressure pressure(UUID player, ResourceLocation item) {
        // Absent items read as Pressure.ZERO, which is also how applyBatch stores pressure that
        // returned to exactly zero.
        return snapshot(player).states().getOrDefault(item, Pressure.ZERO);
    }

    public BigDecimal readPressure(UUID player, ResourceLocation item, long atTick) {
        // Reads must lie between tick 0 and the clock; at() also rejects a tick earlier than the
        // pressure's own tick.
        if (atTick < 0 || atTick > clock) {
            throw new IllegalArgumentException("Invalid market time");
        }
        return pressure(player, item).at(atTick);
    }

    public boolean apply(UUID player, ResourceLocation item, BigDecimal after, long quoteTick, long expectedRevision) {
        return applyBatch(player, Map.of(item, after), quoteTick, expectedRevision);
    }

    public boolean applyBatch(
            UUID player, Map<ResourceLocation, BigDecimal> after, long quoteTick, long expectedRevision) {
        if (!available()) {
            return false;
        }
        Snapshot previous = snapshot(player);
        // Refuses an empty batch, a mismatched revision, a revision that cannot be incremented
        // without overflow, and a quote from a tick the clock has not reached.
        if (after.isEmpty()
                || previous.revision() != expectedRevision
                || expectedRevision == Long.MAX_VALUE
                || quoteTick > clock) {
            return false;
        }
        // Builds a copy, so a refusal or exception partway through the loop leaves the stored
        // snapshot unchanged.
        Map<ResourceLocation, Pressure> states = new HashMap<>(previous.states());
        for (var entry : after.entrySet()) {
            ResourceLocation item = Objects.requireNonNull(entry.getKey());
            // Building the Pressure checks the value and throws for a null or out-of-range
            // pressure.
            Pressure next = new Pressure(entry.getValue(), quoteTick);
            Pressure old = previous.states().getOrDefault(item, Pressure.ZERO);
            // A quote older than an item's last change would overwrite newer pressure, so the
            // whole batch is refused. For example, an entry set at tick 500 blocks a quote taken
            // at tick 400.
            if (quoteTick < old.tick()) {
                return false;
            }
            // Zero is removed instead of stored, keeping absent and zero equivalent.
            if (next.value().signum() == 0) {
                states.remove(item);
            } else {
                states.put(item, next);
            }
        }
        // Each successful commit bumps the revision by one, so every quote read at the earlier
        // revision now fails the check.
        players.put(player, new Snapshot(expectedRevision + 1, states));
        m_77762_();
        return true;
    }

    public boolean restore(UUID player, Snapshot previous, long expectedRevision) {
        // Reinstates a given snapshot only if the current revision matches, the snapshot is not
        // newer than that revision, and none of its pressures lies beyond the clock.
        if (!available() || revision(player) != expectedRevision
                || previous.revision() > expectedRevision
                || previous.states().values().stream().anyMatch(value -> value.tick() > clock)) {
            return false;
        }
        // A snapshot with revision 0 and no pressures removes the entry, so the player is stored
        // like one who never traded.
        if (previous.revision() == 0 && previous.states().isEmpty()) {
            players.remove(player);
        } else {
            players.put(player, previous);
        }
        m_77762_();
        return true;
    }

    public static PersonalMarketData load(CompoundTag root) {
        // Any runtime failure during checking is caught, including a malformed UUID, item id or
        // decimal.
        try {
            return loadValid(root);
        } catch (RuntimeException malformed) {
            PersonalMarketData unavailable = new PersonalMarketData();
            // The saved tag is kept so that saving can write it back.
            unavailable.unavailableSave = root.m_6426_();
            LogUtils.getLogger().error(
                    "Valnerio personal market data is invalid; floating-price trading is blocked. Original data retained.",
                    malformed);
            return unavailable;
        }
    }

    private static PersonalMarketData loadValid(CompoundTag root) {
        // The root must have schema 1, a nonnegative clock and a players list of the expected tag
        // types; each record is checked below.
        if (root.m_128451_("schema") != 1 || !root.m_128425_("clock", 4)
                || root.m_128454_("clock") < 0 || !root.m_128425_("players", 9)) {
            throw new IllegalArgumentException("Invalid personal market save");
        }
        PersonalMarketData data = new PersonalMarketData();
        data.clock = root.m_128454_("clock");
        ListTag savedPlayers = compoundList(root, "players");
        for (int seen = 0; seen < savedPlayers.size(); seen++) {
            CompoundTag saved = savedPlayers.m_128728_(seen);
            if (!saved.m_128403_("player") || !saved.m_128425_("revision", 4)
                    || !saved.m_128425_("states", 9)) {
                throw new IllegalArgumentException("Invalid market player");
            }
            UUID player = saved.m_128342_("player");
            Map<ResourceLocation, Pressure> states = new HashMap<>();
            ListTag entries = compoundList(saved, "states");
            for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
                CompoundTag entry = entries.m_128728_(entryIndex);
                if (!entry.m_128425_("item", 8)
                        || !entry.m_128425_("pressure", 8)
                        || !entry.m_128425_("tick", 4)) {
                    throw new IllegalArgumentException("Invalid pressure record");
                }
                // Both the ResourceLocation constructor and parsePressure can throw on bad text,
                // which load turns into the unavailable state.
                ResourceLocation item = new ResourceLocation(entry.m_128461_("item"));
                Pressure pressure = new Pressure(
                        parsePressure(entry.m_128461_("pressure")), entry.m_128454_("tick"));
                // A pressure tick may not exceed the saved clock, matching the rules of
                // readPressure and restore, and an item may appear only once per player.
                if (pressure.tick() > data.clock || states.putIfAbsent(item, pressure) != null) {
                    throw new IllegalArgumentException("Invalid or duplicate pressure record");
                }
            }
            // The Snapshot constructor rejects a negative revision; a repeated player UUID fails
            // the whole load.
            if (data.players.putIfAbsent(player, new Snapshot(saved.m_128454_("revision"), states)) != null) {
                throw new IllegalArgumentException("Duplicate market player");
            }
        }
        return data;
    }

    private static ListTag compoundList(CompoundTag parent, String name) {
        Tag raw = parent.m_128423_(name);
        // An empty list is accepted whatever element type it reports; a non-empty list must report
        // type 10, the type of the elements read with m_128728_.
        if (raw instanceof ListTag list && (list.isEmpty() || list.m_7264_() == 10)) {
            return list;
        }
        throw new IllegalArgumentException("Invalid market record list");
    }

    public static BigDecimal parsePressure(String value) {
        // The length cap limits parsing work before a BigDecimal is built; the value must then
        // pass the curve's scale and magnitude limits.
        if (value.length() > 64) {
            throw new IllegalArgumentException("Pressure exceeds decimal bound");
        }
        BigDecimal pressure = new BigDecimal(value);
        if (!PriceFluctuationCurve.validPressure(pressure)) {
            throw new IllegalArgumentException("Invalid pressure");
        }
        return pressure;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        if (!available()) {
            // While unavailable, the retained tag is returned in place of the filled root, so the
            // rejected save is not replaced with empty data.
            return unavailableSave.m_6426_();
        }
        root.m_128405_("schema", 1);
        root.m_128356_("clock", clock);
        ListTag savedPlayers = new ListTag();
        players.forEach((player, snapshot) -> {
            CompoundTag saved = new CompoundTag();
            saved.m_128362_("player", player);
            saved.m_128356_("revision", snapshot.revision());
            ListTag states = new ListTag();
            snapshot.states().forEach((item, pressure) -> {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("item", item.toString());
                // toPlainString avoids exponent form. A valid value, at most 13 integer digits for
                // 2^40 plus sign, point and 24 fraction digits, stays under the 64-character limit
                // of parsePressure.
                entry.m_128359_("pressure", pressure.value().toPlainString());
                entry.m_128356_("tick", pressure.tick());
                states.add(entry);
            });
            saved.m_128365_("states", states);
            savedPlayers.add(saved);
        });
        root.m_128365_("players", savedPlayers);
        return root;
    }

    /**
     * The compact constructor copies the map, so later changes to the caller's map cannot reach a
     * stored snapshot.
     */
    public record Snapshot(long revision, Map<ResourceLocation, Pressure> states) {
        public Snapshot {
            if (revision < 0) {
                throw new IllegalArgumentException("Negative market revision");
            }
            states = Map.copyOf(states);
        }
    }

    public record Pressure(BigDecimal value, long tick) {
        public static final Pressure ZERO = new Pressure(BigDecimal.ZERO, 0);

        public Pressure {
            if (!PriceFluctuationCurve.validPressure(value) || tick < 0) {
                throw new IllegalArgumentException("Invalid market pressure");
            }
        }

        /**
         * Decay runs from the stored tick. A value of 10 set at tick 1000 and read at tick 193000
         * is one half-life later and gives 5.
         */
        public BigDecimal at(long currentTick) {
            if (currentTick < tick) {
                throw new IllegalArgumentException("Pressure cannot travel backwards");
            }
            return PriceFluctuationCurve.recover(value, currentTick - tick);
        }
    }
}
