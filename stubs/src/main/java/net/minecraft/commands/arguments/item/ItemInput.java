// Stand-in of net.minecraft.commands.arguments.item.ItemInput for the mod's build and run; not the game's code.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A typed item: its id and optional NBT. */
public class ItemInput {
    private static final Dynamic2CommandExceptionType STACK_TOO_BIG = new Dynamic2CommandExceptionType(
            (max, item) -> new LiteralMessage("Can't give more than " + max + " of " + item));

    private final Item item;
    private final CompoundTag tag;

    public ItemInput(Item item, CompoundTag tag) {
        this.item = item;
        this.tag = tag;
    }

    /** getItem */
    public Item m_120979_() {
        return item;
    }

    /** createItemStack */
    public ItemStack m_120980_(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (tag != null) stack.m_41751_(tag.m_6426_());
        if (allowOversizedStacks && count > stack.m_41741_()) {
            throw STACK_TOO_BIG.create(stack.m_41741_(), BuiltInRegistries.f_257033_.m_7981_(item));
        }
        return stack;
    }
}
