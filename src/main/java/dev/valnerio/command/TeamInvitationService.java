/*
 * Tracks pending team invitations per invitee, each with an expiry computed from an injectable
 * nanosecond ticker and a fixed lifetime. No timer removes entries; instead each query or consume
 * first purges the expired entries of that invitee only. Inner maps that become empty are dropped,
 * so the outer map holds only invitees with something pending. Both levels are plain HashMaps with
 * no locking.
 */
package dev.valnerio.command;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Expiring invitations whose lifecycle is independent of Minecraft command and Brigadier types. */
final class TeamInvitationService {
    static final Duration INVITATION_LIFETIME = Duration.ofMinutes(5);

    /**
     * The default is System.nanoTime, so expiry values only compare correctly within one running
     * process.
     */
    private final LongSupplier ticker;
    private final long lifetimeNanos;
    /** Per invitee, the inviting team ids mapped to their expiry tick. */
    private final Map<UUID, Map<UUID, Long>> byInvitee = new HashMap<>();

    TeamInvitationService() {
        this(System::nanoTime, INVITATION_LIFETIME);
    }

    TeamInvitationService(LongSupplier ticker, Duration lifetime) {
        this.ticker = ticker;
        this.lifetimeNanos = lifetime.toNanos();
    }

    void invite(UUID inviteeId, UUID teamId) {
        // addExact throws on overflow rather than wrapping around to a time that is already past.
        // Inviting the same team again replaces its expiry, which restarts the five-minute window.
        long expiresAt = Math.addExact(ticker.getAsLong(), lifetimeNanos);
        byInvitee.computeIfAbsent(inviteeId, ignored -> new HashMap<>()).put(teamId, expiresAt);
    }

    boolean hasInvite(UUID inviteeId, UUID teamId) {
        purgeExpired(inviteeId);
        Map<UUID, Long> invitations = byInvitee.get(inviteeId);
        return invitations != null && invitations.containsKey(teamId);
    }

    boolean consume(UUID inviteeId, UUID teamId) {
        purgeExpired(inviteeId);
        Map<UUID, Long> invitations = byInvitee.get(inviteeId);
        // A null from remove means there was no live invitation, including one that the purge
        // above has just removed as expired.
        if (invitations == null || invitations.remove(teamId) == null) {
            return false;
        }
        removeEmpty(inviteeId, invitations);
        return true;
    }

    boolean decline(UUID inviteeId, UUID teamId) {
        // Declining removes the invitation in the same way as accepting; this method has no other
        // effect.
        return consume(inviteeId, teamId);
    }

    List<UUID> pending(UUID inviteeId) {
        purgeExpired(inviteeId);
        Map<UUID, Long> invitations = byInvitee.get(inviteeId);
        // The result is a copy, so later changes do not affect it, and its order follows the
        // HashMap.
        return invitations == null ? List.of() : List.copyOf(invitations.keySet());
    }

    void clearInvitee(UUID inviteeId) {
        byInvitee.remove(inviteeId);
    }

    void clearTeam(UUID teamId) {
        List<UUID> emptyInvitees = new ArrayList<>();
        byInvitee.forEach((inviteeId, invitations) -> {
            invitations.remove(teamId);
            // Empty invitees are only collected here and removed after forEach, because removing
            // keys from a HashMap during its forEach would throw ConcurrentModificationException.
            if (invitations.isEmpty()) {
                emptyInvitees.add(inviteeId);
            }
        });
        emptyInvitees.forEach(byInvitee::remove);
    }

    private void purgeExpired(UUID inviteeId) {
        Map<UUID, Long> invitations = byInvitee.get(inviteeId);
        if (invitations == null) {
            return;
        }
        long now = ticker.getAsLong();
        // An entry whose expiry equals now already counts as expired.
        invitations.values().removeIf(expiresAt -> expiresAt <= now);
        removeEmpty(inviteeId, invitations);
    }

    private void removeEmpty(UUID inviteeId, Map<UUID, Long> invitations) {
        if (invitations.isEmpty()) {
            byInvitee.remove(inviteeId);
        }
    }
}
