// Stand-in of net.minecraft.client.gui.components.Renderable for the mod's build and run; not the game's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
