// Stand-in of net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip for the mod's build and run; not the game's code.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** One line of tooltip text. */
public class ClientTextTooltip implements ClientTooltipComponent {
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) {
        this.text = text;
    }

    public FormattedCharSequence text() {
        return text;
    }

    @Override
    public int m_142069_(Font font) {
        return font.m_92724_(text);
    }

    @Override
    public int m_142103_() {
        return 10;
    }

    @Override
    public void m_142440_(Font font, int x, int y, Matrix4f pose, MultiBufferSource.BufferSource buffers) {
        font.m_272191_(text, x, y, -1, true, pose, buffers, Font.DisplayMode.NORMAL, 0, 15728880);
    }
}
