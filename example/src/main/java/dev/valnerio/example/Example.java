/*
 * Reads commands from standard input one line at a time and runs each against the running game:
 * the server side through StandIn.server(), the client through Minecraft.m_91087_(). Every outcome
 * is printed to standard output. The static actor field holds the player name that most commands
 * act on. join sets it for the first player and as switches it, and player() throws until one is
 * online. Lines starting with a slash go to that player's command handler. Other lines are split
 * on spaces and matched by their first word. Any throwable from a command is printed and the loop
 * goes on.
 */
package dev.valnerio.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import mezz.jei.library.JeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import org.lwjgl.glfw.GLFW;
import standin.StandIn;

/**
 * Does the game's part: starts the stand-in game with the mod (game folder = working directory, world folder =
 * first argument, default run/world) and turns each line of standard input into what a player or the console does.
 * Chat a player receives is printed by the stand-in as [NAME] text.
 */
public final class Example {
    /**
     * Name of the player that player-facing commands act on; null until the first join. It is
     * looked up by name on every use, so once that player is offline, player() throws instead of
     * acting on a stale object.
     */
    private static String actor;

    public static void main(String[] args) throws java.io.IOException {
        StandIn.start(Path.of("").toAbsolutePath(), Path.of(args.length > 0 ? args[0] : "run/world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The quit check trims first, so "  quit " also ends the loop; StandIn.stop also runs when
        // input simply ends. Lines that are blank or start with # are skipped, and the rest are
        // echoed with a > prefix so output can be matched to input.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Catching Throwable keeps errors as well as exceptions from ending the session. For
            // example, join with no name throws ArrayIndexOutOfBoundsException from a[1], which
            // prints as error: plus the exception and its top frame.
            try {
                run(line);
            } catch (Throwable e) {
                StackTraceElement[] at = e.getStackTrace();
                System.out.println("error: " + e + (at.length > 0 ? " at " + at[0] : ""));
            }
        }
        StandIn.stop();
        System.out.println("saved and stopped");
    }

    /**
     * Slash lines are passed whole, slash included, to handleChatCommand. For other lines, a[0] is
     * the verb and later entries are its arguments. A missing argument throws
     * ArrayIndexOutOfBoundsException and a bad number NumberFormatException, both reported by
     * main.
     */
    private static void run(String line) {
        if (line.startsWith("/")) {
            System.out.println("result: " + player().f_8906_.handleChatCommand(line));
            return;
        }
        String[] a = line.split(" +");
        // rest keeps everything after the first space as typed, for verbs whose argument holds
        // spaces: for "press Save and quit", a is [press, Save, and, quit] and rest is "Save and
        // quit".
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (a[0]) {
            case "join" -> join(a[1]);
            case "as" -> as(a[1]);
            case "use" -> System.out.println("use: " + player().f_8941_.m_7179_(player(), player().m_9236_(),
                    player().m_21205_(), InteractionHand.MAIN_HAND, hit(pos(a, 1))));
            case "useitem" -> System.out.println("useitem: " + player().f_8941_.m_6261_(player(), player().m_9236_(),
                    player().m_21205_(), InteractionHand.MAIN_HAND));
            case "place" -> place(pos(a, 1));
            case "break" -> breakBlock(pos(a, 1));
            case "hold" -> hold(Integer.parseInt(a[1]));
            // Arguments are X Y Z SIDE ITEM COUNT, as in "pipe 0 64 0 north minecraft:stone 10".
            // The side is uppercased for Direction.valueOf, so an unknown side throws
            // IllegalArgumentException.
            case "pipe" -> pipe(pos(a, 1), Direction.valueOf(a[4].toUpperCase()), a[5], Integer.parseInt(a[6]));
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "screen" -> screen();
            case "press" -> press(rest);
            // click takes X Y and an optional button, 0 when left out. scroll takes three numbers.
            // Both go through input, so the screen open afterwards is reported.
            case "click" -> input(() -> mc().mouseClick(Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0, 0));
            case "scroll" -> input(() -> mc().mouseScroll(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
            case "type" -> input(() -> mc().typeText(rest));
            case "key" -> key(a[1]);
            // slot INDEX [pickup|quick|throw] [BUTTON]; "slot 5" alone is a pickup with button 0.
            case "slot" -> slot(Integer.parseInt(a[1]), a.length > 2 ? a[2] : "pickup", a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "drop" -> input(() -> mc().dropFiles(List.of(Path.of(rest).toAbsolutePath())));
            case "inv" -> inv();
            case "hover" -> hover(Integer.parseInt(a[1]));
            case "jei" -> {
                // Both an index and a recipe id are needed for a transfer; "jei 3" alone falls
                // through to the plain listing.
                if (a.length > 2) jeiTransfer(Integer.parseInt(a[1]), new ResourceLocation(a[2]));
                else jei();
            }
            case "sleep" -> {
                // The day time is read before the call and printed beside what sleepThroughNight
                // returns, so the jump can be seen.
                long before = server().m_129783_().m_46468_();
                System.out.println("slept: day time " + before + " -> " + server().m_129783_().sleepThroughNight());
            }
            case "tab" -> tabs();
            case "lang" -> {
                mc().selectLanguage(a[1]);
                System.out.println("language " + mc().f_91066_.f_92075_);
            }
            case "close" -> close();
            default -> System.out.println("error: unknown line: " + line);
        }
    }

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    private static MinecraftServer server() {
        return StandIn.server();
    }

    /**
     * Before any join this fails with "no player has joined"; after the actor logs out it fails
     * with "no player NAME online".
     */
    private static ServerPlayer player() {
        ServerPlayer player = actor == null ? null : server().m_6846_().m_11255_(actor);
        if (player == null) throw new IllegalStateException("no player " + (actor == null ? "has joined" : actor + " online"));
        return player;
    }

    private static boolean local() {
        // True when the actor is the very object StandIn reports as the local server player. hold
        // and hover then use the client-side player as well.
        return player() == StandIn.localServerPlayer();
    }

    private static BlockPos pos(String[] a, int from) {
        // Reads three consecutive integers starting at from: for "break 3 64 -2" and from 1 it
        // gives 3, 64, -2.
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static BlockHitResult hit(BlockPos pos) {
        // The hit built from pos with Direction.UP is used by both use and place.
        return new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
    }

    private static String block(BlockPos pos) {
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(player().m_9236_().m_8055_(pos).m_60734_()));
    }

    private static String stack(ItemStack stack) {
        // "empty" for an empty stack, otherwise COUNT and registry id, as in "3 minecraft:stone",
        // followed by m_41783_ when m_41782_ holds.
        return stack.m_41619_() ? "empty" : stack.m_41613_() + " " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())
                + (stack.m_41782_() ? " " + stack.m_41783_() : "");
    }

    private static String text(Component component) {
        return component == null ? "" : component.getString();
    }

    private static void join(String name) {
        StandIn.join(name);
        // Only the first join sets actor; later players come online without taking over, until as
        // switches to them.
        if (actor == null) actor = name;
    }

    private static void as(String name) {
        ServerPlayer player = server().m_6846_().m_11255_(name);
        if (player == null) throw new IllegalStateException("no player " + name + " online");
        // The stored name is read back from the found player rather than copied from the typed
        // text.
        actor = player.m_36316_().getName();
        System.out.println("acting as " + actor);
    }

    /** The held block item used against the block space at X Y Z (air or another replaceable block is placed into). */
    private static void place(BlockPos pos) {
        // Same call as the use verb; the block now at pos is printed afterwards so the effect can
        // be checked.
        System.out.println("place: " + player().f_8941_.m_7179_(player(), player().m_9236_(), player().m_21205_(),
                InteractionHand.MAIN_HAND, hit(pos)) + ", now " + block(pos));
    }

    /** Breaks the block at X Y Z; tells the item entities that dropped around it. */
    private static void breakBlock(BlockPos pos) {
        // Item entities in the same box are listed before and after breaking. Only those absent
        // from the first list are printed, so items already lying nearby are not taken for drops.
        AABB around = new AABB(pos).m_82400_(2);
        List<ItemEntity> before = player().m_9236_().m_45976_(ItemEntity.class, around);
        System.out.println("break: " + player().f_8941_.m_9280_(pos) + ", now " + block(pos));
        for (ItemEntity entity : player().m_9236_().m_45976_(ItemEntity.class, around)) {
            if (!before.contains(entity)) System.out.println("  dropped " + stack(entity.m_32055_()));
        }
    }

    private static void hold(int slot) {
        // Sets f_35977_ on the server player's inventory and, for the local actor, on the client
        // player too, so both sides agree on the held slot.
        player().m_150109_().f_35977_ = slot;
        if (local()) mc().f_91074_.m_150109_().f_35977_ = slot;
        System.out.println("holding " + stack(player().m_21205_()));
    }

    /**
     * Inserts for real (simulate false), offering what is left to each slot in order until nothing
     * remains. Each failed lookup prints its reason and returns. Example: 100 items into a handler
     * that accepts 64 leaves 36 and prints "took 64 of 100".
     */
    private static void pipe(BlockPos pos, Direction side, String itemId, int count) {
        BlockEntity blockEntity = player().m_9236_().m_7702_(pos);
        if (blockEntity == null) {
            System.out.println("pipe: no block entity at " + pos);
            return;
        }
        IItemHandler handler = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
        if (handler == null) {
            System.out.println("pipe: no item handler on side " + side);
            return;
        }
        Item item = BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(itemId)).orElse(null);
        if (item == null) {
            System.out.println("pipe: unknown item " + itemId);
            return;
        }
        ItemStack left = new ItemStack(item, count);
        for (int i = 0; i < handler.getSlots() && !left.m_41619_(); i++) left = handler.insertItem(i, left, false);
        System.out.println("pipe: took " + (count - left.m_41613_()) + " of " + count + " " + itemId);
    }

    private static void tick(int count) {
        // A count of zero or less runs no ticks but still prints.
        for (int i = 0; i < count; i++) StandIn.tick();
        System.out.println("ticked " + count);
    }

    private static void screen() {
        Screen screen = mc().f_91080_;
        if (screen == null) {
            System.out.println("no screen");
            return;
        }
        // A frame is rendered first so lastFrame's drawn text belongs to the screen being
        // described.
        mc().renderFrame();
        System.out.println("screen " + screen.getClass().getName() + " \"" + text(screen.m_96636_()) + "\"");
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget w) {
                System.out.println("  widget " + kind(w) + " \"" + text(w.m_6035_()) + "\" " + w.m_252754_() + "," + w.m_252907_()
                        + " " + w.m_5711_() + "x" + w.m_93694_() + (w.f_93623_ ? "" : " inactive")
                        + (w.f_93624_ ? "" : " hidden") + (w.m_93696_() ? " focused" : ""));
            } else {
                System.out.println("  child " + kind(child));
            }
        }
        for (GuiGraphics.DrawnText drawn : mc().lastFrame().drawnText()) {
            System.out.println("  text " + drawn.x() + "," + drawn.y() + " \"" + drawn.text() + "\"" + (drawn.shadow() ? " shadow" : ""));
        }
        AbstractContainerMenu menu = mc().f_91074_ == null ? null : mc().f_91074_.f_36096_;
        // The player's own f_36095_ menu is skipped, so slots are listed only while another menu
        // is open.
        if (menu == null || menu == mc().f_91074_.f_36095_) return;
        System.out.println("  menu " + menu.getClass().getSimpleName() + " id " + menu.f_38840_ + ", " + menu.f_38839_.size()
                + " slots, carried " + stack(menu.m_142621_()));
        for (Slot slot : menu.f_38839_) {
            if (slot.m_6657_()) System.out.println("  slot " + slot.f_40219_ + " " + slot.f_40220_ + "," + slot.f_40221_ + ": " + stack(slot.m_7993_()));
        }
    }

