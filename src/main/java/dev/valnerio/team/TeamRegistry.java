/*
 * Keeps each player's team membership and whether they spend from their personal or team wallet,
 * stored as saved data and rebuilt from NBT on load. Three maps are kept in step: teams by id,
 * lowercase name key to team id, and player to team id. Mutations that change membership or names
 * update all of them before the m_77762_ call. Callers read immutable TeamView and MemberView
 * snapshots and pass back the revision they last saw. A mutation whose revision no longer matches
 * fails with a STALE status and the current view.
 */
package dev.valnerio.team;

import com.mojang.logging.LogUtils;

import dev.valnerio.ledger.WalletId;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Server-authored team membership and active-wallet state.
 *
 * <p>Teams and members carry revisions that mutations check against the caller's expected value.</p>
 */
public final class TeamRegistry extends SavedData {
	public static final int MAX_NAME_CODE_POINTS = 24;
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String DATA_NAME = "valnerio_team_registry";
	private static final int SCHEMA = 1;

	private final Map<UUID, Team> teams = new HashMap<>();
	/**
	 * Keys come from nameKey, so names differing only in case collide: "Red" and "RED" both map to
	 * "red".
	 */
	private final Map<String, UUID> teamsByName = new HashMap<>();
	/**
	 * Must hold exactly the members of all teams: member, activeWallet and setActiveWallet read it
	 * first, and setActiveWallet then uses the team and member without null checks.
	 */
	private final Map<UUID, UUID> teamByPlayer = new HashMap<>();

	public static TeamRegistry get(MinecraftServer server) {
		// Returns the stored instance under DATA_NAME, built by load when saved data exists and by
		// the no-argument constructor otherwise.
		return server.m_129783_().m_8895_().m_164861_(TeamRegistry::load, TeamRegistry::new, DATA_NAME);
	}

	static TeamRegistry load(CompoundTag root) {
		var registry = new TeamRegistry();
		int schema = root.m_128451_("schema");
		// A schema mismatch discards every saved team rather than reading an unknown layout.
		if (schema != SCHEMA) {
			LOGGER.warn("Ignoring Valnerio team registry with unsupported schema {}", schema);
			return registry;
		}

		// 10 = compound tag type
		var savedTeams = root.m_128437_("teams", 10);
		for (int i = 0; i < savedTeams.size(); i++) {
			var saved = savedTeams.m_128728_(i);
			var loaded = loadTeam(saved);
			if (loaded.isEmpty()) {
				LOGGER.warn("Skipping an invalid Valnerio team record");
				continue;
			}
			var team = loaded.get();
			String nameKey = nameKey(team.name);
			// The first valid record wins: a later record that reuses an id, a case-insensitive
			// name key or any player already placed in an earlier team is dropped whole, which
			// keeps the three maps consistent.
			if (registry.teams.containsKey(team.id) || registry.teamsByName.containsKey(nameKey)
					|| team.members.keySet().stream().anyMatch(registry.teamByPlayer::containsKey)) {
				LOGGER.warn("Skipping a duplicate Valnerio team record");
				continue;
			}
			registry.teams.put(team.id, team);
			registry.teamsByName.put(nameKey, team.id);
			team.members.keySet().forEach(playerId -> registry.teamByPlayer.put(playerId, team.id));
		}
		return registry;
	}

