// Stand-in of net.minecraft.client.gui.components.AbstractSliderButton for the mod's build and run; not the game's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A slider over 0..1; clicking or dragging sets the value from the pointer, arrow keys step it. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    private void m_93611_(double value) {
        double previous = f_93577_;
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        if (previous != f_93577_) m_5697_();
        m_5695_();
    }

    private void m_93584_(double mouseX) {
        m_93611_((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    /**
     * Here the click sound plays on press, through the base class; the game's slider is silent on
     * press and plays it on release.
     */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93584_(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        m_93584_(mouseX);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 263 && keyCode != 262) return false;
        float step = keyCode == 263 ? -1.0F : 1.0F;
        m_93611_(f_93577_ + step / (f_93618_ - 8));
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = m_252754_(), top = m_252907_();
        // Plain fills stand in for the game's textured track and knob.
        graphics.m_280509_(left, top, left + f_93618_, top + f_93619_, 0xFF404040);
        int knob = left + (int) (f_93577_ * (f_93618_ - 8));
        graphics.m_280509_(knob, top, knob + 8, top + f_93619_, 0xFFA0A0A0);
        graphics.m_280653_(net.minecraft.client.Minecraft.m_91087_().f_91062_, m_6035_(), left + f_93618_ / 2, top + (f_93619_ - 8) / 2, 0xFFFFFF);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("gui.narrate.slider", m_6035_()));
    }
}