    private static String kind(Object o) {
        // An anonymous class has an empty simple name, so it climbs to the first named superclass;
        // an anonymous subclass of Button prints Button.
        Class<?> type = o.getClass();
        while (type.isAnonymousClass()) type = type.getSuperclass();
        return type.getSimpleName();
    }

    private static void press(String message) {
        Screen screen = mc().f_91080_;
        if (screen == null) {
            System.out.println("press: no screen");
            return;
        }
        // A press on the widget's centre in its own coordinates (a screen may draw its widgets scaled).
        for (GuiEventListener child : screen.m_6702_()) {
            // Only the first widget not hidden whose message text equals the argument exactly is
            // used. Only an accepted click focuses it and sends m_6348_; otherwise it is reported
            // as inactive.
            if (child instanceof AbstractWidget w && w.f_93624_ && text(w.m_6035_()).equals(message)) {
                // A widget at 10,20 sized 100x20 is pressed at 60.0,30.0.
                double x = w.m_252754_() + w.m_5711_() / 2.0, y = w.m_252907_() + w.m_93694_() / 2.0;
                boolean pressed = w.m_6375_(x, y, 0);
                if (pressed) {
                    screen.m_7522_(w);
                    w.m_6348_(x, y, 0);
                }
                // print without a newline lets input add the open screen to the same line, as in
                // "pressed Button, screen TitleScreen".
                input(() -> System.out.print(pressed ? "pressed " + kind(w) + ", " : "not pressed (inactive), "));
                return;
            }
        }
        System.out.println("press: no widget \"" + message + "\"");
    }

