/*
 * A client panel for looking up one item's price and changing it on the server. Typing in the
 * search box runs filter, which searches the catalog index. A single match is selected at once;
 * several matches are shown as pages of candidate rows that select through select. Either way the
 * panel sends a QUERY. Requests leave only while open() has attached the receiver and the player's
 * open menu is a TradeMenu. Each request gets a fresh id held in pending, and receive accepts only
 * the reply that matches that id and item. layout recomputes positions, flags and wrapped text on
 * every render, and the input methods route events through the widgets list.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.pricing.ClientItemPricingBridge;
import dev.valnerio.network.pricing.ItemPriceRequestC2S;
import dev.valnerio.network.pricing.ItemPriceResultS2C;
import dev.valnerio.network.pricing.ItemPricingNetwork;
import dev.valnerio.value.ValemAmount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

/** Item search panel that shows and edits the base price of the chosen item. */
final class ItemPricePanel {
    /**
     * Candidate rows per page; a row's list offset is always page * ROWS + slot.
     */
    private static final int ROWS = 4;
    /**
     * Shared by every panel so request ids keep rising and start at 1, which leaves 0 free to mean
     * that no request is outstanding.
     */
    private static final AtomicLong REQUESTS = new AtomicLong();

    private final Font font;
    private final Runnable showTop;
    private final CatalogSearchIndex index = new CatalogSearchIndex();
    private final EditBox search;
    private final EditBox amount;
    private final List<CandidateButton> rows = new ArrayList<>();
    private final SettingsButton previous;
    private final SettingsButton next;
    private final SettingsButton set;
    private final SettingsButton reset;
    private final SettingsButton ban;
    private final SettingsButton unban;
    /**
     * Kept in a field because each evaluation of a method reference may make a new object, and
     * detach must receive the same reference that attach got.
     */
    private final Consumer<ItemPriceResultS2C> receiver = this::receive;

    private SearchResult found = new SearchResult(List.of(), null);
    /**
     * Last accepted server reply for the current selection; null until one arrives, and cleared on
     * every new search or selection.
     */
    private ItemPriceResultS2C state;
    /**
     * Id of the outstanding request, or 0; while non-zero, send and mutate do nothing.
     */
    private long pending;
    private int page;
    private int x;
    private int y;
    private int width = 320;
    private int contentHeight = 60;
    private boolean active;
    /**
     * Empty until the first rebuild, so tick never builds the index before enter has done it once.
     */
    private String language = "";
    /**
     * An empty message makes result() fall back to the hint text.
     */
    private Component result = Component.m_237119_();
    private boolean error;
    private List<FormattedCharSequence> nameLines = List.of();
    private List<FormattedCharSequence> idLines = List.of();
    private List<FormattedCharSequence> statusLines = List.of();
    private List<FormattedCharSequence> priceLines = List.of();
    /**
     * Null whenever no item is selected; render uses that to choose between the prompt and the
     * detail view.
     */
    private DetailLayout details;

    ItemPricePanel(Font font, Runnable showTop) {
        this.font = font;
        this.showTop = showTop;
        this.search = new ThemedEditBox(font, 0, 0, 200, 22,
                Component.m_237115_("screen.valnerio.item_prices.search"));
        search.m_257771_(tr("search"));
        search.m_94199_(256);
        // The callback runs filter, which discards the selection, the reply and the page before
        // searching again.
        search.m_94151_(value -> filter());
        amount = new ThemedEditBox(font, 0, 0, 160, 22,
                Component.m_237115_("screen.valnerio.item_prices.price"));
        amount.m_257771_(tr("price"));
        amount.m_94199_(24);
        // Each button keeps a fixed slot; the page offset is added only when it is clicked.
        for (int row = 0; row < ROWS; row++) rows.add(new CandidateButton(row));
        previous = button("previous", () -> {
            if (page > 0) {
                page--;
                layout();
            }
        });
        // With 9 matches on page 1, (1 + 1) * 4 = 8 < 9, so page 2 opens and shows only offset 8.
        next = button("next", () -> {
            if ((page + 1) * ROWS < found.matches().size()) {
                page++;
                layout();
            }
        });
        set = button("set", () -> mutate(ItemPriceRequestC2S.Action.SET));
        reset = button("reset", () -> mutate(ItemPriceRequestC2S.Action.RESET));
        ban = button("ban", () -> mutate(ItemPriceRequestC2S.Action.BAN));
        unban = button("unban", () -> mutate(ItemPriceRequestC2S.Action.UNBAN));
        layout();
    }

