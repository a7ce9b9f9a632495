/*
 * Holds the fixed pixel geometry of the trade screen as one immutable record: panel and widget
 * rectangles plus scalar offsets, built by the private base() factory and handed out through
 * forMenu. The compact constructor checks, in order, that each panel sits on the menu layout's
 * canvas, that each control sits inside its panel, and that the card grid is well formed and fits
 * the catalog panel. Methods with no arguments derive label positions, text boxes and header slots
 * from those stored values. The plugin grid methods combine TradeLayout's constants with a scroll
 * row for drawing, scrolling and hit-testing.
 */
package dev.valnerio.client.screen;

import dev.valnerio.client.widget.TerminalActionButton;
import dev.valnerio.menu.TradeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each explicit layout revision to the widget bounds used by rendering and input handling.
 */
record TradeScreenLayout(
		TradeLayout menuLayout,
		Rect sellPanel,
		Rect catalogPanel,
		Rect orderPanel,
		Rect inventoryPanel,
		Rect statusPanel,
		Rect searchBox,
		Rect sortAddedButton,
		Rect sortPriceButton,
		Rect sortTradesButton,
		Rect previousPageButton,
		Rect nextPageButton,
		Rect sellButton,
		Rect buyOneButton,
		Rect buyStackButton,
		Rect customQuantityBox,
		Rect confirmBuyButton,
		int panelInset,
		int mainLabelY,
		int inventoryLabelY,
		int statusLabelY,
		int statusTextY,
		int statusMaxLines,
		int catalogX,
		int catalogY,
		int cardWidth,
		int cardHeight,
		int cardStepX,
		int cardStepY,
		int columns,
		int visibleRows,
		int cardIconSize,
		int estimateLabelY,
		int estimateValueY,
		int orderPriceLabelY,
		int emptyTitleY,
		int emptyHintY,
		int emptyHintWidth,
		int scanY,
		int scanHeight,
		int accentWidth
) {
	/**
	 * Applied on both the left and right of the search text box, so the text width loses twice
	 * this value.
	 */
	private static final int SEARCH_HORIZONTAL_PADDING = 6;
	/**
	 * Gap kept between the page label and each of the two page buttons.
	 */
	private static final int PAGE_LABEL_PADDING = 4;
	/** Extra width reserved inside a wallet slot beside its label, value and icon. */
	static final int WALLET_CONTENT_PADDING = 12;
	/**
	 * Also the upper bound for the line height accepted by orderItemY.
	 */
	private static final int ORDER_ITEM_ICON_SIZE = 16;

	/**
	 * Rect already rejects non-positive sizes, so these checks only test placement and grid shape;
	 * the first failure throws IllegalArgumentException.
	 */
	TradeScreenLayout {
		validatePanel(menuLayout, sellPanel, "sell panel");
		validatePanel(menuLayout, catalogPanel, "catalog panel");
		validatePanel(menuLayout, orderPanel, "order panel");
		validatePanel(menuLayout, inventoryPanel, "inventory panel");
		validatePanel(menuLayout, statusPanel, "status panel");
		requireInside(catalogPanel, searchBox, "search box");
		requireInside(catalogPanel, sortAddedButton, "added sort button");
		requireInside(catalogPanel, sortPriceButton, "price sort button");
		requireInside(catalogPanel, sortTradesButton, "trades sort button");
		requireInside(catalogPanel, previousPageButton, "previous page button");
		requireInside(catalogPanel, nextPageButton, "next page button");
		requireInside(sellPanel, sellButton, "sell button");
		requireInside(orderPanel, buyOneButton, "buy one button");
		requireInside(orderPanel, buyStackButton, "buy stack button");
		requireInside(orderPanel, customQuantityBox, "custom quantity box");
		requireInside(orderPanel, confirmBuyButton, "confirm buy button");
		// A step of at least the card size keeps neighbouring cards from overlapping, and the icon
		// must fit the card's smaller side.
		if (columns <= 0 || visibleRows <= 0
				|| cardWidth <= 0 || cardHeight <= 0 || cardStepX < cardWidth || cardStepY < cardHeight
				|| cardIconSize <= 0 || cardIconSize > Math.min(cardWidth, cardHeight)) {
			throw new IllegalArgumentException("Invalid catalog card grid");
		}

		// Grid extent is the last card's origin plus one card. In base: 9*27+25 = 268 wide and
		// 3*26+25 = 103 high at (111,107), so right 379 and bottom 210 stay inside the catalog
		// panel's 388 and 218.
		Rect cardBounds = new Rect(catalogX, catalogY,
				(columns - 1) * cardStepX + cardWidth,
				(visibleRows - 1) * cardStepY + cardHeight);
		requireInside(catalogPanel, cardBounds, "catalog card grid");
		if (statusMaxLines <= 0 || scanHeight <= 0) {
			throw new IllegalArgumentException("Invalid responsive layout measurements");
		}
	}

	/**
	 * Only TradeLayout.BASE has geometry here; any other value throws.
	 */
	static TradeScreenLayout forMenu(TradeLayout layout) {
		if (layout != TradeLayout.BASE) {
			throw new IllegalArgumentException("Unsupported trade layout: " + layout);
		}
		return base();
	}

	int width() {
		return menuLayout.width();
	}

	int height() {
		return menuLayout.height();
	}

	/**
	 * Cards shown on one catalog page; base gives 10*4 = 40.
	 */
	int visibleCards() {
		return columns * visibleRows;
	}

	/**
	 * Each panel label starts one panelInset right of its panel's left edge, e.g. sell 12+8 = 20.
	 */
	int sellLabelX() {
		return sellPanel.x + panelInset;
	}

	int catalogLabelX() {
		return catalogPanel.x + panelInset;
	}

	int orderLabelX() {
		return orderPanel.x + panelInset;
	}

	int inventoryLabelX() {
		return inventoryPanel.x + panelInset;
	}

	int statusLabelX() {
		return statusPanel.x + panelInset;
	}

	int statusTextX() {
		return statusPanel.x + panelInset;
	}

	/**
	 * Inset is taken from both sides: base gives 112-16 = 96.
	 */
	int statusTextWidth() {
		return statusPanel.width - panelInset * 2;
	}

	int orderContentX() {
		return orderPanel.x + panelInset;
	}

	int orderContentWidth() {
		return orderPanel.width - panelInset * 2;
	}

	/**
	 * The top band is built leftward from the settings button: transfer, then team, then personal.
	 * The row at y 30 is built leftward from the order panel's right edge: plugins, then history.
	 * Shortcuts then fill from the sell panel's left edge toward history.
	 */
	Header header(
			List<Integer> shortcutLabelWidths,
			int historyLabelWidth,
			int pluginLabelWidth,
			int transferLabelWidth
	) {
		int pluginWidth = Math.min(144, TerminalActionButton.contentWidth(pluginLabelWidth));
		int historyWidth = Math.min(144, TerminalActionButton.contentWidth(historyLabelWidth));
		int transferWidth = Math.min(96, TerminalActionButton.contentWidth(transferLabelWidth, TerminalActionButton.Icon.TRANSFER));
		// With settings at x 486 and a 12px gap, transfer starts at 474 minus its width;
		// headerControlY(20) gives y 4.
		Rect transfer = new Rect(settingsButton().x() - 12 - transferWidth, headerControlY(20), transferWidth, 20);
		Rect team = new Rect(transfer.x() - 12 - 120, headerControlY(20), 120, 20);
		Rect personal = new Rect(team.x() - 6 - 120, headerControlY(20), 120, 20);
		Rect plugins = new Rect(orderPanel.right() - pluginWidth, 30, pluginWidth, 20);
		Rect history = new Rect(plugins.x() - 4 - historyWidth, 30, historyWidth, 20);
		int count = shortcutLabelWidths.size();
		// Space left of history after a 16px margin and the 4px gaps between shortcuts. Example:
		// plugins 100 wide sits at 408, history 80 wide at 324; three shortcuts get 324-16-12-8 =
		// 288, so limit = min(240, 96) = 96. An empty list sets limit 0 without dividing by zero.
		int available = history.x() - 16 - sellPanel.x() - Math.max(0, count - 1) * 4;
		int limit = count == 0 ? 0 : Math.min(240, available / count);

		List<Rect> shortcuts = new ArrayList<>(count);
		int x = sellPanel.x();
		for (int labelWidth : shortcutLabelWidths) {
			int width = Math.min(limit, TerminalActionButton.contentWidth(labelWidth));
			shortcuts.add(new Rect(x, 30, width, 20));
			// The 4px step matches the gaps subtracted from available.
			x += width + 4;
		}
		// List.copyOf returns an unmodifiable list.
		return new Header(personal, team, transfer, List.copyOf(shortcuts), history, plugins);
	}

	Rect headerDivider() {
		return new Rect(12, 53, width() - 24, 1);
	}

	Rect headerBand() {
		return new Rect(4, 2, width() - 8, 24);
	}

	/**
	 * Centers a control of the given height in the 24px band starting at y 2: height 20 gives
	 * 2+(24-20)/2 = 4.
	 */
	private int headerControlY(int height) {
		Rect band = headerBand();
		return band.y() + (band.height() - height) / 2;
	}

	/**
	 * Fills the gap between the two page buttons less padding: base gives x 327+4 = 331, width
	 * 366-327-8 = 31.
	 */
	Rect pageLabelBounds() {
		return new Rect(
				previousPageButton.right() + PAGE_LABEL_PADDING,
				previousPageButton.y(),
				nextPageButton.x() - previousPageButton.right() - PAGE_LABEL_PADDING * 2,
				previousPageButton.height()
		);
	}

	/**
	 * Shrinks text that overflows the label and never enlarges it. Math.max keeps a zero width
	 * from dividing by zero. Example: width 62 gives 31/62 = 0.5.
	 */
	float pageLabelScale(int textWidth) {
		return Math.min(1.0F, (float) pageLabelBounds().width() / Math.max(1, textWidth));
	}

	/** Every measured header slot is owned by this value. */
	record Header(
			Rect personalWallet,
			Rect teamWallet,
			Rect transferButton,
			List<Rect> shortcutButtons,
			Rect historyButton,
			Rect pluginCenterButton
	) {
		/**
		 * With no team, the personal wallet takes the team slot, which sits next to the transfer
		 * button.
		 */
		Rect personalWallet(boolean teamAvailable) {
			return teamAvailable ? personalWallet : teamWallet;
		}

		/**
		 * Two 1x12 bars, vertically centered on the transfer button: 6px left of its left edge and
		 * 5px right of its right edge.
		 */
		List<Rect> transferSeparators() {
			int y = transferButton.y() + (transferButton.height() - 12) / 2;
			return List.of(
					new Rect(transferButton.x() - 6, y, 1, 12),
					new Rect(transferButton.right() + 5, y, 1, 12)
			);
		}
	}

	/**
	 * Right-aligns the wallet in its slot. Width is at least 88, grows with content and is capped
	 * at the slot width. Example: label 30 and value 40 give 30+40+24+12 = 106, placed at
	 * slot.right()-106.
	 */
	static Rect fitWallet(Rect slot, int labelWidth, int valueWidth) {
		int width = Math.min(slot.width, Math.max(88, labelWidth + valueWidth + 24 + WALLET_CONTENT_PADDING));
		return new Rect(slot.right() - width, slot.y, width, slot.height);
	}

	/**
	 * Ends at x 508, the same right edge as the order panel.
	 */
	Rect settingsButton() {
		return new Rect(486, headerControlY(20), 22, 20);
	}

	Rect historyPanel() {
		return new Rect(12, 60, 496, 272);
	}

	Rect pluginCenterPanel() {
		return new Rect(12, 60, 496, 158);
	}

	Rect pluginBackButton() {
		return new Rect(440, 68, 56, 18);
	}

	Rect pluginCard(int index) {
		return pluginCard(index, 0);
	}

	Rect pluginCard(int index, int scrollRow) {
		return new Rect(TradeLayout.pluginCardX(index), TradeLayout.pluginCardY(index, scrollRow), TradeLayout.PLUGIN_CARD_WIDTH,
				TradeLayout.PLUGIN_CARD_HEIGHT);
	}

	Rect pluginUpgradeSlot(int index) {
		return pluginUpgradeSlot(index, 0);
	}

	/**
	 * Scrolling moves a slot up by one PLUGIN_ROW_STEP per row.
	 */
	Rect pluginUpgradeSlot(int index, int scrollRow) {
		return new Rect(TradeLayout.pluginSlotX(index), TradeLayout.pluginSlotY(index) - scrollRow * TradeLayout.PLUGIN_ROW_STEP, 16, 16);
	}

	Rect pluginGridViewport() {
		return new Rect(24, 94, 464, 94);
	}

	Rect pluginScrollbarTrack() {
		return new Rect(494, 94, 2, 94);
	}

	/**
	 * Ceiling of count over columns gives the total rows; subtracting the visible rows gives the
	 * last scroll row, never below 0.
	 */
	int pluginMaxScrollRow(int pluginCount) {
		return Math.max(0, (pluginCount + TradeLayout.PLUGIN_COLUMNS - 1) / TradeLayout.PLUGIN_COLUMNS
				- TradeLayout.PLUGIN_VISIBLE_ROWS);
	}

	/**
	 * The row is measured from the scrolled-to row, so a card is visible only within the
	 * PLUGIN_VISIBLE_ROWS rows after it.
	 */
	boolean pluginCardVisible(int index, int scrollRow) {
		int row = index / TradeLayout.PLUGIN_COLUMNS - scrollRow;
		return index >= 0 && scrollRow >= 0 && row >= 0 && row < TradeLayout.PLUGIN_VISIBLE_ROWS;
	}

	/**
	 * The viewport test runs first, so a point over a card's scrolled-off part is not a hit. Only
	 * the window of visible indices is scanned, capped at pluginCount, and the first card
	 * containing the point wins; -1 means none.
	 */
	int pluginCardAt(double x, double y, int pluginCount, int scrollRow) {
		if (!pluginGridViewport().contains(x, y)) {
			return -1;
		}
		int firstIndex = scrollRow * TradeLayout.PLUGIN_COLUMNS;
		int endIndex = Math.min(pluginCount, firstIndex + TradeLayout.PLUGIN_COLUMNS * TradeLayout.PLUGIN_VISIBLE_ROWS);
		for (int index = firstIndex; index < endIndex; index++) {
			if (pluginCard(index, scrollRow).contains(x, y)) {
				return index;
			}
		}
		return -1;
	}

	Rect pluginPersonalButton() {
		return new Rect(396, 194, 46, 18);
	}

	Rect pluginTeamButton() {
		return new Rect(446, 194, 46, 18);
	}

	Rect toolSelector() {
		return new Rect(18, 230, 70, 16);
	}

	/**
	 * Options step 19 with height 18, leaving 1px gaps; option 0 starts 1px below the selector's
	 * bottom at 246.
	 */
	Rect toolOption(int index) {
		return new Rect(18, 247 + index * 19, 70, 18);
	}

	Rect craftingPanel() {
		return new Rect(12, 226, 82, 106);
	}

	/**
	 * Shares plugin slot 0's unscrolled position.
	 */
	Rect craftingUpgradeSlot() {
		return pluginUpgradeSlot(0);
	}

	/**
	 * Row-major index, GRID_SIDE slots per row.
	 */
	Rect craftingInputSlot(int row, int column) {
		int index = row * TradeLayout.GRID_SIDE + column;
		return new Rect(menuLayout.craftingSlotX(index), menuLayout.craftingSlotY(index), 16, 16);
	}

	Rect craftingResultSlot() {
		return new Rect(45, 310, 16, 16);
	}

	Rect furnaceInputSlot() {
		return new Rect(27, 259, 16, 16);
	}

	Rect furnaceFuelSlot() {
		return new Rect(27, 292, 16, 16);
	}

	Rect furnaceResultSlot() {
		return new Rect(65, 275, 16, 16);
	}

	Rect searchTextBox(int lineHeight) {
		if (lineHeight <= 0 || lineHeight > searchBox.height) {
			throw new IllegalArgumentException("Search text height must fit the search box");
		}
		return new Rect(
				searchBox.x + SEARCH_HORIZONTAL_PADDING,
				searchBox.y + (searchBox.height - lineHeight + 1) / 2,
				searchBox.width - SEARCH_HORIZONTAL_PADDING * 2,
				lineHeight
		);
	}

	int orderItemY(int lineHeight) {
		if (lineHeight <= 0 || lineHeight > ORDER_ITEM_ICON_SIZE) {
			throw new IllegalArgumentException("Order item name must fit the item icon");
		}
		int headingBottom = mainLabelY + lineHeight;
		return (headingBottom + orderPriceLabelY - ORDER_ITEM_ICON_SIZE + 1) / 2;
	}

	int orderItemNameY(int lineHeight) {
		return orderItemY(lineHeight) + (ORDER_ITEM_ICON_SIZE - lineHeight + 1) / 2;
	}

	/**
	 * Order and sale rows stack from 132: sale unit 148, unit value 164, wallet 180.
	 */
	int orderTotalY() {
		return 110 + 22;
	}

	int orderWalletY() {
		return orderTotalY() + 48;
	}

	int saleUnitY() {
		return orderTotalY() + 16;
	}

	int saleUnitValueY() {
		return orderTotalY() + 32;
	}

	/**
	 * Batch sales use fixed rows 149/162 instead of the record's estimate rows (116/132 in base).
	 */
	int saleEstimateLabelY(boolean batch) {
		return batch ? 149 : estimateLabelY;
	}

	int saleEstimateValueY(boolean batch) {
		return batch ? 162 : estimateValueY;
	}

	/**
	 * 14px square in the sell panel's top-right inside the inset: 12+82-8-14 = 72.
	 */
	Rect saleDetailsButton() {
		return new Rect(sellPanel.right() - panelInset - 14, 64, 14, 14);
	}

	int saleWalletY() {
		return 180;
	}

	int statusLineHeight() {
		return 14;
	}

	int statusQuotaDividerY() {
		return 302;
	}

	/**
	 * Quota rows stack below the divider at 302: title 306, value 319.
	 */
	int statusQuotaTitleY() {
		return statusQuotaDividerY() + 4;
	}

	int statusQuotaValueY() {
		return statusQuotaTitleY() + 13;
	}

	int emptyCenterX() {
		return catalogPanel.x + catalogPanel.width / 2;
	}

	/**
	 * The scan strip keeps a 2px margin on each side of the catalog panel: base gives x 104, width
	 * 282.
	 */
	int scanX() {
		return catalogPanel.x + 2;
	}

	int scanWidth() {
		return catalogPanel.width - 4;
	}

	/**
	 * Arguments are positional in component order: all rectangles first, then the 24 integers from
	 * panelInset to accentWidth.
	 */
	private static TradeScreenLayout base() {
		return new TradeScreenLayout(
				TradeLayout.BASE,
				new Rect(12, 60, 82, 158),
				new Rect(102, 60, 286, 158),
				new Rect(396, 60, 112, 158),
				new Rect(102, 226, 286, 106),
				new Rect(396, 226, 112, 106),
				new Rect(110, 83, 195, 18),
				new Rect(311, 83, 18, 18),
				new Rect(333, 83, 18, 18),
				new Rect(355, 83, 18, 18),
				new Rect(311, 65, 16, 15),
				new Rect(366, 65, 16, 15),
				new Rect(22, 194, 62, 16),
				new Rect(404, 150, 30, 18),
				new Rect(437, 150, 30, 18),
				new Rect(470, 150, 30, 18),
				new Rect(421, 194, 62, 16),
				8,
				68,
				234,
				234,
				249,
				4,
				111,
				107,
				25,
				25,
				27,
				26,
				10,
				4,
				20,
				116,
				132,
				114,
				132,
				149,
				260,
				107,
				103,
				164
		);
	}

	/**
	 * The canvas starts at the origin and takes the menu layout's size.
	 */
	private static void validatePanel(TradeLayout layout, Rect panel, String name) {
		Rect canvas = new Rect(0, 0, layout.width(), layout.height());
		requireInside(canvas, panel, name);
	}

	/**
	 * Edges may coincide; only a rectangle that extends past the parent fails.
	 */
	private static void requireInside(Rect outer, Rect inner, String name) {
		if (inner.x < outer.x || inner.y < outer.y
				|| inner.right() > outer.right() || inner.bottom() > outer.bottom()) {
			throw new IllegalArgumentException(name + " is outside its parent region");
		}
	}

	/**
	 * Integer rectangle; width and height must be positive.
	 */
	record Rect(int x, int y, int width, int height) {
		Rect {
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException("Rectangles require positive dimensions");
			}
		}

		int right() {
			return x + width;
		}

		int bottom() {
			return y + height;
		}

		/**
		 * Half-open: left and top edges are included, right and bottom excluded, so two rectangles
		 * that touch never both contain a point.
		 */
		boolean contains(double pointX, double pointY) {
			return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
		}
	}
}