    /** Input to the open screen; tells which screen is open afterwards. */
    private static void input(Runnable input) {
        input.run();
        System.out.println(mc().f_91080_ == null ? "no screen" : "screen " + mc().f_91080_.getClass().getSimpleName());
    }

    /** A key by GLFW name: a letter, a digit, or one of the named keys. */
    private static void key(String name) {
        String key = name.toUpperCase();
        // GLFW numbers letters and digits consecutively, so "c" becomes GLFW_KEY_A + 2. Other
        // names are matched case-insensitively against the list; anything else throws.
        int code = key.matches("[A-Z]") ? GLFW.GLFW_KEY_A + key.charAt(0) - 'A'
                : key.matches("[0-9]") ? GLFW.GLFW_KEY_0 + key.charAt(0) - '0'
                : switch (key) {
                    case "ENTER" -> GLFW.GLFW_KEY_ENTER;
                    case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
                    case "TAB" -> GLFW.GLFW_KEY_TAB;
                    case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
                    case "DELETE" -> GLFW.GLFW_KEY_DELETE;
                    case "SPACE" -> GLFW.GLFW_KEY_SPACE;
                    case "UP" -> GLFW.GLFW_KEY_UP;
                    case "DOWN" -> GLFW.GLFW_KEY_DOWN;
                    case "LEFT" -> GLFW.GLFW_KEY_LEFT;
                    case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
                    case "HOME" -> GLFW.GLFW_KEY_HOME;
                    case "END" -> GLFW.GLFW_KEY_END;
                    case "PAGE_UP" -> GLFW.GLFW_KEY_PAGE_UP;
                    case "PAGE_DOWN" -> GLFW.GLFW_KEY_PAGE_DOWN;
                    default -> throw new IllegalArgumentException("unknown key " + name);
                };
        input(() -> mc().keyPress(code, 0, 0));
    }

