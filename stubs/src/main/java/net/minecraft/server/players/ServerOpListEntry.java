// Stand-in of net.minecraft.server.players.ServerOpListEntry for the mod's build and run; not the game's code.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

/** One operator: the player's profile, permission level (1-4) and whether they may join a full server. */
public class ServerOpListEntry {
    private final GameProfile user;
    private final int level;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        this.user = user;
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    /** getUser */
    public GameProfile m_11373_() { return user; }

    /** getLevel */
    public int m_11363_() { return level; }

    /** getBypassesPlayerLimit */
    public boolean m_11364_() { return bypassesPlayerLimit; }
}
