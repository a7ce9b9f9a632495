// Stand-in of net.minecraft.world.level.block.BaseEntityBlock for the mod's build and run; not the game's code.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) {
        super(properties);
    }
}
