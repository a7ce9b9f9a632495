// Stand-in of net.minecraftforge.fml.config.ModConfig for the mod's build and run; not the game's code.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec<?> spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    /** Loads the values from configDir/fileName. */
    public void load(Path configDir) { spec.acceptConfig(configDir.resolve(fileName)); }
}