	private static Optional<Team> loadTeam(CompoundTag saved) {
		// 8 = string tag type, 4 = long tag type
		if (!saved.m_128403_("id") || !saved.m_128403_("owner") || !saved.m_128425_("name", 8)
				|| !saved.m_128425_("revision", 4)) {
			return Optional.empty();
		}
		// Stored names are canonicalized again, so a name that fails the length or
		// control-character rules invalidates the whole team.
		var name = canonicalName(saved.m_128461_("name"));
		long revision = saved.m_128454_("revision");
		if (name.isEmpty() || revision < 0) return Optional.empty();

		UUID id = saved.m_128342_("id");
		UUID owner = saved.m_128342_("owner");
		var members = new LinkedHashMap<UUID, Member>();
		var savedMembers = saved.m_128437_("members", 10);
		for (int i = 0; i < savedMembers.size(); i++) {
			var savedMember = savedMembers.m_128728_(i);
			if (!savedMember.m_128403_("player") || !savedMember.m_128425_("revision", 4)) {
				return Optional.empty();
			}
			UUID playerId = savedMember.m_128342_("player");
			long memberRevision = savedMember.m_128454_("revision");
			// A negative revision or a player listed twice rejects the entire team, not just that
			// member.
			if (memberRevision < 0 || members.containsKey(playerId)) return Optional.empty();
			boolean teamWalletActive = savedMember.m_128471_("team_wallet_active");
			members.put(playerId, new Member(memberRevision, teamWalletActive));
		}
		// A team needs at least one member, and its owner must be one of them; removeMember keeps
		// this true by refusing to remove the owner.
		if (members.isEmpty() || !members.containsKey(owner)) return Optional.empty();
		return Optional.of(new Team(id, name.get(), owner, revision, members));
	}

	public Optional<TeamView> find(UUID teamId) {
		var team = teams.get(Objects.requireNonNull(teamId, "teamId"));
		return team == null ? Optional.empty() : Optional.of(view(team));
	}

	public Optional<TeamView> findByName(String name) {
		// Uses the same canonical form and key as create, so " red team " finds a team created as
		// "Red Team", and names that could never be valid return empty instead of throwing.
		var canonical = canonicalName(name);
		if (canonical.isEmpty()) return Optional.empty();
		var teamId = teamsByName.get(nameKey(canonical.get()));
		return teamId == null ? Optional.empty() : find(teamId);
	}

	public Optional<TeamView> teamForPlayer(UUID playerId) {
		var teamId = teamByPlayer.get(Objects.requireNonNull(playerId, "playerId"));
		return teamId == null ? Optional.empty() : find(teamId);
	}

	/**
	 * Returns membership/activation state for one player, or empty when the player is in no team.
	 */
	public Optional<MemberView> member(UUID playerId) {
		var teamId = teamByPlayer.get(Objects.requireNonNull(playerId, "playerId"));
		var team = teamId == null ? null : teams.get(teamId);
		var member = team == null ? null : team.members.get(playerId);
		return member == null ? Optional.empty() : Optional.of(memberView(team, playerId, member));
	}

	/**
	 * Returns the team wallet when the player has activated it, otherwise the player's personal wallet.
	 */
	public WalletId activeWallet(UUID playerId) {
		// Falls back to the personal wallet both when the player is in no team and when their team
		// wallet is not active.
		return member(playerId)
				.filter(member -> member.activeScope() == WalletId.Scope.TEAM)
				.map(member -> WalletId.team(member.teamId()))
				.orElseGet(() -> WalletId.personal(playerId));
	}

	public CreateResult create(UUID ownerId, String requestedName) {
		Objects.requireNonNull(ownerId, "ownerId");
		var name = canonicalName(requestedName);
		// The order of checks decides the status: an invalid name is reported before an existing
		// membership, and that before a taken name.
		if (name.isEmpty()) return CreateResult.failure(Status.INVALID_NAME);
		if (teamByPlayer.containsKey(ownerId)) return CreateResult.failure(Status.PLAYER_ALREADY_IN_TEAM);
		String key = nameKey(name.get());
		if (teamsByName.containsKey(key)) return CreateResult.failure(Status.NAME_TAKEN);

		UUID teamId;
		// Draws random ids until one is unused, so a collision can't overwrite an existing team.
		do {
			teamId = UUID.randomUUID();
		} while (teams.containsKey(teamId));

		var members = new LinkedHashMap<UUID, Member>();
		// The owner starts as the only member, at revision 1 with the personal wallet active; the
		// team also starts at revision 1.
		members.put(ownerId, new Member(1L, false));
		var team = new Team(teamId, name.get(), ownerId, 1L, members);
		teams.put(teamId, team);
		teamsByName.put(key, teamId);
		teamByPlayer.put(ownerId, teamId);
		m_77762_();
		return CreateResult.success(view(team));
	}

