/*
 * Runs a three-slot smelting container (input, fuel, result) inside the terminal. tick(level)
 * looks up the smelting recipe for the current input and hands it to the package-level tick. That
 * step burns fuel, advances or decays cooking, moves results and counts uses per recipe. Every
 * change is reported through the changed callback, except while load is restoring state.
 * Experience for counted recipes is held until popExperience or awardExperience releases it, and
 * save writes nothing when the furnace is idle and empty.
 */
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

    /**
     * Called on every change so the owner can mark itself dirty; suppressed while loading is true.
     */
    private final Runnable changed;
    /**
     * Completed smelts per recipe id, kept until experience is popped and saved with the furnace.
     */
    private final Map<ResourceLocation, Integer> recipesUsed = new HashMap<>();
    private int burnRemaining;
    private int burnTotal;
    private int cookProgress;
    /**
     * Cook time for the current recipe; 200 is used when no recipe applies.
     */
    private int cookTotal = 200;
    private ResourceLocation currentRecipe;
    private boolean loading;

    public TerminalFurnace(Runnable changed) {
        super(3);
        this.changed = changed;
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
        if (!loading) changed.run();
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Putting a different item or different tags into the input restarts cooking; a count
        // change of the same item keeps progress.
        if (slot == INPUT && !ItemStack.m_150942_(m_8020_(INPUT), stack)) {
            cookProgress = 0;
            currentRecipe = null;
        } super.m_6836_(slot, stack);
    }

    public static boolean isFuel(ItemStack stack) {
        return ForgeHooks.getBurnTime(stack, RecipeType.f_44108_) > 0;
    }

    public boolean canUninstall() {
        // Pending recipe counts do not block uninstalling; only items, remaining burn time or cook
        // progress do.
        return m_7983_() && burnRemaining == 0 && cookProgress == 0;
    }

    public float litProgress() {
        // Fraction of the current fuel left, e.g. 800 of 1600 ticks gives 0.5; 0 when no fuel has
        // been lit yet.
        return burnTotal <= 0 ? 0f : Mth.m_14036_((float)burnRemaining / burnTotal, 0f, 1f);
    }

    public float cookProgress() {
        return cookTotal <= 0 ? 0f : Mth.m_14036_((float)cookProgress / cookTotal, 0f, 1f);
    }

    public void tick(ServerLevel level) {
        // No recipe lookup is made for an empty input; result is the recipe's output for this
        // container, or empty without a recipe.
        SmeltingRecipe recipe = m_8020_(INPUT).m_41619_() ? null
                : level.m_7465_().m_44015_(RecipeType.f_44108_, this, level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.f_41583_ : recipe.m_5874_(this, level.m_9598_());
        tick(recipe, result);
    }

    /**
     * Order matters: fuel burns down first, a recipe change resets progress, new fuel is lit only
     * when the old fuel ran out and a result can be produced, and only then does cooking advance.
     */
    void tick(SmeltingRecipe recipe, ItemStack result) {
        boolean dirty = false;
        if (burnRemaining > 0) { burnRemaining -= 1; dirty = true; }

        ResourceLocation id = recipe == null ? null : recipe.m_6423_();
        if (!Objects.equals(currentRecipe, id)) {
            currentRecipe = id;
            cookProgress = 0;
            // A recipe cook time below 1 is raised to 1 so progress can always complete.
            cookTotal = recipe == null ? 200 : Math.max(1, recipe.m_43753_());
            dirty = true;
        }

        boolean ready = recipe != null && !m_8020_(INPUT).m_41619_() && canAcceptResult(result);
        if (burnRemaining == 0 && ready) {
            ItemStack fuel = m_8020_(FUEL);
            int time = ForgeHooks.getBurnTime(fuel, RecipeType.f_44108_);
            if (time > 0) {
                burnRemaining = burnTotal = time;
                // The remaining item is read before shrinking and goes into the fuel slot only
                // when the last fuel item is used up.
                ItemStack remainder = fuel.getCraftingRemainingItem();
                fuel.m_41774_(1);
                if (fuel.m_41619_()) super.m_6836_(FUEL, remainder);
                dirty = true;
            }
        }

        if (burnRemaining > 0 && ready) {
            cookProgress += 1;
            dirty = true;
            if (cookProgress >= cookTotal) {
                // wet is read before the input shrinks, because removing the last input item
                // empties the slot; when it was set and the fuel slot holds one particular item,
                // that slot is replaced by another item.
                boolean wet = m_8020_(INPUT).m_150930_(Items.f_41982_);
                m_8020_(INPUT).m_41774_(1);
                // The result is copied into an empty slot and otherwise grown by the recipe count;
                // canAcceptResult already confirmed it fits.
                if (m_8020_(RESULT).m_41619_()) super.m_6836_(RESULT, result.m_41777_());
                else m_8020_(RESULT).m_41769_(result.m_41613_());
                if (wet && m_8020_(FUEL).m_150930_(Items.f_42446_))
                    super.m_6836_(FUEL, new ItemStack(Items.f_42447_));
                // Counts saturate at Integer.MAX_VALUE instead of wrapping negative.
                recipesUsed.merge(id, 1, (a, b) -> a == Integer.MAX_VALUE ? a : a + b);
                cookProgress = 0;
            }
        } else if (burnRemaining > 0) {
            // Burning without a usable input or result space drops progress to zero at once.
            if (cookProgress != 0) { cookProgress = 0; dirty = true; }
        } else if (cookProgress > 0) {
            // Without fuel, progress decays by 2 per tick: 5 becomes 3, then 1, then 0.
            cookProgress = Math.max(0, cookProgress - 2);
            dirty = true;
        }
        if (dirty) m_6596_();
    }

    private boolean canAcceptResult(ItemStack result) {
        if (result.m_41619_()) return false;
        ItemStack slot = m_8020_(RESULT);
        // The limit is the smaller of the container and result stack sizes. With a limit of 64 and
        // a result of 4, a slot holding 60 matching items accepts and one holding 61 refuses; a
        // different item or different tags always refuses.
        int limit = Math.min(m_6893_(), result.m_41741_());
        return result.m_41613_() <= limit && (slot.m_41619_()
                || ItemStack.m_150942_(slot, result) && slot.m_41613_() <= limit - result.m_41613_());
    }

    public void awardExperience(ServerPlayer player) {
        List<Recipe<?>> recipes = popExperience(player.m_284548_(), player.m_20182_());
        // The player is given every recipe that produced experience, and each one is passed on
        // with the current three slot stacks.
        player.m_7281_(recipes);
        for (Recipe<?> recipe : recipes)
            player.m_281880_(recipe, List.of(m_8020_(INPUT), m_8020_(FUEL), m_8020_(RESULT)));
    }

    public List<Recipe<?>> popExperience(ServerLevel level, Vec3 position) {
        List<Recipe<?>> recipes = new ArrayList<>();
        recipesUsed.forEach((id, count) -> level.m_7465_().m_44043_(id).ifPresent(recipe -> {
            if (recipe instanceof SmeltingRecipe smelting) {
                // Fractional experience becomes an extra point by chance: 3 uses at 0.35 give
                // 1.05, so 1 point always and a second with 5% probability.
                float experience = count * smelting.m_43750_();
                int whole = Mth.m_14143_(experience);
                if (level.f_46441_.m_188501_() < experience - whole) whole += 1;
                if (whole > 0) ExperienceOrb.m_147082_(level, position, whole);
                recipes.add(recipe);
            }
        }));
        // All counts are dropped, including those for ids that no longer resolve or are not
        // smelting recipes; changed fires only if there was something to drop.
        if (!recipesUsed.isEmpty()) { recipesUsed.clear(); m_6596_(); }
        return recipes;
    }

    public void load(CompoundTag root) {
        // loading stops the slot writes below from firing the changed callback; finally restores
        // it even if reading throws.
        loading = true;
        try {
            CompoundTag tag = root.m_128469_(KEY);
            m_6211_();
            ListTag items = tag.m_128437_("items", Tag.f_178203_);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.m_128728_(i);
                // Slot bytes are read unsigned, and entries outside the three slots are ignored.
                int slot = item.m_128445_("Slot") & 255;
                if (slot < 3) super.m_6836_(slot, ItemStack.m_41712_(item));
            }
            burnRemaining = Math.max(0, tag.m_128451_("burn"));
            // burnTotal is at least burnRemaining, so litProgress stays at or below 1.
            burnTotal = Math.max(burnRemaining, tag.m_128451_("burnTotal"));
            cookTotal = Math.max(1, tag.m_128441_("cookTotal") ? tag.m_128451_("cookTotal") : 200);
            // Progress is clamped below cookTotal, so a saved value cannot reach or exceed the
            // cook length.
            cookProgress = Mth.m_14045_(tag.m_128451_("cook"), 0, cookTotal - 1);
            currentRecipe = ResourceLocation.m_135820_(tag.m_128461_("recipe"));
            recipesUsed.clear();
            CompoundTag recipes = tag.m_128469_("recipes");
            for (String key : recipes.m_128431_()) {
                ResourceLocation id = ResourceLocation.m_135820_(key);
                int count = recipes.m_128451_(key);
                // Unparseable ids and non-positive counts are dropped.
                if (id != null && count > 0) recipesUsed.put(id, count);
            }
        } finally { loading = false; }
    }

    public void save(CompoundTag root) {
        // An idle, empty furnace with no pending experience removes its section instead of writing
        // defaults.
        if (m_7983_() && burnRemaining == 0 && cookProgress == 0 && recipesUsed.isEmpty()) {
            root.m_128473_(KEY); return;
        } CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        for (int slot = 0; slot < 3; slot++) if (!m_8020_(slot).m_41619_()) {
            CompoundTag item = m_8020_(slot).m_41739_(new CompoundTag());
            // Each stack records its slot index so load can put it back in place.
            item.m_128344_("Slot", (byte)slot);
            items.add(item);
        } tag.m_128365_("items", items);
        tag.m_128405_("burn", burnRemaining);
        tag.m_128405_("burnTotal", burnTotal);
        tag.m_128405_("cook", cookProgress);
        tag.m_128405_("cookTotal", cookTotal);
        if (currentRecipe != null) tag.m_128359_("recipe", currentRecipe.toString());
        CompoundTag recipes = new CompoundTag();
        recipesUsed.forEach((id, count) -> recipes.m_128405_(id.toString(), count));
        tag.m_128365_("recipes", recipes);
        root.m_128365_(KEY, tag);
    }
}