    private SettingsButton button(String key, Runnable action) {
        return new SettingsButton(0, 0, 100, 22, tr(key), action);
    }

    void open() {
        active = true;
        ClientItemPricingBridge.attach(receiver);
    }

    void close() {
        active = false;
        // Zeroing pending makes currentResponse reject any reply that arrives later, since it
        // requires pending > 0.
        pending = 0;
        ClientItemPricingBridge.detach(receiver);
        release();
    }

    /**
     * Builds the index on first entry, because language starts empty, and again after a language
     * change; then re-queries the selected item so the shown price is current.
     */
    void enter() {
        if (!language.equals(Minecraft.m_91087_().m_91102_().m_264236_()))
            rebuild();
        if (found.selected() != null) send(ItemPriceRequestC2S.Action.QUERY, 0);
    }

    void tick() {
        search.m_94120_();
        amount.m_94120_();
        if (active && !language.isEmpty()
                && !language.equals(Minecraft.m_91087_().m_91102_().m_264236_()))
            rebuild();
    }

    /**
     * Maps each registry item except Items.f_41852_ to its display name in registry order, then
     * reruns the current query against the new index.
     */
    private void rebuild() {
        language = Minecraft.m_91087_().m_91102_().m_264236_();
        var names = new LinkedHashMap<net.minecraft.resources.ResourceLocation, String>();
        for (var item : BuiltInRegistries.f_257033_)
            if (item != Items.f_41852_)
                names.put(BuiltInRegistries.f_257033_.m_7981_(item), item.m_41466_().getString());
        index.rebuild(names, language);
        filter();
    }

    private void filter() {
        showTop.run();
        found = SearchResult.search(index, search.m_94155_());
        // pending is cleared before send so an older request cannot block the new query; that
        // older reply is then dropped because its id no longer matches.
        state = null;
        pending = 0;
        page = 0;
        amount.m_94144_("");
        amount.m_93692_(false);
        result = Component.m_237119_();
        error = false;
        for (SettingsButton action : List.of(set, reset, ban, unban)) action.m_93692_(false);
        // A QUERY goes out only when the query had exactly one match, which SearchResult.search
        // selects automatically.
        if (found.selected() != null) send(ItemPriceRequestC2S.Action.QUERY, 0);
        layout();
    }

    private void select(int row) {
        int offset = page * ROWS + row;
        // Ignores the click when there is no candidate list, or when the slot lies beyond the last
        // match on a partial final page.
        if (!found.candidates() || offset >= found.matches().size()) return;
        showTop.run();
        found = found.select(offset);
        state = null;
        pending = 0;
        amount.m_94144_("");
        release();
        search.m_93692_(true);
        result = Component.m_237119_();
        error = false;
        send(ItemPriceRequestC2S.Action.QUERY, 0);
        layout();
    }

    private void mutate(ItemPriceRequestC2S.Action action) {
        // Mutations need a reply for the same item that permits editing, and no request in flight.
        if (found.selected() == null || state == null || !found.selected().equals(state.itemId())
                || !state.canEdit() || pending != 0) return;

        long value = 0;
        // Only SET reads the amount box; the other actions send 0.
        if (action == ItemPriceRequestC2S.Action.SET) {
            try {
                value = ValemAmount.parsePositive(amount.m_94155_().strip());
            } catch (IllegalArgumentException invalid) {
                // A parse failure shows invalid_price as an error and sends nothing.
                result = tr("invalid_price");
                error = true;
                return;
            }
        }
        send(action, value);
        layout();
    }

    private void send(ItemPriceRequestC2S.Action action, long value) {
        var player = Minecraft.m_91087_().f_91074_;
        // Skipped while closed, with no selection, while waiting, or when no TradeMenu is open;
        // the menu supplies the container id and nonce that receive later checks.
        if (!active || found.selected() == null || pending != 0 || player == null
                || !(player.f_36096_ instanceof TradeMenu menu)) return;
        pending = REQUESTS.incrementAndGet();
        ItemPricingNetwork.request(new ItemPriceRequestC2S(menu.f_38840_, menu.nonce(),
                pending, state == null ? 0 : state.catalogRevision(), found.selected(), action, value));
    }

