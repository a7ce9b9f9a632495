// Stand-in of net.minecraft.client.KeyMapping for the mod's build and run; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named key binding bound to one key. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = InputConstants.m_84827_(keyCode, 0);
    }

    /** Forge: the binding's key is the given key (no conflict contexts or modifiers in the stand-in). */
    public boolean isActiveAndMatches(InputConstants.Key key) {
        return this.key.equals(key);
    }
}
