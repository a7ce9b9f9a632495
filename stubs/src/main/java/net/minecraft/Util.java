// Stand-in of net.minecraft.Util for the mod's build and run; not the game's code.
package net.minecraft;

public class Util {
    private static long ticksRun;

    /** Milliseconds of a monotonic clock; each game tick the stand-in runs (at once) adds the game's 50 ms. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L + ticksRun * 50L; }

    /** The stand-in ran one game tick. */
    public static void tickRun() { ticksRun++; }
}