    private void receive(ItemPriceResultS2C incoming) {
        var player = Minecraft.m_91087_().f_91074_;
        // Drops replies for another request or item, and replies whose container id or nonce
        // differ from the TradeMenu open now.
        if (!active || !currentResponse(incoming, pending, found.selected()) || player == null
                || !(player.f_36096_ instanceof TradeMenu menu)
                || incoming.containerId() != menu.f_38840_ || incoming.nonce() != menu.nonce()) return;

        pending = 0;
        state = incoming;
        error = switch (incoming.status()) {
            case FORBIDDEN, STALE, FAILED, INVALID_SESSION -> true;
            default -> false;
        };
        // For example, status READY looks up key screen.valnerio.item_prices.result.ready; a
        // non-blank detail is appended after a space.
        result = tr("result." + incoming.status().name().toLowerCase(java.util.Locale.ROOT));
        if (!incoming.detail().isBlank()) result = result.m_6881_().m_130946_(" " + incoming.detail());
        // A READY reply that cannot be edited replaces the whole message, detail included, with
        // the read-only text.
        if (incoming.status() == ItemPriceResultS2C.Status.READY && !incoming.canEdit())
            result = tr("readonly");
        // The price is scaled by two decimal places: 1250 becomes 12.50 and then 12.5, while 1000
        // becomes 10.00, then 1E+1, and prints as 10. A price of zero or less leaves the box
        // empty.
        amount.m_94144_(incoming.price() > 0
                ? BigDecimal.valueOf(incoming.price(), 2).stripTrailingZeros().toPlainString()
                : "");
        layout();
    }

    /**
     * A zero pending never matches, and with no selection no item id can be equal to it.
     */
    static boolean currentResponse(ItemPriceResultS2C response, long pending, net.minecraft.resources.ResourceLocation selected) {
        return pending > 0 && response.requestId() == pending && response.itemId().equals(selected);
    }

    int contentHeight() { return contentHeight; }

    void setBounds(int x, int y, int width, int viewportHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        layout();
    }

    /**
     * Every row, pager and action is first set inert, so only what the current branch places again
     * can react to input.
     */
    private void layout() {
        place(search, x, y, width, 22);
        for (CandidateButton row : rows) row.f_93624_ = row.f_93623_ = false;
        previous.f_93624_ = next.f_93624_ = false;
        boolean selected = found.selected() != null;
        for (SettingsButton action : List.of(set, reset, ban, unban)) {
            action.f_93624_ = selected;
            action.f_93623_ = false;
        }
        amount.f_93624_ = selected;
        amount.f_93623_ = false;
        details = null;

        if (!selected) {
            // The prompt starts 34 pixels down, below the 22-pixel search box, and the rows begin
            // 10 pixels after its wrapped lines.
            int cursor = 34 + paragraphHeight(prompt(), width - 8) + 10;
            if (found.candidates()) {
                for (int slot = 0; slot < ROWS; slot++) {
                    int offset = page * ROWS + slot;
                    if (offset >= found.matches().size()) break;
                    CandidateButton row = rows.get(slot);
                    row.configure(found.matches().get(offset), width);
                    place(row, x, y + cursor, width, row.requiredHeight());
                    row.f_93624_ = true;
                    row.f_93623_ = true;
                    cursor += row.m_93694_() + 6;
                }
                // The pager appears only with more than ROWS matches; each side is enabled only
                // when a page exists in that direction.
                if (found.matches().size() > ROWS) {
                    int half = (width - 8) / 2;
                    place(previous, x, y + cursor, half, 22);
                    // At width 320, half is 156, so next starts at x + 164 and is also 156 wide.
                    place(next, x + half + 8, y + cursor, width - half - 8, 22);
                    previous.f_93624_ = next.f_93624_ = true;
                    previous.f_93623_ = page > 0;
                    next.f_93623_ = (page + 1) * ROWS < found.matches().size();
                    cursor += 22;
                }
            }
            contentHeight = cursor + 4;
            return;
        }

        // Name lines get 40 pixels less width so they fit beside the item icon, which is drawn at
        // x + 4 while the text starts at x + 32.
        nameLines = font.m_92923_(name(found.selected()), Math.max(1, width - 40));
        idLines = font.m_92923_(Component.m_237113_(found.selected().toString()), Math.max(1, width - 8));
        Component status = state == null ? tr("loading")
                : tr("source." + state.source().name().toLowerCase(java.util.Locale.ROOT));
        statusLines = font.m_92923_(status, Math.max(1, width - 8));
        Component price = state != null && state.price() > 0
                ? tr("base_price").m_6881_().m_130946_(dev.valnerio.value.CurrencyFormat.exact(state.price()))
                : tr("base_hint");
        priceLines = font.m_92923_(price, Math.max(1, width - 8));
        details = DetailLayout.of(font.f_92710_ + 3, nameLines.size(), idLines.size(),
                statusLines.size(), priceLines.size());

        place(amount, x, y + details.amountY(), width, 22);
        int half = (width - 8) / 2;
        place(set, x, y + details.actionsY(), half, 22);
        place(reset, x + half + 8, y + details.actionsY(), width - half - 8, 22);
        place(ban, x, y + details.actionsY() + 30, half, 22);
        place(unban, x + half + 8, y + details.actionsY() + 30, width - half - 8, 22);
        contentHeight = details.height();

        // Editing needs no request in flight and a reply for this exact item that allows edits.
        // Set and ban also need an eligible item that is not banned, unban needs a banned one, and
        // reset needs only editability.
        boolean editable = pending == 0 && state != null && state.canEdit()
                && state.itemId().equals(found.selected());
        boolean eligible = state != null && state.source() != dev.valnerio.command.ValemCommandBackend.PriceSource.INELIGIBLE;
        set.f_93623_ = editable && eligible && state.source() != dev.valnerio.command.ValemCommandBackend.PriceSource.BANNED;
        reset.f_93623_ = editable;
        ban.f_93623_ = editable && eligible && state.source() != dev.valnerio.command.ValemCommandBackend.PriceSource.BANNED;
        unban.f_93623_ = editable && state.source() == dev.valnerio.command.ValemCommandBackend.PriceSource.BANNED;
        amount.f_93623_ = editable && eligible;
        amount.m_94186_(amount.f_93623_);
    }

