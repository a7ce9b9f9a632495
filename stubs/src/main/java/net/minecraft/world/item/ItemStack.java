// Stand-in of net.minecraft.world.item.ItemStack for the mod's build and run; not the game's code.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (this.item != null && this.item.m_41465_()) m_41721_(m_41773_());
    }

    /** of: reads a stack saved by save(CompoundTag); an unknown id gives the empty stack. */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) {
            stack.tag = saved.m_128469_("tag").m_6426_();
            if (item.m_41465_()) stack.m_41721_(stack.m_41773_());
        }
        return stack;
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** Forge: the stack written as NBT. */
    public CompoundTag serializeNBT() {
        return m_41739_(new CompoundTag());
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: air when empty */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** getCount: 0 when empty */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(TagKey) */
    public boolean m_204117_(TagKey<Item> tagKey) {
        return m_41720_().m_204114_().m_203656_(tagKey);
    }

    /** isItemEnabled: the stand-in has no feature flags (the level's set is taken as is), so every item is enabled. */
    public boolean m_246617_(Object enabledFeatures) {
        return true;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().getMaxStackSize(this);
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().getMaxDamage(this);
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        if (m_41619_() || m_41776_() <= 0) return false;
        return tag == null || !tag.m_128471_("Unbreakable");
    }

    /** isDamaged */
    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** hasTag: a non-empty tag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag: null when none */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
        if (m_41720_().m_41465_()) m_41721_(m_41773_());
    }

    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (tag == null || !tag.m_128425_(key, 10)) {
            CompoundTag element = new CompoundTag();
            m_41784_().m_128365_(key, element);
            return element;
        }
        return tag.m_128469_(key);
    }

    /** getTagElement */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** removeTagKey */
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    /** getEnchantmentTags */
    public ListTag m_41785_() {
        return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    /** isEnchanted */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /** getHoverName: the custom display name, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            Component custom = readName(display.m_128461_("Name"));
            if (custom != null) return custom;
            display.m_128473_("Name");
        }
        return m_41720_().m_7626_(this);
    }

    /** setHoverName; null removes the custom name. */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name == null) {
            display.m_128473_("Name");
        } else {
            // Only the flattened text is stored, as {"text": ...}, so colours, style and
            // translation keys are lost; the game writes the component's full JSON.
            JsonObject json = new JsonObject();
            json.addProperty("text", name.getString());
            display.m_128359_("Name", json.toString());
        }
        return this;
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    /**
     * Only a bare JSON string, or an object's "translate" key (taken without arguments) or "text"
     * key, is read here, and style, "extra" and "with" are dropped; the game parses the whole
     * chat-component JSON. Input that fails to parse gives null.
     */
    private static Component readName(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonPrimitive()) return Component.m_237113_(element.getAsString());
            if (!element.isJsonObject()) return null;
            JsonObject object = element.getAsJsonObject();
            if (object.has("translate")) return Component.m_237115_(object.get("translate").getAsString());
            if (object.has("text")) return Component.m_237113_(object.get("text").getAsString());
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** getRarity */
    public Rarity m_41791_() {
        return m_41720_().m_41460_(this);
    }

    /** getTooltipImage: no stand-in item draws an image in its tooltip. */
    public Optional<TooltipComponent> m_150921_() {
        return Optional.empty();
    }

    /** getTooltipLines: the name, the item's own lines and, when advanced, the item id. */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.m_237119_().m_7220_(m_41786_()).m_130940_(m_41791_().f_43022_);
        if (m_41788_()) name.m_130940_(ChatFormatting.ITALIC);
        lines.add(name);
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        // In advanced mode only the registry id is added. The game's tooltip also lists
        // enchantments, attribute modifiers, durability and the count of tag entries, and this
        // stub never shows any of them.
        if (flag.m_7050_()) {
            lines.add(Component.m_237113_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(m_41720_())))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** split: takes up to amount off this stack into a new one */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** getDestroySpeed */
    public float m_41691_(BlockState state) {
        return m_41720_().m_8102_(this, state);
    }

    /** isCorrectToolForDrops */
    public boolean m_41735_(BlockState state) {
        return m_41720_().isCorrectToolForDrops(this, state);
    }

    /** onCraftedBy */
    public void m_41678_(Level level, Player player, int amount) {
        // The amount is ignored here. The game first adds it to the player's crafted-item
        // statistic and then calls the item.
        m_41720_().m_7836_(this, level, player);
    }

    /** useOn */
    public InteractionResult m_41661_(UseOnContext context) {
        // This calls the item directly. Under Forge, the game goes through its placement hook,
        // checks adventure-mode placement rules and counts the use in the player's statistics, and
        // none of that happens here.
        return m_41720_().m_6225_(context);
    }

    /** use */
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** inventoryTick */
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (!m_41619_()) m_41720_().m_6883_(this, level, entity, slot, selected);
    }

    /** isSameItem */
    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return Objects.equals(a.tag, b.tag);
    }

    /** matches: same item, count and tag */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    // Forge additions (IForgeItemStack).
    public boolean hasCraftingRemainingItem() {
        return m_41720_().hasCraftingRemainingItem(this);
    }

    public ItemStack getCraftingRemainingItem() {
        return m_41720_().getCraftingRemainingItem(this);
    }

    /** Stand-in stacks carry no capabilities. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.empty();
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
