// Stand-in of net.minecraft.commands.Commands for the mod's build and run; not the game's code.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.DeOpCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.OpCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's command dispatcher: the game's own commands, then those registered through RegisterCommandsEvent. */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandBuildContext context) {
        // Only give, op, deop and time are registered here, unlike Minecraft, whose Commands
        // registers its full set of built-in commands before mods get to add theirs.
        GiveCommand.register(dispatcher, context);
        OpCommand.register(dispatcher);
        DeOpCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, context));
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** performPrefixedCommand: a typed command, with or without its leading slash. */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        return m_242674_(dispatcher.parse(input, source), input);
    }

    /** performCommand: runs it; a syntax error is told to the source with the input up to where it failed. */
    public int m_242674_(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(fromMessage(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int end = Math.min(e.getInput().length(), e.getCursor());
                StringBuilder context = new StringBuilder();
                if (end > 10) context.append("...");
                context.append(e.getInput(), Math.max(0, end - 10), end);
                context.append(e.getInput().substring(end));
                context.append("<--[HERE]");
                // The context line goes out as plain text, unlike Minecraft, which greys the text
                // before the cursor, underlines the failing part in red and uses a translated
                // marker.
                source.m_81352_(Component.m_237113_(context.toString()));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    private static Component fromMessage(Message message) {
        return message instanceof Component component ? component : Component.m_237113_(message.getString());
    }
}
