package dev.valnerio.client.widget;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Routes printable keys to the focused terminal text field before the screen can
 * handle them as hotkeys.
 */
@Mod.EventBusSubscriber(modid = "valnerio", value = Dist.CLIENT)
public final class TextInputShortcuts {
    private TextInputShortcuts() {
    }

    /** First active, focused field among the given ones, or null. */
    public static EditBox focused(EditBox... fields) {
        for (EditBox field : fields) {
            if (field != null && field.f_93623_ && field.m_94204_()) return field;
        }
        return null;
    }

    private static EditBox input(Screen screen) {
        return screen instanceof Host host ? focused(host.activeTextInput()) : null;
    }

    /** Keys from space through the world keys, plus the keypad except keypad Enter. */
    private static boolean printable(int key) {
        // Keypad Enter is excluded so it still reaches the screen and is not swallowed by the
        // field.
        return (key >= GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_WORLD_2)
                || (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_EQUAL
                && key != GLFW.GLFW_KEY_KP_ENTER);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        // Non-printable keys such as Escape, arrows and Enter are left to the screen's normal
        // handling.
        if (!printable(event.getKeyCode())) return;
        EditBox box = input(event.getScreen());
        if (box == null) return;
        box.m_7933_(event.getKeyCode(), event.getScanCode(), event.getModifiers());
        // Cancelling the Pre event stops the screen from also treating the key as a hotkey.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void keyReleased(ScreenEvent.KeyReleased.Pre event) {
        // Pair the consumed press.
        if (printable(event.getKeyCode()) && input(event.getScreen()) != null) {
            // The release is only cancelled while a field is still focused, so a press whose focus
            // changed before release may pass through.
            event.setCanceled(true);
        }
    }

    /** Sends typed characters to the focused field. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void characterTyped(ScreenEvent.CharacterTyped.Pre event) {
        EditBox box = input(event.getScreen());
        if (box == null) return;
        box.m_5534_(event.getCodePoint(), event.getModifiers());
        // Cancelling stops the screen from also routing the character, so it is not inserted
        // twice.
        event.setCanceled(true);
    }

    /** Reports the screen's active terminal text field, if any. */
    public interface Host {
        EditBox activeTextInput();
    }
}
