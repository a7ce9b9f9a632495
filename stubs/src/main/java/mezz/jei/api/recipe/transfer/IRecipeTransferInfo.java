// Stand-in of mezz.jei.api.recipe.transfer.IRecipeTransferInfo for the mod's build and run; not the game's code.
package mezz.jei.api.recipe.transfer;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

/** Describes how JEI moves a recipe's ingredients from inventory slots into recipe slots of a menu. */
public interface IRecipeTransferInfo<C extends AbstractContainerMenu, R> {
    Class<? extends C> getContainerClass();

    Optional<MenuType<C>> getMenuType();

    RecipeType<R> getRecipeType();

    boolean canHandle(C container, R recipe);

    default IRecipeTransferError getHandlingError(C container, R recipe) {
        return null;
    }

    List<Slot> getRecipeSlots(C container, R recipe);

    List<Slot> getInventorySlots(C container, R recipe);
}
