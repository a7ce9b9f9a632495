/*
 * Shows trade history inside the trade screen as a paged table with a detail view for one entry,
 * fetching pages from the server one at a time. open installs this panel as the history listener
 * and requests page 0. Each request stamps a fresh id in pending, and onHistoryPage accepts only a
 * reply that matches that id, the menu's container id and nonce, and the cursor recorded for that
 * page. Accepted pages go into a small access-ordered cache and extend the cursor list, so
 * previous and next either reuse a cached page or request it with its stored cursor. Most state
 * changes end in rebuild, which recreates the widget list that render, the mouse handlers and
 * keyboard focus work over. setBounds must run before open; close drops the listener and the
 * cached state.
 */
package dev.valnerio.client.screen;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.history.TradeHistoryEntry;
import dev.valnerio.history.TradeHistoryStore;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.ClientTradeHistoryBridge;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.network.packet.TradeHistoryPageS2C;
import dev.valnerio.service.TradeKind;
import dev.valnerio.value.CurrencyFormat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** Paged trade history view embedded in the trade screen. */
final class TradeHistoryPanel implements ClientTradeHistoryBridge.Listener {
    /**
     * Used for the detail scrollbar thumb and for the outline of a focused row.
     */
    private static final int ACCENT = 0xFF16C8E5;

    /**
     * Most pages kept in the page cache; onHistoryPage evicts beyond this count but never evicts
     * page 0 or the page being shown.
     */
    private static final int CACHE = 9;

    /**
     * Short time format for table cells; EXACT_TIME adds the year and is used in the detail view
     * and in row narration.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("MM-dd HH:mm:ss", Locale.ROOT);
    private static final DateTimeFormatter EXACT_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    /**
     * Wrapped once through UiFont.of; every width, clip and line-height measurement in the panel
     * uses this instance.
     */
    private final Font font;
    private final TradeMenu menu;
    private final Runnable returnToMarket;
    /**
     * Recreated by rebuild; render, click handling and Tab focus cycling all walk this list in
     * insertion order.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Index i holds the cursor that requests page i; refresh seeds index 0 with null for the first
     * page, and onHistoryPage appends the next cursor only when the newest page arrives.
     */
    private final List<TradeHistoryStore.Cursor> cursors = new ArrayList<>();
    /**
     * Access-ordered, so page() lookups move a page to the end and iteration starts with the least
     * recently read page, which is what the eviction loop removes first.
     */
    private final Map<Integer, TradeHistoryStore.Page> pages =
            new LinkedHashMap<>(CACHE + 3, 0.75F, true);
    /**
     * Parsed item stacks keyed by entry id; cleared whenever the visible page changes so the cache
     * only holds the current page's items.
     */
    private final Map<UUID, ItemStack> stacks = new HashMap<>();
    private final CenteredLabel titleLabel = new CenteredLabel();
    private final CenteredLabel statusLabel = new CenteredLabel();
    private final CenteredLabel pageLabel = new CenteredLabel();
    /**
     * One label per table column, in the same order as headerCells and the position and width
     * arrays in renderTable.
     */
    private final CenteredLabel[] headerLabels = {
            new CenteredLabel(), new CenteredLabel(), new CenteredLabel(),
            new CenteredLabel(), new CenteredLabel()
    };

    /**
     * Null until setBounds runs; open refuses to start without it because rebuild and rendering
     * read it.
     */
    private TradeHistoryLayout layout;
    private int pageIndex;
    /**
     * Page size sent with each request, equal to the layout's visible row count; replies with more
     * entries are rejected.
     */
    private int requestLimit;
    private int pendingPage;
    /**
     * Request ids start from a non-negative clock value of at least 1 and are pre-incremented, so
     * an issued id is not zero, which is reserved for "no request in flight".
     */
    private long sequence = Math.max(1L, System.nanoTime() & 0x7FFF_FFFF_FFFF_FFFFL);
    /**
     * Id of the outstanding request, or 0 when idle; buttons and paging are disabled while it is
     * non-zero.
     */
    private long pending;
    /**
     * Clock reading at the time of the request; tick uses it to declare a timeout.
     */
    private long pendingStarted;
    /**
     * Cursor sent with the outstanding request; the reply is accepted only if the cursor list
     * still holds this cursor at pendingPage.
     */
    private TradeHistoryStore.Cursor pendingCursor;
    private boolean opened;
    private boolean failed;
    private TradeHistoryEntry detail;
    private List<FormattedCharSequence> detailLines = List.of();
    /**
     * Vertical scroll offset of the detail text in pixels, kept between 0 and maxDetailScroll.
     */
    private int detailScroll;
    /**
     * Kept so the title and status text can be clipped to end 12 pixels left of the back button.
     */
    private SettingsButton back;
    /**
     * Widget that receives key input and release events; set by clicks and Tab, cleared on each
     * rebuild.
     */
    private AbstractWidget focused;

