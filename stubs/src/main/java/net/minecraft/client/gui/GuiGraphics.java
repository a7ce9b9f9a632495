// Stand-in of net.minecraft.client.gui.GuiGraphics for the mod's build and run; not the game's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.datafixers.util.Either;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.ClientTooltipComponentManager;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws no pixels. Fills and glyphs go into vertex buffers that are dropped on flush; every text drawn
 * is recorded with its on-screen position (after the pose and the scissor), and so is every item.
 */
public class GuiGraphics {
    private static final int FULL_BRIGHT = 15728880;

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** One piece of text drawn in this frame, at GUI coordinates. */
    public record DrawnText(String text, int x, int y, int color, boolean shadow) {
    }

    /** One item stack drawn in this frame, at GUI coordinates. */
    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    public List<DrawnText> drawnText() {
        return Collections.unmodifiableList(texts);
    }

    public List<DrawnItem> drawnItems() {
        return Collections.unmodifiableList(items);
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    // ---- scissor ----

    public void m_280588_(int left, int top, int right, int bottom) {
        int[] next = {left, top, right, bottom};
        int[] current = scissors.peekLast();
        if (current != null) {
            next = new int[] {Math.max(left, current[0]), Math.max(top, current[1]),
                    Math.min(right, current[2]), Math.min(bottom, current[3])};
        }
        scissors.addLast(next);
        // The rectangle goes to RenderSystem in GUI units as is, where the game multiplies it by
        // the GUI scale and flips y into framebuffer pixels first.
        RenderSystem.enableScissor(next[0], next[1], Math.max(0, next[2] - next[0]), Math.max(0, next[3] - next[1]));
    }

    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
        int[] current = scissors.peekLast();
        if (current == null) RenderSystem.disableScissor();
        else RenderSystem.enableScissor(current[0], current[1], current[2] - current[0], current[3] - current[1]);
    }

    private boolean visible(int left, int top, int right, int bottom) {
        int[] clip = scissors.peekLast();
        return clip == null || left < clip[2] && right > clip[0] && top < clip[3] && bottom > clip[1];
    }

