/*
 * Maps item and fluid stacks to ResourceLocation graph keys, and maps item keys back to their
 * registry id. A key is either a registry id, or an id under valnerio:pricing/ ending in a SHA-256
 * hex digest of a canonical text form of a tag, so equal states give equal keys.
 */
package dev.valnerio.pricing.recipe.compat;

import dev.valnerio.service.TradeItemPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class GraphResource {
    private GraphResource() {}

    /**
     * Throws on a stack that m_41619_ reports as empty. The digested tag comes from the
     * canonicalValuationState result, through m_255036_(1) and m_41739_, not from the stack
     * itself. An example key is valnerio:pricing/item/minecraft/stone/ followed by 64 hex digits.
     */
    public static ResourceLocation item(ItemStack stack) {
        if (stack.m_41619_()) {
            throw new IllegalArgumentException("Empty item resource");
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        ItemStack valuation = MagicRecipeAdapters.canonicalValuationState(stack);
        // Undamaged catalog commodities keep their registry id; any other state is keyed by a digest of its NBT.
        if (stack.m_41773_() == 0
                && TradeItemPolicy.isCatalogCommodity(stack)
                && TradeItemPolicy.isCatalogCommodity(valuation)) {
            return id;
        }
        CompoundTag state = valuation.m_255036_(1).m_41739_(new CompoundTag());
        return internal("item/" + id.m_135827_() + "/" + id.m_135815_()
                + "/" + digest(canonical(state)));
    }

    /**
     * Only the fluid and its tag shape the key, never the amount. An untagged fluid a:b becomes
     * valnerio:pricing/fluid/a/b, and a tagged one gets its digest appended.
     */
    public static ResourceLocation fluid(FluidStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Empty fluid resource");
        }
        ResourceLocation id =
                BuiltInRegistries.f_257020_.m_7981_(stack.getFluid());
        String path = "fluid/" + id.m_135827_() + "/" + id.m_135815_();
        if (stack.hasTag()) {
            path += "/" + digest(canonical(stack.getTag()));
        }
        return internal(path);
    }

    public static ResourceLocation internal(String path) {
        return new ResourceLocation("valnerio", "pricing/" + path);
    }

    public static boolean isInternal(ResourceLocation id) {
        return id.m_135827_().equals("valnerio")
                && id.m_135815_().startsWith("pricing/");
    }

    /**
     * Reverses item. For example, valnerio:pricing/item/a/b/c/<digest> splits once into a and
     * b/c/<digest>; dropping everything after the last slash gives a:b/c. Any other id is returned
     * unchanged.
     */
    public static ResourceLocation baseItem(ResourceLocation id) {
        if (id.m_135827_().equals("valnerio")
                && id.m_135815_().startsWith("pricing/item/")) {
            String[] pieces = id.m_135815_()
                    .substring("pricing/item/".length()).split("/", 2);
            int hash = pieces[1].lastIndexOf('/');
            return new ResourceLocation(
                    pieces[0], pieces[1].substring(0, hash));
        }
        return id;
    }

    // Deterministic text form of a tag, with compound keys sorted.
    private static String canonical(Tag tag) {
        // Each key is written with its length first, as in 2:id=, so key boundaries stay
        // unambiguous even when keys contain =, ; or :.
        if (tag instanceof CompoundTag compound) {
            StringBuilder result = new StringBuilder("{");
            compound.m_128431_().stream().sorted().forEach(key ->
                    result.append(key.length()).append(':').append(key)
                            .append('=')
                            .append(canonical(compound.m_128423_(key)))
                            .append(';'));
            return result.append('}').toString();
        }
        if (tag instanceof ListTag list) {
            StringBuilder result = new StringBuilder("[");
            for (Tag entry : list) {
                result.append(canonical(entry)).append(';');
            }
            return result.append(']').toString();
        }
        // Leaves carry m_7060_ as a prefix, so two leaves with equal text but different m_7060_
        // values give different strings.
        return tag.m_7060_() + ":" + tag;
    }

    /**
     * Produces lowercase hex of SHA-256, always 64 characters. Every Java platform must provide
     * SHA-256, so the catch is not expected to run.
     */
    private static String digest(String state) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(state.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JDK SHA-256 unavailable", exception);
        }
    }
}
