/*
 * Builds the Brigadier tree for the /valem management command, with price show/set/reset, ban
 * add/remove/list, reload and the attached payment and team subtrees. Each executor resolves an
 * item ID from either the item argument or the player's held stack. It then calls
 * ValemCommandBackend with the server taken from the command source and turns the result into a
 * translatable message. A BackendFailure is rethrown as a CommandSyntaxException. The ADMIN
 * predicate gates mutating nodes, while the bare group literals, price show and ban list stay open
 * to any source.
 */
package dev.valnerio.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.valnerio.value.CurrencyFormat;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Registers the management command tree. */
public final class ValemCommands {
    /** Root command literal for the {@code /valem} management tree. */
    public static final String ROOT = "valem";
    /**
     * Gate for admin-only nodes: it passes level 2 to the source's m_6761_ check. showGroupHelp
     * also reuses it to decide whether to add the admin help line.
     */
    static final Predicate<CommandSourceStack> ADMIN = source -> source.m_6761_(2);
    /**
     * Entries per page of the ban list; listBans derives both the page count and each page's slice
     * from it.
     */
    static final int BAN_PAGE_SIZE = 8;

    /**
     * Argument names are shared between the node definitions and the lookups in getItemId,
     * setPrice and listBans, so a rename must hit both sides.
     */
    private static final String ITEM_ARGUMENT = "item";
    private static final String VALUE_ARGUMENT = "value";
    private static final String PAGE_ARGUMENT = "page";

    /**
     * Thrown by getHeldItemId when the command source's entity is not a ServerPlayer, for example
     * when run from a console or command block.
     */
    private static final SimpleCommandExceptionType HELD_PLAYER_ONLY =
            new SimpleCommandExceptionType(Component.m_237115_("commands.valnerio.price.held.player_only"));
    /**
     * Thrown by getHeldItemId when both stacks checked on the player fail the m_41619_ test.
     */
    private static final SimpleCommandExceptionType HELD_EMPTY =
            new SimpleCommandExceptionType(Component.m_237115_("commands.valnerio.price.held.empty"));
    /**
     * Wraps a backend failure; the single argument is the detail string chosen in backendFailure.
     */
    private static final DynamicCommandExceptionType BACKEND_FAILURE = new DynamicCommandExceptionType(
            detail -> Component.m_237110_("commands.valnerio.backend_failed", detail));
    /**
     * Arguments are the requested page and the last valid page, as computed in listBans.
     */
    private static final Dynamic2CommandExceptionType PAGE_OUT_OF_RANGE = new Dynamic2CommandExceptionType(
            (requested, last) -> Component.m_237110_(
                    "commands.valnerio.ban.list.page_out_of_range", requested, last));

    private ValemCommands() {}

