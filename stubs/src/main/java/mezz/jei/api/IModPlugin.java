// Stand-in of mezz.jei.api.IModPlugin for the mod's build and run; not the game's code.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
    }
}
