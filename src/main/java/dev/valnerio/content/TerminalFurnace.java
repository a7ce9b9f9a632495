package dev.valnerio.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

public final class TerminalFurnace extends SimpleContainer {
    public static final String KEY = "valnerio_furnace";
    public static final int INPUT = 0;
    public static final int FUEL = 1;
    public static final int RESULT = 2;

    private final Runnable changed;
    private final Map<ResourceLocation, Integer> recipesUsed = new HashMap<>();
    private int burnRemaining;
    private int burnTotal;
    private int cookProgress;
    private int cookTotal = 200;
    private ResourceLocation currentRecipe;
    private boolean loading;

    public TerminalFurnace(Runnable changed) {
        super(3);
        this.changed = changed;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (!loading) changed.run();
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Swapping in a different input item resets cook progress, so partial progress never
        // carries over to another item.
        if (slot == INPUT && !ItemStack.isSameItemSameTags(getItem(INPUT), stack)) {
            cookProgress = 0;
            currentRecipe = null;
        } super.setItem(slot, stack);
    }

    public static boolean isFuel(ItemStack stack) {
        return ForgeHooks.getBurnTime(stack, RecipeType.SMELTING) > 0;
    }

    public boolean canUninstall() {
        return isEmpty() && burnRemaining == 0 && cookProgress == 0;
    }

    public float litProgress() {
        return burnTotal <= 0 ? 0f : Mth.clamp((float)burnRemaining / burnTotal, 0f, 1f);
    }

    public float cookProgress() {
        return cookTotal <= 0 ? 0f : Mth.clamp((float)cookProgress / cookTotal, 0f, 1f);
    }

    public void tick(ServerLevel level) {
        SmeltingRecipe recipe = getItem(INPUT).isEmpty() ? null
                : level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, this, level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.assemble(this, level.registryAccess());
        tick(recipe, result);
    }

    void tick(SmeltingRecipe recipe, ItemStack result) {
        boolean dirty = false;
        if (burnRemaining > 0) { burnRemaining -= 1; dirty = true; }

        ResourceLocation id = recipe == null ? null : recipe.getId();
        if (!Objects.equals(currentRecipe, id)) {
            currentRecipe = id;
            cookProgress = 0;
            // A missing recipe falls back to 200 ticks. The time is kept at least 1 so that
            // progress ratios never divide by zero.
            cookTotal = recipe == null ? 200 : Math.max(1, recipe.getCookingTime());
            dirty = true;
        }

        // Fuel is burnt only while a smelt can actually complete. If the result slot is full, no
        // new fuel is taken.
        boolean ready = recipe != null && !getItem(INPUT).isEmpty() && canAcceptResult(result);
        if (burnRemaining == 0 && ready) {
            ItemStack fuel = getItem(FUEL);
            int time = ForgeHooks.getBurnTime(fuel, RecipeType.SMELTING);
            if (time > 0) {
                burnRemaining = burnTotal = time;
                ItemStack remainder = fuel.getCraftingRemainingItem();
                fuel.shrink(1);
                // Fuel with a crafting remainder, such as a lava bucket, leaves that remainder
                // once the stack runs out.
                if (fuel.isEmpty()) super.setItem(FUEL, remainder);
                dirty = true;
            }
        }

        if (burnRemaining > 0 && ready) {
            cookProgress += 1;
            dirty = true;
            if (cookProgress >= cookTotal) {
                boolean wet = getItem(INPUT).is(Items.WET_SPONGE);
                getItem(INPUT).shrink(1);
                // The result slot is written through super.setItem to skip the input-reset logic
                // in setItem.
                if (getItem(RESULT).isEmpty()) super.setItem(RESULT, result.copy());
                else getItem(RESULT).grow(result.getCount());
                // A wet sponge fills an empty bucket sitting in the fuel slot.
                if (wet && getItem(FUEL).is(Items.BUCKET))
                    super.setItem(FUEL, new ItemStack(Items.WATER_BUCKET));
                // The count stops at Integer.MAX_VALUE rather than wrapping around to a negative
                // value.
                recipesUsed.merge(id, 1, (a, b) -> a == Integer.MAX_VALUE ? a : a + b);
                cookProgress = 0;
            }
        } else if (burnRemaining > 0) {
            if (cookProgress != 0) { cookProgress = 0; dirty = true; }
        } else if (cookProgress > 0) {
            cookProgress = Math.max(0, cookProgress - 2);
            dirty = true;
        }
        if (dirty) setChanged();
    }

