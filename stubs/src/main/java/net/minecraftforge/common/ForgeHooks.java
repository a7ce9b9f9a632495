// Stand-in of net.minecraftforge.common.ForgeHooks for the mod's build and run; not the game's code.
package net.minecraftforge.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

public class ForgeHooks {
    /**
     * Ticks a stack burns in a furnace: the game's fuel values for the vanilla fuels the stand-in registers (by item
     * id), 0 for other items. The recipe type does not change the value for vanilla items.
     */
    public static int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !id.m_135827_().equals("minecraft")) return 0;
        return switch (id.m_135815_()) {
            case "lava_bucket" -> 20000;
            case "coal" -> 1600;
            case "oak_log", "oak_planks", "crossbow" -> 300;
            case "stick" -> 100;
            default -> 0;
        };
    }
}
