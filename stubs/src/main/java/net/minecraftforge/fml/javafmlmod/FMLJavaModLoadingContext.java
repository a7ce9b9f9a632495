// Stand-in of net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext for the mod's build and run; not the game's code.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** The context of the mod being loaded (the one whose bus the boot set up). */
    public static FMLJavaModLoadingContext get() {
        return ModLoadingContext.get().activeContainer().javaContext();
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
