// Stand-in of JEI's runtime (mezz.jei.library.JeiRuntime) for the mod's build and run; not JEI's code.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.vanilla.IJeiFuelingRecipe;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.crafting.IShapedRecipe;

/**
 * Does JEI's part: makes each @JeiPlugin class, calls its registration and keeps what it registered. For an open menu
 * it tells whether each transfer applies (JEI's check before its "+" button works), and moves a recipe's ingredients
 * from the inventory slots into the recipe slots as JEI's transfer does on the server.
 */
public final class JeiRuntime {
    /** One registered transfer, with the plugin that registered it. */
    public record Transfer(ResourceLocation pluginUid, IRecipeTransferInfo<?, ?> info) {}

    /** The answer for one transfer and recipe: applies, or the reason shown to the player. */
    public record Check(boolean applies, String reason) {}

    public record FuelingRecipe(List<ItemStack> getInputs, int getBurnTime) implements IJeiFuelingRecipe {}

    private static JeiRuntime instance;

    private final List<IModPlugin> plugins = new ArrayList<>();
    private final List<Transfer> transfers = new ArrayList<>();

    public static JeiRuntime get() { return instance; }

    /** Loads the plugins among the given classes (those annotated @JeiPlugin), like JEI on client start. */
    public static JeiRuntime load(Collection<Class<?>> classes) {
        JeiRuntime runtime = new JeiRuntime();
        for (Class<?> type : classes) {
            if (!type.isAnnotationPresent(JeiPlugin.class) || !IModPlugin.class.isAssignableFrom(type)) continue;
            try {
                var constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                runtime.plugins.add((IModPlugin) constructor.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make JEI plugin " + type.getName(), e);
            }
        }
        for (IModPlugin plugin : runtime.plugins) {
            ResourceLocation uid = plugin.getPluginUid();
            plugin.registerRecipeTransferHandlers(new IRecipeTransferRegistration() {
                @Override public IRecipeTransferHandlerHelper getTransferHelper() { return HELPER; }

                @Override public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferInfo<C, R> info) {
                    runtime.transfers.add(new Transfer(uid, info));
                }
            });
        }
        instance = runtime;
        return runtime;
    }

    public List<IModPlugin> plugins() { return List.copyOf(plugins); }

    public List<Transfer> transfers() { return List.copyOf(transfers); }

    /** Whether the transfer is for this kind of menu (its class and, when given, its menu type). */
    public static boolean isForMenu(Transfer transfer, AbstractContainerMenu menu) {
        IRecipeTransferInfo<?, ?> info = transfer.info();
        if (menu == null || !info.getContainerClass().isInstance(menu)) return false;
        Optional<?> type = info.getMenuType();
        return type.isEmpty() || type.get() == menu.m_6772_();
    }

    /** The recipes JEI would show in the transfer's category: the recipe manager's of that class, or the fuels. */
    public static List<Object> recipes(Transfer transfer, RecipeManager recipeManager) {
        RecipeType<?> type = transfer.info().getRecipeType();
        List<Object> recipes = new ArrayList<>();
        if (type.getRecipeClass() == IJeiFuelingRecipe.class) {
            for (Item item : BuiltInRegistries.f_257033_) {
                ItemStack stack = new ItemStack(item);
                int time = ForgeHooks.getBurnTime(stack, null);
                if (time > 0) recipes.add(new FuelingRecipe(List.of(stack), time));
            }
            return recipes;
        }
        for (Recipe<?> recipe : recipeManager.m_44051_()) {
            if (type.getRecipeClass().isInstance(recipe)) recipes.add(recipe);
        }
        return recipes;
    }