	public MutationResult addMember(UUID teamId, UUID playerId, long expectedTeamRevision) {
		Objects.requireNonNull(playerId, "playerId");
		var team = teams.get(Objects.requireNonNull(teamId, "teamId"));
		if (team == null) return MutationResult.failure(Status.TEAM_NOT_FOUND);
		// Example: a team is at revision 3 and two callers both read 3. The first addMember moves
		// it to 4. The second still passes 3 and gets STALE_TEAM_REVISION with the revision-4 view
		// to retry from.
		if (team.revision != expectedTeamRevision) {
			return MutationResult.failure(Status.STALE_TEAM_REVISION, view(team));
		}
		if (teamByPlayer.containsKey(playerId)) {
			return MutationResult.failure(Status.PLAYER_ALREADY_IN_TEAM, view(team));
		}
		// New members start at revision 1 on their personal wallet; membership in any team,
		// including this one, was rejected above.
		team.members.put(playerId, new Member(1L, false));
		teamByPlayer.put(playerId, teamId);
		team.revision = nextRevision(team.revision);
		m_77762_();
		return MutationResult.success(view(team));
	}

	public MutationResult removeMember(UUID teamId, UUID playerId, long expectedTeamRevision) {
		Objects.requireNonNull(playerId, "playerId");
		var team = teams.get(Objects.requireNonNull(teamId, "teamId"));
		if (team == null) return MutationResult.failure(Status.TEAM_NOT_FOUND);
		if (team.revision != expectedTeamRevision) {
			return MutationResult.failure(Status.STALE_TEAM_REVISION, view(team));
		}
		if (!team.members.containsKey(playerId)) return MutationResult.failure(Status.PLAYER_NOT_MEMBER, view(team));
		// The owner can't be removed, which keeps the owner inside members as load also requires;
		// transferOwnership must come first.
		if (team.ownerId.equals(playerId)) return MutationResult.failure(Status.OWNER_MUST_TRANSFER, view(team));

		team.members.remove(playerId);
		teamByPlayer.remove(playerId);
		team.revision = nextRevision(team.revision);
		m_77762_();
		return MutationResult.success(view(team));
	}

	/**
	 * Makes an existing member the owner of the team.
	 *
	 * <p>The previous owner stays a member.</p>
	 */
	public MutationResult transferOwnership(UUID teamId, UUID newOwnerId, long expectedTeamRevision) {
		Objects.requireNonNull(newOwnerId, "newOwnerId");
		var team = teams.get(Objects.requireNonNull(teamId, "teamId"));
		if (team == null) return MutationResult.failure(Status.TEAM_NOT_FOUND);
		if (team.revision != expectedTeamRevision) {
			return MutationResult.failure(Status.STALE_TEAM_REVISION, view(team));
		}
		if (!team.members.containsKey(newOwnerId)) {
			return MutationResult.failure(Status.NEW_OWNER_NOT_MEMBER, view(team));
		}
		// Transferring to the current owner succeeds without advancing any revision or reaching
		// the m_77762_ call.
		if (team.ownerId.equals(newOwnerId)) return MutationResult.success(view(team));

		UUID previousOwner = team.ownerId;
		team.ownerId = newOwnerId;
		// Each affected member's owner flag in MemberView changes, so both of their revisions
		// advance along with the team's. A caller holding either old member revision now gets
		// STALE_MEMBER_REVISION from setActiveWallet.
		team.members.get(previousOwner).revision = nextRevision(team.members.get(previousOwner).revision);
		team.members.get(newOwnerId).revision = nextRevision(team.members.get(newOwnerId).revision);
		team.revision = nextRevision(team.revision);
		m_77762_();
		return MutationResult.success(view(team));
	}

