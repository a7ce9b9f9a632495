// Stand-in of net.minecraft.world.item.alchemy.PotionUtils for the mod's build and run; not the game's code.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    /** getPotion(stack) */
    public static Potion m_43579_(ItemStack stack) {
        return m_43577_(stack.m_41783_());
    }

    /** getPotion(tag): the potion named under "Potion" */
    public static Potion m_43577_(CompoundTag tag) {
        return tag == null ? Potions.f_43598_ : Potion.m_43489_(tag.m_128461_("Potion"));
    }

    /** setPotion: the empty potion removes the entry. */
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        if (potion == Potions.f_43598_) {
            stack.m_41749_("Potion");
        } else {
            stack.m_41784_().m_128359_("Potion", BuiltInRegistries.f_256980_.m_7981_(potion).toString());
        }
        return stack;
    }
}
