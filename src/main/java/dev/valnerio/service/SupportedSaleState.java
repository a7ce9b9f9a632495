/*
 * Decides which exact NBT shapes on a stack count as sellable, and whether the price of that shape
 * depends on durability. classify accepts a tag holding only an int Damage, a pot block entity of
 * four brick sherds, an empty Bees block entity with honey_level "0", or an uncharged crossbow tag
 * with no projectiles. Every other tag is UNSUPPORTED. Each check demands an exact key set, so any
 * extra key rejects the stack, even one holding a default value.
 */
package dev.valnerio.service;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// NBT type ids: 0 end, 1 byte, 3 int, 8 string, 9 list, 10 compound.
final class SupportedSaleState {
    private static final String DAMAGE_TAG = "Damage";
    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";
    private static final String BLOCK_STATE_TAG = "BlockStateTag";

    private static final Match UNSUPPORTED =
            new Match(false, false, 0);
    private static final Match STATELESS =
            new Match(true, false, 0);

    private SupportedSaleState() {
    }

    /**
     * damage is meaningful only when durabilityBased is true; the shared constants carry 0.
     */
    record Match(
            boolean supported, boolean durabilityBased, int damage) {
    }

    /**
     * Expects a non-null tag; TradeItemPolicy calls this only for a non-empty one.
     */
    static Match classify(ItemStack stack, CompoundTag tag) {
        // Only a tag whose sole key is Damage, checked against type id 3 (int), counts as plain
        // durability. A Damage of any other type falls through to the shape checks and ends
        // UNSUPPORTED.
        if (tag.m_128431_().equals(Set.of(DAMAGE_TAG))
                && tag.m_128425_(DAMAGE_TAG, 3)) {
            return durability(tag.m_128451_(DAMAGE_TAG));
        }
        if (isUndecoratedFourBrickPot(stack, tag)
                || isEmptyZeroHoneyBeeHome(stack, tag)) {
            return STATELESS;
        }
        // Damage is read only after isUnchargedEmptyCrossbow has confirmed it is an int.
        if (isUnchargedEmptyCrossbow(stack, tag)) {
            return durability(tag.m_128451_(DAMAGE_TAG));
        }
        return UNSUPPORTED;
    }

    private static Match durability(int damage) {
        return new Match(true, true, damage);
    }

    /**
     * The block entity may have an id or not; when present, it must be the string
     * "minecraft:decorated_pot". The sherds list must hold strings (type 8) and exactly four
     * entries, each "minecraft:brick".
     */
    private static boolean isUndecoratedFourBrickPot(
            ItemStack stack, CompoundTag tag) {
        if (!stack.m_150930_(Items.f_271478_)
                || !tag.m_128431_().equals(Set.of(BLOCK_ENTITY_TAG))
                || !tag.m_128425_(BLOCK_ENTITY_TAG, 10)) {
            return false;
        }
        CompoundTag blockEntity = tag.m_128469_(BLOCK_ENTITY_TAG);
        Set<String> keys = blockEntity.m_128431_();
        boolean canonicalKeys = keys.equals(Set.of("sherds"))
                || keys.equals(Set.of("id", "sherds"));
        if (!canonicalKeys || !blockEntity.m_128425_("sherds", 9)) {
            return false;
        }
        if (keys.contains("id")
                && (!blockEntity.m_128425_("id", 8)
                || !"minecraft:decorated_pot".equals(
                        blockEntity.m_128461_("id")))) {
            return false;
        }
        Tag sherdState = blockEntity.m_128423_("sherds");
        if (!(sherdState instanceof ListTag sherds)
                || sherds.m_7264_() != 8
                || sherds.size() != 4) {
            return false;
        }
        for (int index = 0; index < sherds.size(); index++) {
            if (!"minecraft:brick".equals(sherds.m_128778_(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts stacks matching either Items.f_42785_ or Items.f_42786_, with exactly a block entity
     * tag and a block state tag, both compounds.
     */
    private static boolean isEmptyZeroHoneyBeeHome(
            ItemStack stack, CompoundTag tag) {
        if ((!stack.m_150930_(Items.f_42785_) && !stack.m_150930_(Items.f_42786_))
                || !tag.m_128431_().equals(Set.of(BLOCK_ENTITY_TAG,
                        BLOCK_STATE_TAG))
                || !tag.m_128425_(BLOCK_ENTITY_TAG, 10)
                || !tag.m_128425_(BLOCK_STATE_TAG, 10)) {
            return false;
        }
        CompoundTag blockEntity = tag.m_128469_(BLOCK_ENTITY_TAG);
        Tag beeState = blockEntity.m_128423_("Bees");
        // Bees must be the only key and must be an empty list whose element type id is 0.
        if (!blockEntity.m_128431_().equals(Set.of("Bees"))
                || !(beeState instanceof ListTag bees)
                || !bees.isEmpty() || bees.m_7264_() != 0) {
            return false;
        }
        CompoundTag blockState = tag.m_128469_(BLOCK_STATE_TAG);
        // honey_level must be the string "0" (type 8), not a number.
        return blockState.m_128431_().equals(Set.of("honey_level"))
                && blockState.m_128425_("honey_level", 8)
                && "0".equals(blockState.m_128461_("honey_level"));
    }

    /**
     * Charged must be a byte (type 1) reading false. ChargedProjectiles must be an empty list with
     * element type 0. Damage must be an int, and classify prices it by durability.
     */
    private static boolean isUnchargedEmptyCrossbow(
            ItemStack stack, CompoundTag tag) {
        Tag projectileState = tag.m_128423_("ChargedProjectiles");
        return stack.m_150930_(Items.f_42717_)
                && tag.m_128431_().equals(
                        Set.of(DAMAGE_TAG, "Charged", "ChargedProjectiles"))
                && tag.m_128425_(DAMAGE_TAG, 3)
                && tag.m_128425_("Charged", 1)
                && !tag.m_128471_("Charged")
                && projectileState instanceof ListTag projectiles
                && projectiles.isEmpty()
                && projectiles.m_7264_() == 0;
    }
}
