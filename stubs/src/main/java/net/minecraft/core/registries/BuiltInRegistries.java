// Stand-in of net.minecraft.core.registries.BuiltInRegistries for the mod's build and run; not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The game's registries; their contents are registered by the vanilla lists and by the mods. */
public class BuiltInRegistries {
    /** The registry of registries, keyed by each registry's id. */
    public static final MappedRegistry<Registry<?>> f_257047_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")));

    /**
     * Only these eleven registries exist here, while the game's BuiltInRegistries also holds many
     * others, such as entity types; each is registered into the root registry as its field is
     * initialised.
     */
    public static final DefaultedMappedRegistry<Item> f_257033_ = add(new DefaultedMappedRegistry<>("air", Registries.f_256913_));
    public static final DefaultedMappedRegistry<Block> f_256975_ = add(new DefaultedMappedRegistry<>("air", Registries.f_256747_));
    public static final DefaultedMappedRegistry<Fluid> f_257020_ = add(new DefaultedMappedRegistry<>("empty", Registries.f_256808_));
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = add(new MappedRegistry<>(Registries.f_256922_));
    public static final MappedRegistry<MenuType<?>> f_256818_ = add(new MappedRegistry<>(Registries.f_256798_));
    public static final MappedRegistry<RecipeSerializer<?>> f_256769_ = add(new MappedRegistry<>(Registries.f_256764_));
    public static final MappedRegistry<RecipeType<?>> f_256990_ = add(new MappedRegistry<>(Registries.f_256954_));
    public static final DefaultedMappedRegistry<Potion> f_256980_ = add(new DefaultedMappedRegistry<>("empty", Registries.f_256973_));
    public static final MappedRegistry<CreativeModeTab> f_279662_ = add(new MappedRegistry<>(Registries.f_279569_));
    public static final MappedRegistry<SoundEvent> f_256894_ = add(new MappedRegistry<>(Registries.f_256840_));
    public static final MappedRegistry<ParticleType<?>> f_257034_ = add(new MappedRegistry<>(Registries.f_256890_));

    private static <R extends MappedRegistry<?>> R add(R registry) {
        f_257047_.m_255290_(ResourceKey.m_135785_(f_257047_.m_123023_(), registry.m_123023_().m_135782_()), registry);
        return registry;
    }
}
