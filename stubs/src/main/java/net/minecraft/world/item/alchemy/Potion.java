// Stand-in of net.minecraft.world.item.alchemy.Potion for the mod's build and run; not the game's code.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's Potion, this one carries no effects.
 */
public class Potion {
    private final String name;

    /** A potion named after its registry id. */
    public Potion() {
        this(null);
    }

    public Potion(String name) {
        this.name = name;
    }

    /** byName: the registered potion, or the empty potion for an unknown name. */
    public static Potion m_43489_(String name) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        Potion potion = id == null ? null : BuiltInRegistries.f_256980_.m_7745_(id);
        return potion == null ? Potions.f_43598_ : potion;
    }

    /** getName: prefix followed by the potion's name, a translation key. */
    public String m_43492_(String prefix) {
        return prefix + (name != null ? name : BuiltInRegistries.f_256980_.m_7981_(this).m_135815_());
    }
}
