// Stand-in of net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent for the mod's build and run; not the game's code.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
