// Stand-in of net.minecraft.util.profiling.InactiveProfiler for the mod's build and run; not the game's code.
package net.minecraft.util.profiling;

/** The profiler that records nothing (the game's when profiling is off). */
public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler f_18554_ = new InactiveProfiler();

    private InactiveProfiler() {}
}
