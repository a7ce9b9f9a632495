// Stand-in of net.minecraftforge.event.level.SleepFinishedTimeEvent for the mod's build and run; not the game's code.
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;

/** Fired when everyone slept through the night; listeners may move the new day time (never before minTime). */
public class SleepFinishedTimeEvent extends LevelEvent {
    private long newTime;

    /**
     * minTime is ignored here, unlike Forge.
     */
    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        super(level);
        this.newTime = newTime;
    }

    public long getNewTime() { return newTime; }

}
