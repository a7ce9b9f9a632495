// Stand-in of net.minecraft.world.item.crafting.ShapedRecipe for the mod's build and run; not the game's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting pattern that may sit anywhere in the grid, also mirrored left to right. */
public class ShapedRecipe implements CraftingRecipe, net.minecraftforge.common.crafting.IShapedRecipe<CraftingContainer> {
    private final ResourceLocation id;
    private final int width;
    private final int height;
    private final List<Ingredient> recipeItems;
    private final ItemStack result;

    /**
     * The group argument is dropped, unlike the game's class, which stores it and returns it from
     * getGroup, so recipe-book grouping is lost.
     */
    public ShapedRecipe(ResourceLocation id, String group, int width, int height, List<Ingredient> recipeItems, ItemStack result) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
    }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44076_; }

    @Override public ItemStack m_8043_(RegistryAccess registries) { return result; }

    @Override public List<Ingredient> m_7527_() { return recipeItems; }

    @Override public boolean m_8004_(int gridWidth, int gridHeight) { return gridWidth >= width && gridHeight >= height; }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        for (int x = 0; x <= container.m_39347_() - width; x++) {
            for (int y = 0; y <= container.m_39346_() - height; y++) {
                if (matches(container, x, y, true) || matches(container, x, y, false)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingContainer container, int left, int top, boolean mirrored) {
        for (int x = 0; x < container.m_39347_(); x++) {
            for (int y = 0; y < container.m_39346_(); y++) {
                int px = x - left;
                int py = y - top;
                Ingredient expected = Ingredient.f_43901_;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    expected = recipeItems.get((mirrored ? width - px - 1 : px) + py * width);
                }
                if (!expected.test(container.m_8020_(x + y * container.m_39347_()))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
        return result.m_41777_();
    }

    /** getWidth */
    public int m_44220_() { return width; }

    /** getHeight */
    public int m_44221_() { return height; }

    @Override public int getRecipeWidth() { return width; }

    @Override public int getRecipeHeight() { return height; }

    static ShapedRecipe fromJson(ResourceLocation id, JsonObject json) {
        Map<String, Ingredient> key = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("key").entrySet()) {
            if (entry.getKey().length() != 1) throw new JsonSyntaxException("Invalid key entry: '" + entry.getKey() + "' is an invalid symbol (must be 1 character only).");
            if (" ".equals(entry.getKey())) throw new JsonSyntaxException("Invalid key entry: ' ' is a reserved symbol.");
            key.put(entry.getKey(), Ingredient.m_43917_(entry.getValue()));
        }
        key.put(" ", Ingredient.f_43901_);
        String[] pattern = shrink(patternFromJson(json.getAsJsonArray("pattern")));
        int width = pattern.length == 0 ? 0 : pattern[0].length();
        int height = pattern.length;
        List<Ingredient> items = new ArrayList<>();
        Set<String> unused = new HashSet<>(key.keySet());
        unused.remove(" ");
        for (String row : pattern) {
            for (int i = 0; i < row.length(); i++) {
                String symbol = row.substring(i, i + 1);
                Ingredient ingredient = key.get(symbol);
                if (ingredient == null) throw new JsonSyntaxException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                unused.remove(symbol);
                items.add(ingredient);
            }
        }
        if (!unused.isEmpty()) throw new JsonSyntaxException("Key defines symbols that aren't used in pattern: " + unused);
        String group = json.has("group") ? json.get("group").getAsString() : "";
        return new ShapedRecipe(id, group, width, height, items, m_151274_(json.getAsJsonObject("result")));
    }

    private static String[] patternFromJson(JsonArray array) {
        if (array.isEmpty()) throw new JsonSyntaxException("Invalid pattern: empty pattern not allowed");
        if (array.size() > 3) throw new JsonSyntaxException("Invalid pattern: too many rows, 3 is maximum");
        String[] rows = new String[array.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = array.get(i).getAsString();
            if (rows[i].length() > 3) throw new JsonSyntaxException("Invalid pattern: too many columns, 3 is maximum");
            if (i > 0 && rows[0].length() != rows[i].length()) throw new JsonSyntaxException("Invalid pattern: each row must be the same width");
        }
        return rows;
    }

    /** Drops blank rows and columns around the pattern. */
    private static String[] shrink(String[] rows) {
        int first = Integer.MAX_VALUE, last = -1, top = -1, bottom = -1;
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) != ' ') {
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                    if (top < 0) top = y;
                    bottom = y;
                }
            }
        }
        if (top < 0) return new String[0];
        String[] shrunk = new String[bottom - top + 1];
        for (int y = top; y <= bottom; y++) shrunk[y - top] = rows[y].substring(first, last + 1);
        return shrunk;
    }

    /** itemStackFromJson: {"item": id, "count": n, "nbt": ...} */
    public static ItemStack m_151274_(JsonObject json) {
        Item item = Ingredient.itemFromJson(json.get("item").getAsString());
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        if (count < 1) throw new JsonSyntaxException("Invalid output count: " + count);
        ItemStack stack = new ItemStack(item, count);
        if (json.has("nbt")) {
            JsonElement nbt = json.get("nbt");
            try {
                stack.m_41751_(TagParser.m_129359_(nbt.isJsonPrimitive() ? nbt.getAsString() : nbt.toString()));
            } catch (CommandSyntaxException e) {
                throw new JsonSyntaxException("Invalid NBT entry: " + e.getMessage());
            }
        }
        return stack;
    }
}
