// Stand-in of mezz.jei.api.recipe.vanilla.IJeiFuelingRecipe for the mod's build and run; not the game's code.
package mezz.jei.api.recipe.vanilla;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** One fuel shown by JEI: the stacks that burn this long. */
public interface IJeiFuelingRecipe {
    List<ItemStack> getInputs();

}