	public MutationResult setActiveWallet(UUID playerId, WalletId.Scope scope, long expectedMemberRevision) {
		Objects.requireNonNull(playerId, "playerId");
		Objects.requireNonNull(scope, "scope");
		var teamId = teamByPlayer.get(playerId);
		if (teamId == null) {
			// A player with no team already uses their personal wallet, so asking for PERSONAL
			// succeeds with no team view, while asking for TEAM fails.
			return scope == WalletId.Scope.PERSONAL
					? MutationResult.successWithoutTeam()
					: MutationResult.failure(Status.PLAYER_NOT_MEMBER);
		}
		var team = teams.get(teamId);
		var member = team.members.get(playerId);
		if (member.revision != expectedMemberRevision) {
			return MutationResult.failure(Status.STALE_MEMBER_REVISION, view(team));
		}
		boolean nextTeamWalletActive = scope == WalletId.Scope.TEAM;
		// Requesting the scope already active succeeds without advancing any revision, so the
		// caller's expected revision stays valid.
		if (member.teamWalletActive == nextTeamWalletActive) {
			return MutationResult.success(view(team));
		}
		member.teamWalletActive = nextTeamWalletActive;
		member.revision = nextRevision(member.revision);
		// The team revision advances too, so a pending team-level mutation built on the old view
		// becomes stale after a wallet switch.
		team.revision = nextRevision(team.revision);
		m_77762_();
		return MutationResult.success(view(team));
	}

	public MutationResult disband(UUID teamId, long expectedTeamRevision) {
		var team = teams.get(Objects.requireNonNull(teamId, "teamId"));
		if (team == null) return MutationResult.failure(Status.TEAM_NOT_FOUND);
		// The view is taken before removal, so both the stale failure and the success report the
		// team's last state.
		var removed = view(team);
		if (team.revision != expectedTeamRevision) return MutationResult.failure(Status.STALE_TEAM_REVISION, removed);
		teams.remove(team.id);
		teamsByName.remove(nameKey(team.name));
		// Every member loses their team here, so activeWallet returns their personal wallet
		// afterwards.
		team.members.keySet().forEach(teamByPlayer::remove);
		m_77762_();
		return MutationResult.success(removed);
	}

	@Override
	public CompoundTag m_7176_(CompoundTag root) {
		root.m_128405_("schema", SCHEMA);
		var savedTeams = new ListTag();
		teams.values().stream().sorted(Comparator.comparing(team -> team.id.toString()))
				.forEach(team -> savedTeams.add(saveTeam(team)));
		root.m_128365_("teams", savedTeams);
		return root;
	}

	private static CompoundTag saveTeam(Team team) {
		var saved = new CompoundTag();
		saved.m_128362_("id", team.id);
		saved.m_128359_("name", team.name);
		saved.m_128362_("owner", team.ownerId);
		saved.m_128356_("revision", team.revision);
		var members = new ListTag();
		// Members are also sorted by UUID string, the same order view gives them.
		team.members.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
				.forEach(entry -> {
					var savedMember = new CompoundTag();
					savedMember.m_128362_("player", entry.getKey());
					savedMember.m_128356_("revision", entry.getValue().revision);
					savedMember.m_128379_("team_wallet_active", entry.getValue().teamWalletActive);
					members.add(savedMember);
				});
		saved.m_128365_("members", members);
		return saved;
	}

	/**
	 * Builds a snapshot of the team: members are sorted by UUID string, and ownerId and revision
	 * are copied as values, so later mutations don't change a view already handed out.
	 */
	private static TeamView view(Team team) {
		var members = new ArrayList<MemberView>(team.members.size());
		team.members.forEach((playerId, member) -> members.add(memberView(team, playerId, member)));
		members.sort(Comparator.comparing(member -> member.playerId().toString()));
		return new TeamView(team.id, team.name, team.ownerId, team.revision, members);
	}

	private static MemberView memberView(Team team, UUID playerId, Member member) {
		// Scope is derived from the stored flag: true gives TEAM and false gives PERSONAL. The
		// owner flag is computed from the team rather than stored per member.
		return new MemberView(playerId, team.id,
				member.teamWalletActive ? WalletId.Scope.TEAM : WalletId.Scope.PERSONAL, member.revision,
				team.ownerId.equals(playerId));
	}

