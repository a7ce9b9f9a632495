// Stand-in of net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent for the mod's build and run; not the game's code.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public interface ClientTooltipComponent {
    static ClientTooltipComponent m_169948_(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    int m_142103_();

    int m_142069_(Font font);

    default void m_142440_(Font font, int x, int y, Matrix4f pose, MultiBufferSource.BufferSource buffers) {
    }

    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
    }
}