    void render(GuiGraphics g, int mx, int my, float partial) {
        // Layout runs each frame, so positions and flags follow state changes even on paths that
        // never call layout.
        layout();
        for (AbstractWidget widget : widgets()) widget.m_88315_(g, mx, my, partial);
        if (details == null) {
            drawLines(g, font.m_92923_(prompt(), Math.max(1, width - 8)), x + 4, y + 34, UiText.secondary());
            return;
        }
        g.m_280480_(BuiltInRegistries.f_257033_.m_7745_(found.selected()).m_7968_(),
                x + 4, y + details.nameY());
        drawLines(g, nameLines, x + 32, y + details.nameY(), UiText.primary());
        drawLines(g, idLines, x + 4, y + details.idY(), UiText.secondary());
        drawLines(g, statusLines, x + 4, y + details.statusY(), UiText.primary());
        drawLines(g, priceLines, x + 4, y + details.priceY(), UiText.secondary());
    }

    void renderTooltip(GuiGraphics g, int mx, int my) {
        // Only the reset button has a help tooltip, wrapped to at most 280 pixels.
        if (reset.f_93624_ && reset.m_5953_(mx, my))
            g.m_280245_(font, font.m_92923_(tr("reset_help"), Math.min(280, width)), mx, my);
    }

    private Component prompt() {
        // Blank query gives search_prompt, no matches gives no_results, and several matches give
        // choose_result.
        return tr(search.m_94155_().isBlank() ? "search_prompt"
                : found.matches().isEmpty() ? "no_results" : "choose_result");
    }

    private int paragraphHeight(Component text, int width) {
        return font.m_92923_(text, Math.max(1, width)).size() * (font.f_92710_ + 3);
    }

    private void drawLines(GuiGraphics g, List<FormattedCharSequence> lines, int tx, int ty, int color) {
        for (int line = 0; line < lines.size(); line++)
            g.m_280649_(font, lines.get(line), tx, ty + line * (font.f_92710_ + 3), color, false);
    }

    private static Component name(net.minecraft.resources.ResourceLocation id) {
        return BuiltInRegistries.f_257033_.m_7745_(id).m_41466_();
    }

    Component result() {
        // Shows loading while a request is outstanding, and the hint while no message is set.
        return pending != 0 ? tr("loading")
                : result.getString().isEmpty() ? tr("hint") : result;
    }

    boolean resultError() { return error; }

    /**
     * Built fresh on each call; the order decides which widget mouseClicked tries first.
     */
    List<AbstractWidget> widgets() {
        List<AbstractWidget> all = new ArrayList<>();
        all.add(search);
        all.addAll(rows);
        all.addAll(List.of(previous, next, amount, set, reset, ban, unban));
        return all;
    }

    void release() { for (AbstractWidget widget : widgets()) widget.m_93692_(false); }
    boolean mouseClicked(double mx, double my, int button) {
        // release clears the m_93692_ flag on every widget, then only the first eligible widget
        // under the pointer gets it set before the click is passed on.
        release();
        for (AbstractWidget widget : widgets()) if (widget.f_93624_ && widget.f_93623_ && widget.m_5953_(mx, my)) {
            widget.m_93692_(true);
            return widget.m_6375_(mx, my, button);
        }
        return false;
    }
    boolean keyPressed(int key, int scan, int mods) {
        // Only shown, active widgets whose m_93696_ check passes are offered the key, and anyMatch
        // stops at the first one that handles it.
        return widgets().stream().filter(w -> w.f_93624_ && w.f_93623_ && w.m_93696_())
                .anyMatch(w -> w.m_7933_(key, scan, mods));
    }
    boolean charTyped(char c, int mods) {
        return widgets().stream().filter(w -> w.f_93624_ && w.f_93623_ && w.m_93696_())
                .anyMatch(w -> w.m_5534_(c, mods));
    }

