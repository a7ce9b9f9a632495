// Stand-in of net.minecraft.client.gui.narration.NarratableEntry for the mod's build and run; not the game's code.
package net.minecraft.client.gui.narration;

/**
 * Empty here; the game's interface has narration methods.
 */
public interface NarratableEntry {
}
