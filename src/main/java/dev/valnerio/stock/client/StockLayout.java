package dev.valnerio.stock.client;

/** Screen layout; below the wide breakpoint every pane uses the one body rectangle. */
public record StockLayout(Rect body, Rect list, Rect chart, Rect ticket, boolean wide) {
    private static final int WIDE_WIDTH = 640;
    /** Inset on each side of a panel's content. */
    static final int PANEL_INSET = 10;

    /** Vertically centers a scaled line of text within a box. */
    static int textY(int y, int height, int lineHeight, int scale) {
        // Adds one scale step to the centered position, so lines sit slightly lower than exact
        // center.
        return y + (height - lineHeight * scale) / 2 + scale;
    }

    public static StockLayout of(int width, int height) {
        return of(width, height, 76);
    }

    public static StockLayout of(int width, int height, int bodyTop) {
        int margin = 8;
        Rect body = new Rect(margin, bodyTop, Math.max(1, width - margin * 2),
                Math.max(1, height - bodyTop - margin));
        // Three columns appear only when both width and height reach their breakpoints.
        boolean wide = width >= WIDE_WIDTH && height >= 340;
        if (!wide) return new StockLayout(body, body, body, body, false);

        // List width is a fifth of the screen, held between 148 and 190; the ticket takes a
        // quarter, held between 175 and 240.
        int listWidth = Math.min(190, Math.max(148, width / 5));
        int ticketWidth = Math.min(240, Math.max(175, width / 4));
        Rect list = new Rect(body.x, body.y, listWidth, body.height);
        Rect ticket = new Rect(body.right() - ticketWidth, body.y, ticketWidth, body.height);
        // The chart fills the space between the list and the ticket, with a 6 px gap on each side.
        Rect chart = new Rect(list.right() + 6, body.y,
                ticket.x - list.right() - 12, body.height);
        return new StockLayout(body, list, chart, ticket, true);
    }

    /** Rectangles of the opening screen. */
    record Opening(Rect title, Rect description, Rect cost, Rect wallet, Rect action) {}

    /** Footer rectangles stack upward from the bottom; the description fills the space left above them. */
    static Opening opening(Rect body, int lineHeight, int buttonWidth, int buttonHeight) {
        // The content column is up to 390 wide and keeps 12 px on each side.
        int width = Math.min(390, body.width() - 24);
        int x = body.x() + (body.width() - width) / 2;
        int actionWidth = Math.min(body.width() - 24, Math.max(180, buttonWidth));
        Rect action = new Rect(
                body.x() + (body.width() - actionWidth) / 2,
                body.bottom() - 10 - buttonHeight,
                actionWidth,
                buttonHeight);
        Rect wallet = new Rect(x, action.y() - 8 - lineHeight, width, lineHeight);
        Rect cost = new Rect(x, wallet.y() - 6 - lineHeight, width, lineHeight);
        Rect title = new Rect(x, body.y() + 10, width, lineHeight);
        // Description height is at least 1 even when the footer leaves no room.
        Rect description = new Rect(x, title.bottom() + 8, width,
                Math.max(1, cost.y() - 12 - title.bottom() - 8));
        return new Opening(title, description, cost, wallet, action);
    }

    /** Rectangles of the account header. */
    record Header(Rect cash, Rect timeAndStatus, Rect funds, Rect back, int navigationY) {}

    /** Right-aligns the buttons and centers the cash label in the space they leave. */
    static Header header(int width, int cashWidth, int fundsWidth, int backWidth, int backHeight) {
        int inset = 12;
        int gap = 6;
        Rect back = new Rect(width - inset - backWidth, 24 - backHeight / 2, backWidth, backHeight);
        Rect funds = new Rect(back.x() - gap - fundsWidth, back.y(), fundsWidth, backHeight);
        // Limits the cash label so that, centered, it stops at the funds button: its half-width
        // may not exceed the space from the screen center to funds.x - inset. Example: width 400,
        // funds.x 300 gives 2*288-400 = 176.
        int safeCash = Math.min(cashWidth, Math.max(1, 2 * (funds.x() - inset) - width));
        int slot = (width - safeCash) / 2;
        Rect cash = new Rect(slot, 8, safeCash, 32);
        // The time and status area takes the space left of the cash label, keeping an inset on
        // each side.
        Rect time = new Rect(inset, 8, Math.max(1, cash.x() - inset * 2), 32);
        return new Header(cash, time, funds, back, 50);
    }

