/*
 * Carries the server's wallet selector state for one trade session: the active scope, the personal
 * balance and revision, and optional team wallet state. Both record constructors range-check their
 * fields and throw DecoderException, so bad data fails decode as well as construction.
 * isAtLeastAsNewAs compares an incoming state with a previously kept one. The active* accessors
 * pick team or personal values according to the scope. The wallet-id and scope helpers are
 * package-level, so the transfer packets share the same wire codes.
 */
package dev.valnerio.network.packet;

import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.network.ClientTradeBridge;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-authoritative wallet selector state. Revision fields let the client
 * discard packets that arrive out of order.
 */
public record WalletStateS2C(
        int containerId, long nonce, long acknowledgedRequestId, long memberRevision,
        WalletId.Scope activeScope, long personalBalance, long personalAccountRevision,
        Optional<TeamWalletState> team) {
    /** Maximum team name length in code points; the encoded string limit is twice that. */
    public static final int MAX_TEAM_NAME_CODE_POINTS = 24;
    /**
     * encode and decode both use this limit, so the two sides agree on the string bound.
     */
    private static final int MAX_TEAM_NAME_UTF_LENGTH = MAX_TEAM_NAME_CODE_POINTS * 2;

    public WalletStateS2C {
        Objects.requireNonNull(activeScope, "activeScope");
        // requireNonNull returns its argument, so the field keeps the checked Optional.
        team = Objects.requireNonNull(team, "team");
        if (containerId < 0 || nonce == 0L || acknowledgedRequestId < 0L
                || memberRevision < 0L || personalBalance < 0L
                || personalBalance > CreditLedger.MAX_BALANCE
                || personalAccountRevision < 0L) {
            throw new DecoderException("Invalid Valnerio wallet state metadata");
        }
        // This rule keeps activeBalance, activeWallet and activeAccountRevision from reaching
        // orElseThrow on an empty team.
        if (activeScope == WalletId.Scope.TEAM && team.isEmpty()) {
            throw new DecoderException("A team wallet cannot be active without team state");
        }
    }

    public static void encode(WalletStateS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.nonce);
        buffer.m_130103_(message.acknowledgedRequestId);
        buffer.m_130103_(message.memberRevision);
        buffer.writeByte(scopeCode(message.activeScope));
        buffer.m_130103_(message.personalBalance);
        buffer.m_130103_(message.personalAccountRevision);
        // The presence flag comes before the five team fields. decode reads the flag first and
        // only then reads those fields, in this same order.
        buffer.writeBoolean(message.team.isPresent());
        message.team.ifPresent(value -> {
            buffer.m_130077_(value.teamId());
            buffer.m_130072_(value.teamName(), MAX_TEAM_NAME_UTF_LENGTH);
            buffer.m_130103_(value.teamRevision());
            buffer.m_130103_(value.balance());
            buffer.m_130103_(value.accountRevision());
        });
    }

    public static WalletStateS2C decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        long nonce = buffer.readLong();
        long requestId = buffer.m_130258_();
        long memberRevision = buffer.m_130258_();
        WalletId.Scope scope = readScope(buffer.readUnsignedByte());
        long personalBalance = buffer.m_130258_();
        long personalRevision = buffer.m_130258_();
        Optional<TeamWalletState> team = buffer.readBoolean()
                ? Optional.of(new TeamWalletState(buffer.m_130259_(),
                        buffer.m_130136_(MAX_TEAM_NAME_UTF_LENGTH), buffer.m_130258_(),
                        buffer.m_130258_(), buffer.m_130258_()))
                : Optional.empty();
        return new WalletStateS2C(containerId, nonce, requestId, memberRevision, scope,
                personalBalance, personalRevision, team);
    }

    public static void handle(WalletStateS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientTradeBridge.receive(message));
        context.setPacketHandled(true);
    }

    /** Reject packet reordering only when it would rewind already-seen state. */
    public boolean isAtLeastAsNewAs(WalletStateS2C previous) {
        // A lower personal account revision marks the packet as stale, whatever the team state.
        if (personalAccountRevision < previous.personalAccountRevision) {
            return false;
        }
        // If team membership changed (a team gained, lost or swapped for another id), the
        // remaining revision checks are skipped and the packet is accepted.
        if (!sameTeamIdentity(previous)) {
            return true;
        }
        if (memberRevision < previous.memberRevision) {
            return false;
        }
        // This point is reached with both teams empty, or both present with one id. In the second
        // case neither team revision nor account revision may go backwards. Example: previous team
        // revision 4 and account revision 7, incoming 4 and 6, gives false.
        if (previous.team.isPresent() && team.isPresent()
                && previous.team.orElseThrow().teamId().equals(team.orElseThrow().teamId())) {
            TeamWalletState current = team.orElseThrow();
            TeamWalletState old = previous.team.orElseThrow();
            return current.teamRevision() >= old.teamRevision()
                    && current.accountRevision() >= old.accountRevision();
        }
        return true;
    }

    public long activeBalance() {
        return activeScope == WalletId.Scope.TEAM ? team.orElseThrow().balance() : personalBalance;
    }

    public WalletId activeWallet(UUID player) {
        return activeScope == WalletId.Scope.TEAM
                ? WalletId.team(team.orElseThrow().teamId())
                : WalletId.personal(player);
    }

    public long activeAccountRevision() {
        return activeScope == WalletId.Scope.TEAM
                ? team.orElseThrow().accountRevision() : personalAccountRevision;
    }

    public record TeamWalletState(UUID teamId, String teamName, long teamRevision,
                                  long balance, long accountRevision) {
        public TeamWalletState {
            Objects.requireNonNull(teamId, "teamId");
            Objects.requireNonNull(teamName, "teamName");
            // Code points are counted rather than chars. A name of 24 characters outside the Basic
            // Multilingual Plane passes here even though its String length is 48, and an empty
            // name is rejected.
            int codePoints = teamName.codePointCount(0, teamName.length());
            if (codePoints < 1 || codePoints > MAX_TEAM_NAME_CODE_POINTS
                    || teamRevision < 0L || balance < 0L
                    || balance > CreditLedger.MAX_BALANCE
                    || accountRevision < 0L) {
                throw new DecoderException("Invalid Valnerio team wallet state");
            }
        }
    }

    /**
     * Writes the scope code, then the id, the order readWalletId reads them in. The transfer
     * packets use this pair for their source and destination.
     */
    static void writeWalletId(FriendlyByteBuf buffer, WalletId wallet) {
        buffer.writeByte(scopeCode(wallet.scope()));
        buffer.m_130077_(wallet.id());
    }

    static WalletId readWalletId(FriendlyByteBuf buffer) {
        return new WalletId(readScope(buffer.readUnsignedByte()), buffer.m_130259_());
    }

    /**
     * True when both states lack a team, or both have one with equal ids. One present and one
     * absent counts as a change.
     */
    private boolean sameTeamIdentity(WalletStateS2C other) {
        if (team.isEmpty() || other.team.isEmpty()) {
            return team.isEmpty() == other.team.isEmpty();
        }
        return team.orElseThrow().teamId().equals(other.team.orElseThrow().teamId());
    }

    private static int scopeCode(WalletId.Scope scope) {
        return switch (scope) {
            case PERSONAL -> 0;
            case TEAM -> 1;
        };
    }

    static WalletId.Scope readScope(int code) {
        return switch (code) {
            case 0 -> WalletId.Scope.PERSONAL;
            case 1 -> WalletId.Scope.TEAM;
            // Any byte other than 0 or 1, such as 2, fails decoding with DecoderException.
            default -> throw new DecoderException("Unknown Valnerio wallet scope " + code);
        };
    }
}
