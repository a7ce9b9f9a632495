// Stand-in of net.minecraftforge.common.ForgeHooks for the mod's build and run; not the game's code.
package net.minecraftforge.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

public class ForgeHooks {
    /**
     * Ticks a stack burns in a furnace: the game's fuel values for the vanilla fuels (by item id), 0 for other items.
     * The recipe type does not change the value for vanilla items.
     */
    public static int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !id.m_135827_().equals("minecraft")) return 0;
        String path = id.m_135815_();
        switch (path) {
            case "lava_bucket": return 20000;
            case "coal_block": return 16000;
            case "dried_kelp_block": return 4001;
            case "blaze_rod": return 2400;
            case "coal": case "charcoal": return 1600;
            case "bamboo_mosaic": case "bamboo_block": case "stripped_bamboo_block": return 300;
            case "bookshelf": case "chiseled_bookshelf": case "lectern": case "note_block": case "jukebox": case "chest":
            case "trapped_chest": case "crafting_table": case "daylight_detector": case "barrel": case "cartography_table":
            case "fletching_table": case "smithing_table": case "loom": case "composter": case "ladder": case "bow":
            case "fishing_rod": case "mangrove_roots": case "crossbow": return 300;
            case "stick": case "bowl": return 100;
            case "bamboo": case "scaffolding": return 50;
            case "dead_bush": case "azalea": case "flowering_azalea": return 100;
            default: break;
        }
        if (path.startsWith("wooden_")) return 200;
        if (path.endsWith("_boat") || path.endsWith("_raft")) return 1200;
        if (path.endsWith("_hanging_sign")) return 800;
        if (path.endsWith("_sign") || path.endsWith("_door")) return 200;
        if (path.endsWith("_slab") && isWood(path)) return 150;
        if (path.endsWith("_button") && isWood(path)) return 100;
        if (path.endsWith("_sapling") || path.endsWith("_propagule") || path.endsWith("_wool")) return 100;
        if (path.endsWith("_carpet")) return 67;
        if (path.endsWith("_banner")) return 300;
        if (isWood(path) && (path.endsWith("_planks") || path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem")
                || path.endsWith("_hyphae") || path.endsWith("_stairs") || path.endsWith("_fence") || path.endsWith("_fence_gate")
                || path.endsWith("_trapdoor") || path.endsWith("_pressure_plate"))) {
            return path.startsWith("crimson") || path.startsWith("warped") || path.startsWith("stripped_crimson") || path.startsWith("stripped_warped") ? 0 : 300;
        }
        return 0;
    }

    private static boolean isWood(String path) {
        for (String wood : new String[] { "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped" }) {
            if (path.startsWith(wood + "_") || path.startsWith("stripped_" + wood + "_")) return true;
        }
        return false;
    }
}