    /** Centers a three-item navigation group, clamped to the screen width. */
    static Rect navigation(int width, int y, int labelWidth) {
        // Three items, each at least 84 wide plus padding, and 4 for the group border, never wider
        // than the screen minus 24.
        int groupWidth = Math.min(width - 24, 3 * Math.max(84, labelWidth + 24) + 4);
        return new Rect((width - groupWidth) / 2, y, groupWidth, 20);
    }

    static Rect navigationItem(Rect group, int index) {
        int inside = group.width() - 4;
        // Cumulative integer division splits the leftover pixels, so the item widths sum to
        // exactly inside.
        int left = index * inside / 3;
        int right = (index + 1) * inside / 3;
        return new Rect(group.x() + 2 + left, group.y() + 2, right - left, group.height() - 4);
    }

    static Rect content(Rect panel) {
        return panel.inset(PANEL_INSET);
    }

    static Rect chartContent(Rect panel) {
        return content(panel);
    }

    /**
     * Columns whose labels exceed an even share get their minimum width first; the remaining
     * width is divided among the other columns.
     */
    static int[] chartColumns(Rect panel, int[] labelWidths, int modeWidth) {
        // Exactly seven columns; labelWidths must hold at least seven entries. The first two also
        // need room for the mode control.
        int[] minimum = new int[7];
        int[] widths = new int[7];
        for (int i = 0; i < minimum.length; i++) {
            minimum[i] = Math.max(labelWidths[i] + 12, i < 2 ? modeWidth : 0);
        }
        // Subtracts the six 3 px gaps between the seven columns.
        int available = chartContent(panel).width() - 3 * 6;
        int flexible = 7;
        while (flexible > 0) {
            int equal = available / flexible;
            boolean reserved = false;
            for (int i = 0; i < widths.length; i++) {
                // A column whose minimum exceeds the current equal share is fixed at that minimum,
                // and the share is recomputed, since it can only shrink.
                if (widths[i] != 0 || minimum[i] <= equal) continue;
                widths[i] = minimum[i];
                available -= widths[i];
                flexible--;
                reserved = true;
            }
            // Repeats until no column is reserved, then splits what is left evenly.
            if (reserved) continue;

            int index = 0;
            for (int i = 0; i < widths.length; i++) {
                if (widths[i] == 0) {
                    // Cumulative division gives the flexible columns widths that sum to available
                    // exactly.
                    widths[i] = (index + 1) * available / flexible
                            - index * available / flexible;
                    index++;
                }
            }
            break;
        }
        return widths;
    }

    /** Chart controls sit on two rows that share one set of column widths. */
    static Rect chartControl(Rect panel, int column, boolean styleRow, int[] widths) {
        Rect content = chartContent(panel);
        int left = 0;
        // Columns are 3 px apart, matching the gaps reserved in chartColumns.
        for (int i = 0; i < column; i++) left += widths[i] + 3;
        return new Rect(
                content.x() + left,
                content.y() + (styleRow ? 67 : 45),
                widths[column], 18);
    }

    /** Graph area below the chart controls. */
    static Rect chartGraph(Rect panel, boolean shortHistory) {
        Rect content = chartContent(panel);
        // The graph top never passes the content bottom, so its height is never negative.
        int top = Math.min(content.bottom(), content.y() + (shortHistory ? 105 : 92));
        return new Rect(content.x(), top, content.width(), content.bottom() - top);
    }

