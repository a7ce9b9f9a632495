// Stand-in of net.minecraft.server.commands.GiveCommand for the mod's build and run; not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** /give <targets> <item> [<count>]: into the inventory, what does not fit is dropped at the player. */
public final class GiveCommand {
    private static final int MAX_STACKS = 100;

    private GiveCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.m_82127_("give")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(context))
                                .executes(c -> give(c.getSource(), ItemArgument.m_120963_(c, "item"),
                                        EntityArgument.m_91477_(c, "targets"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), ItemArgument.m_120963_(c, "item"),
                                                EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        ItemStack sample = item.m_120980_(1, false);
        int maxStack = sample.m_41741_();
        int limit = maxStack * MAX_STACKS;
        if (count > limit) {
            source.m_81352_(Component.m_237113_("Can't give more than " + limit + " of [" + sample.m_41786_().getString() + "]"));
            return 0;
        }
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                int size = Math.min(maxStack, left);
                left -= size;
                ItemStack stack = item.m_120980_(size, false);
                player.m_150109_().m_36054_(stack);
                if (!stack.m_41619_()) player.m_36176_(stack, false);
            }
        }
        String itemName = "[" + sample.m_41786_().getString() + "]";
        if (targets.size() == 1) {
            String name = targets.iterator().next().m_5446_().getString();
            source.m_288197_(() -> Component.m_237113_("Gave " + count + " " + itemName + " to " + name), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("Gave " + count + " " + itemName + " to " + targets.size() + " players"), true);
        }
        return targets.size();
    }
}
