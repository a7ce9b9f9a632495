/*
 * Holds one TeamInvitationService per server, creating it on first request and discarding it
 * through clear.
 */
package dev.valnerio.command;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Owns the team invitation state of each server. */
public final class TeamService {
    public static final TeamService INSTANCE = new TeamService();

    /**
     * Weak keys let an unreferenced server's invitations be collected even if clear is never
     * called; the map has no synchronization.
     */
    private final Map<MinecraftServer, TeamInvitationService> invitations = new WeakHashMap<>();

    private TeamService() {
    }

    TeamInvitationService invitations(MinecraftServer server) {
        return invitations.computeIfAbsent(server, ignored -> new TeamInvitationService());
    }

    public void clear(MinecraftServer server) {
        invitations.remove(server);
    }
}
