// Stand-in of net.minecraft.client.gui.components.AbstractWidget for the mod's build and run; not the game's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget implements net.minecraft.client.gui.components.events.GuiEventListener, net.minecraft.client.gui.components.Renderable, net.minecraft.client.gui.narration.NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean f_93622_;
    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
        Minecraft minecraft = Minecraft.m_91087_();
        if (tooltip != null && f_93622_ && minecraft != null && minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_262791_(tooltip.m_257408_(minecraft.f_91062_));
        }
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    public int m_252754_() { return x; }

    public int m_252907_() { return y; }

    public void m_252865_(int x) { this.x = x; }

    public void m_253211_(int y) { this.y = y; }

    public int m_5711_() { return f_93618_; }

    public int m_93694_() { return f_93619_; }

    public void m_93674_(int width) { this.f_93618_ = width; }

    /** Forge */
    public void setHeight(int height) { this.f_93619_ = height; }

    public Component m_6035_() { return message; }

    public void m_93666_(Component message) { this.message = message; }

    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean m_198029_() { return f_93622_ || focused; }

    @Override
    public void m_93692_(boolean focused) { this.focused = focused; }

    @Override
    public boolean m_93696_() { return focused; }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    protected boolean m_93680_(double mouseX, double mouseY) {
        return m_5953_(mouseX, mouseY);
    }

    protected boolean m_7972_(int button) {
        return button == 0;
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    public void m_7691_(double mouseX, double mouseY) {
    }

    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || !m_7972_(button) || !m_93680_(mouseX, mouseY)) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) m_7435_(minecraft.m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (!m_7972_(button)) return false;
        m_7691_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!m_7972_(button)) return false;
        m_7212_(mouseX, mouseY, dragX, dragY);
        return true;
    }

    public void m_7435_(SoundManager sounds) {
        sounds.m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    protected abstract void m_168797_(NarrationElementOutput output);

    /**
     * Only the title goes out here; the game's version also adds a usage hint when the widget is
     * active.
     */
    protected void m_168802_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237110_("gui.narrate.button", message));
    }
}
