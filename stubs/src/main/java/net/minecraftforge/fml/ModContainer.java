// Stand-in of net.minecraftforge.fml.ModContainer for the mod's build and run; not the game's code.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.forgespi.language.IModInfo;

/** A loaded mod: id, version, its mod bus (null for the game's own entries) and the configs it registered. */
public class ModContainer {
    private final IModInfo modInfo;
    private final FMLJavaModLoadingContext javaContext;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version, IEventBus modBus) {
        this.modInfo = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
        };
        this.javaContext = modBus == null ? null : new FMLJavaModLoadingContext(modBus);
    }

    public String getModId() { return modInfo.getModId(); }

    public IModInfo getModInfo() { return modInfo; }

    public IEventBus getEventBus() { return javaContext == null ? null : javaContext.getModEventBus(); }

    public FMLJavaModLoadingContext javaContext() {
        if (javaContext == null) throw new IllegalStateException(getModId() + " has no mod bus");
        return javaContext;
    }

    public void addConfig(ModConfig config) { configs.add(config); }

    public List<ModConfig> configs() { return configs; }
}
