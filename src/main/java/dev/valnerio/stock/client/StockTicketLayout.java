/*
 * Positions a scrollable order ticket inside a panel: a title strip, a viewport, a message line
 * and a footer. The requested scroll is clamped when the record is built, and form(), scrollbar()
 * and fullyVisible() turn that stored scroll into positions. controls() separately stacks the
 * ticket's widgets from a starting rectangle, and Controls.contentHeight() adds the result rows
 * beneath them.
 */
package dev.valnerio.stock.client;

record StockTicketLayout(StockLayout.Rect title, StockLayout.Rect viewport, StockLayout.Rect footer,
                         StockLayout.Rect message, int contentHeight, int scroll) {
  private static final int CONTENT_PADDING = 4;

  static StockTicketLayout of(StockLayout.Rect panel, int contentHeight, int requestedScroll) {
    StockLayout.Rect b = StockLayout.ticketContent(panel);
    StockLayout.Rect footer = new StockLayout.Rect(b.x(), b.bottom() - 20, b.width(), 20);
    StockLayout.Rect message = new StockLayout.Rect(b.x(), footer.y() - 16, b.width(), 10);
    StockLayout.Rect viewport = new StockLayout.Rect(b.x(), b.y() + 22, b.width(), Math.max(18, message.y() - 6 - (b.y() + 22)));
    int max = Math.max(0, contentHeight + CONTENT_PADDING * 2 - viewport.height());
    // Scroll stays between 0 and the content plus 8 pixels of padding minus the viewport: a 100
    // pixel viewport over 150 of content allows 58, so a request of 80 becomes 58.
    return new StockTicketLayout(new StockLayout.Rect(b.x(), b.y(), b.width(), 14), viewport, footer, message, contentHeight, Math.min(max, Math.max(0, requestedScroll)));
  }

  int maxScroll() {
    return Math.max(0, contentHeight + CONTENT_PADDING * 2 - viewport.height());
  }

  int scrollStep() {
    return Math.min(22, Math.max(1, viewport.height() - 24));
  }

  StockLayout.Rect form() {
    // A scrollable form narrows by 6 to keep clear of the 2 pixel scrollbar.
    return new StockLayout.Rect(viewport.x(), viewport.y() + CONTENT_PADDING - scroll,
        viewport.width() - (maxScroll() > 0 ? 6 : 0), contentHeight);
  }

  boolean fullyVisible(StockLayout.Rect widget) {
    return widget.y() >= viewport.y() && widget.bottom() <= viewport.bottom();
  }

  StockLayout.Rect scrollbar() {
    // The thumb is the viewport's share of the padded content, at least 8 pixels tall; a 100 pixel
    // viewport over 200 padded pixels gives a 50 pixel thumb, 25 down at half scroll.
    int height = Math.max(8, viewport.height() * viewport.height() / (contentHeight + CONTENT_PADDING * 2));
    int top = viewport.y() + (maxScroll() == 0 ? 0 : (viewport.height() - height) * scroll / maxScroll());
    return new StockLayout.Rect(viewport.right() - 2, top, 2, height);
  }

  static Controls controls(StockLayout.Rect b, boolean held, int leverageLabelWidth, int amountLabelWidth, int unitLabelWidth, int maxLabelWidth) {
    StockLayout.Rect holding = new StockLayout.Rect(b.x(), b.y(), b.width(), held ? 12 : 0);
    StockLayout.Rect actions = new StockLayout.Rect(b.x(), b.y() + (held ? 20 : 0), b.width(), 22);
    int y = actions.bottom() + 12;
    // The multiplier buttons drop below the label when both do not fit on one line.
    int multiplierY = y + (leverageLabelWidth + 8 + 80 > b.width() ? 16 : 0);
    // Beside the buttons the label moves down 5 to centre on their 20 pixel height and leaves them
    // 88 pixels.
    StockLayout.Rect leverageLabel = new StockLayout.Rect(b.x(),
        y + (multiplierY == y ? 5 : 0),
        Math.max(1, multiplierY == y ? b.width() - 88 : b.width()),
        10);
    StockLayout.Rect multipliers = new StockLayout.Rect(b.right() - 80, multiplierY, 80, 20);
    // With a holding shown, the amount row takes the leverage row's position instead of going
    // below it.
    if (!held) y = multipliers.bottom() + 14;
    int unitWidth = Math.min(b.width(), unitLabelWidth + 22);
    // If the amount label, an 8 pixel gap and the unit toggle don't fit, the label takes the full
    // width and the toggle drops 16 below it.
    boolean unitWraps = amountLabelWidth + 8 + unitWidth > b.width();
    StockLayout.Rect amountLabel = new StockLayout.Rect(b.x(), y + (unitWraps ? 0 : 5),
        unitWraps ? b.width() : b.width() - unitWidth - 8, 10);
    StockLayout.Rect unit = new StockLayout.Rect(b.right() - unitWidth, y + (unitWraps ? 16 : 0), unitWidth, 20);
    int maximumWidth = Math.max(34, maxLabelWidth + 16);
    y = unit.bottom();
    StockLayout.Rect input = new StockLayout.Rect(b.x(), y + 8, b.width() - maximumWidth - 6, 24);
    StockLayout.Rect maximum = new StockLayout.Rect(input.right() + 6, input.y(), maximumWidth, 24);
    StockLayout.Rect available = new StockLayout.Rect(b.x(), input.bottom() + 10, b.width(), 10);
    StockLayout.Rect results = new StockLayout.Rect(b.x(), available.bottom() + 22, b.width(), 0);
    return new Controls(holding, actions, leverageLabel, multipliers, amountLabel, unit, input, maximum, available, results);
  }

  record Controls(StockLayout.Rect holding, StockLayout.Rect actions, StockLayout.Rect leverageLabel,
                  StockLayout.Rect multipliers, StockLayout.Rect amountLabel, StockLayout.Rect unit,
                  StockLayout.Rect input, StockLayout.Rect maximum, StockLayout.Rect available,
                  StockLayout.Rect results) {
    StockLayout.Rect multiplier(int index) {
      // Buttons are 24 wide at a 28 pixel pitch, so indices 0 to 2 exactly fill the 80 pixel
      // strip.
      return new StockLayout.Rect(multipliers.x() + index * 28, multipliers.y(), 24, 20);
    }

    int contentHeight(int resultRows) {
      // A 200 pixel stack with 4 result rows gives 200 + 72 + 4 = 276.
      return results.y() - holding.y() + resultRows * 18 + 4;
    }
  }
}
