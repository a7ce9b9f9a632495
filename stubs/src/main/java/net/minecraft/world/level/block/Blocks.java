// Stand-in of net.minecraft.world.level.block.Blocks for the mod's build and run; not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod and its data name; their block items are in Items. */
public class Blocks {
    public static final Block f_50016_ = register("air",
            new Block(BlockBehaviour.Properties.m_284310_().m_280170_().m_60910_().m_60996_()));
    public static final Block f_50069_ = register("stone",
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50652_ = register("cobblestone",
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60999_().m_60913_(2.0F, 6.0F)));
    public static final Block f_49999_ = register("oak_log",
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.0F)));
    public static final Block f_50075_ = register("iron_block",
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60999_().m_60913_(5.0F, 6.0F)
                    .m_60918_(SoundType.f_56743_)));
    public static final Block f_50090_ = register("diamond_block",
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60999_().m_60913_(5.0F, 6.0F)
                    .m_60918_(SoundType.f_56743_)));
    public static final Block f_50332_ = register("hopper",
            new HopperBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60999_()
                    .m_60913_(3.0F, 4.8F).m_60918_(SoundType.f_56743_).m_60955_()));
    public static final Block f_50752_ = register("bedrock",
            new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(-1.0F, 3600000.0F)
                    .m_278166_(PushReaction.BLOCK)));

    static {
        // The fluids and block entity types of these blocks are registered with them.
        Fluids.f_76191_.m_76145_();
        // The game's Blocks fills the block-state id table here; this stub only forces these
        // classes to load so their entries get registered.
        BlockEntityType.f_58933_.toString();
    }

    private static Block register(String id, Block block) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, id, block);
    }
}
