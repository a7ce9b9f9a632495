// Stand-in of mezz.jei.api.recipe.transfer.IRecipeTransferError for the mod's build and run; not the game's code.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    /**
     * Only USER_FACING here; JEI's enum also has INTERNAL and COSMETIC.
     */
    enum Type { USER_FACING }

}
