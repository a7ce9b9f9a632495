// Stand-in of net.minecraftforge.registries.ForgeRegistries for the mod's build and run; not the game's code.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Forge's registries, as views over the game's BuiltInRegistries. */
public class ForgeRegistries {
    /**
     * Forge has many more registries, and its IForgeRegistry can also register entries and look up
     * keys; these five views only read, through getValue and iteration.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(Registries.f_256747_, BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Registries.f_256913_, BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>(Registries.f_256922_, BuiltInRegistries.f_257049_);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(Registries.f_256798_, BuiltInRegistries.f_256818_);
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = new ForgeRegistry<>(Registries.f_256764_, BuiltInRegistries.f_256769_);
}
