// Stand-in of net.minecraft.world.item.TooltipFlag for the mod's build and run; not the game's code.
package net.minecraft.world.item;

/**
 * Only NORMAL here; the game also has ADVANCED and a creative flag.
 */
public interface TooltipFlag {
    /** NORMAL */
    Default f_256752_ = new Default(false);

    /** isAdvanced: also show the item id */
    boolean m_7050_();

    record Default(boolean advanced) implements TooltipFlag {
        @Override
        public boolean m_7050_() { return advanced; }
    }
}