    /** Registers the complete management tree. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext buildContext,
                                ValemCommandBackend backend) {
        Objects.requireNonNull(dispatcher, "dispatcher");
        Objects.requireNonNull(buildContext, "buildContext");
        // The item argument type is built from the build context here, so buildRoot itself only
        // needs an ArgumentType and can be given any other ItemInput argument type.
        dispatcher.register(buildRoot(ItemArgument.m_235279_(buildContext), backend));
    }

    static LiteralArgumentBuilder<CommandSourceStack> buildRoot(
            ArgumentType<ItemInput> itemArgument, ValemCommandBackend backend) {
        Objects.requireNonNull(itemArgument, "itemArgument");
        Objects.requireNonNull(backend, "backend");
        // A bare /valem prints general help; reload is the only direct child gated by ADMIN here,
        // and the payment and team trees are attached as built by their own classes.
        return Commands.m_82127_(ROOT)
                .executes(context -> showHelp(context.getSource()))
                .then(buildPriceTree(itemArgument, backend))
                .then(buildBanTree(itemArgument, backend))
                .then(PlayerPaymentCommands.buildTree())
                .then(TeamCommands.buildTree(TeamService.INSTANCE))
                .then(Commands.m_82127_("reload")
                        .requires(ADMIN)
                        .executes(context -> reloadPrices(context, backend)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildPriceTree(
            ArgumentType<ItemInput> itemArgument, ValemCommandBackend backend) {
        // Only show is open; set and reset carry ADMIN. Both set and reset accept either an
        // explicit item or fall back to the caller's held item.
        return Commands.m_82127_("price")
                .executes(context -> showGroupHelp(context.getSource(), "price"))
                .then(buildPriceQuery(itemArgument, backend))
                .then(Commands.m_82127_("set")
                        .requires(ADMIN)
                        .then(Commands.m_82129_(ITEM_ARGUMENT, itemArgument)
                                .then(Commands.m_82129_(VALUE_ARGUMENT, StringArgumentType.word())
                                        .executes(context -> setPrice(context, backend, getItemId(context)))))
                        .then(Commands.m_82129_(VALUE_ARGUMENT, StringArgumentType.word())
                                .executes(context -> setPrice(
                                        context, backend, getHeldItemId(context.getSource())))))
                .then(Commands.m_82127_("reset")
                        .requires(ADMIN)
                        .executes(context -> resetPrice(
                                context, backend, getHeldItemId(context.getSource())))
                        .then(Commands.m_82129_(ITEM_ARGUMENT, itemArgument)
                                .executes(context -> resetPrice(context, backend, getItemId(context)))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildBanTree(
            ArgumentType<ItemInput> itemArgument, ValemCommandBackend backend) {
        // Add and remove require ADMIN, but list does not, so any source can page through bans.
        return Commands.m_82127_("ban")
                .executes(context -> showGroupHelp(context.getSource(), "ban"))
                .then(Commands.m_82127_("add")
                        .requires(ADMIN)
                        .executes(context -> addBan(
                                context, backend, getHeldItemId(context.getSource())))
                        .then(Commands.m_82129_(ITEM_ARGUMENT, itemArgument)
                                .executes(context -> addBan(context, backend, getItemId(context)))))
                .then(Commands.m_82127_("remove")
                        .requires(ADMIN)
                        .executes(context -> removeBan(
                                context, backend, getHeldItemId(context.getSource())))
                        .then(Commands.m_82129_(ITEM_ARGUMENT, itemArgument)
                                .executes(context -> removeBan(context, backend, getItemId(context)))))
                .then(Commands.m_82127_("list")
                        .executes(context -> listBans(context, backend, 1))
                        .then(Commands.m_82129_(PAGE_ARGUMENT, IntegerArgumentType.integer(1))
                                .executes(context -> listBans(
                                        context,
                                        backend,
                                        IntegerArgumentType.getInteger(context, PAGE_ARGUMENT)))));
    }

    private static int showHelp(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237115_("commands.valnerio.help"), false);
        return 1;
    }

    /**
     * Prints up to three lines: the group's base help, its ".admin" variant only when ADMIN
     * passes, then the shared item help. For group "ban" the keys are commands.valnerio.ban.help
     * and commands.valnerio.ban.help.admin.
     */
    private static int showGroupHelp(CommandSourceStack source, String group) {
        var key = "commands.valnerio." + group + ".help";
        source.m_288197_(() -> Component.m_237115_(key), false);
        if (ADMIN.test(source)) {
            source.m_288197_(() -> Component.m_237115_(key + ".admin"), false);
        }
        source.m_288197_(() -> Component.m_237115_("commands.valnerio.item.help"), false);
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildPriceQuery(
            ArgumentType<ItemInput> itemArgument, ValemCommandBackend backend) {
        return Commands.m_82127_("show")
                .executes(context -> showPrice(
                        context, backend, getHeldItemId(context.getSource())))
                .then(Commands.m_82129_(ITEM_ARGUMENT, itemArgument)
                        .executes(context -> showPrice(context, backend, getItemId(context))));
    }

    /**
     * Backend errors surface before any message is built, so a failure prints only the backend
     * error.
     */
    private static int showPrice(
            CommandContext<CommandSourceStack> context,
            ValemCommandBackend backend,
            ResourceLocation itemId) throws CommandSyntaxException {
        ValemCommandBackend.PriceView view;
        try {
            view = backend.inspect(context.getSource().m_81377_(), itemId);
        } catch (ValemCommandBackend.BackendFailure exception) {
            throw backendFailure(exception);
        }
        Component message;
        // The three non-priced states are matched first. The else branch therefore covers only
        // MANUAL, BUILT_IN and RECIPE_DERIVED, which is why priceSourceKey never reaches its
        // throwing case from here. A priced view must carry a present price or orElseThrow fails.
        if (view.source() == ValemCommandBackend.PriceSource.BANNED) {
            message = Component.m_237110_("commands.valnerio.price.show.banned", itemId);
        } else if (view.source() == ValemCommandBackend.PriceSource.INELIGIBLE) {
            message = Component.m_237110_("commands.valnerio.price.show.ineligible", itemId);
        } else if (view.source() == ValemCommandBackend.PriceSource.UNPRICED) {
            message = Component.m_237110_("commands.valnerio.price.show.unpriced", itemId);
        } else {
            var source = Component.m_237115_(priceSourceKey(view.source()));
            message = Component.m_237110_(
                    "commands.valnerio.price.show.priced",
                    itemId,
                    CurrencyFormat.exact(view.price().orElseThrow()),
                    source);
        }
        context.getSource().m_288197_(() -> message, false);
        return 1;
    }

    private static int setPrice(
            CommandContext<CommandSourceStack> context,
            ValemCommandBackend backend,
            ResourceLocation itemId) throws CommandSyntaxException {
        // The value is parsed before the backend is touched, so an invalid or non-positive amount
        // fails as a syntax error with no state change.
        var price = ValemPriceArgument.parse(StringArgumentType.getString(context, VALUE_ARGUMENT));
        String state;
        try {
            var changed = backend.setPrice(context.getSource().m_81377_(), itemId, price);
            // The backend's boolean picks the message: true when the stored price changed, false
            // when it already matched.
            state = changed
                    ? "commands.valnerio.price.set.success"
                    : "commands.valnerio.price.set.unchanged";
        } catch (ValemCommandBackend.BackendFailure exception) {
            throw backendFailure(exception);
        }
        // The echoed amount is the parsed long reformatted by CurrencyFormat.exact, not the raw
        // text the user typed.
        var message = Component.m_237110_(state, itemId, CurrencyFormat.exact(price));
        // Mutations pass true as the second argument, while the read-only replies pass false.
        context.getSource().m_288197_(() -> message, true);
        return 1;
    }

    /**
     * Reset, addBan and removeBan differ only in the backend method and the two message keys, so
     * all three delegate to runItemMutation.
     */
    private static int resetPrice(
            CommandContext<CommandSourceStack> context,
            ValemCommandBackend backend,
            ResourceLocation itemId) throws CommandSyntaxException {
        return runItemMutation(
                context,
                itemId,
                backend::resetPrice,
                "commands.valnerio.price.reset.success",
                "commands.valnerio.price.reset.unchanged");
    }

    private static int addBan(
            CommandContext<CommandSourceStack> context,
            ValemCommandBackend backend,
            ResourceLocation itemId) throws CommandSyntaxException {
        return runItemMutation(
                context,
                itemId,
                backend::addBan,
                "commands.valnerio.ban.add.success",
                "commands.valnerio.ban.add.unchanged");
    }

    private static int removeBan(
            CommandContext<CommandSourceStack> context,
            ValemCommandBackend backend,
            ResourceLocation itemId) throws CommandSyntaxException {
        return runItemMutation(
                context,
                itemId,
                backend::removeBan,
                "commands.valnerio.ban.remove.success",
                "commands.valnerio.ban.remove.unchanged");
    }

    private static int listBans(
            CommandContext<CommandSourceStack> context,
            ValemCommandBackend backend,
            int page) throws CommandSyntaxException {
        List<ResourceLocation> banned;
        try {
            // Duplicates are dropped and entries are sorted by their string form, so page
            // boundaries are stable for the same set regardless of backend order.
            banned = backend.bannedItems(context.getSource().m_81377_()).stream()
                    .distinct()
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .toList();
        } catch (ValemCommandBackend.BackendFailure exception) {
            throw backendFailure(exception);
        }

        // Ceiling division with a floor of one page. For 17 bans, (17 + 7) / 8 = 3 pages; for 0
        // bans the result is max(1, 0) = 1, so page 1 of an empty list is valid.
        var pageCount = Math.max(1, (banned.size() + BAN_PAGE_SIZE - 1) / BAN_PAGE_SIZE);
        // Requesting page 4 of 3 throws PAGE_OUT_OF_RANGE with (4, 3); page 1 always passes.
        if (page > pageCount) {
            throw PAGE_OUT_OF_RANGE.create(page, pageCount);
        }

        var source = context.getSource();
        source.m_288197_(
                () -> Component.m_237110_("commands.valnerio.ban.list.header", page, pageCount, banned.size()),
                false);
        // An empty list still prints the header (page 1 of 1, 0 total) followed by the empty line,
        // and returns 1.
        if (banned.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("commands.valnerio.ban.list.empty"), false);
            return 1;
        }

        // For page 3 with 17 bans, first = 16 and the slice is subList(16, 17), a single entry.
        // Math.min keeps the last page from running past the list.
        var first = (page - 1) * BAN_PAGE_SIZE;
        var entries = banned.subList(first, Math.min(first + BAN_PAGE_SIZE, banned.size()));
        for (var itemId : entries) {
            source.m_288197_(() -> Component.m_237113_("- " + itemId), false);
        }
        // The command result is the number of entries shown on this page, unlike the other
        // executors which return 1.
        return entries.size();
    }

