// Stand-in of net.minecraft.client.gui.screens.inventory.AbstractContainerScreen for the mod's build and run; not the game's code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A screen over a menu: background, widgets, the menu's slots and labels each frame; clicks on slots go to the game mode. */
public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected Slot f_97734_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = f_97727_ - 94;
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 4210752, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 4210752, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        f_97734_ = null;
        // Unlike the game, this stub draws no highlight over the hovered slot; it renders only the
        // slot's item.
        for (Slot slot : f_97732_.f_38839_) {
            if (!slot.m_6659_()) continue;
            graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            if (m_6774_(slot, mouseX, mouseY)) f_97734_ = slot;
        }
        m_280003_(graphics, mouseX, mouseY);
        ItemStack carried = f_97732_.m_142621_();
        if (!carried.m_41619_()) graphics.m_280480_(carried, mouseX - f_97735_ - 8, mouseY - f_97736_ - 8);
        graphics.m_280168_().m_85849_();
    }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97732_.m_142621_().m_41619_() && f_97734_ != null && f_97734_.m_6657_()) {
            ItemStack stack = f_97734_.m_7993_();
            graphics.renderTooltip(f_96547_, m_280152_(f_96541_, stack), stack.m_150921_(), stack, mouseX, mouseY);
        }
    }

    protected boolean m_6774_(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - f_97735_, y = mouseY - f_97736_;
        return x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17;
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_() && m_6774_(slot, mouseX, mouseY)) return slot;
        }
        return null;
    }

    protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
        return mouseX < left || mouseY < top || mouseX >= left + f_97726_ || mouseY >= top + f_97727_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // This stub handles single clicks, shift-clicks and drops outside the window only; the
        // game also collects matching items on a double-click and spreads a stack by dragging it
        // over slots.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        Slot slot = findSlot(mouseX, mouseY);
        if (slot != null) {
            m_6597_(slot, slot.f_40219_, button, m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            return true;
        }
        if (m_7467_(mouseX, mouseY, f_97735_, f_97736_, button) && !f_97732_.m_142621_().m_41619_()) {
            m_6597_(null, -999, button, ClickType.PICKUP);
            return true;
        }
        return false;
    }

    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        if (slot != null) slotId = slot.f_40219_;
        f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slotId, button, type, f_96541_.f_91074_);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (f_96541_.f_91066_.f_92092_.isActiveAndMatches(com.mojang.blaze3d.platform.InputConstants.m_84827_(keyCode, scanCode))) {
            m_7379_();
            return true;
        }
        // The game matches the drop, hotbar and offhand-swap key bindings here; this stub checks
        // fixed key codes and has no offhand swap.
        if (f_97734_ != null && f_97734_.m_6657_() && keyCode == 81) {
            m_6597_(f_97734_, f_97734_.f_40219_, m_96637_() ? 1 : 0, ClickType.THROW);
            return true;
        }
        if (f_97734_ != null && keyCode >= 49 && keyCode <= 57) {
            m_6597_(f_97734_, f_97734_.f_40219_, keyCode - 49, ClickType.SWAP);
            return true;
        }
        return false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (f_96541_.f_91074_.m_6084_() && !f_96541_.f_91074_.m_213877_()) m_181908_();
        else f_96541_.f_91074_.m_6915_();
    }

    protected void m_181908_() {
    }

    @Override
    public void m_7861_() {
        if (f_96541_.f_91074_ != null) f_97732_.m_6877_(f_96541_.f_91074_);
    }

    @Override
    public void m_7379_() {
        f_96541_.f_91074_.m_6915_();
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
