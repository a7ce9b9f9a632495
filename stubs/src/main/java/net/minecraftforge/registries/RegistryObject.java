// Stand-in of net.minecraftforge.registries.RegistryObject for the mod's build and run; not the game's code.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** A registry entry that exists once its registry's RegisterEvent has fired. */
public final class RegistryObject<T> implements java.util.function.Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) { this.value = value; }

    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public ResourceLocation getId() { return id; }

    @Override
    public String toString() { return "RegistryObject[" + id + "]"; }
}