    TradeHistoryPanel(Font font, TradeMenu menu, Runnable back) {
        this.font = UiFont.of(font);
        this.menu = menu;
        this.returnToMarket = back;
    }

    /**
     * Recomputes the layout for the given bounds; an equal layout is ignored so repeated calls
     * with the same size cause no work.
     */
    void setBounds(int x, int y, int width, int height) {
        TradeHistoryLayout next = TradeHistoryLayout.of(x, y, width, height, font.f_92710_);
        if (next.equals(layout)) {
            return;
        }
        // Pages are sized by the visible row count, so a changed count makes every cached page and
        // cursor the wrong size.
        boolean newLimit = next.visibleRows() != requestLimit;
        layout = next;
        requestLimit = next.visibleRows();
        // While open, a new row count restarts from the first page; otherwise only the detail text
        // is rewrapped for the new width and widgets are repositioned.
        if (opened && newLimit) {
            refresh();
        } else {
            if (detail != null) {
                prepareDetail();
            }
            rebuild();
        }
    }

    /**
     * A second call while open does nothing; the listener is installed before the first request so
     * its reply can be delivered.
     */
    void open() {
        if (opened) {
            return;
        }
        if (layout == null) {
            throw new IllegalStateException("Ledger bounds must be set before opening");
        }
        opened = true;
        ClientTradeHistoryBridge.install(this);
        refresh();
    }

    /**
     * Clearing pending makes any late reply fail the pending == 0 check in onHistoryPage.
     */
    void close() {
        opened = false;
        pending = 0L;
        pendingCursor = null;
        ClientTradeHistoryBridge.clear(this);
        clearFocus();
        widgets.clear();
        pages.clear();
        cursors.clear();
        stacks.clear();
        detail = null;
        detailLines = List.of();
        detailScroll = 0;
    }

    /**
     * Gives up on a request that has been outstanding for 10 000 ms, marking the load as failed so
     * the status shows the failure and the buttons become active again.
     */
    void tick() {
        if (opened && pending != 0L && Util.m_137550_() - pendingStarted >= 10_000L) {
            pending = 0L;
            failed = true;
            rebuild();
        }
    }

    /**
     * Drops every cached page, cursor and item stack and starts over from page 0 with the null
     * cursor, leaving the detail view.
     */
    private void refresh() {
        pages.clear();
        cursors.clear();
        cursors.add(null);
        stacks.clear();
        pageIndex = 0;
        detail = null;
        detailScroll = 0;
        request(0, null);
    }

    /**
     * Does nothing once closed; otherwise records which page and cursor the reply must match,
     * stamps a new request id, sends it and rebuilds so buttons show the loading state.
     */
    private void request(int index, TradeHistoryStore.Cursor cursor) {
        if (!opened) {
            return;
        }
        failed = false;
        pendingPage = index;
        pendingCursor = cursor;
        pending = ++sequence;
        pendingStarted = Util.m_137550_();
        TradeNetwork.requestHistory(menu, pending, cursor, requestLimit);
        rebuild();
    }

    /**
     * Ignored while a request is in flight or on the first page.
     */
    private void previous() {
        if (pending == 0L && pageIndex != 0) {
            showPage(pageIndex - 1);
        }
    }

    /**
     * Moves forward only when the current page is loaded and carries a next cursor.
     */
    private void next() {
        if (pending == 0L && page() != null && page().next() != null) {
            showPage(pageIndex + 1);
        }
    }

    /**
     * A cached page is shown at once; otherwise the page is requested with its stored cursor,
     * which exists because next only advances when the current page supplied one.
     */
    private void showPage(int index) {
        if (pages.containsKey(index)) {
            pageIndex = index;
            stacks.clear();
            failed = false;
            rebuild();
        } else {
            request(index, cursors.get(index));
        }
    }

    private TradeHistoryStore.Page page() {
        return pages.get(pageIndex);
    }

    /**
     * Replies are matched against the open state, the outstanding request id and the menu's
     * container id and nonce; anything else is a stale or foreign reply and is dropped.
     */
    @Override
    public void onHistoryPage(TradeHistoryPageS2C message) {
        if (!opened || pending == 0L
                || message.containerId() != menu.f_38840_
                || message.nonce() != menu.nonce()
                || message.requestId() != pending) {
            return;
        }
        // The page slot must still exist and hold the cursor that was sent, and the page must not
        // exceed the requested size; a reply rejected here leaves pending set until tick times it
        // out.
        if (pendingPage >= cursors.size()
                || !Objects.equals(cursors.get(pendingPage), pendingCursor)
                || message.page().entries().size() > requestLimit) {
            return;
        }
        pages.put(pendingPage, message.page());
        pageIndex = pendingPage;
        // A next cursor is appended only when this is the newest known page, so revisiting an
        // earlier page does not add duplicates.
        if (message.page().next() != null && cursors.size() == pageIndex + 1) {
            cursors.add(message.page().next());
        }
        // Evict least recently used pages, keeping the first and the current one.
        while (pages.size() > CACHE) {
            var oldest = pages.keySet().iterator();
            while (oldest.hasNext()) {
                int index = oldest.next();
                if (index != 0 && index != pageIndex) {
                    oldest.remove();
                    break;
                }
            }
        }
        stacks.clear();
        pending = 0L;
        failed = false;
        rebuild();
    }

