// Stand-in of net.minecraft.client.gui.screens.Screen for the mod's build and run; not the game's code.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** A GUI screen: widgets laid out by init, focus, and mouse and key input handed to its children. */
public abstract class Screen implements net.minecraft.client.gui.components.Renderable, net.minecraft.client.gui.components.events.GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void m_7856_() {
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_6913_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7400_(List<Path> files) {
    }

    // ---- widgets ----

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    public GuiEventListener m_7222_() {
        return focused;
    }

    public void m_7522_(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    public Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener child : children) if (child.m_5953_(mouseX, mouseY)) return Optional.of(child);
        return Optional.empty();
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return true;
    }

    // ---- drawing ----

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** render, then the tooltip a widget asked for during it. */
    public final void m_280264_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        deferredTooltip = null;
        m_88315_(graphics, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            graphics.m_280245_(f_96547_, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    public void m_262791_(List<FormattedCharSequence> tooltip) {
        deferredTooltip = tooltip;
    }

    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        // This stub always passes one fixed tooltip flag, while the game picks advanced or normal
        // tooltips from the player's advanced-tooltips option.
        return stack.m_41651_(minecraft.f_91074_, net.minecraft.world.item.TooltipFlag.f_256752_);
    }

    // ---- input ----

    public static boolean m_96638_() {
        return (Minecraft.m_91087_().heldModifiers() & 1) != 0;
    }

    public static boolean m_96637_() {
        return (Minecraft.m_91087_().heldModifiers() & 2) != 0;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        if (focused != null && focused.m_7933_(keyCode, scanCode, modifiers)) return true;
        // Only Tab moves focus in this stub; the game's screens also move it with the arrow keys.
        if (keyCode == 258) {
            moveFocus((modifiers & 1) != 0 ? -1 : 1);
            return true;
        }
        return false;
    }

    /** Tab and Shift+Tab: the next or previous active, visible widget takes the focus. */
    private void moveFocus(int step) {
        List<AbstractWidget> focusable = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.f_93623_ && widget.f_93624_) focusable.add(widget);
        }
        if (focusable.isEmpty()) return;
        int index = focused instanceof AbstractWidget widget ? focusable.indexOf(widget) : -1;
        int next = index < 0 ? (step > 0 ? 0 : focusable.size() - 1) : Math.floorMod(index + step, focusable.size());
        m_7522_(focusable.get(next));
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }
}
