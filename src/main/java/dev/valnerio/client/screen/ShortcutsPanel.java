/*
 * Lets the user choose which shortcut entries are enabled, using one checkbox-style button per
 * entry. Clicks change a draft list, which is compared against the saved list loaded from
 * TerminalShortcutPreferences. open, close, undo, defaults and markSaved swap those lists, and
 * each is followed by refresh so the last selected entry cannot be cleared. setBounds lays out the
 * buttons and computes the offsets that render and searchOffset read.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.config.TerminalShortcutPreferences;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ShortcutsPanel {
    private final Font font;
    /**
     * Run only after a toggle changes the draft, not after the list-level calls below.
     */
    private final Runnable changed;
    private final List<Toggle> toggles;
    /**
     * saved starts as the defaults, so dirty is false before open. draft is only ever replaced,
     * never changed in place.
     */
    private List<TerminalShortcutPreferences.Entry> saved = TerminalShortcutPreferences.defaults();
    private List<TerminalShortcutPreferences.Entry> draft = saved;
    private int x;
    private int y;
    private int width;
    private int choicesY;
    private int orderY;
    private int contentHeight;

    ShortcutsPanel(Font font, Runnable changed) {
        this.font = font;
        this.changed = changed;
        toggles = Arrays.stream(TerminalShortcutPreferences.Entry.values())
                .map(Toggle::new)
                .toList();
    }

    void open() {
        // Reloads from preferences and clears any m_93692_ state left from an earlier session.
        saved = draft = TerminalShortcutPreferences.load();
        release();
        refresh();
    }

    void close() {
        draft = saved;
        release();
        refresh();
    }

    boolean dirty() {
        return !saved.equals(draft);
    }

    List<TerminalShortcutPreferences.Entry> draft() {
        return draft;
    }

    void markSaved() {
        // saved becomes whatever load returns now, not the draft object itself.
        saved = draft = TerminalShortcutPreferences.load();
        refresh();
    }

    void undo() {
        draft = saved;
        refresh();
    }

    void defaults() {
        draft = TerminalShortcutPreferences.defaults();
        refresh();
    }

    List<AbstractWidget> widgets() {
        return List.copyOf(toggles);
    }

    int contentHeight() {
        return contentHeight;
    }

    void setBounds(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        // Layout is the hint, a 12 px gap, then toggle rows every 34 px (26 tall plus 8). After
        // the rows come 6 px, the order hint and 8 px of padding. With two toggles, orderY is
        // choicesY + 74.
        choicesY = wrappedHeight(tr("hint")) + 12;
        for (int i = 0; i < toggles.size(); i++) {
            Toggle toggle = toggles.get(i);
            toggle.m_252865_(x);
            toggle.m_253211_(
                    y + choicesY + i * 34);
            // Button width is the label width plus 40, capped at the panel width.
            toggle.m_93674_(Math.min(this.width,
                    font.m_92852_(toggle.m_6035_()) + 40));
        }
        orderY = choicesY + toggles.size() * 34 + 6;
        contentHeight = orderY + wrappedHeight(tr("order_hint")) + 8;
    }

    /**
     * Gives the y offset, from the panel top, of the first or second toggle row; any other key
     * throws.
     */
    int searchOffset(String key) {
        return switch (key) {
            case "shortcutStocks" -> choicesY;
            case "shortcutBank" -> choicesY + 34;
            default -> throw new IllegalArgumentException("Unknown shortcut setting: " + key);
        };
    }

    /**
     * Height of text wrapped to the panel width, at f_92710_ + 2 per line.
     */
    private int wrappedHeight(Component text) {
        return font.m_92923_(text, width).size()
                * (font.f_92710_ + 2);
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        wrap(graphics, tr("hint"), y);
        toggles.forEach(toggle -> toggle.m_88315_(graphics, mouseX, mouseY, partialTick));
        wrap(graphics, tr("order_hint"), y + orderY);
    }

    private void wrap(GuiGraphics graphics, Component text, int top) {
        List<FormattedCharSequence> lines = font.m_92923_(text, width);
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280649_(font, lines.get(i), x,
                    top
                            + i * (font.f_92710_ + 2),
                    UiText.secondary(), false);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Every toggle loses m_93692_ first, so after a click at most one has it set, and a click
        // outside all toggles leaves none.
        release();
        for (Toggle toggle : toggles) {
            if (toggle.m_6375_(mouseX, mouseY, button)) {
                toggle.m_93692_(true);
                return true;
            }
        }
        return false;
    }

    void release() {
        toggles.forEach(toggle -> toggle.m_93692_(false));
    }

    private void refresh() {
        // f_93623_ is false only for the entry that is the sole selection, so it cannot be turned
        // off; render also shows its label in the disabled colour.
        toggles.forEach(toggle -> toggle.f_93623_ = !draft.contains(toggle.entry) || draft.size() > 1);
    }

    private static Component tr(String key) {
        return Component.m_237115_("screen.valnerio.shortcuts." + key);
    }

    private final class Toggle extends AbstractButton {
        private final TerminalShortcutPreferences.Entry entry;
        private final CenteredLabel centeredLabel = new CenteredLabel();

        Toggle(TerminalShortcutPreferences.Entry entry) {
            super(0, 0, 1, 26,
                    Component.m_237115_(entry.labelKey()));
            this.entry = entry;
        }

        @Override
        public void m_5691_() {
            // Removing the last selected entry is refused. Otherwise the draft is rebuilt in Entry
            // declaration order with this entry flipped: with [B] selected, clicking A gives [A,
            // B] when A is declared first.
            boolean remove = draft.contains(entry);
            if (remove && draft.size() <= 1) {
                return;
            }
            draft = Arrays.stream(TerminalShortcutPreferences.Entry.values())
                    .filter(value -> value == entry ? !remove : draft.contains(value))
                    .toList();
            refresh();
            changed.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX,
                int mouseY, float partialTick) {
            boolean selected = draft.contains(entry);
            // Only toggles with f_93623_ set get the hover fill.
            if (f_93623_ && m_198029_()) {
                UiTheme.fill(graphics, m_252754_(), m_252907_(), f_93618_,
                        f_93619_, -14535616, 5);
            }
            if (m_93696_()) {
                UiTheme.outline(graphics, m_252754_(), m_252907_(), f_93618_,
                        f_93619_, -14624277, 5);
            }
            // The 10×10 box sits 8 px inside the button, and the tick is two strokes inside the
            // box.
            int boxX = m_252754_() + 8;
            int boxY = m_252907_() + 8;
            UiTheme.outline(graphics, boxX, boxY, 10, 10,
                    selected ? -14624277
                            : -8874080,
                    2);
            if (selected) {
                UiTheme.stroke(graphics, boxX + 2.5f, boxY + 5, boxX + 4.5f,
                        boxY + 7,
                        1.25f, -14624277);
                UiTheme.stroke(graphics, boxX + 4.5f, boxY + 7, boxX + 8,
                        boxY + 3,
                        1.25f, -14624277);
            }
            // The label is trimmed to the button width minus 36 and drawn 28 px in, placed
            // vertically by centeredLabel inside the pose's m_85836_/m_85849_ pair.
            String label = font.m_92834_(m_6035_().getString(),
                    Math.max(0,
                            f_93618_
                                    - 36));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(m_252754_() + 28,
                    m_252907_() + centeredLabel.y(font, label, f_93619_),
                    0);
            graphics.m_280056_(font, label, 0, 0,
                    f_93623_ ? UiText.primary()
                            : UiText.disabled(),
                    false);
            graphics.m_280168_().m_85849_();
        }

        @Override
        protected void m_168797_(
                NarrationElementOutput output) {
            m_168802_(output);
            // The hint tells whether the entry is currently in the draft.
            output.m_169146_(NarratedElementType.HINT,
                    tr(draft.contains(entry) ? "selected" : "unselected"));
        }
    }
}