    /** JEI's check: the menu must be the transfer's, and canHandle must accept the recipe; else the handling error. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Check check(Transfer transfer, AbstractContainerMenu menu, Object recipe) {
        // Never looks at the inventory, unlike JEI's handler, which also refuses the button when
        // ingredients are missing; here only transfer finds them missing.
        if (!isForMenu(transfer, menu)) return new Check(false, "not this menu");
        IRecipeTransferInfo info = transfer.info();
        if (info.canHandle(menu, recipe)) return new Check(true, "");
        IRecipeTransferError error = info.getHandlingError(menu, recipe);
        // With no handling error this gives "cannot handle"; JEI's handler returns an internal
        // error instead.
        return new Check(false, error instanceof Error e ? e.text() : "cannot handle");
    }

    /**
     * Moves one set of the recipe's ingredients into the recipe slots of the menu (the server's): what the recipe slots
     * held goes back to the inventory slots first; nothing moves when an ingredient is missing. Returns an empty string
     * when done, else why not.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String transfer(Transfer transfer, AbstractContainerMenu menu, Object recipe) {
        Check check = check(transfer, menu, recipe);
        if (!check.applies()) return check.reason();
        IRecipeTransferInfo info = transfer.info();
        List<Slot> recipeSlots = info.getRecipeSlots(menu, recipe);
        List<Slot> inventorySlots = info.getInventorySlots(menu, recipe);
        List<Ingredient> wanted = ingredientsBySlot(recipe, recipeSlots.size());
        List<java.util.function.Predicate<ItemStack>> needs = new ArrayList<>();
        for (int i = 0; i < recipeSlots.size(); i++) {
            if (recipe instanceof IJeiFuelingRecipe fuel) {
                needs.add(i == 0 ? stack -> fuel.getInputs().stream().anyMatch(input -> input.m_41720_() == stack.m_41720_()) : null);
            } else {
                Ingredient ingredient = i < wanted.size() ? wanted.get(i) : null;
                needs.add(ingredient == null || ingredient.m_43947_() ? null : ingredient);
            }
        }
        // Plan on copies: the recipe slots' items are used first, then the inventory's; what the recipe slots held and
        // is not used goes back into the inventory slots.
        List<ItemStack> inventory = new ArrayList<>();
        for (Slot slot : inventorySlots) inventory.add(slot.m_7993_().m_41777_());
        List<ItemStack> pool = new ArrayList<>();
        for (Slot slot : recipeSlots) pool.add(slot.m_7993_().m_41777_());
        int fromRecipeSlots = pool.size();
        pool.addAll(inventory);
        List<ItemStack> placed = new ArrayList<>();
        for (java.util.function.Predicate<ItemStack> need : needs) {
            if (need == null) {
                placed.add(ItemStack.f_41583_);
                continue;
            }
            ItemStack found = ItemStack.f_41583_;
            for (ItemStack stack : pool) {
                if (!stack.m_41619_() && need.test(stack)) {
                    found = stack.m_255036_(1);
                    stack.m_41764_(stack.m_41613_() - 1);
                    break;
                }
            }
            if (found.m_41619_()) return "missing items";
            placed.add(found);
        }
        for (int i = 0; i < fromRecipeSlots; i++) {
            if (!pool.get(i).m_41619_() && !stow(inventory, inventorySlots, pool.get(i))) return "inventory full";
        }
        for (int i = 0; i < inventorySlots.size(); i++) inventorySlots.get(i).m_5852_(inventory.get(i));
        for (int i = 0; i < recipeSlots.size(); i++) recipeSlots.get(i).m_5852_(placed.get(i));
        menu.m_38946_();
        return "";
    }

    /** The id JEI shows for a recipe of a transfer's category: the recipe's id, or a fuel's first item id. */
    public static ResourceLocation recipeId(Object recipe) {
        if (recipe instanceof Recipe<?> r) return r.m_6423_();
        if (recipe instanceof IJeiFuelingRecipe fuel && !fuel.getInputs().isEmpty()) {
            return BuiltInRegistries.f_257033_.m_7981_(fuel.getInputs().get(0).m_41720_());
        }
        return null;
    }