    private int[] toScreen(float x, float y) {
        Vector4f v = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0.0F, 1.0F));
        return new int[] {Math.round(v.x()), Math.round(v.y())};
    }

    // ---- shapes ----

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fillQuad(x1, y1, x2, y2, color, color);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fillQuad(x1, y1, x2, y2, colorFrom, colorTo);
    }

    private void fillQuad(int x1, int y1, int x2, int y2, int top, int bottom) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_285907_());
        vertex(consumer, matrix, Math.min(x1, x2), Math.min(y1, y2), top);
        vertex(consumer, matrix, Math.min(x1, x2), Math.max(y1, y2), bottom);
        vertex(consumer, matrix, Math.max(x1, x2), Math.max(y1, y2), bottom);
        vertex(consumer, matrix, Math.max(x1, x2), Math.min(y1, y2), top);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, int argb) {
        consumer.m_252986_(matrix, x, y, 0.0F).m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
        m_280509_(x, y, x + width, y + 1, color);
        m_280509_(x, y + height - 1, x + width, y + height, color);
        m_280509_(x, y + 1, x + 1, y + height - 1, color);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // Only binds the texture and draws no quad, where the game's blit emits a textured
        // rectangle.
        RenderSystem.setShaderTexture(0, texture);
    }

    // ---- text ----

    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** Records the text if it shows; shadowed when the font drew it in more than one run since runsBefore. */
    private void record(Font font, String text, int x, int y, int color, int runsBefore) {
        int[] start = toScreen(x, y);
        int[] end = toScreen(x + font.m_92895_(text), y + font.f_92710_);
        if (!text.isEmpty() && visible(start[0], start[1], end[0], end[1])) {
            texts.add(new DrawnText(text, start[0], start[1], color, font.textRuns - runsBefore > 1));
        }
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        int runs = font.textRuns;
        // The last argument is always false, where the game passes the font's own bidirectional
        // setting.
        int end = font.m_272078_(text, x, y, color, shadow, pose.m_85850_().m_252922_(), bufferSource,
                Font.DisplayMode.NORMAL, 0, FULL_BRIGHT, false);
        record(font, text, x, y, color, runs);
        return end;
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int runs = font.textRuns;
        int end = font.m_272191_(text, x, y, color, shadow, pose.m_85850_().m_252922_(), bufferSource,
                Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        record(font, plain(text), x, y, color, runs);
        return end;
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280649_(font, text.m_7532_(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        FormattedCharSequence sequence = text.m_7532_();
        m_280649_(font, sequence, centerX - font.m_92724_(sequence) / 2, y, color, true);
    }

    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    // ---- items ----

    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        // Renders no model, unlike the game; it only records a copy of a non-empty stack whose 16
        // by 16 square overlaps the scissor.
        int[] at = toScreen(x, y);
        if (visible(at[0], at[1], at[0] + 16, at[1] + 16)) items.add(new DrawnItem(stack.m_41777_(), at[0], at[1]));
    }

    // ---- tooltips ----

    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        renderTooltip(font, Screen.m_280152_(minecraft, stack), stack.m_150921_(), stack, x, y);
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        m_280245_(font, List.of(text.m_7532_()), x, y);
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (FormattedCharSequence line : lines) components.add(ClientTooltipComponent.m_169948_(line));
        renderTooltipInternal(font, components, x, y, ItemStack.f_41583_);
    }

    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        renderTooltip(font, lines, image, ItemStack.f_41583_, x, y);
    }

    /** Forge: tooltip lines and image, gathered through {@link RenderTooltipEvent.GatherComponents}. */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack, int x, int y) {
        List<Either<Component, TooltipComponent>> elements = new ArrayList<>();
        for (Component line : lines) elements.add(Either.left(line));
        image.ifPresent(component -> elements.add(Math.min(1, elements.size()), Either.right(component)));
        RenderTooltipEvent.GatherComponents event = new RenderTooltipEvent.GatherComponents(stack, m_280182_(), m_280206_(), elements, -1);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        // Text wraps only when a listener sets a positive max width; Forge also wraps lines too
        // wide to fit beside the cursor on screen.
        int limit = event.getMaxWidth() > 0 ? event.getMaxWidth() : Integer.MAX_VALUE;
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Either<Component, TooltipComponent> element : event.getTooltipElements()) {
            element.ifLeft(text -> {
                if (limit == Integer.MAX_VALUE) components.add(ClientTooltipComponent.m_169948_(text.m_7532_()));
                else font.m_92923_(text, limit).forEach(line -> components.add(ClientTooltipComponent.m_169948_(line)));
            });
            element.ifRight(data -> components.add(ClientTooltipComponentManager.createClientTooltipComponent(data)));
        }
        renderTooltipInternal(font, components, x, y, stack);
    }

    private void renderTooltipInternal(Font font, List<ClientTooltipComponent> components, int x, int y, ItemStack stack) {
        if (components.isEmpty()) return;
        RenderTooltipEvent.Pre pre = new RenderTooltipEvent.Pre(stack, this, x, y, m_280182_(), m_280206_(), components, font);
        MinecraftForge.EVENT_BUS.post(pre);
        if (pre.isCanceled()) return;
        font = pre.getFont();
        int width = 0;
        int height = components.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent component : components) {
            width = Math.max(width, component.m_142069_(font));
            height += component.m_142103_();
        }
        int left = pre.getX() + 12, top = pre.getY() - 12;
        if (left + width > m_280182_()) left = Math.max(4, pre.getX() - 16 - width);
        if (top + height + 3 > m_280206_()) top = m_280206_() - height - 3;
        top = Math.max(top, 4);
        RenderTooltipEvent.Color colors = new RenderTooltipEvent.Color(stack, this, left, top, font, 0xF0100010, 0x505000FF, 0x5028007F, components);
        MinecraftForge.EVENT_BUS.post(colors);
        pose.m_85836_();
        pose.m_252880_(0.0F, 0.0F, 400.0F);
        // The background is one fill and the border only its two side strips, where the game's
        // tooltip background draws several fills and a border on all four sides.
        m_280509_(left - 3, top - 3, left + width + 3, top + height + 3, colors.getBackgroundStart());
        m_280024_(left - 3, top - 2, left - 2, top + height + 2, colors.getBorderStart(), colors.getBorderEnd());
        m_280024_(left + width + 2, top - 2, left + width + 3, top + height + 2, colors.getBorderStart(), colors.getBorderEnd());
        int lineY = top;
        for (int i = 0; i < components.size(); i++) {
            ClientTooltipComponent component = components.get(i);
            if (component instanceof ClientTextTooltip text) m_280649_(font, text.text(), left, lineY, -1, true);
            else component.m_142440_(font, left, lineY, pose.m_85850_().m_252922_(), bufferSource);
            lineY += component.m_142103_() + (i == 0 ? 2 : 0);
        }
        lineY = top;
        for (int i = 0; i < components.size(); i++) {
            ClientTooltipComponent component = components.get(i);
            component.m_183452_(font, left, lineY, this);
            lineY += component.m_142103_() + (i == 0 ? 2 : 0);
        }
        pose.m_85849_();
    }
}
