// Stand-in of net.minecraftforge.fml.config.IConfigSpec for the mod's build and run; not the game's code.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Reads the values from the file (writing it with defaults when missing or corrected); later saves go there. */
    void acceptConfig(Path file);
}
