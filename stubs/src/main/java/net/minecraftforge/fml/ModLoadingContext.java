// Stand-in of net.minecraftforge.fml.ModLoadingContext for the mod's build and run; not the game's code.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** The mod being constructed: configs registered now belong to it. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer activeContainer() {
        if (active == null) throw new IllegalStateException("No mod is being loaded");
        return active;
    }

    public void setActiveContainer(ModContainer container) { active = container; }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        ModContainer container = activeContainer();
        container.addConfig(new ModConfig(type, spec, container.getModId() + "-" + type.extension() + ".toml"));
    }
}
