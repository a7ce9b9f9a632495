package dev.valnerio.network;

import dev.valnerio.TestGame;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import standin.StandIn;

/** The local client's player at a Trade Link terminal, driven as a person would: widgets, clicks on drawn text, keys. */
public final class TerminalClient {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TerminalClient() {
    }

    /** The local client's player (the first to join the shared game). */
    public static ServerPlayer player() {
        // The shared game is started before asking for the local player; the returned server is
        // not needed here.
        TestGame.server();
        ServerPlayer local = StandIn.localServerPlayer();
        // With no local player yet, one named RulesAlex joins and becomes the first player.
        return local != null ? local : StandIn.join("RulesAlex");
    }

    /** Opens the terminal with a Trade Link in hotbar slot 8 and returns the client's menu. */
    public static TradeMenu open(ServerPlayer player) {
        openLink(player);
        // Sets on the client's player the same field openLink set to 8 on the server, so both
        // sides agree on the slot.
        Minecraft.m_91087_().f_91074_.m_150109_().f_35977_ = 8;
        // Five ticks let the opened menu reach the client; if it has not, the cast below throws
        // ClassCastException.
        tick(5);
        return (TradeMenu) Minecraft.m_91087_().f_91074_.f_36096_;
    }

    /** A player on the server only (its replies are not delivered to any client). */
    public static ServerPlayer serverPlayer(String name) {
        // Runs first so the local client's player has joined before any server-only player.
        player();
        ServerPlayer online = StandIn.server().m_6846_().m_11255_(name);
        return online != null ? online : StandIn.join(name);
    }

    /** Opens the terminal on the server with a Trade Link in hotbar slot 8 and returns the server's menu. */
    public static TradeMenu openLink(ServerPlayer player) {
        // Slot 8 is overwritten, whatever it held.
        player.m_150109_().m_6836_(8, new ItemStack(ModContent.TRADE_LINK.get()));
        player.m_150109_().f_35977_ = 8;
        player.f_8941_.m_6261_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND);
        return (TradeMenu) player.f_36096_;
    }

    /** Makes the player an operator or not; tells whether it was one. */
    public static boolean op(ServerPlayer player, boolean operator) {
        var players = player.f_8924_.m_6846_();
        // The earlier state is returned so callers can restore it in a finally block.
        boolean was = players.m_11303_(player.m_36316_());
        if (operator) players.m_5749_(player.m_36316_());
        else players.m_5750_(player.m_36316_());
        return was;
    }

    /** Closes the terminal and takes the link back. */
    public static void close(ServerPlayer player) {
        player.m_6915_();
        player.m_150109_().m_6836_(8, ItemStack.f_41583_);
        tick(2);
    }

    public static void tick(int count) {
        for (int i = 0; i < count; i++) StandIn.tick();
    }

    public static String text(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /** Presses the visible widget whose message is TEXT. */
    public static void press(String text) {
        for (var child : Minecraft.m_91087_().f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget w && w.f_93624_ && w.m_6035_().getString().equals(text)) {
                // Aims at the widget's centre, e.g. x 100 and width 20 give 110.
                double x = w.m_252754_() + w.m_5711_() / 2.0, y = w.m_252907_() + w.m_93694_() / 2.0;
                if (w.m_6375_(x, y, 0)) w.m_6348_(x, y, 0);
                // Twenty ticks let the press take effect before the caller checks the result.
                tick(20);
                return;
            }
        }
        // Also reached when the only matching widget is hidden.
        throw new AssertionError("no widget " + text);
    }

    /** The texts drawn in a fresh frame. */
    public static List<String> frame() {
        Minecraft.m_91087_().renderFrame();
        return Minecraft.m_91087_().lastFrame().drawnText().stream().map(GuiGraphics.DrawnText::text).toList();
    }

    /** Clicks the leftmost place TEXT is drawn at. */
    public static void click(String text) {
        Minecraft.m_91087_().renderFrame();
        // The same text can be drawn more than once, so the smallest x wins; the failure message
        // lists the whole frame.
        GuiGraphics.DrawnText at = Minecraft.m_91087_().lastFrame().drawnText().stream().filter(t -> t.text().equals(text))
                .min((a, b) -> Integer.compare(a.x(), b.x())).orElseThrow(() -> new AssertionError("not drawn: " + text + " in " + frame()));
        // The 2-pixel offset lands inside the text rather than on its corner.
        Minecraft.m_91087_().mouseClick(at.x() + 2, at.y() + 2, 0, 0);
        tick(20);
    }

    /** Replaces the text of the focused field. */
    public static void retype(String value) {
        Minecraft mc = Minecraft.m_91087_();
        // END comes first so the backspaces delete from the end of the field.
        mc.keyPress(GLFW.GLFW_KEY_END, 0, 0);
        // Only 24 characters are erased, so a longer value keeps its leading characters.
        for (int i = 0; i < 24; i++) mc.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        mc.typeText(value);
    }
}