    private boolean canAcceptResult(ItemStack result) {
        if (result.isEmpty()) return false;
        ItemStack slot = getItem(RESULT);
        int limit = Math.min(getMaxStackSize(), result.getMaxStackSize());
        // The whole result must fit under the smaller of the slot limit and the item's own stack
        // limit.
        return result.getCount() <= limit && (slot.isEmpty()
                || ItemStack.isSameItemSameTags(slot, result) && slot.getCount() <= limit - result.getCount());
    }

    public void awardExperience(ServerPlayer player) {
        List<Recipe<?>> recipes = popExperience(player.serverLevel(), player.position());
        player.awardRecipes(recipes);
        for (Recipe<?> recipe : recipes)
            player.triggerRecipeCrafted(recipe, List.of(getItem(INPUT), getItem(FUEL), getItem(RESULT)));
    }

    public List<Recipe<?>> popExperience(ServerLevel level, Vec3 position) {
        List<Recipe<?>> recipes = new ArrayList<>();
        recipesUsed.forEach((id, count) -> level.getRecipeManager().byKey(id).ifPresent(recipe -> {
            if (recipe instanceof SmeltingRecipe smelting) {
                float experience = count * smelting.getExperience();
                int whole = Mth.floor(experience);
                // The fractional part of the experience becomes a chance of one extra point.
                // Example: 2.3 gives 2, plus 1 more with 30% probability.
                if (level.random.nextFloat() < experience - whole) whole += 1;
                if (whole > 0) ExperienceOrb.award(level, position, whole);
                recipes.add(recipe);
            }
        }));
        if (!recipesUsed.isEmpty()) { recipesUsed.clear(); setChanged(); }
        return recipes;
    }

    public void load(CompoundTag root) {
        // This flag suppresses the change callback while restoring state.
        loading = true;
        try {
            CompoundTag tag = root.getCompound(KEY);
            clearContent();
            ListTag items = tag.getList("items", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.getCompound(i);
                int slot = item.getByte("Slot") & 255;
                if (slot < 3) super.setItem(slot, ItemStack.of(item));
            }
            burnRemaining = Math.max(0, tag.getInt("burn"));
            burnTotal = Math.max(burnRemaining, tag.getInt("burnTotal"));
            cookTotal = Math.max(1, tag.contains("cookTotal") ? tag.getInt("cookTotal") : 200);
            // Stored progress is clamped below cookTotal, so a loaded furnace cannot finish on the
            // spot.
            cookProgress = Mth.clamp(tag.getInt("cook"), 0, cookTotal - 1);
            currentRecipe = ResourceLocation.tryParse(tag.getString("recipe"));
            recipesUsed.clear();
            CompoundTag recipes = tag.getCompound("recipes");
            for (String key : recipes.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                int count = recipes.getInt(key);
                if (id != null && count > 0) recipesUsed.put(id, count);
            }
        } finally { loading = false; }
    }

    public void save(CompoundTag root) {
        // A furnace with no items, no fuel burning and no progress saves nothing at all, and any
        // old entry is removed.
        if (isEmpty() && burnRemaining == 0 && cookProgress == 0 && recipesUsed.isEmpty()) {
            root.remove(KEY); return;
        } CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        for (int slot = 0; slot < 3; slot++) if (!getItem(slot).isEmpty()) {
            CompoundTag item = getItem(slot).save(new CompoundTag());
            item.putByte("Slot", (byte)slot);
            items.add(item);
        } tag.put("items", items);
        tag.putInt("burn", burnRemaining);
        tag.putInt("burnTotal", burnTotal);
        tag.putInt("cook", cookProgress);
        tag.putInt("cookTotal", cookTotal);
        if (currentRecipe != null) tag.putString("recipe", currentRecipe.toString());
        CompoundTag recipes = new CompoundTag();
        recipesUsed.forEach((id, count) -> recipes.putInt(id.toString(), count));
        tag.put("recipes", recipes);
        root.put(KEY, tag);
    }
}
