// Stand-in of net.minecraftforge.fml.loading.FMLPaths for the mod's build and run; not the game's code.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    /** Set by the boot; the config folder is gameDir/config. */
    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
