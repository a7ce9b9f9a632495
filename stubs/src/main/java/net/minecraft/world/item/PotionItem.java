// Stand-in of net.minecraft.world.item.PotionItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

import net.minecraft.world.item.alchemy.PotionUtils;

/**
 * Unlike the game's, there is no water default stack and no drinking override.
 */
public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }

    /** getDescriptionId(stack): named after the potion it holds, e.g. item.minecraft.potion.effect.water. */
    @Override
    public String m_5671_(ItemStack stack) {
        return PotionUtils.m_43579_(stack).m_43492_(m_5524_() + ".effect.");
    }
}
