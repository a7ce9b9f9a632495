// Stand-in of net.minecraft.client.gui.components.AbstractButton for the mod's build and run; not the game's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws a flat filled rectangle where the game's button draws a textured background.
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, f_93623_ ? (m_198029_() ? 0xFF8080A0 : 0xFF606060) : 0xFF303030);
        Minecraft minecraft = Minecraft.m_91087_();
        graphics.m_280653_(minecraft.f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2,
                f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        if (keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) m_7435_(minecraft.m_91106_());
        m_5691_();
        return true;
    }
}