	private static Optional<String> canonicalName(String requestedName) {
		if (requestedName == null) return Optional.empty();
		// NFKC turns compatibility forms such as fullwidth letters into their plain forms before
		// trimming, so such variants share one key. The 24 limit counts code points after
		// trimming: a 30-character input with 6 leading spaces passes at 24.
		String value = Normalizer.normalize(requestedName, Normalizer.Form.NFKC).trim();
		if (value.isEmpty() || value.codePointCount(0, value.length()) > MAX_NAME_CODE_POINTS
				|| value.codePoints().anyMatch(Character::isISOControl)) {
			return Optional.empty();
		}
		return Optional.of(value);
	}

	private static String nameKey(String name) {
		// Locale.ROOT keeps the key the same whatever the server's default locale is.
		return name.toLowerCase(Locale.ROOT);
	}

	// Wraps back to 1 instead of overflowing into negative revisions.
	private static long nextRevision(long current) {
		return current == Long.MAX_VALUE ? 1 : current + 1;
	}

	public enum Status {
		SUCCESS,
		INVALID_NAME,
		NAME_TAKEN,
		TEAM_NOT_FOUND,
		PLAYER_ALREADY_IN_TEAM,
		PLAYER_NOT_MEMBER,
		OWNER_MUST_TRANSFER,
		NEW_OWNER_NOT_MEMBER,
		STALE_TEAM_REVISION,
		STALE_MEMBER_REVISION
	}

	public record TeamView(UUID id, String name, UUID ownerId, long revision, List<MemberView> members) {
		public TeamView {
			// List.copyOf makes an unmodifiable copy independent of the passed list and throws on
			// null elements.
			members = List.copyOf(members);
		}
	}

	public record MemberView(UUID playerId, UUID teamId, WalletId.Scope activeScope, long revision, boolean owner) {}

	/**
	 * Failures carry no team view, because create has no team to report until it succeeds.
	 */
	public record CreateResult(Status status, Optional<TeamView> team) {
		static CreateResult success(TeamView team) { return new CreateResult(Status.SUCCESS, Optional.of(team)); }

		static CreateResult failure(Status status) { return new CreateResult(status, Optional.empty()); }

		public boolean successful() { return status == Status.SUCCESS; }
	}

	/**
	 * Failures found after the team is located carry its current view, so callers can refresh
	 * their revision; TEAM_NOT_FOUND and the no-team wallet cases carry none.
	 */
	public record MutationResult(Status status, Optional<TeamView> team) {
		static MutationResult success(TeamView team) { return new MutationResult(Status.SUCCESS, Optional.of(team)); }

		static MutationResult successWithoutTeam() { return new MutationResult(Status.SUCCESS, Optional.empty()); }

		static MutationResult failure(Status status) { return new MutationResult(status, Optional.empty()); }

		static MutationResult failure(Status status, TeamView team) {
			return new MutationResult(status, Optional.of(team));
		}

		public boolean successful() { return status == Status.SUCCESS; }
	}

	/**
	 * Mutable internal state: ownerId and revision change in place. Members keep insertion order,
	 * but view and saveTeam sort them anyway.
	 */
	private static final class Team {
		private final UUID id;
		private final String name;
		private UUID ownerId;
		private long revision;
		private final LinkedHashMap<UUID, Member> members;

		private Team(UUID id, String name, UUID ownerId, long revision, LinkedHashMap<UUID, Member> members) {
			this.id = id;
			this.name = name;
			this.ownerId = ownerId;
			this.revision = revision;
			this.members = members;
		}
	}

	/**
	 * The member revision guards setActiveWallet separately from the team revision, so team-level
	 * changes that leave this member untouched don't stale it.
	 */
	private static final class Member {
		private long revision;
		private boolean teamWalletActive;

		private Member(long revision, boolean teamWalletActive) {
			this.revision = revision;
			this.teamWalletActive = teamWalletActive;
		}
	}
}