    private static int reloadPrices(
            CommandContext<CommandSourceStack> context,
            ValemCommandBackend backend) throws CommandSyntaxException {
        ValemCommandBackend.ReloadResult result;
        try {
            result = backend.reloadPrices(context.getSource().m_81377_());
        } catch (ValemCommandBackend.BackendFailure exception) {
            throw backendFailure(exception);
        }
        var message = Component.m_237110_(
                "commands.valnerio.reload.success", result.anchorCount(), result.catalogEntryCount());
        context.getSource().m_288197_(() -> message, true);
        // The warning line is printed only when the reload reports a non-empty warning message; it
        // is styled yellow and sent with false, unlike the success line.
        if (!result.warningMessage().isEmpty()) {
            context.getSource().m_288197_(
                    () -> Component.m_237110_("message.valnerio.config.inactive", result.warningMessage())
                            .m_130940_(ChatFormatting.YELLOW),
                    false);
        }
        return 1;
    }

    /**
     * Shared body for boolean item mutations. The mutation's return value chooses changedKey or
     * unchangedKey, and the item ID is the only message argument.
     */
    private static int runItemMutation(
            CommandContext<CommandSourceStack> context,
            ResourceLocation itemId,
            ItemMutation mutation,
            String changedKey,
            String unchangedKey) throws CommandSyntaxException {
        String state;
        try {
            var changed = mutation.apply(context.getSource().m_81377_(), itemId);
            state = changed ? changedKey : unchangedKey;
        } catch (ValemCommandBackend.BackendFailure exception) {
            throw backendFailure(exception);
        }
        var message = Component.m_237110_(state, itemId);
        context.getSource().m_288197_(() -> message, true);
        return 1;
    }

