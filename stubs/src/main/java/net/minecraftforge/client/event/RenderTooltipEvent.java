// Stand-in of net.minecraftforge.client.event.RenderTooltipEvent for the mod's build and run; not the game's code.
package net.minecraftforge.client.event;

import com.mojang.datafixers.util.Either;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class RenderTooltipEvent extends net.minecraftforge.eventbus.api.Event {
    protected final ItemStack itemStack;
    protected final int x;
    protected final int y;
    protected Font font;

    protected RenderTooltipEvent(ItemStack itemStack, GuiGraphics graphics, int x, int y, Font font, List<ClientTooltipComponent> components) {
        this.itemStack = itemStack;
        this.x = x;
        this.y = y;
        this.font = font;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public Font getFont() { return font; }

    /** Before the tooltip's components are made: lines and images may be added, removed or reordered. */
    @Cancelable
    public static class GatherComponents extends net.minecraftforge.eventbus.api.Event {
        private final ItemStack itemStack;
        private final int screenWidth;
        private final List<Either<Component, TooltipComponent>> tooltipElements;
        private final int maxWidth;

        public GatherComponents(ItemStack itemStack, int screenWidth, int screenHeight, List<Either<Component, TooltipComponent>> tooltipElements, int maxWidth) {
            this.itemStack = itemStack;
            this.screenWidth = screenWidth;
            this.tooltipElements = tooltipElements;
            this.maxWidth = maxWidth;
        }

        public ItemStack getItemStack() { return itemStack; }

        public int getScreenWidth() { return screenWidth; }

        public List<Either<Component, TooltipComponent>> getTooltipElements() { return tooltipElements; }

        public int getMaxWidth() { return maxWidth; }
    }

    /** Before drawing; the font and position may be changed, or the tooltip cancelled. */
    @Cancelable
    public static class Pre extends RenderTooltipEvent {
        private final int screenWidth;

        public Pre(ItemStack stack, GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight, List<ClientTooltipComponent> components, Font font) {
            super(stack, graphics, x, y, font, components);
            this.screenWidth = screenWidth;
        }

        public void setFont(Font font) { this.font = font; }
    }

    /** The tooltip's background and border colours. */
    public static class Color extends RenderTooltipEvent {
        private int backgroundStart;
        private int backgroundEnd;
        private int borderStart;
        private int borderEnd;

        public Color(ItemStack stack, GuiGraphics graphics, int x, int y, Font font, int background, int borderStart, int borderEnd, List<ClientTooltipComponent> components) {
            super(stack, graphics, x, y, font, components);
            this.backgroundStart = background;
            this.backgroundEnd = background;
            this.borderStart = borderStart;
            this.borderEnd = borderEnd;
        }

        public int getBackgroundStart() { return backgroundStart; }

        public int getBorderStart() { return borderStart; }

        public int getBorderEnd() { return borderEnd; }

        public void setBackground(int background) {
            backgroundStart = background;
            backgroundEnd = background;
        }

        public void setBorderStart(int borderStart) { this.borderStart = borderStart; }

        public void setBorderEnd(int borderEnd) { this.borderEnd = borderEnd; }
    }
}
