// Stand-in of net.minecraft.commands.arguments.item.ItemArgument for the mod's build and run; not the game's code.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** An item id (namespace defaults to minecraft) with optional {NBT}, checked against the item registry. */
public class ItemArgument implements com.mojang.brigadier.arguments.ArgumentType<ItemInput> {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));
    private static final SimpleCommandExceptionType INVALID_ID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    private ItemArgument() {}

    /** item */
    public static ItemArgument m_235279_(CommandBuildContext context) {
        // The build context is ignored and items are looked up in the built-in item registry,
        // unlike Minecraft, which resolves them through the context's item lookup.
        return new ItemArgument();
    }

    /** getItem */
    public static <S> ItemInput m_120963_(CommandContext<S> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            reader.setCursor(start);
            throw INVALID_ID.createWithContext(reader);
        }
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) {
            reader.setCursor(start);
            throw UNKNOWN_ITEM.createWithContext(reader, id);
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        CompoundTag tag = null;
        if (reader.canRead() && reader.peek() == '{') {
            int nbtStart = reader.getCursor();
            skipCompound(reader);
            tag = TagParser.m_129359_(reader.getString().substring(nbtStart, reader.getCursor()));
        }
        return new ItemInput(item, tag);
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    /** Moves past a balanced {...}, minding quoted strings, so TagParser gets exactly the compound. */
    private static void skipCompound(StringReader reader) {
        int depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.read();
            if (quote != 0) {
                if (c == '\\' && reader.canRead()) reader.skip();
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return;
            }
        }
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.m_82981_(
                BuiltInRegistries.f_257033_.m_6566_().stream().map(ResourceLocation::toString), builder);
    }
}