    /**
     * One line per registered transfer: its plugin, category and menu class, and for the open menu whether it applies
     * (to the first recipe of the category it accepts) or why not.
     */
    public List<String> describe(AbstractContainerMenu menu, RecipeManager recipeManager) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < transfers.size(); i++) {
            Transfer transfer = transfers.get(i);
            IRecipeTransferInfo<?, ?> info = transfer.info();
            String head = "transfer " + i + ": plugin " + transfer.pluginUid() + ", " + info.getRecipeType().getUid()
                    + " recipes into " + info.getContainerClass().getSimpleName();
            if (!isForMenu(transfer, menu)) {
                lines.add(head + ": not for the open menu");
                continue;
            }
            List<Object> recipes = recipes(transfer, recipeManager);
            Check first = null;
            Object accepted = null;
            for (Object recipe : recipes) {
                Check check = check(transfer, menu, recipe);
                if (first == null) first = check;
                if (check.applies()) {
                    accepted = recipe;
                    break;
                }
            }
            if (accepted != null) lines.add(head + ": applies (e.g. " + recipeId(accepted) + ")");
            else if (first == null) lines.add(head + ": no recipes");
            else lines.add(head + ": refused: " + first.reason());
        }
        return lines;
    }

    /**
     * The transfer with this index for the recipe with this id: checked against the client's menu like JEI's button,
     * then the ingredients are moved in the server's menu. Returns an empty string when done, else why not.
     */
    public String transfer(int index, ResourceLocation recipeId, AbstractContainerMenu clientMenu,
            AbstractContainerMenu serverMenu, RecipeManager recipeManager) {
        if (index < 0 || index >= transfers.size()) return "no transfer " + index;
        Transfer transfer = transfers.get(index);
        for (Object recipe : recipes(transfer, recipeManager)) {
            if (!recipeId.equals(recipeId(recipe))) continue;
            Check check = check(transfer, clientMenu, recipe);
            if (!check.applies()) return check.reason();
            return transfer(transfer, serverMenu, recipe);
        }
        return "no recipe " + recipeId + " in " + transfer.info().getRecipeType().getUid();
    }

    /** Puts the stack into the planned inventory, merging first; false when it does not fit. */
    private static boolean stow(List<ItemStack> inventory, List<Slot> slots, ItemStack stack) {
        for (int i = 0; i < inventory.size() && !stack.m_41619_(); i++) {
            ItemStack held = inventory.get(i);
            if (held.m_41619_() || !ItemStack.m_150942_(held, stack)) continue;
            int room = Math.min(held.m_41741_(), slots.get(i).m_5866_(held)) - held.m_41613_();
            int moved = Math.min(room, stack.m_41613_());
            if (moved > 0) {
                held.m_41764_(held.m_41613_() + moved);
                stack.m_41764_(stack.m_41613_() - moved);
            }
        }
        for (int i = 0; i < inventory.size() && !stack.m_41619_(); i++) {
            if (!inventory.get(i).m_41619_() || !slots.get(i).m_5857_(stack)) continue;
            int moved = Math.min(stack.m_41613_(), slots.get(i).m_5866_(stack));
            inventory.set(i, stack.m_255036_(moved));
            stack.m_41764_(stack.m_41613_() - moved);
        }
        return stack.m_41619_();
    }

    /** The recipe's ingredients by recipe slot: a shaped recipe's grid laid into a 3-wide grid, others in order. */
    private static List<Ingredient> ingredientsBySlot(Object recipe, int slotCount) {
        List<Ingredient> bySlot = new ArrayList<>();
        if (!(recipe instanceof Recipe<?> r)) return bySlot;
        List<Ingredient> ingredients = r.m_7527_();
        for (int i = 0; i < slotCount; i++) bySlot.add(null);
        int width = recipe instanceof IShapedRecipe<?> shaped ? shaped.getRecipeWidth() : 3;
        int gridWidth = slotCount == 9 ? 3 : Math.max(1, slotCount);
        for (int k = 0; k < ingredients.size(); k++) {
            int slot = slotCount == 9 ? (k / width) * gridWidth + (k % width) : k;
            if (slot < slotCount) bySlot.set(slot, ingredients.get(k));
        }
        return bySlot;
    }

    private record Error(IRecipeTransferError.Type getType, String text) implements IRecipeTransferError {}

    private static final IRecipeTransferHandlerHelper HELPER = new IRecipeTransferHandlerHelper() {
        @Override public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
            return new Error(IRecipeTransferError.Type.USER_FACING, tooltipMessage.getString());
        }
    };
}
