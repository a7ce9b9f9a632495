// Stand-in of net.minecraft.world.item.crafting.Ingredient for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** What one recipe slot accepts: listed items and item tags, matched by item alone. */
public final class Ingredient implements java.util.function.Predicate<ItemStack> {
    /** EMPTY: matches only an empty slot */
    public static final Ingredient f_43901_ = new Ingredient(new Value[0]);

    private final Value[] values;

    private Ingredient(Value[] values) {
        this.values = values;
    }

    /** fromValues */
    public static Ingredient m_43938_(Stream<? extends Value> values) {
        Value[] array = values.toArray(Value[]::new);
        return array.length == 0 ? f_43901_ : new Ingredient(array);
    }

    /** of(ItemStack...) */
    public static Ingredient m_43927_(ItemStack... stacks) {
        return m_43921_(Arrays.stream(stacks));
    }

    /** of(Stream of stacks); empty stacks are left out */
    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        return m_43938_(stacks.filter(stack -> !stack.m_41619_()).map(ItemValue::new));
    }

    /** of(TagKey): every item in the tag, read when asked so a data reload is seen */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return m_43938_(Stream.of(new TagValue(tag)));
    }

    /** getItems: the stacks this ingredient lists */
    public ItemStack[] m_43908_() {
        // This is worked out again on every call; the game caches the array after the first call.
        return Arrays.stream(values).flatMap(value -> value.m_6223_().stream()).distinct().toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (m_43947_()) return stack.m_41619_();
        for (ItemStack listed : m_43908_()) {
            if (listed.m_150930_(stack.m_41720_())) return true;
        }
        return false;
    }

    /** isEmpty */
    public boolean m_43947_() {
        return values.length == 0;
    }

    /** Forge: whether this is a plain item/tag ingredient rather than a custom kind. */
    public boolean isVanilla() {
        // This is always true here; in Forge, an ingredient of a custom kind answers false.
        return true;
    }

    /** fromJson: {"item": id}, {"tag": id}, or an array of those */
    public static Ingredient m_43917_(JsonElement json) {
        if (json == null || json.isJsonNull()) throw new JsonSyntaxException("Item cannot be null");
        if (json.isJsonObject()) return m_43938_(Stream.of(valueFromJson(json.getAsJsonObject())));
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
            List<Value> values = new ArrayList<>();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) throw new JsonSyntaxException("Expected item to be object");
                values.add(valueFromJson(element.getAsJsonObject()));
            }
            return m_43938_(values.stream());
        }
        throw new JsonSyntaxException("Expected item to be object or array of objects");
    }

    private static Value valueFromJson(JsonObject json) {
        if (json.has("item") && json.has("tag")) throw new JsonSyntaxException("An ingredient entry is either a tag or an item, not both");
        if (json.has("item")) return new ItemValue(new ItemStack(itemFromJson(json.get("item").getAsString())));
        if (json.has("tag")) {
            ResourceLocation id = new ResourceLocation(json.get("tag").getAsString());
            return new TagValue(TagKey.m_203882_(Registries.f_256913_, id));
        }
        throw new JsonSyntaxException("An ingredient entry needs either a tag or an item");
    }

    /** The registered item with this id; air and unknown ids are refused. */
    static Item itemFromJson(String id) {
        ResourceLocation key = new ResourceLocation(id);
        Item item = BuiltInRegistries.f_257033_.m_6612_(key).orElse(null);
        if (item == null || item == Items.f_41852_) throw new JsonSyntaxException("Unknown item '" + id + "'");
        return item;
    }

    public interface Value {
        /** getItems */
        Collection<ItemStack> m_6223_();
    }

    public static class ItemValue implements Value {
        private final ItemStack item;

        public ItemValue(ItemStack item) {
            this.item = item;
        }

        @Override
        public Collection<ItemStack> m_6223_() {
            return List.of(item);
        }
    }

    public static class TagValue implements Value {
        private final TagKey<Item> tag;

        public TagValue(TagKey<Item> tag) {
            this.tag = tag;
        }

        @Override
        public Collection<ItemStack> m_6223_() {
            List<ItemStack> items = new ArrayList<>();
            for (Holder<Item> holder : BuiltInRegistries.f_257033_.m_206058_(tag)) {
                items.add(new ItemStack(holder.m_203334_()));
            }
            return items;
        }
    }
}
