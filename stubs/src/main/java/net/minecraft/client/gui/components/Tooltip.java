// Stand-in of net.minecraft.client.gui.components.Tooltip for the mod's build and run; not the game's code.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A widget's hover text, wrapped to 170 units. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    public List<FormattedCharSequence> m_257408_(Font font) {
        return font.m_92923_(message, 170);
    }
}
