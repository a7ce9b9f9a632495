/*
 * Judges whether a stack may be traded and at what unit price, returning a SaleAssessment whose
 * state names the first check that failed. The checks run in the order of the states they return:
 * EMPTY_STACK, INVALID_BASE_VALUE, INTRINSIC_STATE, FORGE_CAPABILITY, then the tag checks. A stack
 * without a tag is accepted only when m_41773_ reads 0. A tagged stack goes through
 * SupportedSaleState, and a durability match scales the price by the durability that remains.
 */
package dev.valnerio.service;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.FireworkStarItem;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.SuspiciousStewItem;
import net.minecraft.world.item.TippedArrowItem;
import net.minecraft.world.item.WrittenBookItem;

public final class TradeItemPolicy {
    private static final String FORGE_CAPS_TAG = "ForgeCaps";

    private TradeItemPolicy() {
    }

    /**
     * Passes Long.MAX_VALUE so the price check always passes and only the stack's state decides.
     * The BigInteger scaling keeps even this price from overflowing.
     */
    public static boolean isCatalogCommodity(ItemStack stack) {
        return assessSale(stack, Long.MAX_VALUE).accepted();
    }

    public static SaleAssessment assessSale(ItemStack stack, long baseUnitPrice) {
        if (stack.m_41619_()) {
            return SaleAssessment.rejected(SaleState.EMPTY_STACK);
        }
        if (baseUnitPrice <= 0L) {
            return SaleAssessment.rejected(SaleState.INVALID_BASE_VALUE);
        }
        if (isIntrinsicallyStateful(stack)) {
            return SaleAssessment.rejected(SaleState.INTRINSIC_STATE);
        }
        if (hasSerializedCapabilities(stack)) {
            return SaleAssessment.rejected(SaleState.FORGE_CAPABILITY);
        }
        CompoundTag tag = stack.m_41783_();
        // With no tag, or an empty one, acceptance rests only on m_41773_ being 0; any other value
        // gives INVALID_DAMAGE.
        if (tag == null || tag.m_128456_()) {
            return stack.m_41773_() == 0
                    ? SaleAssessment.accepted(baseUnitPrice)
                    : SaleAssessment.rejected(SaleState.INVALID_DAMAGE);
        }

        SupportedSaleState.Match state =
                SupportedSaleState.classify(stack, tag);
        if (!state.supported()) {
            return SaleAssessment.rejected(SaleState.UNSUPPORTED_TAG);
        }
        if (!state.durabilityBased()) {
            return SaleAssessment.accepted(baseUnitPrice);
        }

        // A durability match needs m_41763_ to hold and m_41776_ to be positive, which also keeps
        // the later division from dividing by zero.
        if (!stack.m_41763_() || stack.m_41776_() <= 0) {
            return SaleAssessment.rejected(SaleState.INVALID_DAMAGE);
        }

        int damage = state.damage();
        int maxDamage = stack.m_41776_();
        // The tag's Damage must lie in 0..m_41776_ and agree with m_41773_.
        if (damage < 0 || damage > maxDamage
                || stack.m_41773_() != damage) {
            return SaleAssessment.rejected(SaleState.INVALID_DAMAGE);
        }
        if (damage == 0) {
            return SaleAssessment.accepted(baseUnitPrice);
        }
        // Scale the price by the remaining durability fraction.
        long remaining = (long) maxDamage - damage;
        // Example: base 100, m_41776_ 250, damage 50 gives 100 × 200 / 250 = 80. The division
        // truncates, so a sliver of durability can round down to 0, and damage equal to m_41776_
        // always gives 0; both are rejected as NO_REMAINING_VALUE.
        long adjusted = BigInteger.valueOf(baseUnitPrice)
                .multiply(BigInteger.valueOf(remaining))
                .divide(BigInteger.valueOf(maxDamage))
                .longValueExact();
        return adjusted > 0L
                ? SaleAssessment.accepted(adjusted)
                : SaleAssessment.rejected(SaleState.NO_REMAINING_VALUE);
    }

    /**
     * Without ForgeCaps there are no capabilities. A ForgeCaps that is not a compound, or a
     * non-empty compound, counts as having them.
     */
    static boolean serializedStateHasCapabilities(CompoundTag serialized) {
        if (!serialized.m_128441_(FORGE_CAPS_TAG)) {
            return false;
        }
        // 10 is the compound tag type id.
        return !serialized.m_128425_(FORGE_CAPS_TAG, 10)
                || !serialized.m_128469_(FORGE_CAPS_TAG).m_128456_();
    }

    /**
     * Any RuntimeException while serializing counts as having capabilities, so the stack is
     * rejected instead of the error propagating.
     */
    private static boolean hasSerializedCapabilities(ItemStack stack) {
        try {
            return serializedStateHasCapabilities(
                    stack.m_41739_(new CompoundTag()));
        } catch (RuntimeException exception) {
            return true;
        }
    }

    /**
     * These item classes are rejected on class alone, whatever their tag holds.
     */
    private static boolean isIntrinsicallyStateful(ItemStack stack) {
        return stack.m_41720_() instanceof PotionItem
                || stack.m_41720_() instanceof TippedArrowItem
                || stack.m_41720_() instanceof EnchantedBookItem
                || stack.m_41720_() instanceof WrittenBookItem
                || stack.m_41720_() instanceof MapItem
                || stack.m_41720_() instanceof FireworkRocketItem
                || stack.m_41720_() instanceof FireworkStarItem
                || stack.m_41720_() instanceof SuspiciousStewItem
                || stack.m_41720_() instanceof InstrumentItem
                || stack.m_41720_() instanceof MobBucketItem;
    }

    public enum SaleState {
        ACCEPTED,
        EMPTY_STACK,
        INVALID_BASE_VALUE,
        INTRINSIC_STATE,
        FORGE_CAPABILITY,
        UNSUPPORTED_TAG,
        INVALID_DAMAGE,
        NO_REMAINING_VALUE
    }

    /**
     * unitPrice is 0 for every rejected assessment.
     */
    public record SaleAssessment(SaleState state, long unitPrice) {
        private static SaleAssessment accepted(long unitPrice) {
            return new SaleAssessment(SaleState.ACCEPTED, unitPrice);
        }

        private static SaleAssessment rejected(SaleState state) {
            return new SaleAssessment(state, 0L);
        }

        public boolean accepted() {
            return state == SaleState.ACCEPTED;
        }
    }
}
