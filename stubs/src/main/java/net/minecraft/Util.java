// Stand-in of net.minecraft.Util for the mod's build and run; not the game's code.
package net.minecraft;

public class Util {
    /** Milliseconds of a monotonic clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
}
