// Stand-in of net.minecraft.client.multiplayer.PlayerInfo for the mod's build and run; not the game's code.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** One entry of the tab list. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return profile;
    }
}
