// Stand-in of mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper for the mod's build and run; not the game's code.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage);
}