    private <T extends AbstractWidget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }

    /**
     * Focus is dropped because the old widget objects are discarded; the back button is added
     * first, then either the detail close button or the refresh and pager buttons followed by one
     * row per entry.
     */
    private void rebuild() {
        clearFocus();
        widgets.clear();
        // The back button is its label width plus 24 pixels, but at most half the content width.
        int backWidth = Math.min(layout.contentWidth() / 2,
                font.m_92852_(tr("back")) + 24);
        back = add(new SettingsButton(layout.right() - backWidth, layout.titleY(),
                backWidth, 20, tr("back"), returnToMarket));

        // In detail view only the two buttons exist, so rows are not clickable and Tab cycles
        // between back and back_to_list.
        if (detail != null) {
            int closeWidth = Math.min(layout.contentWidth(),
                    font.m_92852_(tr("back_to_list")) + 24);
            add(new SettingsButton(layout.right() - closeWidth, layout.footerY(),
                    closeWidth, 20, tr("back_to_list"), this::closeDetail));
            return;
        }

        int refreshWidth = refreshWidth();
        int pagerWidth = pagerWidth();
        // Refresh, previous and next are placed along the footer and enabled only when no request
        // is in flight; next also needs a next cursor on the current page.
        add(new SettingsButton(layout.left(), layout.footerY(), refreshWidth, 20,
                tr("refresh"), this::refresh)).f_93623_ = pending == 0L;
        // Next sits flush right, previous 8 pixels to its left, both with the same width.
        int nextX = layout.right() - pagerWidth;
        add(new SettingsButton(nextX - 8 - pagerWidth, layout.footerY(), pagerWidth, 20,
                tr("previous"), this::previous)).f_93623_ = pending == 0L && pageIndex > 0;
        add(new SettingsButton(nextX, layout.footerY(), pagerWidth, 20,
                tr("next"), this::next)).f_93623_ = pending == 0L && page() != null
                && page().next() != null;

        if (page() != null) {
            // Rows are disabled while a request is in flight so a click cannot open details of a
            // page about to be replaced.
            for (int index = 0; index < page().entries().size(); index++) {
                HistoryRow row = add(new HistoryRow(page().entries().get(index), index));
                row.f_93623_ = pending == 0L;
            }
        }
    }

    /**
     * Label width plus 20 pixels, capped at a third of the content width.
     */
    private int refreshWidth() {
        return Math.min(layout.contentWidth() / 3,
                font.m_92852_(tr("refresh")) + 20);
    }

    /**
     * Both pager buttons share a width: the wider of the two labels plus 20, capped so refresh,
     * both buttons and 64 pixels of gaps fit; e.g. content 300 and refresh 60 give a cap of (300 -
     * 60 - 64) / 2 = 88.
     */
    private int pagerWidth() {
        return Math.min(
                (layout.contentWidth() - refreshWidth() - 64) / 2,
                Math.max(font.m_92852_(tr("previous")), font.m_92852_(tr("next"))) + 20);
    }

    /**
     * Draws the frame, the title clipped to the space before the back button, then the detail or
     * table body, and widgets last so buttons and rows sit on top.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!opened) {
            return;
        }
        UiTheme.frame(graphics, layout.x(), layout.y(), layout.width(), layout.height(),
                0xFF344D5A, 0xFF101B24, 6.0F);
        String title = clip(tr("title").getString(),
                back.m_252754_() - layout.left() - 12);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.left(),
                layout.titleY() + titleLabel.y(font, title, 20.0F), 0.0F);
        graphics.m_280056_(font, title, 0, 0, UiText.primary(), false);
        graphics.m_280168_().m_85849_();

        if (detail != null) {
            renderDetail(graphics);
        } else {
            renderTable(graphics);
        }
        for (AbstractWidget widget : widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Takes both design coordinates, used for hit testing against the layout, and screen
     * coordinates, used to place the tooltip.
     */
    void renderTooltip(GuiGraphics graphics, int designMouseX, int designMouseY,
                       int screenMouseX, int screenMouseY) {
        if (!opened || !layout.contains(designMouseX, designMouseY)) {
            return;
        }
        // In detail view, hovering the item header band shows the item's tooltip.
        if (detail != null && designMouseY >= layout.itemTop()
                && designMouseY < layout.detailTop()
                && designMouseX >= layout.left() && designMouseX < layout.right()) {
            ItemStack item = stack(detail);
            if (!item.m_41619_()) {
                graphics.m_280153_(font, item, screenMouseX, screenMouseY);
            }
        } else if (detail == null && page() != null
                && designMouseX >= layout.itemX()
                && designMouseX < layout.itemX() + layout.itemWidth()) {
            // Row index by integer division, e.g. rowsY 60 and rowHeight 20 with mouse y 105 give
            // 2; the y >= rowsY check matters because a y just above rowsY also divides to 0.
            int index = (designMouseY - layout.rowsY()) / layout.rowHeight();
            if (designMouseY >= layout.rowsY() && index >= 0
                    && index < page().entries().size()) {
                ItemStack item = stack(page().entries().get(index));
                if (!item.m_41619_()) {
                    graphics.m_280153_(font, item, screenMouseX, screenMouseY);
                }
            }
        }
        // The status text gets a tooltip only when it is wider than the space it was clipped to.
        Component status = status();
        if (detail == null && status != null && designMouseY >= layout.titleY()
                && designMouseY < layout.titleY() + 20
                && designMouseX >= statusX() && designMouseX < back.m_252754_() - 12
                && font.m_92852_(status) > statusWidth()) {
            graphics.m_280557_(font, status, screenMouseX, screenMouseY);
        }
        // The change column gets a tooltip with the full signed amount when the text is wider than
        // the column and was therefore clipped.
        if (detail == null && page() != null
                && designMouseX >= layout.changeX()
                && designMouseX < layout.changeX() + layout.changeWidth()
                && designMouseY >= layout.rowsY()) {
            int index = (designMouseY - layout.rowsY()) / layout.rowHeight();
            if (index < page().entries().size()) {
                String amount = signedAmount(page().entries().get(index));
                if (font.m_92895_(amount) > layout.changeWidth()) {
                    graphics.m_280557_(font, Component.m_237113_(amount),
                            screenMouseX, screenMouseY);
                }
            }
        }
    }

    /**
     * Priority is failure, then loading, then an incomplete page; null means nothing is shown next
     * to the title.
     */
    private Component status() {
        return failed ? tr("load_failed")
                : pending != 0L ? tr("loading")
                : page() != null && page().incomplete() ? tr("incomplete") : null;
    }

    /**
     * Starts 12 pixels after the clipped title, computed with the same clip budget render uses, so
     * the status never overlaps the title.
     */
    private int statusX() {
        return layout.left() + font.m_92895_(
                clip(tr("title").getString(), back.m_252754_() - layout.left() - 12)) + 12;
    }

    private int statusWidth() {
        return Math.max(0, back.m_252754_() - 12 - statusX());
    }

    private String[] headerCells() {
        return new String[] {
                clip(tr("time").getString(), layout.timeWidth()),
                clip(tr("kind").getString(), layout.kindWidth()),
                clip(tr("item").getString(), layout.itemWidth()),
                clip(tr("quantity").getString(), layout.quantityWidth()),
                clip(tr("change").getString(), layout.changeWidth())
        };
    }

    private float headerTextY(int index, String shown) {
        return layout.headerY()
                + headerLabels[index].y(font, shown, layout.headerHeight());
    }

    /**
     * Draws status, header strip, an empty-page message when the page has no entries, and the page
     * number; rows draw themselves as widgets.
     */
    private void renderTable(GuiGraphics graphics) {
        boolean incomplete = page() != null && page().incomplete();
        Component status = status();
        if (status != null) {
            String shown = clip(status.getString(), statusWidth());
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F,
                    layout.titleY() + statusLabel.y(font, shown, 20.0F), 0.0F);
            // Status uses the secondary color while loading and the warning color when the load
            // failed or the page is incomplete.
            text(graphics, shown, statusX(), 0, statusWidth(),
                    !failed && !incomplete ? UiText.secondary() : 0xFFE5A12A);
            graphics.m_280168_().m_85849_();
        }
        int header = 0xFF142B35;
        UiTheme.fill(graphics, layout.left(), layout.headerY(),
                layout.contentWidth(), layout.headerHeight(), header, 3.0F);
        String[] headers = headerCells();
        int[] positions = {layout.timeX(), layout.kindX(), layout.itemX(),
                layout.quantityX(), layout.changeX()};
        int[] widths = {layout.timeWidth(), layout.kindWidth(), layout.itemWidth(),
                layout.quantityWidth(), layout.changeWidth()};
        for (int i = 0; i < headers.length; i++) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, headerTextY(i, headers[i]), 0.0F);
            // Quantity and change headers, columns 3 and 4, are right-aligned to match their
            // numeric cells.
            if (i >= 3) {
                rightText(graphics, headers[i], positions[i], 0, widths[i],
                        UiText.secondary());
            } else {
                text(graphics, headers[i], positions[i], 0, widths[i], UiText.secondary());
            }
            graphics.m_280168_().m_85849_();
        }

        // An empty incomplete page shows the load_failed text instead of the empty text; wrapped
        // lines stop before they would come within 8 pixels of the footer.
        if (page() != null && page().entries().isEmpty()) {
            int emptyY = layout.rowsY() + 24;
            for (FormattedCharSequence line : font.m_92923_(tr(incomplete ? "load_failed" : "empty"),
                    Math.max(1, layout.contentWidth() - 24))) {
                if (emptyY + font.f_92710_ > layout.footerY() - 8) {
                    break;
                }
                graphics.m_280649_(font, line,
                        layout.x() + (layout.width() - font.m_92724_(line)) / 2,
                        emptyY, UiText.secondary(), false);
                emptyY += font.f_92710_ + 3;
            }
        }

        if (page() != null) {
            // The page number sits between the refresh button and the previous button, clipped to
            // the gap including 16 pixels of spacing; the label shows pageIndex + 1.
            int left = layout.left() + refreshWidth() + 12;
            String page = clip(tr("page", pageIndex + 1).getString(),
                    layout.right() - pagerWidth() * 2 - 16 - left);
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(left,
                        layout.footerY() + pageLabel.y(font, page, 20.0F), 0.0F);
                graphics.m_280056_(font, page, 0, 0, UiText.secondary(),
                        false);
            } finally {
                graphics.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Rebuild follows prepareDetail so the widget list switches to the detail buttons after the
     * text is ready.
     */
    private void showDetail(TradeHistoryEntry entry) {
        detail = entry;
        detailScroll = 0;
        prepareDetail();
        rebuild();
    }

    private void closeDetail() {
        detail = null;
        detailLines = List.of();
        detailScroll = 0;
        rebuild();
    }

    /**
     * Builds the detail text lines for the current entry and wraps them to the content width minus
     * 16; called again by setBounds so the wrapping follows width changes.
     */
    private void prepareDetail() {
        Component wallet = Component.m_237115_(detail.wallet().scope() == WalletId.Scope.PERSONAL
                ? "screen.valnerio.wallet.personal"
                : "screen.valnerio.wallet.team");
        List<Component> lines = new ArrayList<>();
        lines.add(tr("recorded_at", time(detail, EXACT_TIME)));
        lines.add(tr("detail_kind", kind(detail)));
        lines.add(tr("detail_quantity", detail.count()));
        // Each batch item is parsed from its own NBT; a parse failure falls back to the raw item
        // id as its name.
        if (detail.batch()) {
            for (TradeHistoryEntry.Item item : detail.batchItems()) {
                ItemStack specimen;
                try {
                    specimen = ItemStack.m_41712_(TagParser.m_129359_(item.itemNbt()));
                } catch (CommandSyntaxException | RuntimeException invalid) {
                    specimen = ItemStack.f_41583_;
                }
                Component name = specimen.m_41619_()
                        ? Component.m_237113_(item.itemId())
                        : specimen.m_41786_();
                // The per-unit figure is the item total divided by its count in integer minor
                // units.
                lines.add(tr("batch_line", name, item.count(),
                        amount(item.total()), amount(item.total() / item.count())));
                // For damageable items the line shows remaining durability as maximum minus damage
                // taken.
                if (!specimen.m_41619_() && specimen.m_41768_()) {
                    lines.add(tr("batch_damage",
                            specimen.m_41776_() - specimen.m_41773_(),
                            specimen.m_41776_()));
                }
            }
        } else {
            // An exact unit price is shown when the total divides evenly by the count; otherwise
            // the average gets a ≈ prefix, e.g. total 1000 over count 3 leaves remainder 1 and
            // uses average_price.
            lines.add(tr(detail.total() % detail.count() == 0 ? "unit_price" : "average_price",
                    (detail.total() % detail.count() == 0 ? "" : "≈") + amount(detail.unitPrice())));
        }
        lines.add(tr("total", signedAmount(detail)));
        lines.add(tr("balance_after", amount(detail.balanceAfter())));
        lines.add(tr("wallet", wallet));
        lines.add(tr("source", tr(detail.source() == TradeHistoryEntry.Source.MANUAL
                ? "source_manual" : "source_automatic")));
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            // A blank sequence after each wrapped line puts a gap between entries.
            wrapped.addAll(font.m_92923_(line, Math.max(1, layout.contentWidth() - 16)));
            wrapped.add(Component.m_237119_().m_7532_());
        }
        detailLines = List.copyOf(wrapped);
        // The scroll offset is clamped because rewrapping at a new width can shorten the text.
        detailScroll = Math.min(detailScroll, maxDetailScroll());
    }

    /**
     * Draws the item header, then the detail lines inside a scissor clip and a scrollbar when the
     * text overflows.
     */
    private void renderDetail(GuiGraphics graphics) {
        ItemStack item = stack(detail);
        if (!item.m_41619_()) {
            graphics.m_280480_(item, layout.left(), layout.itemTop());
        }
        text(graphics, itemName(detail).getString(), layout.left() + 22,
                layout.itemTop(), layout.contentWidth() - 22, UiText.primary());
        if (!detail.batch()) {
            text(graphics, tr("inspect_item").getString(), layout.left() + 22,
                    layout.itemTop() + font.f_92710_ + 5, layout.contentWidth() - 22,
                    UiText.secondary());
        }
        // The clip rectangle is passed through the current pose matrix so the scissor matches the
        // area on screen under any transform.
        TradeHistoryLayout.Clip clip = TradeHistoryLayout.transformedClip(
                graphics.m_280168_().m_85850_().m_252922_(),
                layout.left(), layout.detailTop(), layout.right(), layout.detailBottom());
        graphics.m_280588_(clip.left(), clip.top(), clip.right(), clip.bottom());
        // The finally block ensures the scissor is removed even if drawing a line fails.
        try {
            int y = layout.detailTextTop() - detailScroll;
            for (FormattedCharSequence line : detailLines) {
                // Only lines overlapping the visible band, with 8 pixels of slack, are drawn.
                if (y + font.f_92710_ + 8 > layout.detailTop()
                        && y - 8 < layout.detailBottom()) {
                    graphics.m_280649_(font, line, layout.left() + 4, y,
                            UiText.primary(), false);
                }
                y += font.f_92710_ + 2;
            }
        } finally {
            graphics.m_280618_();
        }
        int maximum = maxDetailScroll();
        if (maximum > 0) {
            int track = layout.detailHeight();
            // Thumb height shrinks with overflow but stays at least 16; e.g. track 100 and maximum
            // 50 give 10000 / 150 = 66, and scroll 25 places it (100 - 66) * 25 / 50 = 17 pixels
            // down.
            int thumb = Math.max(16, track * track / (track + maximum));
            int top = layout.detailTop() + (track - thumb) * detailScroll / maximum;
            UiTheme.fill(graphics, layout.right() - 2, layout.detailTop(),
                    2, track, 0xFF344D5A, 1.0F);
            UiTheme.fill(graphics, layout.right() - 2, top, 2, thumb,
                    ACCENT, 1.0F);
        }
    }

    /**
     * Overflow of the wrapped text beyond the visible detail band, or 0 when it fits.
     */
    private int maxDetailScroll() {
        return Math.max(0, layout.detailContentHeight(detailLines.size()) - layout.detailHeight());
    }

    private void clearFocus() {
        if (focused != null) {
            focused.m_93692_(false);
        }
        focused = null;
    }

    private void focus(AbstractWidget widget) {
        clearFocus();
        focused = widget;
        widget.m_93692_(true);
    }

    /**
     * Outside the panel focus is dropped and the click is left to other handlers; inside, the
     * first visible and active widget under the cursor is focused and offered the click, and the
     * click is consumed even when no widget takes it.
     */
    boolean mouseClicked(double x, double y, int button) {
        if (!opened) {
            return false;
        }
        if (!layout.contains(x, y)) {
            clearFocus();
            return false;
        }
        for (AbstractWidget widget : widgets) {
            if (widget.f_93624_ && widget.f_93623_ && widget.m_5953_(x, y)) {
                focus(widget);
                if (widget.m_6375_(x, y, button)) {
                    return true;
                }
            }
        }
        clearFocus();
        return true;
    }

    /**
     * The release goes to the focused widget even outside the panel, and is consumed while
     * something is focused.
     */
    boolean mouseReleased(double x, double y, int button) {
        if (!opened) {
            return false;
        }
        if (focused != null) {
            focused.m_6348_(x, y, button);
        }
        return layout.contains(x, y) || focused != null;
    }

    boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return opened && layout.contains(x, y);
    }

    /**
     * In detail view each wheel step scrolls 24 pixels, upward for positive delta; in the table,
     * wheel up goes to the previous page and wheel down to the next.
     */
    boolean mouseScrolled(double x, double y, double delta) {
        if (!opened || !layout.contains(x, y)) {
            return false;
        }
        if (detail != null) {
            detailScroll = Math.max(0, Math.min(maxDetailScroll(),
                    detailScroll - (int) Math.round(delta * 24.0)));
        } else if (delta > 0.0) {
            previous();
        } else if (delta < 0.0) {
            next();
        }
        return true;
    }

    /**
     * Consumes every key while open so it does not reach the screen behind the panel.
     */
    boolean keyPressed(int key, int scan, int modifiers) {
        if (!opened) {
            return false;
        }
        // Escape closes the detail view first, and only from the table returns to the market.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (detail != null) {
                closeDetail();
            } else {
                returnToMarket.run();
            }
            return true;
        }
        // Tab cycles focus over visible, active widgets and wraps with floorMod; e.g. with 4
        // widgets and focus on the last, Tab gives index 0, and Shift+Tab with nothing focused
        // starts at the last.
        if (key == GLFW.GLFW_KEY_TAB) {
            List<AbstractWidget> order = widgets.stream()
                    .filter(widget -> widget.f_93624_ && widget.f_93623_).toList();
            if (!order.isEmpty()) {
                int index = order.indexOf(focused);
                int direction = (modifiers & GLFW.GLFW_MOD_SHIFT) == 0 ? 1 : -1;
                focus(order.get(Math.floorMod(index < 0
                        ? (direction > 0 ? 0 : order.size() - 1)
                        : index + direction, order.size())));
            }
            return true;
        }
        // Page Up and Page Down scroll the detail view by one band height, or page the table.
        if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            if (detail != null) {
                detailScroll = Math.max(0, Math.min(maxDetailScroll(),
                        detailScroll + (key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1)
                                * layout.detailHeight()));
            } else if (key == GLFW.GLFW_KEY_PAGE_UP) {
                previous();
            } else {
                next();
            }
            return true;
        }
        if (focused != null && focused.f_93624_ && focused.f_93623_) {
            focused.m_7933_(key, scan, modifiers);
        }
        return true;
    }

    /**
     * Swallows typed characters while open so none reach widgets behind the panel.
     */
    boolean charTyped(char character, int modifiers) {
        return opened;
    }

    /**
     * Parses the entry's NBT once per entry id and forces count 1 so the icon shows no stack size;
     * on a parse failure or empty result it falls back to the registry item for the entry's id.
     */
    private ItemStack stack(TradeHistoryEntry entry) {
        return stacks.computeIfAbsent(entry.id(), ignored -> {
            try {
                ItemStack parsed = ItemStack.m_41712_(TagParser.m_129359_(entry.itemNbt()));
                if (!parsed.m_41619_()) {
                    parsed.m_41764_(1);
                    return parsed;
                }
            } catch (CommandSyntaxException | RuntimeException ignored2) {
                // Falls back to the item id below.
            }
            // An unparseable id yields null here and the empty stack is returned.
            ResourceLocation id = ResourceLocation.m_135820_(entry.itemId());
            return id == null ? ItemStack.f_41583_
                    : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
        });
    }

    /**
     * Batch entries are named by their item count; an entry whose stack is empty shows its raw
     * item id.
     */
    private Component itemName(TradeHistoryEntry entry) {
        if (entry.batch()) {
            return tr("batch", entry.batchItems().size());
        }
        ItemStack item = stack(entry);
        return item.m_41619_() ? Component.m_237113_(entry.itemId()) : item.m_41786_();
    }

    private static Component kind(TradeHistoryEntry entry) {
        return tr(entry.kind() == TradeKind.BUY ? "buy" : "sell");
    }

    /**
     * Formats the recorded epoch milliseconds in the system default time zone.
     */
    private static String time(TradeHistoryEntry entry, DateTimeFormatter formatter) {
        return formatter.format(Instant.ofEpochMilli(entry.recordedAtMillis())
                .atZone(ZoneId.systemDefault()));
    }

    /**
     * Pads the currency format to two decimals: "12" becomes "12.00", "12.5" becomes "12.50", and
     * "12.25" stays as is.
     */
    static String amount(long minorUnits) {
        String exact = CurrencyFormat.exact(minorUnits);
        int decimal = exact.indexOf('.');
        if (decimal < 0) {
            exact += ".00";
        } else if (exact.length() - decimal == 2) {
            exact += "0";
        }
        return exact;
    }

    /**
     * Buys are shown with a minus sign and sells with a plus, before the unsigned total.
     */
    private static String signedAmount(TradeHistoryEntry entry) {
        return (entry.kind() == TradeKind.BUY ? "−" : "+") + amount(entry.total());
    }

    /**
     * Returns the text unchanged when it fits, otherwise cuts it to the budget minus the ellipsis
     * width and appends the ellipsis; a budget smaller than the ellipsis gives an empty string.
     */
    private String clip(String value, int budget) {
if (budget <= 0) {
return "";
}
if (font.m_92895_(value) <= budget) {
return value;
}
        int dots = font.m_92895_("…");
        return budget < dots ? "" : font.m_92834_(value, budget - dots) + "…";
    }

    private void text(GuiGraphics graphics, String text, int x, int y, int budget,
                      int color) {
        graphics.m_280056_(font, clip(text, budget), x, y, color, false);
    }

    /**
     * Right-aligns by starting the clipped text at the column's right edge minus its width.
     */
    private void rightText(GuiGraphics graphics, String text, int x, int y,
                           int budget, int color) {
        String shown = clip(text, budget);
        graphics.m_280056_(font, shown, x + budget - font.m_92895_(shown), y, color, false);
    }

    /**
     * Every panel text key is prefixed with screen.valnerio.history.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("screen.valnerio.history." + key, args);
    }

    /**
     * One clickable table row; its message holds the full row text with the exact time, which the
     * narration output reads.
     */
    private final class HistoryRow extends AbstractButton {
        private final TradeHistoryEntry entry;
        private final int index;
        private final CenteredLabel centeredRow = new CenteredLabel();

        /**
         * Placed at its row slot across the full content width; pressing it opens the detail view
         * for its entry.
         */
        HistoryRow(TradeHistoryEntry entry, int index) {
            super(TradeHistoryPanel.this.layout.left(),
                    TradeHistoryPanel.this.layout.rowY(index),
                    TradeHistoryPanel.this.layout.contentWidth(),
                    TradeHistoryPanel.this.layout.rowHeight(),
                    tr("row", time(entry, EXACT_TIME), kind(entry), itemName(entry),
                            entry.count(), signedAmount(entry)));
            this.entry = entry;
            this.index = index;
        }

        @Override
        public void m_5691_() {
            showDetail(entry);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover gets a stronger tint than the stripe given to even rows; odd rows are left
            // unfilled.
            if (m_198029_()) {
                UiTheme.fixedAlphaFill(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_,
                        0x3516C8E5, 3.0F);
            } else if ((index & 1) == 0) {
                UiTheme.fixedAlphaFill(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_,
                        0x1816C8E5, 3.0F);
            }
            if (m_93696_()) {
                UiTheme.outline(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, ACCENT, 3.0F);
            }
            ItemStack item = stack(entry);
            // The icon takes 20 pixels of the item column only when the column is at least that
            // wide, and the item name starts after it.
            int iconWidth = TradeHistoryPanel.this.layout.itemWidth() >= 20 ? 20 : 0;
            if (!item.m_41619_() && iconWidth > 0) {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(
                        TradeHistoryPanel.this.layout.itemX(),
                        m_252907_() + (f_93619_ - 16) / 2.0F, 0.0F);
                graphics.m_280480_(item, 0, 0);
                graphics.m_280168_().m_85849_();
            }
            String[] cells = displayedCells();
            float y = textY(cells);
            // Cells are drawn at a shared vertical offset pushed onto the pose stack; the finally
            // block pops it even if drawing throws.
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(0.0F, y, 0.0F);
                text(graphics, cells[0], TradeHistoryPanel.this.layout.timeX(), 0,
                        TradeHistoryPanel.this.layout.timeWidth(), UiText.secondary());
                text(graphics, cells[1], TradeHistoryPanel.this.layout.kindX(), 0,
                        TradeHistoryPanel.this.layout.kindWidth(), UiText.primary());
                text(graphics, cells[2], TradeHistoryPanel.this.layout.itemX() + iconWidth, 0,
                        TradeHistoryPanel.this.layout.itemWidth() - iconWidth, UiText.primary());
                rightText(graphics, cells[3], TradeHistoryPanel.this.layout.quantityX(), 0,
                        TradeHistoryPanel.this.layout.quantityWidth(), UiText.primary());
                rightText(graphics, cells[4], TradeHistoryPanel.this.layout.changeX(), 0,
                        TradeHistoryPanel.this.layout.changeWidth(),
                        entry.kind() == TradeKind.BUY ? 0xFFE5A12A : UiText.accent());
            } finally {
                graphics.m_280168_().m_85849_();
            }
        }

        private String[] displayedCells() {
            int iconWidth = TradeHistoryPanel.this.layout.itemWidth() >= 20 ? 20 : 0;
            return new String[] {
                    clip(time(entry, TIME), TradeHistoryPanel.this.layout.timeWidth()),
                    clip(kind(entry).getString(), TradeHistoryPanel.this.layout.kindWidth()),
                    clip(itemName(entry).getString(),
                            TradeHistoryPanel.this.layout.itemWidth() - iconWidth),
                    clip(Integer.toString(entry.count()),
                            TradeHistoryPanel.this.layout.quantityWidth()),
                    clip(signedAmount(entry), TradeHistoryPanel.this.layout.changeWidth())
            };
        }

        /**
         * Centers the row text vertically, measured on all cells joined so every column uses the
         * same baseline.
         */
        private float textY(String[] cells) {
            return m_252907_() + centeredRow.y(TradeHistoryPanel.this.font, String.join(" ", cells), f_93619_);
        }

        @Override
        protected void m_168797_(NarrationElementOutput narration) {
            m_168802_(narration);
        }
    }
}
