// Stand-in of net.minecraft.client.gui.narration.NarratedElementType for the mod's build and run; not the game's code.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Lacks the game's POSITION and USAGE types.
     */
    TITLE, HINT;
}