    private static void slot(int index, String how, int button) {
        ClickType type = switch (how) {
            case "pickup" -> ClickType.PICKUP;
            case "quick" -> ClickType.QUICK_MOVE;
            case "throw" -> ClickType.THROW;
            default -> throw new IllegalArgumentException("slot click is pickup, quick or throw: " + how);
        };
        Player client = mc().f_91074_;
        // The click goes to the client player's open menu by its id. The slot content and carried
        // stack printed afterwards are read from that client menu.
        mc().f_91072_.m_171799_(client.f_36096_.f_38840_, index, button, type, client);
        System.out.println("slot " + index + ": " + stack(client.f_36096_.m_38853_(index).m_7993_()) + ", carried " + stack(client.f_36096_.m_142621_()));
    }

    private static void inv() {
        Inventory inventory = player().m_150109_();
        System.out.println(player().m_36316_().getName() + " holds slot " + inventory.f_35977_);
        // Empty slots are left out; the held slot is printed first.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (!inventory.m_8020_(i).m_41619_()) System.out.println("  " + i + ": " + stack(inventory.m_8020_(i)));
        }
    }

    private static void hover(int index) {
        // For the local actor the client-side player's stack is used; otherwise the server
        // player's stack, with tooltip lines from m_41651_.
        Player holder = local() ? mc().f_91074_ : player();
        ItemStack stack = holder.m_150109_().m_8020_(index);
        if (stack.m_41619_()) {
            System.out.println("hover: slot " + index + " is empty");
            return;
        }
        if (local()) {
            // The local client draws the tooltip as on hovering, so mod tooltip parts (Forge's gather event) show too.
            GuiGraphics frame = mc().lastFrame();
            // The text count is remembered so only the lines this tooltip call adds at 0,0 are
            // printed.
            int from = frame.drawnText().size();
            frame.m_280153_(mc().f_91062_, stack, 0, 0);
            frame.drawnText().subList(from, frame.drawnText().size()).forEach(drawn -> System.out.println("  " + drawn.text()));
            return;
        }
        for (Component tooltipLine : stack.m_41651_(holder, TooltipFlag.f_256752_)) System.out.println("  " + text(tooltipLine));
    }

    private static void jei() {
        JeiRuntime jei = JeiRuntime.get();
        jei.plugins().forEach(plugin -> System.out.println("plugin " + plugin.getPluginUid()));
        AbstractContainerMenu menu = mc().f_91074_ == null ? null : mc().f_91074_.f_36096_;
        // With no client player, null is passed as the menu to describe.
        jei.describe(menu, server().m_129894_()).forEach(System.out::println);
    }

    private static void jeiTransfer(int index, ResourceLocation recipe) {
        AbstractContainerMenu clientMenu = mc().f_91074_ == null ? null : mc().f_91074_.f_36096_;
        String answer = JeiRuntime.get().transfer(index, recipe, clientMenu, player().f_36096_, server().m_129894_());
        // An empty answer means the recipe moved; any other text is printed as the reason for
        // refusal.
        System.out.println("jei transfer " + index + " " + recipe + ": " + (answer.isEmpty() ? "moved" : "refused: " + answer));
    }

    /** Each creative tab outside the game's own, with the items its generator puts out (a creative player's view). */
    private static void tabs() {
        for (CreativeModeTab tab : BuiltInRegistries.f_279662_) {
            ResourceLocation id = BuiltInRegistries.f_279662_.m_7981_(tab);
            // Tabs in the minecraft namespace are skipped.
            if (id.m_135827_().equals("minecraft")) continue;
            System.out.println("tab " + id + " \"" + text(tab.m_40786_()) + "\" icon " + stack(tab.m_40787_()));
            tab.displayItems(new CreativeModeTab.ItemDisplayParameters(true)).forEach(item -> System.out.println("  " + stack(item)));
        }
    }

    private static void close() {
        Screen screen = mc().f_91080_;
        if (screen != null) screen.m_7379_();
        // Reports what is open after m_7379_, which may be another screen rather than none.
        System.out.println(mc().f_91080_ == null ? "no screen" : "screen " + mc().f_91080_.getClass().getSimpleName());
    }
}
