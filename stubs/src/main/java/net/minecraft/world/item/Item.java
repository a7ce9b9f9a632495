// Stand-in of net.minecraft.world.item.Item for the mod's build and run; not the game's code.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements net.minecraft.world.level.ItemLike {
    /** Block to its item; filled by each BlockItem. */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Item craftingRemainingItem;
    private final Rarity rarity;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.rarity = properties.rarity;
    }

    /** byBlock: the item of a block, air when it has none. */
    public static Item m_41439_(Block block) {
        return f_41373_.getOrDefault(block, Items.f_41852_);
    }

    /** asItem */
    public Item m_5456_() { return this; }

    /** builtInRegistryHolder: this item's holder in the item registry (tags are read through it). */
    public net.minecraft.core.Holder<Item> m_204114_() {
        return BuiltInRegistries.f_257033_.m_263177_(this);
    }

    /** getMaxStackSize */
    public int m_41459_() { return maxStackSize; }

    /** getMaxDamage */
    public int m_41462_() { return maxDamage; }

    /** canBeDepleted: has durability */
    public boolean m_41465_() { return maxDamage > 0; }

    /** getRarity: enchanted stacks rank one higher */
    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) return rarity;
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    /** getDescriptionId: "item.<namespace>.<path>" of the registry id. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
            descriptionId = key == null ? "item.unregistered" : descriptionId("item", key);
        }
        return descriptionId;
    }

    static String descriptionId(String kind, ResourceLocation key) {
        return kind + "." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    /** getDescriptionId(stack) */
    public String m_5671_(ItemStack stack) { return m_5524_(); }

    /** getDescription: the item's translated name. */
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    /** getName(stack) */
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    /** getDefaultInstance */
    public ItemStack m_7968_() { return new ItemStack(this); }

    /** useOn: a block clicked with this item */
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    /** use: this item used in the air */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** inventoryTick */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    /** appendHoverText */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** onCraftedBy */
    public void m_7836_(ItemStack stack, Level level, Player player) {
    }

    /** getDestroySpeed: a vanilla digging tool's tier speed on its own blocks, else 1 (rules in standin.ToolRules) */
    public float m_8102_(ItemStack stack, BlockState state) { return standin.ToolRules.speed(stack, state); }

    // Forge additions (IForgeItem).
    public int getMaxStackSize(ItemStack stack) { return m_41459_(); }

    public int getMaxDamage(ItemStack stack) { return m_41462_(); }

    public boolean hasCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem != null; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return standin.ToolRules.isCorrectTool(stack, state); }

    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem != null ? new ItemStack(craftingRemainingItem) : ItemStack.f_41583_;
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? super.toString() : key.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;

        /** stacksTo */
        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = size;
            return this;
        }

        /** durability: also makes the item unstackable. */
        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        /** craftRemainder: what stays in the grid after crafting */
        public Properties m_41495_(Item remainder) {
            this.craftingRemainingItem = remainder;
            return this;
        }

        /** rarity */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
