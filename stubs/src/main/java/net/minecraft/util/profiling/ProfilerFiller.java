// Stand-in of net.minecraft.util.profiling.ProfilerFiller for the mod's build and run; not the game's code.
package net.minecraft.util.profiling;

/** The game's profiler; the stand-in records nothing, so it has no sections. */
public interface ProfilerFiller {
}