    /** Spreads the spare width evenly across the filter buttons. */
    static Rect filter(Rect panel, int index, int[] labelWidths) {
        Rect content = content(panel);
        int used = 0;
        int preceding = 0;
        for (int i = 0; i < labelWidths.length; i++) {
            used += labelWidths[i] + 12;
            if (i < index) preceding += labelWidths[i] + 12;
        }
        // Two 4 px gaps separate the three filters, and the spare is spread in thirds, so the
        // extra widths of the three filters sum to the spare.
        int spare = Math.max(0, content.width() - 8 - used);
        int left = content.x() + preceding + index * 4 + index * spare / 3;
        int width = labelWidths[index] + 12 + (index + 1) * spare / 3 - index * spare / 3;
        return new Rect(left, content.y(), width, 20);
    }

    /** The watchlist button is right-justified in the chart panel. */
    static Rect favorite(Rect panel, int labelWidth) {
        Rect content = chartContent(panel);
        int width = Math.max(60, labelWidth + 12);
        return new Rect(content.right() - width, content.y(), width, 20);
    }

    static Rect ticketContent(Rect panel) {
        return content(panel);
    }

    /** Splits a ticket row into two controls; the second argument selects the right half. */
    static Rect ticketPair(Rect content, boolean right, int y, int height) {
        int half = (content.width() - 4) / 2;
        return right
                ? new Rect(content.x() + half + 4, y, content.width() - half - 4, height)
                : new Rect(content.x(), y, half, height);
    }

    /** The pager occupies the bottom row of the panel's content. */
    static Rect pager(Rect panel) {
        Rect content = content(panel);
        return new Rect(content.x(), content.bottom() - 20, content.width(), 20);
    }

    /** Search box, sort field, direction button and sort menu of the list panel. */
    static ListTools listTools(Rect panel, int fieldTextWidth, int longestOptionWidth) {
        Rect content = content(panel);
        Rect search = new Rect(content.x(), content.y() + 26, content.width(), 20);
        int sortY = search.bottom() + 4;
        Rect field = new Rect(content.x(), sortY,
                Math.min(fieldTextWidth + 30, content.width() - 24), 18);
        Rect direction = new Rect(content.right() - 20, sortY, 20, 18);
        return new ListTools(search, field, direction,
                new Rect(field.x(), Math.min(field.bottom() + 2, content.bottom() - 68),
                        Math.min(content.width(), Math.max(field.width(),
                                StockButton.menuPopupWidth(longestOptionWidth))), 68),
                direction.bottom() + 4);
    }

    /** One 20 px row of the sort menu. */
    static Rect sortMenuRow(Rect menu, int index) {
        return new Rect(menu.x() + 4, menu.y() + 4 + index * 20, menu.width() - 8, 20);
    }

    record ListTools(Rect search, Rect field, Rect direction, Rect menu, int rowsTop) {}

    static ListRows listRows(Rect panel, int top) {
        int height = Math.max(0, pager(panel).y() - 6 - top);
        // Rows are 30 px with a 2 px gap, so each needs 32; the added 2 covers the missing gap
        // after the last row. Capacity may be zero.
        return new ListRows(new Rect(panel.x() + 10, top, panel.width() - 20, height), (height + 2) / 32);
    }

    /** Spreads the area's height evenly over its rows, leaving a 2 px gap between them. */
    record ListRows(Rect area, int capacity) {
        Rect row(int index) {
            // Capacity must be positive here. The height plus one gap is split evenly, and the 2
            // px gap is taken off the bottom.
            int top = area.y() + index * (area.height() + 2) / capacity;
            int bottom = area.y() + (index + 1) * (area.height() + 2) / capacity - 2;
            return new Rect(area.x(), top, area.width(), bottom - top);
        }
    }

    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }

        public int bottom() { return y + height; }

        public boolean contains(double px, double py) {
            // Right and bottom edges are exclusive.
            return px >= x && px < right() && py >= y && py < bottom();
        }

        public Rect inset(int amount) {
            // Width and height stay at least 1 even when the inset exceeds half the size.
            return new Rect(x + amount, y + amount, Math.max(1, width - amount * 2),
                    Math.max(1, height - amount * 2));
        }
    }
}