    private static ResourceLocation getItemId(CommandContext<CommandSourceStack> context) {
        // The parsed ItemInput's item is mapped to its registry key through BuiltInRegistries, so
        // components given with the item argument play no part in the ID.
        var item = context.getArgument(ITEM_ARGUMENT, ItemInput.class).m_120979_();
        return BuiltInRegistries.f_257033_.m_7981_(item);
    }

    private static ResourceLocation getHeldItemId(CommandSourceStack source) throws CommandSyntaxException {
        // The stack from m_21205_ is tried first; the stack from m_21206_ is consulted only when
        // the first fails the m_41619_ test.
        if (source.m_81373_() instanceof ServerPlayer player) {
            var held = player.m_21205_();
            if (held.m_41619_()) {
                held = player.m_21206_();
            }
            if (held.m_41619_()) {
                throw HELD_EMPTY.create();
            }
            return BuiltInRegistries.f_257033_.m_7981_(held.m_41720_());
        }
        throw HELD_PLAYER_ONLY.create();
    }

    /**
     * Maps only priced states to a label key. Reaching the last case throws
     * IllegalArgumentException, so callers must filter out INELIGIBLE, BANNED and UNPRICED first,
     * as showPrice does.
     */
    private static String priceSourceKey(ValemCommandBackend.PriceSource source) {
        return switch (source) {
            case MANUAL -> "commands.valnerio.price.source.manual";
            case BUILT_IN -> "commands.valnerio.price.source.built_in";
            case RECIPE_DERIVED -> "commands.valnerio.price.source.recipe_derived";
            case INELIGIBLE, BANNED, UNPRICED -> throw new IllegalArgumentException(
                    "Unpriced status has no price source label: " + source);
        };
    }

    private static CommandSyntaxException backendFailure(
            ValemCommandBackend.BackendFailure exception) {
        // A blank exception message falls back to the exception's simple class name, so the player
        // always sees some non-blank detail.
        var detail = exception.getMessage().isBlank()
                ? exception.getClass().getSimpleName()
                : exception.getMessage();
        return BACKEND_FAILURE.create(detail);
    }

    /**
     * Exists because java.util.function types declare no checked exceptions. This interface lets
     * method references such as backend::addBan, which throw BackendFailure, be passed to
     * runItemMutation.
     */
    @FunctionalInterface
    private interface ItemMutation {
        boolean apply(MinecraftServer server, ResourceLocation itemId)
                throws ValemCommandBackend.BackendFailure;
    }
}
