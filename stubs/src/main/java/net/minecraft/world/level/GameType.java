// Stand-in of net.minecraft.world.level.GameType for the mod's build and run; not the game's code.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int m_46392_() {
        return ordinal();
    }

    public String m_46405_() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean m_46407_() {
        return this == CREATIVE;
    }

    public boolean m_46408_() {
        return this == SURVIVAL || this == ADVENTURE;
    }

    /** isBlockPlacingRestricted */
    public boolean m_46409_() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public static GameType m_46393_(int id) {
        return id >= 0 && id < values().length ? values()[id] : SURVIVAL;
    }

    public static GameType m_46400_(String name) {
        for (GameType type : values()) {
            if (type.m_46405_().equals(name)) {
                return type;
            }
        }
        return SURVIVAL;
    }
}
