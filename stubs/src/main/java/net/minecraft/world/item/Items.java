// Stand-in of net.minecraft.world.item.Items for the mod's build and run; not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla items the mod and its data name, registered under their real ids. Block items use the block
 * registered under the same id; without one they are plain items still named as blocks.
 */
public class Items {
    /** The blocks are registered first, so that block items find theirs. */
    private static final Block BLOCKS_READY = Blocks.f_50016_;
    /** The potions are registered with the items that carry them. */
    private static final net.minecraft.world.item.alchemy.Potion POTIONS_READY = net.minecraft.world.item.alchemy.Potions.f_43598_;

    public static final Item f_41852_ = block("air", new Item.Properties());
    public static final Item f_41829_ = block("bedrock", new Item.Properties());
    public static final Item f_41905_ = block("stone", new Item.Properties());
    public static final Item f_42594_ = block("cobblestone", new Item.Properties());
    public static final Item f_41837_ = block("oak_log", new Item.Properties());
    static { block("oak_planks", new Item.Properties()); }
    public static final Item f_41913_ = block("iron_block", new Item.Properties());
    public static final Item f_41959_ = block("diamond_block", new Item.Properties());
    static { block("emerald_block", new Item.Properties()); }
    static { block("quartz_block", new Item.Properties()); }
    static { block("end_stone", new Item.Properties()); }
    static { block("dropper", new Item.Properties()); }
    static { block("hopper", new Item.Properties()); }
    public static final Item f_41982_ = block("wet_sponge", new Item.Properties());
    public static final Item f_42502_ = block("cake", new Item.Properties().m_41487_(1));
    public static final Item f_42785_ = block("bee_nest", new Item.Properties());
    public static final Item f_42786_ = block("beehive", new Item.Properties());
    public static final Item f_271478_ = block("decorated_pot", new Item.Properties().m_41487_(1));
    public static final Item f_42413_ = item("coal", new Item(new Item.Properties()));
    public static final Item f_42415_ = item("diamond", new Item(new Item.Properties()));
    public static final Item f_42616_ = item("emerald", new Item(new Item.Properties()));
    public static final Item f_151050_ = item("raw_iron", new Item(new Item.Properties()));
    public static final Item f_42416_ = item("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = item("gold_ingot", new Item(new Item.Properties()));
    static { item("copper_ingot", new Item(new Item.Properties())); }
    static { item("iron_nugget", new Item(new Item.Properties())); }
    static { item("gold_nugget", new Item(new Item.Properties())); }
    public static final Item f_42451_ = item("redstone", new Item(new Item.Properties()));
    static { item("lapis_lazuli", new Item(new Item.Properties())); }
    static { item("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON))); }
    static { item("ender_pearl", new Item(new Item.Properties().m_41487_(16))); }
    static { item("bone", new Item(new Item.Properties())); }
    static { item("clay_ball", new Item(new Item.Properties())); }
    static { item("brick", new Item(new Item.Properties())); }
    static { item("clock", new Item(new Item.Properties())); }
    public static final Item f_42398_ = item("stick", new Item(new Item.Properties()));
    public static final Item f_42405_ = item("wheat", new Item(new Item.Properties()));
    public static final Item f_42501_ = item("sugar", new Item(new Item.Properties()));
    /**
     * This is a plain item, so using it throws nothing; the game's egg is an egg item that throws
     * one.
     */
    public static final Item f_42521_ = item("egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42516_ = item("paper", new Item(new Item.Properties()));
    public static final Item f_42590_ = item("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42446_ = item("bucket", new BucketItem(() -> Fluids.f_76191_, new Item.Properties().m_41487_(16)));
    public static final Item f_42447_ = item("water_bucket", new BucketItem(() -> Fluids.f_76193_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    public static final Item f_42448_ = item("lava_bucket", new BucketItem(() -> Fluids.f_76195_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    /**
     * This is a plain item, so it cannot be drunk; in the game, drinking milk clears effects.
     */
    public static final Item f_42455_ = item("milk_bucket", new Item(new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    static { item("stone_pickaxe", new Item(new Item.Properties().m_41503_(131))); }
    /**
     * These tools are plain items that carry only a durability. The game's pickaxes and axes are
     * tiered digger items whose tier sets mining speed and the blocks they drop correctly, and
     * none of that exists here. The durability values match the game's tiers.
     */
    public static final Item f_42385_ = item("iron_pickaxe", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42390_ = item("diamond_pickaxe", new Item(new Item.Properties().m_41503_(1561)));
    public static final Item f_42391_ = item("diamond_axe", new Item(new Item.Properties().m_41503_(1561)));
    public static final Item f_42395_ = item("netherite_pickaxe", new Item(new Item.Properties().m_41503_(2031)));
    static { item("iron_sword", new Item(new Item.Properties().m_41503_(250))); }
    /**
     * This is a plain item, so it shears nothing and mines as fast as a bare hand; the game's
     * shears are a shears item.
     */
    public static final Item f_42574_ = item("shears", new Item(new Item.Properties().m_41503_(238)));
    /**
     * This is a plain item that cannot be loaded or fired, unlike the game's crossbow item.
     */
    public static final Item f_42717_ = item("crossbow", new Item(new Item.Properties().m_41503_(465)));
    public static final Item f_42589_ = item("potion", new PotionItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42690_ = item("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    static {
        item("white_dye", new DyeItem(DyeColor.WHITE, new Item.Properties()));
        item("orange_dye", new DyeItem(DyeColor.ORANGE, new Item.Properties()));
        item("magenta_dye", new DyeItem(DyeColor.MAGENTA, new Item.Properties()));
        item("light_blue_dye", new DyeItem(DyeColor.LIGHT_BLUE, new Item.Properties()));
        item("yellow_dye", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
        item("lime_dye", new DyeItem(DyeColor.LIME, new Item.Properties()));
        item("pink_dye", new DyeItem(DyeColor.PINK, new Item.Properties()));
        item("gray_dye", new DyeItem(DyeColor.GRAY, new Item.Properties()));
        item("light_gray_dye", new DyeItem(DyeColor.LIGHT_GRAY, new Item.Properties()));
        item("cyan_dye", new DyeItem(DyeColor.CYAN, new Item.Properties()));
        item("purple_dye", new DyeItem(DyeColor.PURPLE, new Item.Properties()));
        item("blue_dye", new DyeItem(DyeColor.BLUE, new Item.Properties()));
        item("brown_dye", new DyeItem(DyeColor.BROWN, new Item.Properties()));
        item("green_dye", new DyeItem(DyeColor.GREEN, new Item.Properties()));
        item("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
        item("black_dye", new DyeItem(DyeColor.BLACK, new Item.Properties()));
    }

    private static <T extends Item> T item(String id, T item) {
        return Registry.m_122961_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item);
    }

    private static Item block(String id, Item.Properties properties) {
        ResourceLocation key = new ResourceLocation("minecraft", id);
        Block block = BuiltInRegistries.f_256975_.m_6612_(key).orElse(null);
        if (block != null) return item(id, new BlockItem(block, properties));
        String descriptionId = "block.minecraft." + id;
        return item(id, new Item(properties) {
            @Override
            public String m_5524_() { return descriptionId; }
        });
    }
}
