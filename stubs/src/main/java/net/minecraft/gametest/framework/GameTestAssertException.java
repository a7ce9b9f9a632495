// Stand-in of net.minecraft.gametest.framework.GameTestAssertException for the mod's build and run; not the game's code.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
