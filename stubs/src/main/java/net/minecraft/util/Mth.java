// Stand-in of net.minecraft.util.Mth for the mod's build and run; not the game's code.
package net.minecraft.util;

public class Mth {
    public static int m_14107_(double value) { return (int) Math.floor(value); }
    public static int m_14143_(float value) { return (int) Math.floor(value); }
    public static int m_14167_(float value) { return (int) Math.ceil(value); }

    public static int m_14045_(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static float m_14036_(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double m_14008_(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
}