    private static void place(AbstractWidget w, int x, int y, int width, int height) {
        w.m_252865_(x);
        w.m_253211_(y);
        w.m_93674_(width);
        w.setHeight(height);
    }

    private static Component tr(String key) {
        return Component.m_237115_("screen.valnerio.item_prices." + key);
    }

    /**
     * Matches are sorted by id string so paging is stable; a blank query yields no matches, and
     * exactly one match becomes the selection.
     */
    record SearchResult(List<net.minecraft.resources.ResourceLocation> matches,
                        net.minecraft.resources.ResourceLocation selected) {
        static SearchResult search(CatalogSearchIndex index, String query) {
            List<net.minecraft.resources.ResourceLocation> matches = query.isBlank() ? List.of()
                    : index.search(query).stream().sorted(java.util.Comparator.comparing(
                            net.minecraft.resources.ResourceLocation::toString)).toList();
            return new SearchResult(matches, matches.size() == 1 ? matches.get(0) : null);
        }
        /**
         * True only with no selection and at least two matches.
         */
        boolean candidates() { return selected == null && matches.size() > 1; }
        SearchResult select(int offset) { return new SearchResult(matches, matches.get(offset)); }
    }

    record DetailLayout(int nameY, int idY, int statusY, int priceY, int amountY,
                        int actionsY, int height) {
        /**
         * With a line step of 12 and one line per block: name 34, id 34 + 16 + 8 = 58, status 82,
         * price 102, amount 126, actions 156, height 212. The second action row at 186 ends at
         * 208.
         */
        static DetailLayout of(int lineStep, int nameLines, int idLines,
                               int statusLines, int priceLines) {
            int name = 34;
            // The name block is at least 16 pixels tall so the icon beside it fits even for a
            // single short line.
            int id = name + Math.max(16, nameLines * lineStep) + 8;
            int status = id + idLines * lineStep + 12;
            int price = status + statusLines * lineStep + 8;
            int amount = price + priceLines * lineStep + 12;
            int actions = amount + 30;
            return new DetailLayout(name, id, status, price, amount, actions, actions + 56);
        }
    }

    private final class CandidateButton extends AbstractButton {
        private final int slot;
        private net.minecraft.resources.ResourceLocation item;
        private List<FormattedCharSequence> names = List.of();
        private List<FormattedCharSequence> ids = List.of();

        CandidateButton(int slot) {
            super(0, 0, 100, 40, Component.m_237119_());
            this.slot = slot;
        }

        void configure(net.minecraft.resources.ResourceLocation id, int width) {
            item = id;
            // The message joins the name and the id; narration reads it as the title.
            m_93666_(name(id).m_6881_().m_130946_(" " + id));
            names = font.m_92923_(name(id), Math.max(1, width - 44));
            ids = font.m_92923_(Component.m_237113_(id.toString()), Math.max(1, width - 44));
        }

        int requiredHeight() {
            // Never under 32 pixels; with a line step of 12, one name line and one id line give 16
            // + 24 = 40.
            return Math.max(32, 16 + (names.size() + ids.size()) * (font.f_92710_ + 3));
        }

        /**
         * Passes the fixed slot; select adds the page offset and checks bounds.
         */
        @Override public void m_5691_() { select(slot); }
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            boolean hot = m_198029_();
            UiTheme.frame(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(),
                    hot ? 0xFF20D9EB : 0xFF344D5A,
                    hot ? 0xFF223440 : 0xFF18232C, 5);
            g.m_280480_(BuiltInRegistries.f_257033_.m_7745_(item).m_7968_(), m_252754_() + 8, m_252907_() + 8);
            drawLines(g, names, m_252754_() + 36, m_252907_() + 8, UiText.primary());
            // The id lines start directly below however many name lines wrapped.
            drawLines(g, ids, m_252754_() + 36, m_252907_() + 8 + names.size() * (font.f_92710_ + 3), UiText.secondary());
        }
        @Override protected void m_168797_(NarrationElementOutput output) {
            output.m_169146_(NarratedElementType.TITLE, m_6035_());
        }
    }
}
