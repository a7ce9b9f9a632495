// Stand-in of net.minecraft.world.item.alchemy.Potions for the mod's build and run; not the game's code.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Potions {
    /** EMPTY */
    public static final Potion f_43598_ = register("empty", new Potion());
    /** WATER */
    public static final Potion f_43599_ = register("water", new Potion());

    private static Potion register(String id, Potion potion) {
        return Registry.m_122961_(BuiltInRegistries.f_256980_, new ResourceLocation("minecraft", id), potion);
    }
}
