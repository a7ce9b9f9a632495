// Stand-in helper (group S3b): block loot tables from data/<ns>/loot_tables/blocks/*.json, applied plainly.
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Pools with rolls and conditions; entries item, alternatives, group and sequence (weighted pick);
 * conditions survives_explosion, block_state_property, match_tool (items, tag, enchantments),
 * inverted, any_of/alternative, all_of, random_chance; function set_count. A block without a
 * table drops nothing, as in the game.
 */
public final class S3bLoot {
    private static final Map<ResourceLocation, Optional<JsonObject>> TABLES = new HashMap<>();

    private S3bLoot() {
    }

    public static List<ItemStack> blockDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                             Entity entity, ItemStack tool) {
        ResourceLocation id = state.m_60734_().m_60589_();
        if (id == null || state.m_60795_()) {
            return List.of();
        }
        Optional<JsonObject> table = TABLES.computeIfAbsent(id, S3bLoot::read);
        List<ItemStack> drops = new ArrayList<>();
        if (table.isEmpty()) {
            return drops;
        }
        Context context = new Context(state, tool == null ? ItemStack.f_41583_ : tool);
        JsonArray pools = table.get().has("pools") ? table.get().getAsJsonArray("pools") : new JsonArray();
        for (JsonElement element : pools) {
            JsonObject pool = element.getAsJsonObject();
            if (!conditions(pool, context)) {
                continue;
            }
            int rolls = (int) number(pool.get("rolls"), 1);
            for (int roll = 0; roll < rolls; roll++) {
                List<JsonObject> candidates = new ArrayList<>();
                for (JsonElement entry : pool.getAsJsonArray("entries")) {
                    expand(entry.getAsJsonObject(), context, candidates);
                }
                JsonObject chosen = pick(candidates);
                if (chosen != null) {
                    ItemStack stack = create(chosen, context);
                    stack = applyFunctions(pool, stack);
                    if (!stack.m_41619_()) {
                        drops.add(stack);
                    }
                }
            }
        }
        return drops;
    }

    private static Optional<JsonObject> read(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/loot_tables/" + id.m_135815_() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = S3bLoot.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Could not read loot table " + path, e);
        }
    }

    /** the item entries an entry offers: alternatives give their first passing child, groups all children */
    private static void expand(JsonObject entry, Context context, List<JsonObject> out) {
        if (!conditions(entry, context)) {
            return;
        }
        String type = type(entry);
        switch (type) {
            case "minecraft:item", "minecraft:empty" -> out.add(entry);
            case "minecraft:alternatives" -> {
                for (JsonElement child : entry.getAsJsonArray("children")) {
                    if (conditions(child.getAsJsonObject(), context)) {
                        expand(child.getAsJsonObject(), context, out);
                        return;
                    }
                }
            }
            case "minecraft:group", "minecraft:sequence" -> {
                for (JsonElement child : entry.getAsJsonArray("children")) {
                    expand(child.getAsJsonObject(), context, out);
                }
            }
            default -> {
            }
        }
    }

    private static JsonObject pick(List<JsonObject> candidates) {
        int total = 0;
        for (JsonObject candidate : candidates) {
            total += weight(candidate);
        }
        if (total <= 0) {
            return null;
        }
        int roll = ThreadLocalRandom.current().nextInt(total);
        for (JsonObject candidate : candidates) {
            roll -= weight(candidate);
            if (roll < 0) {
                return candidate;
            }
        }
        return null;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    private static ItemStack create(JsonObject entry, Context context) {
        if (!"minecraft:item".equals(type(entry))) {
            return ItemStack.f_41583_;
        }
        ResourceLocation id = new ResourceLocation(entry.get("name").getAsString());
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
        return applyFunctions(entry, stack);
    }

    private static ItemStack applyFunctions(JsonObject holder, ItemStack stack) {
        if (!holder.has("functions") || stack.m_41619_()) {
            return stack;
        }
        for (JsonElement element : holder.getAsJsonArray("functions")) {
            JsonObject function = element.getAsJsonObject();
            if ("minecraft:set_count".equals(function.get("function").getAsString())) {
                int count = (int) number(function.get("count"), 1);
                if (function.has("add") && function.get("add").getAsBoolean()) {
                    count += stack.m_41613_();
                }
                stack.m_41764_(Math.max(0, Math.min(count, stack.m_41741_())));
            }
        }
        return stack;
    }

    private static boolean conditions(JsonObject holder, Context context) {
        if (!holder.has("conditions")) {
            return true;
        }
        for (JsonElement condition : holder.getAsJsonArray("conditions")) {
            if (!test(condition.getAsJsonObject(), context)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JsonObject condition, Context context) {
        String type = condition.get("condition").getAsString();
        if (!type.contains(":")) {
            type = "minecraft:" + type;
        }
        switch (type) {
            case "minecraft:survives_explosion":
                return true;
            case "minecraft:inverted":
                return !test(condition.getAsJsonObject("term"), context);
            case "minecraft:any_of":
            case "minecraft:alternative":
                for (JsonElement term : condition.getAsJsonArray("terms")) {
                    if (test(term.getAsJsonObject(), context)) {
                        return true;
                    }
                }
                return false;
            case "minecraft:all_of":
                for (JsonElement term : condition.getAsJsonArray("terms")) {
                    if (!test(term.getAsJsonObject(), context)) {
                        return false;
                    }
                }
                return true;
            case "minecraft:random_chance":
                return ThreadLocalRandom.current().nextFloat() < condition.get("chance").getAsFloat();
            case "minecraft:block_state_property":
                return blockStateProperty(condition, context.state);
            case "minecraft:match_tool":
                return matchTool(condition.has("predicate") ? condition.getAsJsonObject("predicate") : new JsonObject(),
                        context.tool);
            default:
                return true;
        }
    }

    private static boolean blockStateProperty(JsonObject condition, BlockState state) {
        ResourceLocation block = new ResourceLocation(condition.get("block").getAsString());
        if (!block.equals(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()))) {
            return false;
        }
        if (!condition.has("properties")) {
            return true;
        }
        for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
            Property<?> property = state.m_60734_().m_49965_().m_61081_(wanted.getKey());
            if (property == null) {
                return false;
            }
            String actual = valueName(property, state.m_61143_(property));
            JsonElement value = wanted.getValue();
            if (value.isJsonPrimitive()) {
                if (!actual.equals(value.getAsString())) {
                    return false;
                }
            } else {
                JsonObject range = value.getAsJsonObject();
                try {
                    int number = Integer.parseInt(actual);
                    if (range.has("min") && number < range.get("min").getAsInt()
                            || range.has("max") && number > range.get("max").getAsInt()) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable value) {
        return property.m_6940_(value);
    }

    private static boolean matchTool(JsonObject predicate, ItemStack tool) {
        if (predicate.has("items")) {
            if (tool.m_41619_()) {
                return false;
            }
            String id = String.valueOf(BuiltInRegistries.f_257033_.m_7981_(tool.m_41720_()));
            boolean listed = false;
            for (JsonElement item : predicate.getAsJsonArray("items")) {
                listed |= new ResourceLocation(item.getAsString()).toString().equals(id);
            }
            if (!listed) {
                return false;
            }
        }
        if (predicate.has("tag")) {
            TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(predicate.get("tag").getAsString()));
            if (tool.m_41619_() || !tool.m_204117_(tag)) {
                return false;
            }
        }
        if (predicate.has("enchantments")) {
            ListTag enchantments = tool.m_41785_();
            for (JsonElement element : predicate.getAsJsonArray("enchantments")) {
                JsonObject wanted = element.getAsJsonObject();
                String id = wanted.has("enchantment") ? new ResourceLocation(wanted.get("enchantment").getAsString()).toString() : null;
                boolean found = false;
                for (int i = 0; i < enchantments.size(); i++) {
                    CompoundTag enchantment = enchantments.m_128728_(i);
                    found |= id == null || id.equals(enchantment.m_128461_("id"));
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double number(JsonElement element, double fallback) {
        if (element == null) {
            return fallback;
        }
        if (element.isJsonPrimitive()) {
            return element.getAsDouble();
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("value")) {
            return object.get("value").getAsDouble();
        }
        if (object.has("min") && object.has("max")) {
            double min = number(object.get("min"), 0), max = number(object.get("max"), 0);
            return Math.floor(min + ThreadLocalRandom.current().nextDouble() * (max - min + 1));
        }
        return fallback;
    }

    private static String type(JsonObject entry) {
        String type = entry.get("type").getAsString();
        return type.contains(":") ? type : "minecraft:" + type;
    }

    private record Context(BlockState state, ItemStack tool) {
    }
}
