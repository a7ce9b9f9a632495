// Stand-in helper (not a game class): block loot tables from data/<ns>/loot_tables/blocks/*.json, applied plainly.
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * What the build's loot tables use: pools with rolls and conditions; entries item and alternatives (one picked per
 * roll); conditions survives_explosion, block_state_property, match_tool (enchantments). A block without a table
 * drops nothing, as in the game.
 */
public final class BlockLoot {
    private static final Map<ResourceLocation, Optional<JsonObject>> TABLES = new HashMap<>();

    private BlockLoot() {
    }

    public static List<ItemStack> blockDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                             Entity entity, ItemStack tool) {
        ResourceLocation id = state.m_60734_().m_60589_();
        if (id == null || state.m_60795_()) {
            return List.of();
        }
        Optional<JsonObject> table = TABLES.computeIfAbsent(id, BlockLoot::read);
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
            // rolls is read only as a plain integer; the game also accepts number providers such
            // as uniform ranges here and adds bonus_rolls, which this ignores.
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            for (int roll = 0; roll < rolls; roll++) {
                List<JsonObject> candidates = new ArrayList<>();
                for (JsonElement entry : pool.getAsJsonArray("entries")) {
                    expand(entry.getAsJsonObject(), context, candidates);
                }
                // Each passing item entry is equally likely here; the game chooses by the entries'
                // weight and quality.
                JsonObject chosen = pick(candidates);
                if (chosen != null) {
                    // The entry's functions are not applied, so each drop is one item; the game
                    // runs functions such as set_count and apply_bonus.
                    ItemStack stack = create(chosen);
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
            loader = BlockLoot.class.getClassLoader();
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

    /** the item entries an entry offers: alternatives give their first passing child */
    private static void expand(JsonObject entry, Context context, List<JsonObject> out) {
        if (!conditions(entry, context)) {
            return;
        }
        String type = type(entry);
        switch (type) {
            case "minecraft:item" -> out.add(entry);
            case "minecraft:alternatives" -> {
                for (JsonElement child : entry.getAsJsonArray("children")) {
                    if (conditions(child.getAsJsonObject(), context)) {
                        expand(child.getAsJsonObject(), context, out);
                        return;
                    }
                }
            }
            // Entry types other than item and alternatives, such as tag, group or loot_table, add
            // nothing here, while the game expands them.
            default -> {
            }
        }
    }

    private static JsonObject pick(List<JsonObject> candidates) {
        return candidates.isEmpty() ? null : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    private static ItemStack create(JsonObject entry) {
        ResourceLocation id = new ResourceLocation(entry.get("name").getAsString());
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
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
            case "minecraft:block_state_property":
                return blockStateProperty(condition, context.state);
            case "minecraft:match_tool":
                return matchTool(condition.has("predicate") ? condition.getAsJsonObject("predicate") : new JsonObject(),
                        context.tool);
            // Any other condition, such as random_chance or table_bonus, passes here, while the
            // game evaluates it.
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
            if (!actual.equals(wanted.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable value) {
        return property.m_6940_(value);
    }

    /**
     * Only enchantment ids are checked; item, tag and level parts of the predicate pass unchecked,
     * unlike the game.
     */
    private static boolean matchTool(JsonObject predicate, ItemStack tool) {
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

    private static String type(JsonObject entry) {
        String type = entry.get("type").getAsString();
        return type.contains(":") ? type : "minecraft:" + type;
    }

    private record Context(BlockState state, ItemStack tool) {
    }
}
