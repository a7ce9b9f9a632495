// Stand-in of net.minecraft.gametest.framework.GameTestHelper for the mod's build and run; not the game's code.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** What a game test gets: the level, its structure's origin, assertions, and delayed steps. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private long tick;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel */
    public ServerLevel m_177100_() { return level; }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos relative) {
        return new BlockPos(origin.m_123341_() + relative.m_123341_(), origin.m_123342_() + relative.m_123342_(),
                origin.m_123343_() + relative.m_123343_());
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** succeed */
    public void m_177412_() { succeeded = true; }

    /** runAfterDelay */
    public void m_177306_(long delay, Runnable task) {
        // The task is stored but never run here, unlike the game, which runs it after the delay.
        delayed.add(new Delayed(tick + delay, task));
    }

    private record Delayed(long at, Runnable task) {}
}
