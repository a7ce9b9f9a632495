/*
 * Drives a client-side brokerage screen with a market list, a price chart and order ticket,
 * holdings, an activity history, an account-opening panel and a modal funds dialog. Snapshots
 * arrive through onStockSnapshot and are merged into the state field; rebuild then discards every
 * widget and recreates the set for the current page from state and the many view fields, and the
 * render methods read the same layout objects that rebuild stored. Requests go out through send,
 * which allows one in flight at a time and keeps its parameters in pendingIntent so retryPending
 * can resend them under the same id until a snapshot carries that id back. During a frame, hover
 * handlers write into one tooltip field, later writers replacing earlier ones, and that field is
 * drawn last.
 */
package dev.valnerio.stock.client;

import dev.valnerio.client.screen.TradeScreen;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.NavigationIcon;
import dev.valnerio.client.widget.TextInputShortcuts;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.stock.account.StockAction;
import dev.valnerio.stock.account.StockActivity;
import dev.valnerio.stock.account.StockAmounts;
import dev.valnerio.stock.account.StockDirection;
import dev.valnerio.stock.account.StockExecution;
import dev.valnerio.stock.account.StockPositionMath;
import dev.valnerio.stock.account.StockStatus;
import dev.valnerio.stock.account.StockTransfer;
import dev.valnerio.stock.market.StockBar;
import dev.valnerio.stock.market.StockClock;
import dev.valnerio.stock.market.StockCompany;
import dev.valnerio.stock.market.StockTradingDay;
import dev.valnerio.stock.network.ClientStockBridge;
import dev.valnerio.stock.network.StockNetwork;
import dev.valnerio.stock.network.StockQuote;
import dev.valnerio.stock.network.StockSnapshot;
import dev.valnerio.value.CurrencyFormat;
import dev.valnerio.value.ValemAmount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class StockScreen extends Screen implements ClientStockBridge.Listener, TextInputShortcuts.Host {
	/**
	 * Package-visible fill for the backplate behind the pending-transfer rows in renderFunds,
	 * passed to UiTheme.fixedAlphaFill with a corner radius argument of 6.
	 */
	static final int PENDING_SURFACE = 0x480A1D28;

	/**
	 * Warning colour shared by the opening-panel message, a negative broker cash value in the
	 * funds dialog and any transfer whose status is not NONE.
	 */
	private static final int RED = 0xFFFF6179;

	/**
	 * Chart ranges in days, in button order; each value also names its label key as range.<value>.
	 * A value of 0 selects the history interval label in renderChart, and the range > 1 test there
	 * keeps it out of the short-history notice. The range field starts at 1, the first entry.
	 */
	private static final int[] RANGES = {1, 7, 30, 90, 180, 365, 0};
	/**
	 * Animation state shared by opening, closing, rendering and input: while it reports closing or
	 * active, the input handlers swallow events, and once finishedClosing is true the tick
	 * switches back to parent.
	 */
	private final StockTransition transition = new StockTransition();
	private final Screen parent;
	private final TradeMenu menu;
	private final String worldKey;
	/**
	 * Guards the one-time load of the watchlist and order-unit preferences; setup can run again on
	 * the same instance, and loading again would overwrite choices made since.
	 */
	private boolean preferencesLoaded;
	/**
	 * Exact parameters of the request whose id is in pending, so retryPending can resend an
	 * identical request after a timeout or a repeated setup. Set in send and cleared when a
	 * snapshot acknowledges the id.
	 */
	private PendingIntent pendingIntent;
	/**
	 * Watched company ids; toggled from the chart panel, saved per world key and player, and read
	 * by the WATCH list filter.
	 */
	private final Set<Integer> watchlist = new HashSet<>();
	/**
	 * Rows of the current page, refilled on every rebuild. A row holds a company id and no
	 * activity on the market and holdings pages, or company -1 and an activity on the activity
	 * page; click handling relies on that split.
	 */
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Survives rebuilds, unlike the widgets; its ordering is re-captured only through
	 * refreshListOrder.
	 */
	private final StockListOrder listOrder = new StockListOrder();
	private final List<StockButton> sortOptions = new ArrayList<>();
	private StockLayout.ListTools listTools;
	private StockLayout.Rect listArea;
	private boolean listTooShort;
	private StockButton sortFieldButton;
	private boolean sortMenuOpen;
	/**
	 * Buttons that submit or lead to a trade; send disables them immediately and the tick
	 * re-derives their active flag on each call.
	 */
	private final List<StockButton> transactionButtons = new ArrayList<>();
	private final StockChartViewport chartViewport = new StockChartViewport();
	private StockLayout layout;
	private StockLayout.Header header;
	private StockHeaderText headerText;
	private StockHeaderText balanceText;
	private StockHeaderText openingText;
	private StockLayout.Opening openingLayout;
	private int openingScroll;
	private int openingMaxScroll;
	private StockLayout.Rect navigation;
	/**
	 * Column widths computed in buildChart and read during rendering by chartStyleRemainder, so
	 * the chart controls have to be built before the chart is drawn.
	 */
	private int[] chartColumnWidths;
	private StockLayout.Rect pageBounds;
	private StockPagination pagination;
	private StockPortfolioLayout portfolio;
	private StockHeaderText portfolioText;
	private StockHeaderText portfolioTotalText;
	private static final StockHeaderRaster.Slot[] PORTFOLIO_LABELS = {StockHeaderRaster.Slot.EQUITY_LABEL, StockHeaderRaster.Slot.AVAILABLE_LABEL, StockHeaderRaster.Slot.POSITIONS_LABEL, StockHeaderRaster.Slot.PROFIT_LABEL, StockHeaderRaster.Slot.REALIZED_LABEL, StockHeaderRaster.Slot.UNREALIZED_LABEL};
	private static final StockHeaderRaster.Slot[] PORTFOLIO_VALUES = {StockHeaderRaster.Slot.EQUITY_VALUE, StockHeaderRaster.Slot.AVAILABLE_VALUE, StockHeaderRaster.Slot.POSITIONS_VALUE, StockHeaderRaster.Slot.PROFIT_VALUE, StockHeaderRaster.Slot.REALIZED_VALUE, StockHeaderRaster.Slot.UNREALIZED_VALUE};
	/**
	 * Identity-keyed cache: valuedQuotes is the quote list that portfolioTotals was computed from,
	 * see portfolioTotals().
	 */
	private java.util.List<StockQuote> valuedQuotes;
	private StockPortfolioValues.Totals portfolioTotals;
	/**
	 * Latest accepted snapshot, null until the first arrives; the page builders run only once it
	 * exists and read it without further null checks.
	 */
	private StockSnapshot state;
	private Page page = Page.MARKET;
	private CompactView compactView = CompactView.LIST;
	private Filter filter = Filter.ALL;
	private int selected;
	/**
	 * Selected chart range in days, one of RANGES; sent with each snapshot request and compared
	 * with each snapshot's rangeDays before its chart data is taken.
	 */
	private int range = 1;
	/**
	 * First visible row index, shared by every paged list; each builder replaces it with the
	 * offset StockPagination derives before slicing, and page, filter, search and sort changes
	 * reset it to 0.
	 */
	private int rowOffset;
	private int tickCount;
	private boolean candles;
	/**
	 * True while the ticket opens or adds to a position, false while it closes one; inputByAmount
	 * also uses it to choose between openByAmount and closeByAmount.
	 */
	private boolean opening = true;
	private boolean deposit = true;
	/**
	 * When true the ticket shows the confirmation view instead of the form; a new selection, a
	 * completed trade, a page switch or an outside position change clears it.
	 */
	private boolean review;
	private StockDirection direction = StockDirection.LONG;
	private int leverage = 1;
	private int ticketScroll;
	private StockTicketLayout ticketLayout;
	private StockTicketLayout.Controls ticketControls;
	private final List<AbstractWidget> ticketWidgets = new ArrayList<>();
	private final List<StockButton> unitOptions = new ArrayList<>();
	private StockButton unitButton;
	private StockLayout.Rect unitMenuBounds;
	private boolean unitMenuOpen;
	/**
	 * Whether the last acknowledged action was an opening one, captured at acknowledgement; the
	 * receipt view reads this rather than opening.
	 */
	private boolean receiptOpening;
	private boolean openByAmount = true;
	private boolean closeByAmount;
	/**
	 * Set by fillAll when closing, which turns the order into CLOSE_ALL sent with amount 0; the
	 * ticket field's responder clears it on any edit.
	 */
	private boolean closeAll;
	/**
	 * Id of the request in flight, or 0 when none; a non-zero value blocks new sends and most
	 * input, and arms the retry in the tick.
	 */
	private long pending;
	/**
	 * Start of the current wait, compared against 10000 in the tick; reset on each retry so a
	 * request is resent at most once per that interval.
	 */
	private long pendingStarted;
	/**
	 * Time of the last accepted snapshot: canTrade needs it under 5000 ago, marketStatus reports
	 * syncing beyond 5000, and the chart counts as live only under 3000.
	 */
	private long lastReceived;
	/**
	 * Ticket text kept across rebuilds, because rebuild replaces the input box; field copies it
	 * into the new box and enteredAmount reads it when no box exists.
	 */
	private String retainedInput = "";
	private EditBox input;
	private EditBox search;
	private boolean fundsOpen;
	private StockFundsLayout fundsLayout;
	private final List<AbstractWidget> fundsWidgets = new ArrayList<>();
	private EditBox fundsInput;
	private StockButton fundsSubmit;
	/**
	 * Same role as retainedInput for the funds amount field, which buildFunds recreates on every
	 * call.
	 */
	private String fundsInputText = "";
	private Component fundsMessage = Component.m_237119_();
	private int fundsScroll;
	private int transfersOffset;
	/**
	 * Focus to restore when the funds dialog closes. The two flags record whether it was the
	 * ticket input or the search box, since rebuild recreates both and the stored reference would
	 * then point at a discarded widget.
	 */
	private GuiEventListener beforeFundsFocus;
	private boolean beforeFundsInput;
	private boolean beforeFundsSearch;
	private String searchText = "";
	/**
	 * Set by the search responder; the tick performs the rebuild and then puts focus on the new
	 * search box.
	 */
	private boolean searchDirty;
	private Component message = Component.m_237119_();
	private StockExecution receipt;
	/**
	 * Chart data from the last snapshot that matched the selected company and range; cleared when
	 * either changes so bars of an earlier selection are not drawn.
	 */
	private List<StockBar> chartBars = List.of();
	private List<StockBar> lineBars = List.of();
	private java.util.List<StockTradingDay> tradingDays = List.of();
	private java.util.List<Component> tooltip = List.of();
	/**
	 * The later of the snapshot's market time and resume time; used as the chart's current time
	 * and for the short-history day count.
	 */
	private long chartMarketTime;

	/**
	 * Keeps the screen to return to, the menu whose identity the tick checks and whose container
	 * id incoming snapshots must match, and the key that scopes saved watchlists; a null worldKey
	 * disables watchlist loading and saving.
	 */
	public StockScreen(Screen parent, TradeMenu menu, String worldKey) {
		super(Component.m_237115_("stock.ui.title"));
		this.parent = parent;
		this.menu = menu;
		this.worldKey = worldKey;
	}

	/**
	 * Starts the opening animation from the current time.
	 */
	public void beginOpeningTransition() {
		transition.open(Util.m_137550_());
	}

	/**
	 * True while a close is underway or the animation still runs; the click, scroll, key, text and
	 * drag handlers consume events during that time.
	 */
	private boolean transitioning() {
		return transition.closing() || transition.active(Util.m_137550_());
	}

	/**
	 * If the screen is already closing when this runs, the animation is finished and the parent is
	 * shown instead of laying this screen out again; otherwise handling passes to the superclass.
	 */
	@Override
	public void m_6574_(Minecraft client, int width, int height) {
		boolean returning = transition.closing();
		transition.finish();
		if (returning) {
			client.m_91152_(parent);
			return;
		}
		super.m_6574_(client, width, height);
	}

	/**
	 * Setup: wraps the font, loads preferences once a player exists, registers this screen with
	 * ClientStockBridge, builds widgets, requests a snapshot and resends any request still
	 * awaiting acknowledgement.
	 */
	@Override
	protected void m_7856_() {
		f_96547_ = UiFont.of(f_96547_);
		// Preferences wait for f_91074_; while it is null the flag stays false and a later setup
		// tries again.
		if (!preferencesLoaded && f_96541_.f_91074_ != null) {
			if (worldKey != null) {
				watchlist.addAll(StockPreferences.load(worldKey, f_96541_.f_91074_.m_20148_()));
			}
			openByAmount = StockPreferences.byAmount(true);
			closeByAmount = StockPreferences.byAmount(false);
			preferencesLoaded = true;
		}
		ClientStockBridge.install(this);
		this.rebuild();
		this.refresh();
		// If a request was in flight when the screen was set up again, it is resent under its
		// existing id.
		retryPending();
	}

	/**
	 * Discards and recreates every widget from current state. The focused funds widget is located
	 * by index and the ticket text saved before clearing, because both widgets are replaced; every
	 * per-build reference is reset so stale widgets from the previous layout are not kept.
	 */
	private void rebuild() {
		int fundsFocus = fundsWidgets.indexOf(m_7222_());
		if (input != null) {
			retainedInput = input.m_94155_();
		}
		input = null;
		search = null;
		m_169413_();
		rows.clear();
		transactionButtons.clear();
		sortOptions.clear();
		ticketWidgets.clear();
		ticketLayout = null;
		ticketControls = null;
		unitOptions.clear();
		unitButton = null;
		unitMenuBounds = null;
		unitMenuOpen = false;
		sortMenuOpen = false;
		listTools = null;
		sortFieldButton = null;
		listArea = null;
		listTooShort = false;
		pageBounds = null;
		pagination = null;
		// Header text is sized by GUI scale and screen width; below 640 wide the funds button
		// takes the short label and no cash label is drawn.
		double guiScale = f_96541_.m_91268_().m_85449_();
		openingText = StockHeaderText.of(guiScale, 1.2F);
		openingScroll = 0;
		openingLayout = null;
		headerText = StockHeaderText.forHeader(guiScale, f_96543_, f_96547_.m_92852_(tr(f_96543_ < 640 ? "funds" : "funds.entry")), f_96547_.m_92852_(tr("back")), f_96547_.m_92895_("$-999.99"));
		balanceText = f_96543_ >= 640 ? StockHeaderText.of(guiScale, 1.75F) : headerText;
		// The cash area is sized for the widest of a sample balance, the compact form of
		// Long.MIN_VALUE and the not-opened text, so it does not shift as the balance changes; at
		// 640 or wider it also holds the cash label and a 10-pixel gap.
		int cashWidth = (f_96543_ >= 640 ? headerText.width(f_96547_.m_92852_(tr("header_cash"))) + 10 : 0) + balanceText.width(Math.max(f_96547_.m_92895_("$-999.99"), Math.max(f_96547_.m_92895_(CurrencyFormat.compact(Long.MIN_VALUE)), f_96547_.m_92852_(tr("not_opened")))));
		int buttonWidth = headerText.buttonWidth(f_96547_.m_92852_(tr(f_96543_ < 640 ? "funds" : "funds.entry")));
		int backButtonWidth = headerText.buttonWidth(f_96547_.m_92852_(tr("back")));
		header = StockLayout.header(f_96543_, cashWidth, buttonWidth, backButtonWidth, headerText.buttonHeight(f_96547_.f_92710_));
		// The page body starts 26 pixels below the navigation row's y.
		layout = StockLayout.of(f_96543_, f_96544_, header.navigationY() + 26);
		button(header.back(), "back", this::m_7379_).headerText(headerText, StockHeaderRaster.Slot.BACK);
		StockButton fundsEntry = button(header.funds(), f_96543_ < 640 ? "funds" : "funds.entry", this::openFunds).headerText(headerText, StockHeaderRaster.Slot.FUNDS);
		fundsEntry.m_257544_(Tooltip.m_257550_(tr("funds.entry")));
		// The funds button stays inert until a snapshot says the account is opened; the click
		// handler checks the same condition directly.
		fundsEntry.f_93623_ = state != null && state.opened();
		int navigationLabelWidth = 0;
		// The widest page label is measured so the navigation layout receives one width for all
		// segments.
		for (Page item : Page.values()) {
			navigationLabelWidth = Math.max(navigationLabelWidth, f_96547_.m_92852_(tr(item.name().toLowerCase(Locale.ROOT))));
		}
		navigation = StockLayout.navigation(f_96543_, header.navigationY(), navigationLabelWidth);
		for (Page item : Page.values()) {
			// Switching page resets the row offset, leaves review, drops any receipt and clears
			// the ticket input before rebuilding.
			button(StockLayout.navigationItem(navigation, item.ordinal()), item.name().toLowerCase(Locale.ROOT), () -> {
				page = item;
				rowOffset = 0;
				review = false;
				receipt = null;
				clearInput();
				rebuild();
			}).segment().selected(page == item);
		}
		// Without a snapshot only the header and navigation exist; before the account is opened
		// only the opening panel is added, whatever page is selected.
		if (state == null) return;
		if (!state.opened()) {
			buildOpening();
			return;
		}
		switch (page) {
			case MARKET -> buildMarket();
			case HOLDINGS -> buildHoldings();
			case ACTIVITY -> buildActivity();
		}
		// The dialog is rebuilt after the page widgets, and the focus index recorded at the start
		// of rebuild is reapplied through focusFunds, which may scroll to reveal the widget.
		if (fundsOpen) {
			buildFunds();
			if (fundsFocus >= 0) focusFunds(fundsFocus);
		}
	}

	/**
	 * Single action button sending OPEN with amount 0. It is active only with no request pending
	 * and personal cash at least OPENING_THRESHOLD, and joins transactionButtons so the tick keeps
	 * applying that rule.
	 */
	private void buildOpening() {
		StockLayout.Rect b = layout.body();
		openingLayout = StockLayout.opening(b, openingText.width(f_96547_.f_92710_) + 4, openingText.buttonWidth(f_96547_.m_92852_(tr("open_account"))), openingText.buttonHeight(f_96547_.f_92710_));
		StockButton open = button(openingLayout.action(), "open_account", () -> send(StockAction.OPEN, 0)).headerText(openingText, StockHeaderRaster.Slot.OPENING_ACTION);
		open.f_93623_ = pending == 0 && state.personalCash() >= StockAmounts.OPENING_THRESHOLD;
		transactionButtons.add(open);
	}

	/**
	 * Wide layouts place list, chart and ticket side by side. Compact layouts show three tabs,
	 * each (width - 8) / 3 wide with 4-pixel gaps, above one content area 24 pixels lower; a
	 * 300-pixel body gives 97-pixel tabs at offsets 0, 101 and 202.
	 */
	private void buildMarket() {
		if (layout.wide()) {
			buildList(layout.list());
			buildChart(layout.chart());
			buildTicket(layout.ticket());
			return;
		}
		StockLayout.Rect b = layout.body();
		int part = (b.width() - 8) / 3;
		for (CompactView item : CompactView.values()) {
			StockButton tab = button(b.x() + item.ordinal() * (part + 4), b.y(), part, 18, item.name().toLowerCase(Locale.ROOT), () -> {
				compactView = item;
				rebuild();
			}).selected(compactView == item);
			// The order tab also names the selected company's ticker.
			if (item == CompactView.ORDER) tab.m_93666_(tr("order").m_6881_().m_130946_(" · " + StockCompany.byId(selected).ticker()));
		}
		StockLayout.Rect content = new StockLayout.Rect(b.x(), b.y() + 24, b.width(), b.height() - 24);
		switch (compactView) {
			case LIST -> buildList(content);
			case CHART -> buildChart(content);
			case ORDER -> buildTicket(content);
		}
	}

	/**
	 * Builds filter buttons, the search box, the sort controls and hidden sort options, then one
	 * Row per visible quote after filtering, searching and ordering, and finally the pager.
	 */
	private void buildList(StockLayout.Rect b) {
		int[] labelWidths = java.util.Arrays.stream(Filter.values()).mapToInt(candidate -> f_96547_.m_92852_(tr("filter." + candidate.name().toLowerCase(Locale.ROOT)))).toArray();
		for (Filter item : Filter.values()) {
			button(StockLayout.filter(b, item.ordinal(), labelWidths), "filter." + item.name().toLowerCase(Locale.ROOT), () -> {
				filter = item;
				rowOffset = 0;
				rebuild();
			}).selected(filter == item);
		}
		Component fieldLabel = sortLabel(listOrder.field());
		int longestOptionWidth = java.util.Arrays.stream(StockListOrder.Field.values()).mapToInt(candidate -> f_96547_.m_92852_(sortLabel(candidate))).max().orElse(0);
		listTools = StockLayout.listTools(b, f_96547_.m_92852_(fieldLabel), longestOptionWidth);
		StockLayout.Rect searchBounds = listTools.search();
		search = new ThemedEditBox(f_96547_, searchBounds.x(), searchBounds.y(), searchBounds.width(), searchBounds.height(), tr("search"));
		search.m_94202_(UiText.primary());
		search.m_94199_(40);
		search.m_257771_(tr("search"));
		search.m_94144_(searchText);
		search.m_257544_(Tooltip.m_257550_(tr("search.help")));
		// Typing only records the text, resets paging and marks the list dirty; the tick rebuilds
		// on its next run.
		search.m_94151_(value -> {
			searchText = value;
			rowOffset = 0;
			searchDirty = true;
		});
		m_142416_(search);
		sortFieldButton = button(listTools.field(), "sort.code", () -> setSortMenuOpen(!sortMenuOpen));
		sortFieldButton.m_93666_(fieldLabel);
		sortFieldButton.sortIcon(StockSortIcon.CHEVRON);
		sortFieldButton.m_257544_(Tooltip.m_257550_(tr("sort.help")));
		// The direction button's key joins the current field and direction as
		// sort.<field>.ascending or .descending; clicking reverses the order, re-captures it and
		// rebuilds.
		StockButton direction = button(listTools.direction(), "sort." + listOrder.field().name().toLowerCase(Locale.ROOT) + (listOrder.ascending() ? ".ascending" : ".descending"), () -> {
			listOrder.reverse();
			refreshListOrder();
			rebuild();
		});
		direction.sortIcon(listOrder.ascending() ? StockSortIcon.UP : StockSortIcon.DOWN);
		direction.m_257544_(Tooltip.m_257550_(direction.m_6035_().m_6881_().m_130946_("\n").m_7220_(tr("sort.reverse"))));
		// Options are created hidden and inactive in Field order, so an option's index equals its
		// field's ordinal, which setSortMenuOpen relies on to focus the current field.
		for (StockListOrder.Field item : StockListOrder.Field.values()) {
			StockLayout.Rect row = StockLayout.sortMenuRow(listTools.menu(), item.ordinal());
			StockButton option = new StockButton(row.x(), row.y(), row.width(), row.height(), sortLabel(item), () -> {
				listOrder.select(item);
				refreshListOrder();
				rebuild();
			}).menuOption().selected(listOrder.field() == item);
			option.f_93624_ = false;
			option.f_93623_ = false;
			sortOptions.add(m_7787_(option));
		}
		// A quote passes when it matches the filter (any quote, a watched id, or more than 0
		// shares held) and the lowercased search text occurs in the ticker and company name joined
		// by one space, so a query running from the ticker into the name also matches. listOrder
		// then orders the survivors.
		java.util.List<StockQuote> filtered = listOrder.apply(quotes().stream()
				.filter(q -> (filter == Filter.ALL || (filter == Filter.WATCH && watchlist.contains(q.id())) || (filter == Filter.HELD && q.microShares() > 0))
									 && (StockCompany.byId(q.id()).ticker() + " " + company(q.id())).toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT)))
				.toList());
		StockLayout.ListRows listRows = StockLayout.listRows(b, listTools.rowsTop());
		int count = listRows.capacity();
		// A capacity of 0 means not even one row fits; no rows or pager are built, and listArea
		// covers the space below the tools so renderRows can centre the list_space notice there.
		listTooShort = count == 0;
		listArea = listTooShort ? new StockLayout.Rect(b.x() + 10, listTools.rowsTop(), b.width() - 20, Math.max(0, b.bottom() - 10 - listTools.rowsTop())) : listRows.area();
		if (listTooShort) return;
		// rowOffset is replaced by the offset StockPagination derives from the filtered count and
		// the capacity before rows are sliced.
		rowOffset = StockPagination.of(filtered.size(), count, rowOffset).offset();
		// Rows cover indices from rowOffset up to the smaller of the list end and rowOffset +
		// capacity, placed by page position; with 12 quotes, capacity 5 and offset 10, indices 10
		// and 11 fill slots 0 and 1.
		for (int i = rowOffset; i < Math.min(filtered.size(), rowOffset + count); i++) {
			rows.add(new Row(listRows.row(i - rowOffset), filtered.get(i).id(), null));
		}
		pager(b, filtered.size(), count);
	}

	private static Component sortLabel(StockListOrder.Field field) {
		return tr("sort." + field.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Re-captures the list order from the current quotes and whether a previous close exists, and
	 * returns to the first page; called after sort changes and when the opened state flips.
	 */
	private void refreshListOrder() {
		listOrder.capture(quotes(), state.hasPreviousClose());
		rowOffset = 0;
	}

	/**
	 * Shows or hides all sort options together and moves focus to the current field's option on
	 * opening, or back to the field button on closing.
	 */
	private void setSortMenuOpen(boolean open) {
		sortMenuOpen = open;
		sortFieldButton.selected(open);
		for (StockButton option : sortOptions) {
			option.f_93624_ = open;
			option.f_93623_ = open;
		}
		m_7522_(open ? sortOptions.get(listOrder.field().ordinal()) : sortFieldButton);
	}

	/**
	 * Draws nothing while closed; otherwise the frame and options are drawn after the page
	 * content, inside a pushed transform offset by (0, 0, 300).
	 */
	private void renderSortMenu(GuiGraphics g, int mx, int my, float partial) {
		if (!sortMenuOpen) return;
		StockLayout.Rect b = listTools.menu();
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 300);
		UiTheme.popup(g, b.x(), b.y(), b.width(), b.height());
		for (StockButton option : sortOptions) option.m_88315_(g, mx, my, partial);
		g.m_280168_().m_85849_();
	}

	/**
	 * Range buttons clear chart data, request a snapshot for the new range and rebuild; the line
	 * and candle buttons only rebuild, since both series are already held from the last snapshot.
	 */
	private void buildChart(StockLayout.Rect b) {
		int[] labelWidths = new int[RANGES.length];
		for (int i = 0; i < RANGES.length; i++) labelWidths[i] = f_96547_.m_92852_(tr("range." + RANGES[i]));
		chartColumnWidths = StockLayout.chartColumns(b, labelWidths, Math.max(f_96547_.m_92852_(tr("line")), f_96547_.m_92852_(tr("candles"))) + 12);
		for (int i = 0; i < RANGES.length; i++) {
			int value = RANGES[i];
			button(StockLayout.chartControl(b, i, false, chartColumnWidths), "range." + value, () -> {
				range = value;
				clearChart();
				refresh();
				rebuild();
			}).selected(range == value);
		}
		button(StockLayout.chartControl(b, 0, true, chartColumnWidths), "line", () -> {
			candles = false;
			rebuild();
		}).selected(!candles);
		button(StockLayout.chartControl(b, 1, true, chartColumnWidths), "candles", () -> {
			candles = true;
			rebuild();
		}).selected(candles);
		// Set.remove returns false when the id was absent, in which case it is added, so one click
		// toggles. The set is saved only when a world key and player exist.
		button(favoriteBounds(b), watchlist.contains(selected) ? "watched" : "watch", () -> {
			if (!watchlist.remove(selected)) watchlist.add(selected);
			if (worldKey != null && f_96541_.f_91074_ != null) StockPreferences.remember(worldKey, f_96541_.f_91074_.m_20148_(), watchlist);
			rebuild();
		});
	}

	/**
	 * Sized for the wider of the watch and watched labels so the button keeps its bounds when
	 * toggled; the company title in renderChart ends 8 pixels before it.
	 */
	private StockLayout.Rect favoriteBounds(StockLayout.Rect b) {
		return StockLayout.favorite(b, Math.max(f_96547_.m_92852_(tr("watched")), f_96547_.m_92852_(tr("watch"))));
	}

	/**
	 * Strip from the third style column to the chart content's right edge, at the style row's
	 * height; renderChartInterval writes the interval summary there.
	 */
	private StockLayout.Rect chartStyleRemainder(StockLayout.Rect b) {
		StockLayout.Rect start = StockLayout.chartControl(b, 2, true, chartColumnWidths);
		return new StockLayout.Rect(start.x(), start.y(), StockLayout.chartContent(b).right() - start.x(), start.height());
	}

	/**
	 * Builds one of three states: receipt (done button), review (edit and confirm) or the order
	 * form. A held position forces direction and leverage to the position's own; with nothing held
	 * and no receipt, the ticket returns to opening.
	 */
	private void buildTicket(StockLayout.Rect panel) {
		boolean held = quote().microShares() > 0;
		if (held) {
			direction = quote().direction();
			leverage = quote().leverage();
		} else if (receipt == null) opening = true;
		StockLayout.Rect content = StockLayout.ticketContent(panel);
		int measuredWidth = content.width() - 6;
		// Controls are measured at the form width minus 6 to find the content height, and the
		// ticket layout then clamps ticketScroll to what that height allows.
		StockTicketLayout.Controls measured = ticketControls(new StockLayout.Rect(0, 0, measuredWidth, 0));
		int resultRows = ticketPresentation().resultRows(inputByAmount());
		// Content height per state: a fixed height for a receipt, the wrapped review text from
		// reviewHeight, or the controls plus the preview's result rows for the form.
		int contentHeight = receipt != null ? StockTicketPresentation.RECEIPT_HEIGHT : review ? reviewHeight(measuredWidth) : measured.contentHeight(resultRows);
		ticketLayout = StockTicketLayout.of(panel, contentHeight, ticketScroll);
		ticketScroll = ticketLayout.scroll();
		StockLayout.Rect footer = ticketLayout.footer();
		StockLayout.Rect b = ticketLayout.form();
		if (receipt != null) {
			// Done clears the receipt, review and input, returning to the form.
			button(footer, "done", () -> {
				receipt = null;
				review = false;
				clearInput();
				rebuild();
			});
			return;
		}
		if (review) {
			button(StockLayout.ticketPair(footer, false, footer.y(), 20), "edit", () -> {
				review = false;
				ticketScroll = 0;
				rebuild();
			});
			// A full close sends CLOSE_ALL with amount 0, anything else the parsed amount. Confirm
			// needs canTrade and a valid amount, and sits in transactionButtons so the tick
			// re-checks both.
			StockButton confirm = button(StockLayout.ticketPair(footer, true, footer.y(), 20), "confirm", () -> send(orderAction(), closeAll ? 0 : enteredAmount()));
			confirm.f_93623_ = canTrade() && validOrderAmount();
			transactionButtons.add(confirm);
			return;
		}
		ticketControls = ticketControls(b);
		StockTicketPresentation presentation = ticketPresentation();
		StockLayout.Rect actions = ticketControls.actions();
		// With a position the pair chooses adding (primary) or closing (secondary); without one it
		// chooses long or short. selectTicketOperation applies the same split.
		ticketButton(StockLayout.ticketPair(actions, false, actions.y(), actions.height()), presentation.primary(), () -> selectTicketOperation(false))
				.selected(held ? opening : direction == StockDirection.LONG)
				.m_257544_(Tooltip.m_257550_(tr(presentation.primary() + ".help")));
		ticketButton(StockLayout.ticketPair(actions, true, actions.y(), actions.height()), presentation.secondary(), () -> selectTicketOperation(true))
				.selected(held ? !opening : direction == StockDirection.SHORT)
				.m_257544_(Tooltip.m_257550_(tr(presentation.secondary() + ".help")));
		// Leverage 1 to 3 is offered only without a position, since a held position's leverage was
		// fixed above.
		for (int value = 1; !held && value <= 3; value++) {
			int selectedLeverage = value;
			ticketButton(ticketControls.multiplier(value - 1), "leverage." + value, () -> {
				leverage = selectedLeverage;
				clearInput();
				rebuild();
			}).quiet()
					.selected(leverage == value)
					.m_257544_(Tooltip.m_257550_(tr(presentation.leverageHelp(value))));
		}
		unitButton = ticketButton(ticketControls.unit(), presentation.unit(inputByAmount()), () -> setUnitMenuOpen(!unitMenuOpen)).sortIcon(StockSortIcon.CHEVRON);
		StockLayout.Rect field = ticketControls.input();
		// The new box takes its text from retainedInput, so typed input survives the rebuild.
		input = field(field.x(), field.y(), field.width(), field.height());
		input.m_93666_(tr(presentation.input(inputByAmount())));
		input.m_257544_(Tooltip.m_257550_(tr(presentation.inputHelp(inputByAmount()))));
		input.m_257771_(Component.m_237113_(inputByAmount() ? "$" : "0"));
		// The box is also listed in ticketWidgets, so renderTicket draws it with viewport-gated
		// hover and updateTicketVisibility can hide it when scrolled out.
		m_169411_(input);
		m_7787_(input);
		ticketWidgets.add(input);
		// Opening fills the largest affordable amount; closing fills the whole position and sets
		// closeAll through fillAll.
		ticketButton(ticketControls.maximum(), opening ? "maximum" : "all", this::fillAll);
		int popupWidth = Math.min(b.width(), StockButton.menuPopupWidth(Math.max(f_96547_.m_92852_(tr(presentation.unit(true))), f_96547_.m_92852_(tr(presentation.unit(false))))));
		// The 48-pixel popup sits 2 below the unit button but stays inside the viewport: with the
		// viewport from 100 to 200 and the button's bottom at 190, min(192, 152) = 152 and
		// max(100, 152) = 152, so it ends exactly at 200.
		int popupY = Math.max(ticketLayout.viewport().y(), Math.min(ticketControls.unit().bottom() + 2, ticketLayout.viewport().bottom() - 48));
		unitMenuBounds = new StockLayout.Rect(b.right() - popupWidth, popupY, popupWidth, 48);
		// Option 0 is by amount and option 1 by shares; setUnitMenuOpen focuses by the same index.
		for (int i = 0; i < 2; i++) {
			boolean byAmount = i == 0;
			StockButton option = new StockButton(unitMenuBounds.x() + 4, popupY + 4 + i * 20, popupWidth - 8, 20, tr(presentation.unit(byAmount)), () -> {
				setUnitMenuOpen(false);
				changeOrderUnit(byAmount);
			}).menuOption().selected(inputByAmount() == byAmount);
			option.f_93624_ = false;
			option.f_93623_ = false;
			unitOptions.add(m_7787_(option));
		}
		updateTicketVisibility();
		// Review opens only for a valid amount; otherwise the invalid_amount message is shown and
		// the form stays.
		StockButton preview = button(footer, "review", () -> {
			if (validOrderAmount()) {
				review = true;
				ticketScroll = 0;
				rebuild();
			} else message = tr("invalid_amount");
		});
		preview.m_93666_(Component.m_237110_("stock.ui.review_action", tr(presentation.action())));
		preview.f_93623_ = canTrade() && validOrderAmount();
		transactionButtons.add(preview);
	}

	/**
	 * Built fresh from the current fields on every call; held means the selected quote has shares.
	 */
	private StockTicketPresentation ticketPresentation() {
		return new StockTicketPresentation(quote().microShares() > 0, opening, direction, leverage);
	}

	/**
	 * Passes the text widths the controls need: the leverage label plus 14, the input label, the
	 * wider unit label, and the maximum or all label.
	 */
	private StockTicketLayout.Controls ticketControls(StockLayout.Rect b) {
		return StockTicketLayout.controls(b, quote().microShares() > 0, f_96547_.m_92852_(tr("leverage_label")) + 14, f_96547_.m_92852_(tr(ticketPresentation().input(inputByAmount()))),
				Math.max(f_96547_.m_92852_(tr(ticketPresentation().unit(true))), f_96547_.m_92852_(tr(ticketPresentation().unit(false)))), f_96547_.m_92852_(tr(opening ? "maximum" : "all")));
	}

	/**
	 * With a position, secondary means close; without one, secondary opens short and primary opens
	 * long. Either way the input is cleared and the form scrolls to the top.
	 */
	private void selectTicketOperation(boolean secondary) {
		if (quote().microShares() > 0) opening = !secondary;
		else {
			opening = true;
			direction = secondary ? StockDirection.SHORT : StockDirection.LONG;
		}
		clearInput();
		ticketScroll = 0;
		rebuild();
	}

	/**
	 * Toggles both unit options together and moves focus to the current unit's option (0 for
	 * amount, 1 for shares) or back to the unit button.
	 */
	private void setUnitMenuOpen(boolean open) {
		unitMenuOpen = open;
		unitButton.selected(open);
		for (StockButton option : unitOptions) {
			option.f_93624_ = open;
			option.f_93623_ = open;
		}
		m_7522_(open ? unitOptions.get(inputByAmount() ? 0 : 1) : unitButton);
	}

	/**
	 * Same popup drawing as renderSortMenu, at the bounds fixed in buildTicket.
	 */
	private void renderUnitMenu(GuiGraphics g, int mx, int my, float partial) {
		if (!unitMenuOpen) return;
		StockLayout.Rect b = unitMenuBounds;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 300);
		UiTheme.popup(g, b.x(), b.y(), b.width(), b.height());
		for (StockButton option : unitOptions) option.m_88315_(g, mx, my, partial);
		g.m_280168_().m_85849_();
	}

	/**
	 * Ticket buttons go into ticketWidgets so renderTicket draws them inside the viewport and
	 * updateTicketVisibility can hide them.
	 */
	private StockButton ticketButton(StockLayout.Rect b, String key, Runnable action) {
		StockButton button = m_7787_(new StockButton(b.x(), b.y(), b.width(), b.height(), tr(key), action));
		ticketWidgets.add(button);
		return button;
	}

	/**
	 * A widget stays visible only when ticketLayout.fullyVisible accepts its whole rectangle; only
	 * the visibility flag changes, never its active flag.
	 */
	private void updateTicketVisibility() {
		for (AbstractWidget widget : ticketWidgets) {
			widget.f_93624_ = ticketLayout.fullyVisible(new StockLayout.Rect(widget.m_252754_(), widget.m_252907_(), widget.m_5711_(), widget.m_93694_()));
		}
	}

	/**
	 * Lists held quotes (more than 0 shares), each with two buttons: action(index, true) adds to
	 * that position and action(index, false) closes it, both through selectStock, which switches
	 * to the market page's order view.
	 */
	private void buildHoldings() {
		StockLayout.Rect b = layout.body();
		portfolio = StockPortfolioLayout.of(b);
		java.util.List<StockQuote> held = quotes().stream().filter(q -> q.microShares() > 0).toList();
		// Summary values use a 1.5 scale for the totals only in the table layout.
		portfolioText = StockHeaderText.of(f_96541_.m_91268_().m_85449_(), 1);
		portfolioTotalText = StockHeaderText.of(f_96541_.m_91268_().m_85449_(), portfolio.table() ? 1.5F : 1);
		int count = portfolio.capacity();
		listTooShort = count == 0;
		if (listTooShort) return;
		rowOffset = StockPagination.of(held.size(), count, rowOffset).offset();
		for (int i = rowOffset; i < Math.min(held.size(), rowOffset + count); i++) {
			int company = held.get(i).id();
			int index = i - rowOffset;
			rows.add(new Row(portfolio.row(index), company, null));
			button(portfolio.action(index, true), StockTicketPresentation.action(held.get(i).direction(), true), () -> selectStock(company, true, true));
			button(portfolio.action(index, false), StockTicketPresentation.action(held.get(i).direction(), false), () -> selectStock(company, true, false));
		}
		pager(b, held.size(), count);
	}

	/**
	 * Rows are 30 tall on a 34-pixel pitch with at least one row; an area 170 high holds 5 rows,
	 * one 20 high still holds 1.
	 */
	private void buildActivity() {
		StockLayout.Rect b = layout.body();
		StockLayout.Rect area = activityRows(b);
		int count = Math.max(1, area.height() / 34);
		rowOffset = StockPagination.of(state.activities().size(), count, rowOffset).offset();
		for (int i = rowOffset; i < Math.min(state.activities().size(), rowOffset + count); i++) {
			rows.add(new Row(new StockLayout.Rect(area.x(), area.y() + (i - rowOffset) * 34, area.width(), 30), -1, state.activities().get(i)));
		}
		pager(b, state.activities().size(), count);
	}

	/**
	 * Leaves 20 pixels below the content top for the title and ends 6 pixels above the pager.
	 */
	static StockLayout.Rect activityRows(StockLayout.Rect panel) {
		StockLayout.Rect content = StockLayout.content(panel);
		return new StockLayout.Rect(content.x(), content.y() + 20, content.width(), StockLayout.pager(panel).y() - 6 - content.y() - 20);
	}

	/**
	 * Closes any open popup, records the focused widget, resets both scroll positions and focuses
	 * index 3, the amount field, in the fixed order close, deposit, withdraw, amount, maximum,
	 * submit.
	 */
	private void openFunds() {
		if (state == null || !state.opened()) return;
		if (sortMenuOpen) setSortMenuOpen(false);
		if (unitMenuOpen) setUnitMenuOpen(false);
		beforeFundsFocus = m_7222_();
		beforeFundsInput = beforeFundsFocus == input;
		beforeFundsSearch = beforeFundsFocus == search;
		fundsOpen = true;
		fundsScroll = 0;
		transfersOffset = 0;
		buildFunds();
		focusFunds(3);
	}

	/**
	 * Keeps the typed amount for next time and restores focus: the ticket input or search box by
	 * flag, since rebuild may have recreated them, otherwise the earlier widget while it is still
	 * a child, else nothing.
	 */
	private void closeFunds() {
		if (fundsInput != null) fundsInputText = fundsInput.m_94155_();
		fundsOpen = false;
		fundsWidgets.clear();
		fundsInput = null;
		fundsSubmit = null;
		m_7522_(beforeFundsInput ? input : beforeFundsSearch ? search : m_6702_().contains(beforeFundsFocus) ? beforeFundsFocus : null);
	}

	/**
	 * Recreates every dialog widget in a fixed order other code indexes into: 0 close, 1 deposit,
	 * 2 withdraw, 3 amount, 4 maximum, 5 submit. Typed text and the focused index carry over, and
	 * the layout clamps fundsScroll.
	 */
	private void buildFunds() {
		if (fundsInput != null) fundsInputText = fundsInput.m_94155_();
		int focused = fundsWidgets.indexOf(m_7222_());
		fundsWidgets.clear();
		fundsLayout = StockFundsLayout.of(f_96543_, f_96544_, state.transfers().size(), fundsScroll, Math.max(40, f_96547_.m_92852_(tr("funds.close")) + 16), !fundsNotice().getString().isEmpty());
		fundsScroll = fundsLayout.scroll();
		// The transfer window is clamped so the visible rows stay inside the list: 7 transfers
		// with 3 visible rows allow offsets 0 to 4.
		transfersOffset = Math.max(0, Math.min(transfersOffset, state.transfers().size() - fundsLayout.pendingRows()));
		fundsButton(fundsLayout.close(), "funds.close", this::closeFunds);
		StockLayout.Rect choice = fundsLayout.row(40, 22);
		fundsButton(StockLayout.ticketPair(choice, false, choice.y(), 22), "deposit", () -> changeTransferDirection(true)).selected(deposit);
		fundsButton(StockLayout.ticketPair(choice, true, choice.y(), 22), "withdraw", () -> changeTransferDirection(false)).selected(!deposit);
		StockLayout.Rect entry = fundsLayout.row(108, 24);
		int maximumWidth = Math.max(46, f_96547_.m_92852_(tr("funds.maximum")) + 16);
		fundsInput = new ThemedEditBox(f_96547_, entry.x(), entry.y(), entry.width() - maximumWidth - 6, entry.height(), tr("amount"));
		fundsInput.m_94199_(25);
		fundsInput.m_94202_(UiText.primary());
		fundsInput.m_94144_(fundsInputText);
		// Accepts only digits with at most one dot, such as 12.5 or .5; signs and letters are
		// rejected while typing.
		fundsInput.m_94153_(value -> value.matches("[0-9]*\\.?[0-9]*"));
		fundsInput.m_257771_(Component.m_237113_("$"));
		fundsWidgets.add(fundsInput);
		// Deposits fill in all personal cash; withdrawals fill in broker cash, floored at 0 when
		// it is negative.
		fundsButton(new StockLayout.Rect(entry.right() - maximumWidth, entry.y(), maximumWidth, entry.height()), "funds.maximum", () -> fundsInput.m_94144_(plainMoney(deposit ? state.personalCash() : Math.max(0, state.cash()))));
		// Validity is checked again at click time.
		fundsSubmit = fundsButton(fundsLayout.submit(), "funds.submit", () -> {
			if (validTransfer())
				send(deposit ? StockAction.DEPOSIT : StockAction.WITHDRAW, enteredTransferAmount());
		});
		updateFundsButtons();
		if (focused >= 0 && focused < fundsWidgets.size()) m_7522_(fundsWidgets.get(focused));
	}

	/**
	 * Dialog widgets are not registered with the screen; the event overrides and renderFunds route
	 * input and drawing to them through fundsWidgets.
	 */
	private StockButton fundsButton(StockLayout.Rect b, String key, Runnable action) {
		StockButton button = new StockButton(b.x(), b.y(), b.width(), b.height(), tr(key), action);
		fundsWidgets.add(button);
		return button;
	}

	/**
	 * Changing direction clears the amount and message, then rebuilds and refocuses the amount
	 * field.
	 */
	private void changeTransferDirection(boolean value) {
		deposit = value;
		fundsInputText = "";
		fundsInput.m_94144_("");
		fundsMessage = Component.m_237119_();
		buildFunds();
		focusFunds(3);
	}

	/**
	 * While a request is pending every dialog widget except close (index 0) is inactive; submit
	 * also needs a valid transfer and an account that is not unavailable.
	 */
	private void updateFundsButtons() {
		if (!fundsOpen) return;
		for (int i = 1; i < fundsWidgets.size(); i++) fundsWidgets.get(i).f_93623_ = pending == 0;
		fundsSubmit.f_93623_ = pending == 0 && validTransfer() && state.status() != StockStatus.ACCOUNT_UNAVAILABLE;
	}

	/**
	 * Widgets inside the scroll area (neither first nor last) are scrolled into view first; that
	 * rebuilds the dialog, so the target is looked up again by index.
	 */
	private void focusFunds(int index) {
		AbstractWidget target = fundsWidgets.get(index);
		if (index > 0 && index < fundsWidgets.size() - 1) {
			int offset = target.m_252907_() - fundsLayout.viewport().y() + fundsScroll;
			int revealed = fundsLayout.reveal(offset, target.m_93694_());
			if (revealed != fundsScroll) {
				fundsScroll = revealed;
				buildFunds();
				target = fundsWidgets.get(index);
			}
		}
		m_7522_(target);
	}

	/**
	 * Reads the field, or the retained text when no field exists; parse failures and overflow give
	 * 0, which validTransfer rejects.
	 */
	private long enteredTransferAmount() {
		try {
			return ValemAmount.parsePositive(fundsInput == null ? fundsInputText : fundsInput.m_94155_());
		} catch (IllegalArgumentException | ArithmeticException invalid) {
			return 0;
		}
	}

	/**
	 * Ticket input of up to 25 characters, digits and one dot, seeded from retainedInput. Any
	 * change clears closeAll, so editing a filled-in full close turns it back into an ordinary
	 * amount.
	 */
	private EditBox field(int x, int y, int w, int h) {
		EditBox edit = new ThemedEditBox(f_96547_, x, y, w, h, tr(inputByAmount() ? "amount" : "shares"));
		edit.m_94199_(25);
		edit.m_94202_(UiText.primary());
		edit.m_94144_(retainedInput);
		edit.m_94153_(s -> s.matches("[0-9]*\\.?[0-9]*"));
		edit.m_94151_(value -> closeAll = false);
		m_142416_(edit);
		return edit;
	}

	/**
	 * Registers the button with the screen, unlike ticket and funds buttons.
	 */
	private StockButton button(int x, int y, int w, int h, String key, Runnable action) {
		return m_142416_(new StockButton(x, y, w, h, tr(key), action));
	}

	private StockButton button(StockLayout.Rect bounds, String key, Runnable action) {
		return button(bounds.x(), bounds.y(), bounds.width(), bounds.height(), key, action);
	}

	/**
	 * Builds 28-pixel previous and next buttons at the pager's ends; previous is active past the
	 * first page, next while the page ends before total.
	 */
	private void pager(StockLayout.Rect b, int total, int count) {
		pageBounds = b;
		pagination = StockPagination.of(total, count, rowOffset);
		StockLayout.Rect footer = StockLayout.pager(b);
		button(footer.x(), footer.y(), 28, footer.height(), "previous", () -> {
			rowOffset = pagination.previousOffset();
			rebuild();
		}).navigationIcon(NavigationIcon.LEFT).f_93623_ = pagination.offset() > 0;
		button(footer.right() - 28, footer.y(), 28, footer.height(), "next", () -> {
			rowOffset = pagination.nextOffset();
			rebuild();
		}).navigationIcon(NavigationIcon.RIGHT).f_93623_ = pagination.end() < total;
	}

	/**
	 * Runs on each call: closes outright if f_91074_ is null or its f_36096_ is not this menu,
	 * returns to parent once the close animation ends, forwards the call to the input boxes,
	 * applies deferred search rebuilds, polls every 20 calls and handles request timeouts.
	 */
	@Override
	public void m_86600_() {
		if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != menu) {
			f_96541_.m_91152_(null);
			return;
		}
		if (transition.finishedClosing(Util.m_137550_())) {
			f_96541_.m_91152_(parent);
			return;
		}
		tickCount++;
		if (input != null) input.m_94120_();
		if (fundsInput != null) fundsInput.m_94120_();
		updateFundsButtons();
		if (search != null) search.m_94120_();
		// A search rebuild replaces the search box, so focus goes to the new one unless the funds
		// dialog is open.
		if (searchDirty) {
			searchDirty = false;
			rebuild();
			if (!fundsOpen && search != null) m_7522_(search);
		}
		if (tickCount % 20 == 0) refresh();
		// After 10000 without acknowledgement the timeout message goes to the dialog for transfers
		// or to the ticket otherwise; the wait restarts and the same request is resent, with a
		// snapshot request.
		if (pending != 0 && Util.m_137550_() - pendingStarted > 10000L) {
			if (pendingIntent != null && (pendingIntent.action() == StockAction.DEPOSIT || pendingIntent.action() == StockAction.WITHDRAW)) fundsMessage = tr("request_timeout");
			else message = tr("request_timeout");
			pendingStarted = Util.m_137550_();
			retryPending();
			refresh();
		}
		// Trade buttons are active only with nothing pending, an account not unavailable and, on
		// the market page of an opened account, a tradable valid order; the opening button also
		// needs personal cash at the threshold.
		boolean active = pending == 0 && (state == null || state.status() != StockStatus.ACCOUNT_UNAVAILABLE) && (state == null || !state.opened() || page != Page.MARKET || (canTrade() && validOrderAmount()));
		for (StockButton button : transactionButtons)
			button.f_93623_ = active && (state == null || state.opened() || state.personalCash() >= StockAmounts.OPENING_THRESHOLD);
	}

	/**
	 * Requests a snapshot for the selected company and range, passing the current state along.
	 */
	private void refresh() {
		StockNetwork.requestSnapshot(menu, selected, range, state);
	}

	/**
	 * Every condition must hold: nothing pending, an opened account in trading hours, neither
	 * account nor market unavailable, a snapshot received under 5000 ago, a positive price, and
	 * for opening orders non-negative broker cash.
	 */
	private boolean canTrade() {
		return pending == 0
							 && state != null
							 && state.opened()
							 && state.tradingOpen()
							 && state.status() != StockStatus.ACCOUNT_UNAVAILABLE
							 && state.status() != StockStatus.MARKET_UNAVAILABLE
							 && Util.m_137550_() - lastReceived < 5000L
							 && quote().price() > 0
							 && (!opening || state.cash() >= 0);
	}

	/**
	 * Ignored while another request is pending or before any snapshot. Takes a new id, records the
	 * full intent with the quote revision, shows a pending message on the ticket or funds side by
	 * action, sends, and disables trade buttons at once rather than at the next tick.
	 */
	private void send(StockAction action, long amount) {
		if (pending != 0 || state == null) return;
		pending = StockNetwork.nextRequestId();
		pendingStarted = Util.m_137550_();
		if (action != StockAction.DEPOSIT && action != StockAction.WITHDRAW) message = tr("pending");
		pendingIntent = new PendingIntent(action, selected, amount, state.quoteRevision(), range, direction, leverage);
		if (action == StockAction.DEPOSIT || action == StockAction.WITHDRAW) {
			fundsMessage = tr("pending");
			if (fundsOpen) buildFunds();
		}
		retryPending();
		for (StockButton button : transactionButtons) button.f_93623_ = false;
		updateFundsButtons();
	}

	/**
	 * Resends the stored intent under the current id; does nothing when either is missing.
	 */
	private void retryPending() {
		if (pending != 0 && pendingIntent != null) StockNetwork.requestAction(menu, pending, pendingIntent.action(), pendingIntent.company(), pendingIntent.amount(), pendingIntent.revision(), pendingIntent.range(), pendingIntent.direction(), pendingIntent.leverage());
	}

	/**
	 * Snapshots for another container or nonce are dropped. One at least as new as the current
	 * state is resolved against it; if resolution yields null, a snapshot is requested without
	 * passing state. Chart data is taken only when the snapshot matches the selected company and
	 * range, so late replies for an earlier selection are ignored.
	 */
	@Override
	public void onStockSnapshot(StockSnapshot incoming) {
		if (incoming.containerId() != menu.f_38840_ || incoming.nonce() != menu.nonce()) return;
		boolean fresh = state == null || incoming.sequence() >= state.sequence();
		StockSnapshot resolved = fresh ? incoming.resolve(state) : null;
		// The position is captured before state is replaced so the change test below compares old
		// and new.
		StockQuote previousPosition = quote();
		java.util.List<StockActivity> previousActivities = state == null ? null : state.activities();
		java.util.List<?> previousTransfers = state == null ? java.util.List.of() : state.transfers();
		// A change of the opened flag, including the first snapshot, re-captures the list order
		// and forces a rebuild.
		boolean openedChanged = resolved != null && (state == null || state.opened() != resolved.opened());
		if (resolved != null) {
			state = resolved;
			lastReceived = Util.m_137550_();
			if (openedChanged) refreshListOrder();
			if (resolved.selectedCompany() == selected && resolved.rangeDays() == range) {
				chartBars = resolved.bars();
				chartMarketTime = Math.max(resolved.marketTime(), resolved.resumeTime());
				lineBars = resolved.lineBars();
				tradingDays = resolved.tradingDays();
			}
		} else if (fresh) StockNetwork.requestSnapshot(menu, selected, range);
		// Any status other than NONE and SUCCESS replaces the ticket message, even when the
		// snapshot itself was not accepted.
		if (incoming.status() != StockStatus.NONE && incoming.status() != StockStatus.SUCCESS) message = statusMessage(incoming.status(), incoming.sessionOpenTick());
		// Announces the first LIQUIDATE activity absent from the previous list; skipped on the
		// first snapshot, when no previous list exists.
		if (resolved != null && previousActivities != null) for (StockActivity event : resolved.activities()) if (event.action() == StockAction.LIQUIDATE && !previousActivities.contains(event)) {
			message = Component.m_237110_("stock.ui.liquidated_notice", StockCompany.byId(event.company()).ticker());
			break;
		}
		// A snapshot carrying the pending id acknowledges it. Transfers report into the dialog and
		// clear its amount on success; other actions set the ticket message and, on success, show
		// the execution as a receipt and clear the input.
		boolean acknowledged = pending != 0 && incoming.requestId() == pending;
		boolean transferAcknowledged = acknowledged && pendingIntent != null && (pendingIntent.action() == StockAction.DEPOSIT || pendingIntent.action() == StockAction.WITHDRAW);
		if (acknowledged) {
			StockAction completedAction = pendingIntent == null ? StockAction.NONE : pendingIntent.action();
			receiptOpening = completedAction.isOpening();
			pending = 0;
			pendingIntent = null;
			if (!transferAcknowledged) message = actionMessage(completedAction, incoming.status(), incoming.sessionOpenTick());
			if (transferAcknowledged) {
				fundsMessage = incoming.status() == StockStatus.SUCCESS ? Component.m_237119_() : statusMessage(incoming.status(), incoming.sessionOpenTick());
				if (incoming.status() == StockStatus.SUCCESS) {
					fundsInputText = "";
					if (fundsInput != null) fundsInput.m_94144_("");
				}
			} else if (incoming.status() == StockStatus.SUCCESS) {
				receipt = incoming.execution();
				review = false;
				retainedInput = "";
				if (input != null) input.m_94144_("");
			}
		}
		// The position counts as changed when held or not held, direction or leverage differ; a
		// change not caused by an acknowledgement in this snapshot ends review and clears input.
		boolean positionChanged = resolved != null && ((previousPosition.microShares() > 0) != (quote().microShares() > 0) ||
									 previousPosition.direction() != quote().direction() || previousPosition.leverage() != quote().leverage());
		if (positionChanged && !acknowledged) {
			review = false;
			clearInput();
		}
		// A full rebuild follows an opened change, a non-transfer acknowledgement or a position
		// change; otherwise an open dialog alone is rebuilt when a transfer was acknowledged, the
		// transfer list changed, or whether a notice shows no longer matches the layout.
		if (openedChanged || (acknowledged && !transferAcknowledged) || positionChanged) rebuild();
		else if (fundsOpen && (transferAcknowledged || !previousTransfers.equals(state.transfers()) || fundsLayout.noticeHeight() > 0 != !fundsNotice().getString().isEmpty())) buildFunds();
	}

	/**
	 * When the parent is a TradeScreen and transition.render reports it drew the frame, content is
	 * drawn through its callback with the mouse placed far off-screen, so nothing shows hover
	 * during the animation.
	 */
	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
		if (parent instanceof TradeScreen terminal
								&& transition.render(g, terminal.stockTransitionBounds(f_96543_, f_96544_), f_96543_, f_96544_, layout, Util.m_137550_(), () -> terminal.renderStockTransitionBackground(g, partial, f_96543_, f_96544_), () -> renderContent(g, -1_000_000, -1_000_000,
																															  partial)))
			return;
		renderContent(g, mx, my, partial);
	}

	/**
	 * Draws one frame. With the dialog open, page content gets off-screen coordinates so only the
	 * dialog reacts, and the real ones are restored for it. tooltip is reset first; later hovers
	 * overwrite earlier ones and the final value is drawn at the end.
	 */
	private void renderContent(GuiGraphics g, int mx, int my, float partial) {
		int actualX = mx;
		int actualY = my;
		if (fundsOpen) {
			mx = -1_000_000;
			my = -1_000_000;
		}
		UiTheme.beginFrame();
		tooltip = List.of();
		UiTheme.background(g, 0, 0, f_96543_, f_96544_);
		g.m_280509_(8, header.navigationY() - 6, f_96543_ - 8, header.navigationY() - 5, UiTheme.color(0xFF24717F));
		UiTheme.frame(g, navigation.x(), navigation.y(), navigation.width(), navigation.height(), 0xFF2C4655, 0xFF102431, 6.0F);
		String cash = state == null ? "—" : !state.opened() ? tr("not_opened").getString() : CurrencyFormat.compact(state.cash());
		StockLayout.Rect cashBounds = header.cash();
		renderCash(g, cash, cashBounds);
		if (state != null && cashBounds.contains(mx, my))
			tooltip = List.of(Component.m_237113_(tr("broker_cash").getString() + ": " + (state.opened() ? CurrencyFormat.exact(state.cash()) : tr("not_opened").getString())));
		StockLayout.Rect timeBand = header.timeAndStatus();
		// When the full date and time do not fit, month/day with hours:minutes is tried, then
		// hours:minutes alone; the market status is appended only if it still fits. The tooltip
		// always gives the full time.
		String time = state == null ? tr("world_time").getString() + " · —" : date(state.marketTime(), true);
		String market = marketStatus().getString();
		String shownTime = time;
		int timeWidth = headerText.availableWidth(timeBand.width());
		if (state != null && f_96547_.m_92895_(shownTime) > timeWidth) {
			StockCalendar.Parts date = StockCalendar.parts(state.marketTime());
			shownTime = String.format(Locale.ROOT, "%d/%d %02d:%02d", date.month(), date.day(), date.hour(), date.minute());
			if (f_96547_.m_92895_(shownTime) > timeWidth)
				shownTime = String.format(Locale.ROOT, "%02d:%02d", date.hour(), date.minute());
		}
		if (f_96547_.m_92895_(shownTime + " · " + market) <= timeWidth) shownTime += " · " + market;
		headerText.draw(StockHeaderRaster.Slot.TIME, g, f_96547_, Component.m_237113_(shownTime), timeBand, false, UiText.secondary());
		if (timeBand.contains(mx, my)) tooltip = List.of(Component.m_237113_(time), Component.m_237113_(market));
		StockLayout.Rect b = layout.body();
		panel(g, b);
		if (state == null) {
			center(g, tr("loading"), b.x(), b.y() + b.height() / 2 - 4, b.width(), UiText.secondary());
		} else if (!state.opened()) {
			renderOpening(g, b, mx, my);
		} else
			switch (page) {
				// While a popup is open the market content gets off-screen coordinates, so rows
				// beneath it show no hover.
				case MARKET -> renderMarket(g, sortMenuOpen || unitMenuOpen ? -1_000_000 : mx, sortMenuOpen || unitMenuOpen ? -1_000_000 : my);
				case HOLDINGS -> renderHoldings(g, mx, my);
				case ACTIVITY -> renderActivity(g, mx, my);
			}
		// Order matters: registered widgets, then popups, then the dialog, each drawn over the
		// previous.
		super.m_88315_(g, mx, my, partial);
		renderSortMenu(g, mx, my, partial);
		renderUnitMenu(g, mx, my, partial);
		if (fundsOpen) {
			tooltip = List.of();
			mx = actualX;
			my = actualY;
			renderFunds(g, mx, my, partial);
		}
		// Tooltip lines wrap at 260 or the screen width minus 24, whichever is less; with the
		// dialog open they are raised to 450, above the dialog's 400.
		if (!tooltip.isEmpty()) {
			g.m_280168_().m_85836_();
			if (fundsOpen) g.m_280168_().m_252880_(0, 0, 450);
			g.m_280245_(f_96547_, tooltip.stream().flatMap(line -> f_96547_.m_92923_(line, Math.min(260, f_96543_ - 24)).stream()).toList(), mx, my);
			g.m_280168_().m_85849_();
		}
	}

	/**
	 * Draws the title, a scrollable description, the costs, and either the current message in red
	 * or the personal cash line.
	 */
	private void renderOpening(GuiGraphics g, StockLayout.Rect b, int mx, int my) {
		openingText.draw(StockHeaderRaster.Slot.OPENING_TITLE, g, f_96547_, tr("open_title"), openingLayout.title(), true, UiText.accent());
		openingMaxScroll = openingText.drawWrapped(g, f_96547_, Component.m_237110_("stock.ui.open_description", clock(state.sessionOpenTick()), clock(state.sessionCloseTick())), openingLayout.description(), openingScroll, UiText.secondary());
		// drawWrapped's result is the scrollable overflow for this frame, so the stored scroll is
		// clamped to it whenever the overflow shrinks.
		openingScroll = Math.min(openingScroll, openingMaxScroll);
		if (openingMaxScroll > 0) {
			StockLayout.Rect area = openingLayout.description();
			// Thumb size follows the visible share with a minimum of 8: an area 60 high with 40 of
			// overflow gives max(8, 3600 / 100) = 36, and at scroll 20 its top sits 20 * 24 / 40 =
			// 12 below the area top.
			int thumb = Math.max(8, area.height() * area.height() / (area.height() + openingMaxScroll));
			int top = area.y() + openingScroll * (area.height() - thumb) / openingMaxScroll;
			g.m_280509_(area.right() - 2, top, area.right(), top + thumb, UiTheme.color(0xFF8CA6B2));
		}
		openingText.draw(StockHeaderRaster.Slot.OPENING_COST, g, f_96547_, Component.m_237110_("stock.ui.open_cost", CurrencyFormat.compact(StockAmounts.OPENING_THRESHOLD), CurrencyFormat.compact(StockAmounts.OPENING_FEE)), openingLayout.cost(), true, UiText.primary());
		boolean hasMessage = !message.getString().isEmpty();
		Component wallet = hasMessage ? message : Component.m_237110_("stock.ui.personal_cash", CurrencyFormat.compact(state.personalCash()));
		openingText.draw(StockHeaderRaster.Slot.OPENING_WALLET, g, f_96547_, wallet, openingLayout.wallet(), true, hasMessage ? RED : UiText.secondary());
		if (openingLayout.cost().contains(mx, my)) tooltip = java.util.List.of(Component.m_237110_("stock.ui.open_cost", CurrencyFormat.exact(StockAmounts.OPENING_THRESHOLD), CurrencyFormat.exact(StockAmounts.OPENING_FEE)));
		else if (openingLayout.wallet().contains(mx, my)) tooltip = java.util.List.of(wallet);
	}

	/**
	 * Wide mode draws three panels; compact mode draws only the active tab's content, framed only
	 * in the rounded theme.
	 */
	private void renderMarket(GuiGraphics g, int mx, int my) {
		if (layout.wide()) {
			panel(g, layout.list());
			panel(g, layout.chart());
			panel(g, layout.ticket());
			renderRows(g, mx, my);
			renderChart(g, layout.chart(), mx, my);
			renderTicket(g, layout.ticket(), mx, my);
		} else {
			StockLayout.Rect b = layout.body();
			StockLayout.Rect content = new StockLayout.Rect(b.x(), b.y() + 24, b.width(), b.height() - 24);
			if (UiTheme.rounded()) panel(g, content);
			switch (compactView) {
				case LIST -> renderRows(g, mx, my);
				case CHART -> renderChart(g, content, mx, my);
				case ORDER -> renderTicket(g, content, mx, my);
			}
		}
	}

	/**
	 * Draws the company header and the price and change line, then the chart, or a chart_space
	 * notice when the graph is under 70 high.
	 */
	private void renderChart(GuiGraphics g, StockLayout.Rect b, int mx, int my) {
		StockLayout.Rect content = StockLayout.chartContent(b);
		StockCompanyIcons.render(g, selected, content.x(), content.y(), 20);
		text(g, company(selected), content.x() + 28, content.y() + (20 - f_96547_.f_92710_) / 2, favoriteBounds(b).x() - content.x() - 36, UiText.primary(), mx, my);
		// The one-day line view uses lineBars; every other combination uses chartBars.
		java.util.List<StockBar> source = range == 1 && !candles ? lineBars : chartBars;
		String interval = tr(range == 1 ? candles ? "interval.15" : "interval.5" : range == 7 ? "interval.60" : range == 0 ? "interval.history" : "interval.day").getString();
		// Shown when the panel is at least 150 high, the range exceeds one day, bars exist and
		// fewer calendar days than the range have quotes: first quote on day 10 and market on day
		// 14 give 5 days, under a 7-day range, so 5 is shown.
		boolean shortHistory = b.height() >= 150 && range > 1 && !chartBars.isEmpty() && StockClock.calendarDay(chartMarketTime) - StockClock.calendarDay(state.firstQuoteTime()) + 1 < range;
		if (shortHistory) {
			long days = Math.max(1, StockClock.calendarDay(chartMarketTime) - StockClock.calendarDay(state.firstQuoteTime()) + 1L);
			text(g, Component.m_237110_("stock.ui.history_available", days).getString(), content.x(), content.y() + 92, content.width(), UiText.secondary(), mx, my);
		}
		StockLayout.Rect graph = StockLayout.chartGraph(b, shortHistory);
		// Live only for the one-day range with trading open, a snapshot under 3000 old,
		// f_96541_.m_91104_() false and bars to draw.
		boolean live = state.tradingOpen() && range == 1 && Util.m_137550_() - lastReceived < 3000L && !f_96541_.m_91104_() && !source.isEmpty();
		boolean today = range == 1;
		// The change comes from the drawn series; its colour, reference and label also feed the
		// chart's reference line.
		StockChartChange change = StockChartChange.of(source, today, state.hasPreviousClose(), quote().previousClose());
		text(g, StockCompany.byId(selected).ticker() + "   " + CurrencyFormat.compact(quote().price()) + "   " + percent(change.price(), change.reference()) + " " + tr(change.label()).getString(), content.x(), content.y() + 28, content.width(), change.color(), mx, my);
		if (graph.height() < 70) {
			renderChartInterval(g, b, interval, null, mx, my);
			if (graph.height() >= f_96547_.f_92710_) text(g, tr("chart_space").getString(), graph.x(), graph.y(), graph.width(), UiText.secondary(), mx, my);
			return;
		}
		StockChart.Result chart = StockChart.render(g, f_96547_, graph, source, chartViewport, selected, range, tradingDays, candles, live, chartMarketTime, change.color(), change.reference(),
				tr(change.label().replace("change.", "reference.")), mx, my, Util.m_137550_());
		renderChartInterval(g, b, interval, chart.grid(), mx, my);
		if (!chart.tooltip().isEmpty()) tooltip = chart.tooltip();
	}

	/**
	 * The label is the interval alone when no chart was drawn, or the interval with the grid
	 * spacing. Hover adds grouping help except for the 1- and 7-day ranges, and calendar help for
	 * month or year grids.
	 */
	private void renderChartInterval(GuiGraphics g, StockLayout.Rect b, String interval, StockTimeGrid grid, int mx, int my) {
		StockLayout.Rect area = chartStyleRemainder(b);
		String label = grid == null ? interval : Component.m_237110_("stock.ui.grid.summary", interval, grid.spacing()).getString();
		text(g, label, area.x() + 4, area.y() + (area.height() - f_96547_.f_92710_) / 2, area.width() - 8, UiText.secondary(), mx, my);
		if (area.contains(mx, my)) {
			tooltip = new ArrayList<>(java.util.List.of(Component.m_237113_(label), tr("grid.help")));
			if (range != 1 && range != 7) tooltip.add(tr("grid.grouping"));
			if (grid != null && (grid.unit() == StockTimeGrid.Unit.MONTHS || grid.unit() == StockTimeGrid.Unit.YEARS))
				tooltip.add(tr("grid.calendar"));
		}
	}

	/**
	 * The title shows the receipt's company and price when a receipt is open, otherwise the
	 * selection's. Content in the viewport uses tx and ty, which stay off-screen unless the mouse
	 * is inside, so clipped content never reacts.
	 */
	private void renderTicket(GuiGraphics g, StockLayout.Rect panel, int mx, int my) {
		StockLayout.Rect title = ticketLayout.title();
		int companyId = receipt != null ? receipt.company() : selected;
		int titleY = title.y() + (title.height() - f_96547_.f_92710_) / 2;
		text(g, StockCompany.byId(companyId).ticker(), title.x(), titleY, title.width() / 2 - 4, UiText.accent(), mx, my);
		rightText(g, CurrencyFormat.compact(receipt == null ? quote().price() : receipt.price()), title.x() + title.width() / 2, titleY, title.width() / 2, UiText.primary(), mx, my);
		StockLayout.Rect viewport = ticketLayout.viewport();
		StockLayout.Rect b = ticketLayout.form();
		boolean hover = viewport.contains(mx, my);
		int tx = hover ? mx : -1_000_000, ty = hover ? my : -1_000_000;
		g.m_280588_(viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
		if (receipt != null) {
			text(g, tr(StockTicketPresentation.action(receipt.direction(), receiptOpening)).getString() + " · " + tr("executed").getString(), b.x(), b.y(), b.width(), UiText.accent(), tx, ty);
			ticketDetail(g, tr("shares").getString(), shares(receipt.microShares()), b, b.y() + 20, UiText.primary(), tx, ty);
			ticketDetail(g, tr("price").getString(), CurrencyFormat.exact(receipt.price()), b, b.y() + 38, UiText.primary(), tx, ty);
			String valueLabel = receiptOpening ? receipt.direction() == StockDirection.SHORT ? "short_value" : "buy_total" : "stock_value";
			ticketDetail(g, tr(valueLabel).getString(), CurrencyFormat.exact(receipt.notional()), b, b.y() + 56, UiText.primary(), tx, ty);
			if (new StockLayout.Rect(b.x(), b.y() + 56, b.width(), f_96547_.f_92710_).contains(tx, ty))
				tooltip = java.util.List.of(Component.m_237113_(CurrencyFormat.exact(receipt.notional())), tr(valueLabel + ".help"));
			ticketFee(g, receipt.fee(), b, b.y() + 74, tx, ty);
			// A negative cash amount reads as debited for an open or extra debit for a close; zero
			// or positive reads as cash received.
			ticketDetail(g, tr(receipt.amount() < 0 ? receiptOpening ? "cash_debited"
									 : "cash_extra_debit" : "cash_received").getString(), cashMagnitude(receipt.amount()), b, b.y() + 92,
					UiText.primary(), tx, ty);
			ticketDetail(g, tr("cash").getString(), CurrencyFormat.exact(receipt.cashAfter()), b, b.y() + 110, UiText.primary(), tx, ty);
		} else if (review) {
			text(g, Component.m_237110_("stock.ui.review_action", tr(ticketPresentation().action())).getString(), b.x(), b.y(), b.width(), UiText.accent(), tx, ty);
			int rowY = b.y() + 22;
			// Each detail takes 18 pixels and each note 6 plus its wrapped lines, matching
			// reviewHeight so the scroll range fits the drawing.
			for (TicketDetail item : reviewDetails()) {
				ticketDetail(g, item.label(), item.value(), b, rowY, UiText.primary(), tx, ty);
				rowY += 18;
			}
			for (Component note : reviewNotes()) {
				rowY += 6;
				java.util.List<FormattedCharSequence> lines = f_96547_.m_92923_(note, b.width());
				for (FormattedCharSequence line : lines) {
					g.m_280649_(f_96547_, line, b.x(), rowY, UiText.secondary(), false);
					rowY += f_96547_.f_92710_ + 1;
				}
			}
		} else
			renderTicketForm(g, b, tx, ty);
		// Ticket widgets are drawn here rather than by the screen, with the gated coordinates.
		for (AbstractWidget widget : ticketWidgets) widget.m_88315_(g, tx, ty, 0);
		g.m_280618_();
		if (ticketLayout.maxScroll() > 0) {
			StockLayout.Rect bar = ticketLayout.scrollbar();
			UiTheme.fill(g, bar.x(), bar.y(), bar.width(), bar.height(), 0x80758A97, 1.0F);
		}
		// The status line is placed from the ticket content, not the scrolled form, so it does not
		// move with scrolling.
		renderMessage(g, StockLayout.ticketContent(panel), mx, my);
	}

	/**
	 * Form body: position line when held, backing for the action pair, leverage help when not
	 * held, input label, available cash or shares, then the preview results if any.
	 */
	private void renderTicketForm(GuiGraphics g, StockLayout.Rect b, int mx, int my) {
		StockTicketLayout.Controls c = ticketControls;
		StockTicketPresentation presentation = ticketPresentation();
		if (presentation.held()) {
			ticketDetail(g, Component.m_237110_("stock.ui.holding." + direction.name().toLowerCase(Locale.ROOT), shares(quote().microShares())).getString(), Component.m_237110_("stock.ui.leverage_locked", leverage).getString(), b, c.holding().y(), UiText.secondary(), mx, my);
			if (c.holding().contains(mx, my)) tooltip = java.util.List.of(tr("position_locked"));
		}
		UiTheme.fill(g, c.actions().x(), c.actions().y(), c.actions().width(), c.actions().height(), 0xFF102431, 4.0F);
		if (!presentation.held()) {
			text(g, tr("leverage_label").getString(), c.leverageLabel().x(), c.leverageLabel().y(), c.leverageLabel().width() - 12, UiText.secondary(), mx, my);
			ticketHelp(g, c.leverageLabel().x() + f_96547_.m_92852_(tr("leverage_label")) + 8, c.leverageLabel().y() + 4, presentation.leverageHelp(leverage), mx, my);
		}
		text(g, tr(presentation.input(inputByAmount())).getString(), c.amountLabel().x(), c.amountLabel().y(), c.amountLabel().width(), UiText.primary(), mx, my);
		if (c.amountLabel().contains(mx, my))
			tooltip = java.util.List.of(tr(presentation.inputHelp(inputByAmount())));
		ticketDetail(g, tr(opening ? "cash" : direction == StockDirection.LONG ? "available_sell" : "available_cover").getString(),
				opening ? CurrencyFormat.compact(state.cash()) : shares(quote().microShares()), b, c.available().y(), UiText.secondary(), mx, my);
		StockOrderPreview preview = orderPreview();
		// Opening by shares always shows the required funds line, with a dash until a preview
		// exists.
		boolean showFunding = opening && !inputByAmount();
		if (preview == null && !showFunding) return;
		int y = c.results().y();
		g.m_280509_(b.x(), y - 10, b.right(), y - 9, UiTheme.color(0x60294450));
		if (showFunding) {
			ticketDetail(g, tr(presentation.requiredFunds()).getString(), preview == null ? "—" : cashMagnitude(preview.total()), b, y, UiText.primary(), mx, my);
			if (new StockLayout.Rect(b.x(), y, b.width(), f_96547_.f_92710_).contains(mx, my))
				tooltip = preview == null ? java.util.List.of(tr(presentation.monetaryInput() + ".help")) : java.util.List.of(Component.m_237113_(cashMagnitude(preview.total())), tr(presentation.monetaryInput() + ".help"));
			y += 18;
		}
		if (preview == null) return;
		ticketDetail(g, Component.m_237110_("stock.ui.estimate_action", tr(presentation.action())).getString(), shares(preview.microShares()), b, y, UiText.primary(), mx, my);
		y += 18;
		ticketFee(g, preview.fee(), b, y, mx, my);
		y += 18;
		// Closing orders end with returned cash; opening orders continue with total value and,
		// when risky, the liquidation price.
		if (!opening) {
			ticketDetail(g, tr(StockTicketPresentation.returnedCash(preview.total())).getString(), cashMagnitude(preview.total()), b, y, UiText.primary(), mx, my);
			if (new StockLayout.Rect(b.x(), y, b.width(), f_96547_.f_92710_).contains(mx, my))
				tooltip = java.util.List.of(Component.m_237113_(cashMagnitude(preview.total())), tr(StockTicketPresentation.returnedCash(preview.total()) + ".help"));
			return;
		}
		String valueLabel = direction == StockDirection.LONG ? "buy_total" : "short_value";
		ticketDetail(g, tr(valueLabel).getString(), CurrencyFormat.compact(preview.notional()), b, y, UiText.primary(), mx, my);
		if (new StockLayout.Rect(b.x(), y, b.width(), f_96547_.f_92710_).contains(mx, my))
			tooltip = java.util.List.of(Component.m_237113_(CurrencyFormat.exact(preview.notional())), tr(valueLabel + ".help"));
		y += 18;
		if (presentation.risk()) {
			ticketDetail(g, tr("liquidation_price").getString(), liquidationPrice(preview), b, y, UiText.secondary(), mx, my);
			if (mx >= b.x() && mx < b.right() && my >= y && my < y + 11)
				tooltip = java.util.List.of(tr(presentation.liquidationHelp()));
		}
	}

	/**
	 * Draws a ring of radius 3.5 from 24 segments of 15 degrees plus a short dot and stem, and
	 * sets the help tooltip when the mouse is within 6 pixels of the centre on both axes.
	 */
	private void ticketHelp(GuiGraphics g, int cx, int cy, String key, int mx, int my) {
		for (int i = 0; i < 24; i++) {
			double a = i * Math.PI / 12, next = (i + 1) * Math.PI / 12;
			UiTheme.stroke(g, cx + (float) Math.cos(a) * 3.5f, cy + (float) Math.sin(a) * 3.5f, cx + (float) Math.cos(next) * 3.5f, cy + (float) Math.sin(next) * 3.5f, 0.65f, 0xFF8CA6B2);
		}
		UiTheme.stroke(g, cx, cy - 1.8f, cx, cy - 1.6f, 0.9f, 0xFF8CA6B2);
		UiTheme.stroke(g, cx, cy - 0.1f, cx, cy + 1.8f, 0.9f, 0xFF8CA6B2);
		if (Math.abs(mx - cx) <= 6 && Math.abs(my - cy) <= 6) tooltip = java.util.List.of(tr(key));
	}

	private record TicketDetail(String label, String value) {
	}

	/**
	 * Review rows: shares and price, then for opens required funds, value and fee plus leverage
	 * and liquidation when risky (5 or 7 rows), or for closes fee, returned cash and profit (5
	 * rows). A missing preview shows dashes.
	 */
	private java.util.List<TicketDetail> reviewDetails() {
		StockOrderPreview p = orderPreview();
		java.util.List<TicketDetail> lines = new java.util.ArrayList<>();
		lines.add(new TicketDetail(tr("shares").getString(), p == null ? "—" : shares(p.microShares())));
		lines.add(new TicketDetail(tr("price").getString(), CurrencyFormat.exact(quote().price())));
		if (opening) {
			lines.add(new TicketDetail(tr(ticketPresentation().requiredFunds()).getString(), p == null ? "—" : cashMagnitude(p.total())));
			lines.add(new TicketDetail(tr(direction == StockDirection.SHORT ? "short_value" : "buy_total").getString(), p == null ? "—" : CurrencyFormat.exact(p.notional())));
			lines.add(new TicketDetail(tr("trade_fee").getString(), p == null ? "—" : CurrencyFormat.exact(p.fee())));
			if (ticketPresentation().risk()) {
				lines.add(new TicketDetail(tr("leverage_label").getString(), leverage + "×"));
				lines.add(new TicketDetail(tr("liquidation_price").getString(), liquidationPrice(p)));
			}
		} else {
			lines.add(new TicketDetail(tr("trade_fee").getString(), p == null ? "—" : CurrencyFormat.exact(p.fee())));
			lines.add(new TicketDetail(tr(StockTicketPresentation.returnedCash(p == null ? 0 : p.total())).getString(), p == null ? "—" : cashMagnitude(p.total())));
			lines.add(new TicketDetail(tr("trade_profit").getString(), p == null ? "—" : CurrencyFormat.exact(p.profit())));
		}
		return lines;
	}

	/**
	 * Notes: a short notice for short opens, a risk notice when risky, fee help always, profit
	 * help for closes, and the market price notice always.
	 */
	private java.util.List<Component> reviewNotes() {
		java.util.List<Component> notes = new java.util.ArrayList<>();
		if (opening && direction == StockDirection.SHORT) notes.add(tr("review.short_notice"));
		if (ticketPresentation().risk()) notes.add(tr("review.risk_notice"));
		notes.add(tr("trade_fee.help"));
		if (!opening) notes.add(tr("trade_profit.help"));
		notes.add(tr("market_price_notice"));
		return notes;
	}

	/**
	 * Has to mirror renderTicket's review drawing: 22 for the title, 18 per detail, per note 6
	 * plus line height + 1 per wrapped line, plus 4. Five details and three one-line notes at line
	 * height 9 give 22 + 90 + 3 * 16 + 4 = 164.
	 */
	private int reviewHeight(int width) {
		int height = 22 + reviewDetails().size() * 18;
		for (Component note : reviewNotes()) height += 6 + f_96547_.m_92923_(note, width).size() * (f_96547_.f_92710_ + 1);
		return height + 4;
	}

	/**
	 * The value gets up to the larger of half the width and what the label leaves; the label gets
	 * the rest less an 8 gap. Width 200, label 150, value 120: value min(120, max(100, 42)) = 100,
	 * label min(150, 92) = 92.
	 */
	private void ticketDetail(GuiGraphics g, String label, String value, StockLayout.Rect b, int y, int color, int mx, int my) {
		int valueWidth = Math.min(f_96547_.m_92895_(value), Math.max(b.width() / 2, b.width() - f_96547_.m_92895_(label) - 8));
		int labelWidth = Math.min(f_96547_.m_92895_(label), b.width() - valueWidth - 8);
		text(g, label, b.x(), y, labelWidth, UiText.secondary(), mx, my);
		rightText(g, value, b.x() + labelWidth + 8, y, b.width() - labelWidth - 8, color, mx, my);
	}

	private void ticketFee(GuiGraphics g, long fee, StockLayout.Rect b, int y, int mx, int my) {
		ticketDetail(g, tr("trade_fee").getString(), CurrencyFormat.exact(fee), b, y, UiText.primary(), mx, my);
		if (new StockLayout.Rect(b.x(), y, b.width(), f_96547_.f_92710_).contains(mx, my))
			tooltip = java.util.List.of(Component.m_237113_(CurrencyFormat.exact(fee)), tr("trade_fee.help"));
	}

	/**
	 * Takes the absolute value as a BigInteger so Long.MIN_VALUE also has a magnitude.
	 */
	private static String cashMagnitude(long amount) {
		return StockPortfolioValues.exact(java.math.BigInteger.valueOf(amount).abs());
	}

	/**
	 * For opens the preview is added to the current position so the price reflects the combined
	 * position; overflow or rejected input gives a dash, as do an empty quantity and a result of
	 * 0.
	 */
	private String liquidationPrice(StockOrderPreview preview) {
		StockQuote q = quote();
		long quantity = q.microShares();
		long basis = q.costBasis();
		long margin = q.margin();
		try {
			if (opening && preview != null) {
				quantity = Math.addExact(quantity, preview.microShares());
				basis = Math.addExact(basis, preview.notional());
				margin = Math.addExact(margin, preview.margin());
			}
			if (quantity == 0) return "—";
			long price = StockPositionMath.liquidationPrice(direction, leverage, quantity, basis, margin);
			return price == 0 ? "—" : Component.m_237110_("stock.ui.liquidation." + direction.name().toLowerCase(Locale.ROOT), CurrencyFormat.compact(price)).getString();
		} catch (IllegalArgumentException | ArithmeticException invalid) {
			return "—";
		}
	}

	/**
	 * Direction label, a middle dot, then the leverage with ×, used on trade rows in the activity
	 * list.
	 */
	private static String positionLabel(StockDirection direction, int leverage) {
		return tr("direction." + direction.name().toLowerCase(Locale.ROOT)).getString() + " · " + leverage + "×";
	}

	/**
	 * Hidden in panels under 110 high. Priority: negative broker cash, rewound, catching up, the
	 * pending message, any message, the closed-market hint with its opening time, else nothing;
	 * drawn 33 or 35 above the bottom by the 150 threshold.
	 */
	private void renderMessage(GuiGraphics g, StockLayout.Rect b, int mx, int my) {
		if (b.height() < 110) return;
		Component shown = state.cash() < 0 ? tr("debt_hint")
											: state.rewound() ? Component.m_237110_("stock.ui.rewound_hint", date(state.resumeTime(), true))
															  : state.catchingUp() ? tr("catching_up_hint")
																						 : pending != 0 ? message : !message.getString().isEmpty() ? message
																																							: !state.tradingOpen() ? Component.m_237110_("stock.ui.closed_hint", clock(state.sessionOpenTick()))
																																															 : Component.m_237119_();
		text(g, shown.getString(), b.x(), b.bottom() - (b.height() < 150 ? 33 : 35), b.width(), UiText.secondary(), mx, my);
	}

	/**
	 * Six summary cells: equity, cash, position equity, total profit, realized, position P&L.
	 * Cells 0 and 3 use the totals text; the last three gain a + when positive and take profit
	 * colours, the first three stay primary.
	 */
	private void renderHoldings(GuiGraphics g, int mx, int my) {
		String[] keys = {"equity", "cash", "position_equity", "total_profit", "realized", "position_pnl"};
		java.math.BigInteger[] values = StockPortfolioValues.summary(state.cash(), state.realizedProfit(), portfolioTotals());
		for (int i = 0; i < keys.length; i++) {
			StockLayout.Rect cell = portfolio.summary(i);
			StockLayout.Rect valueArea = portfolio.summaryValue(i);
			StockHeaderText valueFont = i % 3 == 0 ? portfolioTotalText : portfolioText;
			String sign = i >= 3 && values[i].signum() > 0 ? "+" : "";
			// The sign's width is subtracted before formatting so sign and value fit the cell
			// together.
			String value = sign + StockPortfolioValues.money(values[i], valueFont.availableWidth(valueArea.width()) - f_96547_.m_92895_(sign), f_96547_::m_92895_);
			portfolioText.draw(PORTFOLIO_LABELS[i], g, f_96547_, tr(keys[i]), portfolio.summaryLabel(i), true, UiText.secondary());
			valueFont.draw(PORTFOLIO_VALUES[i], g, f_96547_, Component.m_237113_(value), valueArea, true,
					i < 3 || values[i].signum() == 0 ? UiText.primary() : profitColor(values[i].signum()));
			if (cell.contains(mx, my))
				tooltip = List.of(tr(keys[i]), Component.m_237113_(StockPortfolioValues.exact(values[i])), tr("help." + keys[i]));
		}
		StockLayout.Rect body = StockLayout.content(layout.body());
		// Vertical divider midway between the two summary groups.
		int divider = (portfolio.group(0).right() + portfolio.group(1).x()) / 2;
		g.m_280509_(divider, body.y() + 6, divider + 1, body.y() + 64, UiTheme.color(0x60294450));
		StockLayout.Rect separator = portfolio.summarySeparator();
		g.m_280509_(separator.x(), separator.y(), separator.right(), separator.bottom(), UiTheme.color(0x60294450));
		if (portfolio.table()) {
			StockLayout.Rect headerLine = portfolio.headerSeparator();
			g.m_280509_(headerLine.x(), headerLine.y(), headerLine.right(), headerLine.bottom(), UiTheme.color(0x40294450));
			String[] headers = {"company", "shares", "holdings.prices", "position_pnl", "trade"};
			for (int i = 0; i < headers.length; i++) {
				StockLayout.Rect cell = portfolio.header(i);
				text(g, tr(headers[i]).getString(), cell.x(), cell.y(), cell.width(), UiText.secondary(), mx, my);
				if (cell.contains(mx, my)) tooltip = List.of(tr(headers[i]), tr("help." + headers[i]));
			}
		}
		renderRows(g, mx, my);
	}

	private StockPortfolioValues.Totals portfolioTotals() {
		// Totals are recomputed only when the snapshot's quote list changes identity.
		if (valuedQuotes != quotes()) {
			valuedQuotes = quotes();
			portfolioTotals = StockPortfolioValues.totals(valuedQuotes);
		}
		return portfolioTotals;
	}

	private static int profitColor(long value) {
		return StockPalette.direction(value);
	}

	private String portfolioMoney(long value, int width) {
		return portfolioMoney(java.math.BigInteger.valueOf(value), width);
	}

	private String portfolioMoney(java.math.BigInteger value, int width) {
		return StockPortfolioValues.money(value, width, f_96547_::m_92895_);
	}

	/**
	 * Adds + for positive values and removes its width from the space given to the amount.
	 */
	private String portfolioProfit(java.math.BigInteger value, int width) {
		String sign = value.signum() > 0 ? "+" : "";
		return sign + portfolioMoney(value, width - f_96547_.m_92895_(sign));
	}

	private Component metric(String key, String value) {
		return Component.m_237113_(tr(key).getString() + ": " + value);
	}

	/**
	 * Centres one line, or two lines with a 5-pixel gap when bottom has text, vertically in the
	 * cell.
	 */
	private void holdingCell(GuiGraphics g, int row, int column, String top, String bottom, int color, int mx, int my) {
		StockLayout.Rect cell = portfolio.cell(row, column);
		int blockHeight = bottom.isEmpty() ? f_96547_.f_92710_ : f_96547_.f_92710_ * 2 + 5;
		int firstY = cell.y() + (cell.height() - blockHeight) / 2;
		text(g, top, cell.x(), firstY, cell.width(), color, mx, my);
		if (!bottom.isEmpty()) text(g, bottom, cell.x(), firstY + f_96547_.f_92710_ + 5, cell.width(), color, mx, my);
	}

	/**
	 * Label, two spaces, then the price formatted into the width left after the label and 8
	 * pixels.
	 */
	private String holdingPrice(String label, long price, int width) {
		return tr(label).getString() + "  " + portfolioMoney(price, width - f_96547_.m_92852_(tr(label)) - 8);
	}

	static Component holdingPosition(StockQuote q) {
		String ticker = StockCompany.byId(q.id()).ticker();
		Component direction = tr("direction." + q.direction().name().toLowerCase(Locale.ROOT));
		// Leverage 1 uses the basic pattern without the multiple.
		return q.leverage() == 1
				? Component.m_237110_("stock.ui.holdings.position.basic", ticker, direction)
				: Component.m_237110_("stock.ui.holdings.position", ticker, direction, q.leverage());
	}

	/**
	 * Tooltip lines: company name, position, entry multiple, direction help, and the direction's
	 * leverage-1 help or the general leverage help.
	 */
	static java.util.List<Component> holdingPositionTooltip(StockQuote q) {
		String direction = q.direction().name().toLowerCase(Locale.ROOT);
		return List.of(Component.m_237115_(StockCompany.byId(q.id()).translationKey()), holdingPosition(q), Component.m_237110_("stock.ui.holdings.entry_multiple", q.leverage()), tr("help.holdings." + direction), tr(q.leverage() == 1 ? "leverage.help." + direction + ".1" : "help.holdings.leverage"));
	}

	/**
	 * Table layout puts name and position in column 0 and shares, prices and P&L in columns 1 to
	 * 3; compact layout stacks them as 12-pixel lines left of the action buttons. A positive
	 * liquidation price adds a risk line.
	 */
	private void renderHoldingRow(GuiGraphics g, Row row, StockQuote q, int mx, int my) {
		StockLayout.Rect b = row.bounds();
		int index = rows.indexOf(row);
		java.math.BigInteger pnl = StockPortfolioValues.profit(q);
		int pnlColor = pnl.signum() == 0 ? UiText.primary() : profitColor(pnl.signum());
		String position = holdingPosition(q).getString();
		long average = StockPortfolioValues.averagePrice(q);
		long liquidation = StockPositionMath.liquidationPrice(q.direction(), q.leverage(), q.microShares(), q.costBasis(), q.margin());
		StockLayout.Rect name;
		int riskY;
		if (portfolio.table()) {
			name = portfolio.cell(index, 0);
			int detailLines = liquidation > 0 ? 3 : 2;
			int lineHeight = f_96547_.f_92710_;
			int detailGap = liquidation > 0 ? 8 : 4;
			// Centres two or three lines plus their gaps (4 or 8) in the name cell.
			int nameY = name.y() + (name.height() - detailLines * lineHeight - detailGap) / 2;
			text(g, company(q.id()), name.x(), nameY, name.width(), UiText.primary(), mx, my);
			text(g, position, name.x(), nameY + lineHeight + 4, name.width(), UiText.secondary(), mx, my);
			riskY = nameY + (lineHeight + 4) * 2;
			holdingCell(g, index, 1, shares(q.microShares()), "", UiText.primary(), mx, my);
			int priceWidth = portfolio.cell(index, 2).width();
			holdingCell(g, index, 2, holdingPrice("holdings.average", average, priceWidth), holdingPrice("holdings.current", q.price(), priceWidth), UiText.primary(), mx, my);
			holdingCell(g, index, 3, portfolioProfit(pnl, portfolio.cell(index, 3).width()), StockPortfolioValues.returnPercent(q), pnlColor, mx, my);
		} else {
			int available = portfolio.action(index, true).x() - b.x() - 12;
			name = new StockLayout.Rect(b.x() + 4, b.y() + 5, available, b.height() - 10);
			text(g, company(q.id()), name.x(), name.y(), name.width(), UiText.primary(), mx, my);
			text(g, position, name.x(), name.y() + 12, name.width(), UiText.secondary(), mx, my);
			String quantity = tr("shares").getString() + "  " + shares(q.microShares());
			text(g, quantity, name.x(), name.y() + 24, name.width(), UiText.primary(), mx, my);
			String prices = holdingPrice("holdings.average", average, name.width() / 2) + "  " + holdingPrice("holdings.current", q.price(), name.width() / 2);
			text(g, prices, name.x(), name.y() + 36, name.width(), UiText.primary(), mx, my);
			text(g, tr("position_pnl").getString() + "  " + portfolioProfit(pnl, name.width() / 3) + " (" + StockPortfolioValues.returnPercent(q) + ")", name.x(), name.y() + 48, name.width(), pnlColor, mx, my);
			riskY = name.y() + 60;
		}
		if (liquidation > 0) text(g, holdingPrice("liquidation_price", liquidation, name.width()), name.x(), riskY, name.width(), UiText.secondary(), mx, my);
		// No tooltip outside the row or over its action buttons.
		if (!b.contains(mx, my) || portfolio.action(index, true).contains(mx, my) || portfolio.action(index, false).contains(mx, my)) return;
		// In compact layout the hovered line is (my - name top) / 12: 2 shares, 3 prices, 4 P&L;
		// the liquidation line is matched first by riskY.
		int compactLine = (my - name.y()) / 12;
		if (liquidation > 0 && name.contains(mx, my) && my >= riskY)
			tooltip = List.of(metric("liquidation_price", CurrencyFormat.exact(liquidation)), tr("liquidation_price.help." + q.direction().name().toLowerCase(Locale.ROOT)));
		else if (portfolio.table() ? portfolio.cell(index, 2).contains(mx, my) : compactLine == 3)
			tooltip = List.of(metric("avg_cost", CurrencyFormat.exact(average)), metric("last_price", CurrencyFormat.exact(q.price())), tr("help.holdings.prices"), tr("help.position_pnl"));
		else if (portfolio.table() ? portfolio.cell(index, 3).contains(mx, my) : compactLine == 4)
			tooltip = List.of(metric("position_pnl", StockPortfolioValues.exact(pnl) + " (" + StockPortfolioValues.returnPercent(q) + ")"), metric(q.direction() == StockDirection.SHORT ? "position_margin" : "position_contribution", CurrencyFormat.exact(q.margin())), tr("help.position_pnl"));
		else if (portfolio.table() ? portfolio.cell(index, 1).contains(mx, my) : compactLine == 2)
			tooltip = List.of(metric("shares", shares(q.microShares())), tr("help.shares"));
		else if (name.contains(mx, my)) tooltip = holdingPositionTooltip(q);
	}

	private void renderActivity(GuiGraphics g, int mx, int my) {
		StockLayout.Rect b = StockLayout.content(layout.body());
		text(g, tr("activity_title").getString(), b.x(), b.y(), b.width(), UiText.accent(), mx, my);
		renderRows(g, mx, my);
	}

	/**
	 * Modal dialog drawn 400 up over a dimming fill. Scrolled content is confined to the viewport
	 * with gated coordinates; close and submit are drawn afterwards with real coordinates.
	 */
	private void renderFunds(GuiGraphics g, int mx, int my, float partial) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 400);
		g.m_280509_(0, 0, f_96543_, f_96544_, 0x99000000);
		StockLayout.Rect panel = fundsLayout.panel();
		StockLayout.Rect body = fundsLayout.viewport();
		UiTheme.window(g, panel.x(), panel.y(), panel.width(), panel.height(), 0xFF2C4655);
		StockLayout.Rect backplate = fundsLayout.pendingBackplate();
		if (backplate != null) {
			g.m_280588_(backplate.x(), body.y(), backplate.right(), body.bottom());
			UiTheme.fixedAlphaFill(g, backplate.x(), backplate.y(), backplate.width(), backplate.height(), PENDING_SURFACE, 6.0F);
			g.m_280618_();
		}
		text(g, tr("funds.entry").getString(), body.x(), panel.y() + 18, fundsLayout.close().x() - body.x() - 12, UiText.primary(), mx, my);
		g.m_280588_(body.x(), body.y(), body.right(), body.bottom());
		int tx = body.contains(mx, my) ? mx : -1_000_000, ty = body.contains(mx, my) ? my : -1_000_000;
		detail(g, tr("personal").getString(), CurrencyFormat.compact(state.personalCash()), body, fundsLayout.y(0), UiText.secondary(), UiText.primary(), tx, ty);
		detail(g, tr("broker_cash").getString(), CurrencyFormat.compact(state.cash()), body, fundsLayout.y(20), UiText.secondary(), state.cash() < 0 ? RED : UiText.primary(), tx, ty);
		text(g, tr(deposit ? "deposit_route" : "withdraw_route").getString(), body.x(), fundsLayout.y(72), body.width(), UiText.secondary(), tx, ty);
		text(g, tr("amount").getString(), body.x(), fundsLayout.y(94), body.width(), UiText.primary(), tx, ty);
		text(g, tr("funds.due").getString(), body.x(), fundsLayout.y(142), body.width(), UiText.secondary(), tx, ty);
		// Help icon placed right after the due label.
		ticketHelp(g, body.x() + f_96547_.m_92852_(tr("funds.due")) + 8, fundsLayout.y(146), "funds.timing", tx, ty);
		if (body.contains(tx, ty)) {
			if (ty >= fundsLayout.y(0) && ty < fundsLayout.y(0) + 12)
				tooltip = java.util.List.of(Component.m_237113_(CurrencyFormat.exact(state.personalCash())));
			if (ty >= fundsLayout.y(20) && ty < fundsLayout.y(20) + 12)
				tooltip = java.util.List.of(Component.m_237113_(CurrencyFormat.exact(state.cash())));
		}
		// A due time of -1 means none could be derived; it shows as a dash, and validTransfer and
		// fundsNotice react to the same case.
		long dueTime = transferDueTime(state.marketTime());
		String due = dueTime < 0 ? "—" : date(dueTime, true);
		wrapped(g, Component.m_237113_(due), body.x(), fundsLayout.y(156), body.width(), 2, UiText.primary());
		if (!state.transfers().isEmpty()) {
			String range = transferRange(state.transfers().size(), transfersOffset, fundsLayout.pendingRows()).getString();
			int rangeWidth = f_96547_.m_92895_(range);
			text(g, Component.m_237110_("stock.ui.funds.waiting", state.transfers().size()).getString(), body.x(), fundsLayout.y(190), body.width() - (range.isEmpty() ? 0 : rangeWidth + 12), UiText.secondary(), tx, ty);
			if (!range.isEmpty()) rightText(g, range, body.right() - rangeWidth, fundsLayout.y(190), rangeWidth, UiText.secondary(), tx, ty);
			// Draws pendingRows transfers starting at transfersOffset; buildFunds clamps that
			// offset so the indices stay in the list.
			for (int row = 0; row < fundsLayout.pendingRows(); row++) {
				StockTransfer transfer = state.transfers().get(transfersOffset + row);
				int y = fundsLayout.y(StockFundsLayout.PENDING_TOP + row * StockFundsLayout.ROW_HEIGHT);
				String action = tr(transfer.action() == StockAction.DEPOSIT ? "deposit" : "withdraw").getString();
				detail(g, action, CurrencyFormat.compact(transfer.amount()), body, y, UiText.primary(), UiText.primary(), tx, ty);
				// Paused transfers state the reason in red; others show their due date.
				String status = transfer.status() == StockStatus.DEBT_RESTRICTED ? tr("funds.paused_debt").getString() : transfer.status() == StockStatus.BALANCE_LIMIT ? tr("funds.paused_limit").getString() : date(transfer.dueTime(), true);
				text(g, status, body.x(), y + 14, body.width(), transfer.status() == StockStatus.NONE ? UiText.primary() : RED, tx, ty);
				if (tx >= body.x() && tx < body.right() && ty >= y && ty < y + 30)
					tooltip = java.util.List.of(Component.m_237113_(action + " " + CurrencyFormat.exact(transfer.amount())), Component.m_237113_(date(transfer.dueTime(), true)), Component.m_237113_(status), tr("funds.scroll"));
			}
		}
		// The scrollable widgets, indices 1 to size - 2, are drawn inside the viewport.
		for (int i = 1; i < fundsWidgets.size() - 1; i++) fundsWidgets.get(i).m_88315_(g, tx, ty, partial);
		g.m_280618_();
		if (fundsLayout.noticeHeight() > 0) {
			StockLayout.Rect notice = fundsLayout.notice();
			wrapped(g, fundsNotice(), notice.x(), notice.y(), notice.width(), 2, UiText.primary());
		}
		// The close and submit buttons are drawn outside the clipped scroll viewport.
		fundsWidgets.get(0).m_88315_(g, mx, my, partial);
		fundsSubmit.m_88315_(g, mx, my, partial);
		// Thumb length is track² / content height, at least 12: track 200 and content 400 give
		// 100, and at half of max scroll it sits 50 down.
		if (fundsLayout.maxScroll() > 0) {
			int track = body.height();
			int thumb = Math.max(12, track * track / fundsLayout.contentHeight());
			int y = body.y() + (track - thumb) * fundsScroll / fundsLayout.maxScroll();
			UiTheme.fill(g, body.right() + 5, y, 2, thumb, 0xFFE0E6EC, 1.0F);
		}
		g.m_280168_().m_85849_();
	}

	/**
	 * Market-unavailable notice when no transfer time can be derived, otherwise the current funds
	 * message.
	 */
	private Component fundsNotice() {
		return transferDueTime(state.marketTime()) < 0 ? Component.m_237115_(StockStatus.MARKET_UNAVAILABLE.translationKey()) : fundsMessage;
	}

	/**
	 * One-based range of shown transfers, nothing when all fit: 7 transfers, offset 2 and 3 rows
	 * give 3 to 5.
	 */
	static Component transferRange(int count, int offset, int visibleRows) {
		return count <= visibleRows
				? Component.m_237119_()
				: Component.m_237110_("stock.ui.funds.range", offset + 1, Math.min(count, offset + visibleRows));
	}

	/**
	 * Draws row backgrounds and contents for the current page (activities, holdings through
	 * renderHoldingRow, or market quotes), then the empty or no-room notice and the pager summary.
	 */
	private void renderRows(GuiGraphics g, int mx, int my) {
		if (page == Page.MARKET && listTools != null) {
			StockLayout.Rect searchBounds = listTools.search();
			int separatorY = listTools.rowsTop() - 2;
			g.m_280509_(searchBounds.x(), separatorY, searchBounds.right(), separatorY + 1, UiTheme.color(0x60294450));
		}
		if (rows.isEmpty()) {
			// The empty notice is centred in the list area on the market page, below the summary
			// on holdings, or in the body otherwise.
			StockLayout.Rect b = page == Page.MARKET && listArea != null ? listArea : layout.body();
			int top = page == Page.HOLDINGS ? portfolio.rowsTop() : b.y();
			int bottom = page == Page.HOLDINGS ? StockLayout.pager(b).y() - 6 : b.bottom();
			if (bottom - top >= f_96547_.f_92710_) center(g, tr(listTooShort ? "list_space" : "empty"), b.x(), top + (bottom - top - f_96547_.f_92710_) / 2, b.width(), UiText.secondary());
		}
		for (Row row : rows) {
			StockLayout.Rect b = row.bounds();
			boolean hover = b.contains(mx, my);
			// Holdings rows get only a hover tint and a divider; other rows get a card that marks
			// hover and the selected company.
			if (page == Page.HOLDINGS) {
				if (hover) UiTheme.fill(g, b.x(), b.y(), b.width(), b.height(), 0x18173C4A, 5.0F);
				g.m_280509_(b.x(), b.bottom() + 2, b.right(), b.bottom() + 3, UiTheme.color(0x40294450));
			} else
				UiTheme.fill(g, b.x(), b.y(), b.width(), b.height(), hover ? 0xFF173C4A : row.company() == selected ? 0xFF11313F : 0xFF0D202C, 5.0F);
			if (row.activity() != null) {
				StockActivity a = row.activity();
				String ticker = StockCompany.valid(a.company()) ? StockCompany.byId(a.company()).ticker() : "";
				// Non-trade actions use their own key; opening and closing actions reuse the
				// ticket wording for their direction.
				String action = !a.action().isOpening() && !a.action().isClosing()
										? "action." + a.action().name().toLowerCase(Locale.ROOT)
										: StockTicketPresentation.action(a.direction(), a.action().isOpening());
				text(g, tr(action).getString() + "  " + ticker + (a.action().isTrade() ? " · " + positionLabel(a.direction(), a.leverage()) : ""), b.x() + 6, b.y() + 5, b.width() / 2 - 10, UiText.primary(), mx, my);
				text(g, CurrencyFormat.compact(a.amount()), b.x() + b.width() / 2 + 4, b.y() + 5, b.width() / 2 - 10, UiText.accent(), mx, my);
				text(g, date(a.time(), true), b.x() + 6, b.y() + 17, b.width() - 12, UiText.secondary(), mx, my);
				if (hover) {
					tooltip = new java.util.ArrayList<>(java.util.List.of(Component.m_237113_(date(a.time(), true)), metric("cash_change", CurrencyFormat.exact(a.amount())), metric("notional", CurrencyFormat.exact(a.notional())), metric(a.action().isTrade() ? "trade_profit" : "realized", CurrencyFormat.exact(a.realizedProfit())), Component.m_237113_(shares(a.microShares()) + " " + tr("shares").getString())));
					if (a.action().isTrade()) tooltip.add(metric("trade_fee", CurrencyFormat.exact(a.fee())));
				}
				continue;
			}
			StockQuote q = quote(row.company());
			if (page == Page.HOLDINGS) {
				renderHoldingRow(g, row, q, mx, my);
				continue;
			}
			StockCompanyIcons.render(g, q.id(), b.x() + 6, b.y() + (b.height() - 16) / 2, 16);
			// Two text lines, vertically centred beside the icon.
			int firstLine = b.y() + (b.height() - 2 * f_96547_.f_92710_ - 4) / 2;
			int secondLine = firstLine + f_96547_.f_92710_ + 4;
			text(g, StockCompany.byId(q.id()).ticker(), b.x() + 26, firstLine, b.width() / 2 - 26, UiText.primary(), mx, my);
			rightText(g, CurrencyFormat.compact(q.price()), b.x() + b.width() / 2, firstLine, b.width() / 2 - 6, UiText.primary(), mx, my);
			text(g, company(q.id()), b.x() + 26, secondLine, b.width() - 79, UiText.secondary(), mx, my);
			// Change against the previous close only when the snapshot has one.
			rightText(g, state.hasPreviousClose() ? percent(q.price(), q.previousClose()) : "—", b.right() - 51, secondLine, 45, state.hasPreviousClose() ? StockChartChange.color(q.price(), q.previousClose()) : UiText.secondary(), mx, my);
			if (hover) tooltip = java.util.List.of(Component.m_237113_(company(q.id())), Component.m_237113_(CurrencyFormat.exact(q.price())));
		}
		if (pagination != null && pageBounds != null) {
			String summary = Component.m_237110_(page == Page.ACTIVITY ? "stock.ui.page_summary_activity" : "stock.ui.page_summary", pagination.page(), pagination.pages(), pagination.total()).getString();
			StockLayout.Rect footer = StockLayout.pager(pageBounds);
			int x = footer.x() + 32;
			int w = Math.max(1, footer.width() - 64);
			int textY = footer.y() + (footer.height() - f_96547_.f_92710_) / 2;
			// Falls back to page / pages when the full summary does not fit, with the full text in
			// the tooltip.
			String shown = f_96547_.m_92895_(summary) <= w ? summary : pagination.page() + " / " + pagination.pages();
			center(g, Component.m_237113_(shown), x, textY, w, UiText.secondary());
			if (mx >= x && mx < x + w && my >= textY && my < textY + f_96547_.f_92710_ + 1) tooltip = java.util.List.of(Component.m_237113_(summary));
		}
	}

	/**
	 * Click routing, first match wins: nothing during animation; only the dialog while open; the
	 * header funds button; only back while pending; popup options, any other click closing the
	 * popup; the sort and unit buttons; row selection; then the screen's widgets.
	 */
	@Override
	public boolean m_6375_(double mx, double my, int button) {
		if (transitioning()) return true;
		if (fundsOpen) {
			for (int i = 0; i < fundsWidgets.size(); i++) {
				AbstractWidget widget = fundsWidgets.get(i);
				// Close and submit sit outside the scroll area and take clicks anywhere; the
				// others only inside the viewport.
				boolean fixed = i == 0 || i == fundsWidgets.size() - 1;
				if ((fixed || fundsLayout.viewport().contains(mx, my)) && widget.m_6375_(mx, my, button)) {
					// The click may have closed or rebuilt the dialog, so focus is set only while
					// the widget still belongs to it.
					if (fundsOpen && fundsWidgets.contains(widget)) m_7522_(widget);
					return true;
				}
			}
			// Every click is consumed while the dialog is open.
			return true;
		}
		if (pending == 0 && button == 0 && header.funds().contains(mx, my) && state != null && state.opened()) {
			openFunds();
			return true;
		}
		if (pending != 0) {
			if (button == 0 && header.back().contains(mx, my)) m_7379_();
			return true;
		}
		if (unitMenuOpen) {
			if (button == 0) for (StockButton option : unitOptions)
				if (option.m_6375_(mx, my, button)) return true;
			setUnitMenuOpen(false);
			return true;
		}
		if (sortMenuOpen) {
			if (button == 0) for (StockButton option : sortOptions)
				if (option.m_6375_(mx, my, button)) return true;
			setSortMenuOpen(false);
			return true;
		}
		// The sort and unit buttons are offered the click before rows and the screen's widgets.
		if (sortFieldButton != null && sortFieldButton.m_6375_(mx, my, button)) return true;
		if (unitButton != null && unitButton.m_6375_(mx, my, button)) return true;
		if (button == 0) for (Row row : rows) {
			if (row.company() >= 0 && row.bounds().contains(mx, my)) {
				// Clicks on a holding's action buttons go to the buttons instead of selecting the row.
				if (page == Page.HOLDINGS
										&& (portfolio.action(rows.indexOf(row), true).contains(mx, my)
														|| portfolio.action(rows.indexOf(row), false).contains(mx, my)))
					return super.m_6375_(mx, my, button);
				// A row click selects the company in the chart view and keeps the current open or
				// close choice.
				selectStock(row.company(), false, opening);
				return true;
			}
		}
		return super.m_6375_(mx, my, button);
	}

	/**
	 * Scroll routing: the dialog's transfers or panel; nothing while pending or with a popup open;
	 * opening text; ticket viewport; chart area consumes; paged lists move one page.
	 */
	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		if (transitioning()) return true;
		if (fundsOpen) {
			// Over the transfer list with more transfers than rows, scrolling moves the window by
			// one transfer; elsewhere in the panel it scrolls by 24.
			if (delta != 0 && fundsLayout.pending().contains(mx, my) && fundsLayout.viewport().contains(mx, my) && state.transfers().size() > fundsLayout.pendingRows()) scrollTransfers(delta > 0 ? -1 : 1);
			else if (delta != 0 && fundsLayout.panel().contains(mx, my)) {
				fundsScroll = Math.max(0, Math.min(fundsLayout.maxScroll(), fundsScroll + (delta > 0 ? -24 : 24)));
				buildFunds();
			}
			return true;
		}
		if (pending != 0) return true;
		if (sortMenuOpen || unitMenuOpen) return true;
		if (delta == 0) return false;
		if (openingLayout != null && openingLayout.description().contains(mx, my)) {
			openingScroll = Math.max(0, Math.min(openingMaxScroll, openingScroll + (delta > 0 ? -18 : 18)));
			return true;
		}
		if (ticketLayout != null && ticketLayout.viewport().contains(mx, my)) {
			// The ticket scroll is clamped and the ticket rebuilt, since widget positions depend
			// on the scroll.
			ticketScroll = Math.max(0, Math.min(ticketLayout.maxScroll(), ticketScroll + (delta > 0 ? -ticketLayout.scrollStep() : ticketLayout.scrollStep())));
			rebuild();
			return true;
		}
		// Scroll over the chart is consumed so it does not reach the pager below.
		if (page == Page.MARKET && (layout.wide()
																? layout.chart().contains(mx, my)
																: compactView == CompactView.CHART && layout.body().contains(mx, my)))
			return true;
		if (pagination != null && pageBounds != null && pageBounds.contains(mx, my)) {
			// Scrolling up goes to the previous page, down to the next.
			rowOffset = delta > 0 ? pagination.previousOffset() : pagination.nextOffset();
			rebuild();
			return true;
		}
		return super.m_6050_(mx, my, delta);
	}

	/**
	 * Tells TextInputShortcuts which box may take shortcuts: the dialog field when nothing is
	 * pending; otherwise the search or ticket box, or none during animation, a pending request or
	 * an open popup.
	 */
	@Override
	public EditBox activeTextInput() {
		if (fundsOpen) return pending == 0 ? TextInputShortcuts.focused(fundsInput) : null;
		return transitioning() || pending != 0 || sortMenuOpen || unitMenuOpen ? null : TextInputShortcuts.focused(search, input);
	}

	/**
	 * The dialog takes every key while open and forwards unhandled keys to its focused active
	 * widget; animation and pending only honour 256, popups take navigation, and 256 leaves review
	 * before closing the screen.
	 */
	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		if (fundsOpen) {
			if (key == 256) closeFunds();
			else if (key == 258) {
				// The focus cycle skips inactive widgets and tries at most one lap; floorMod
				// wraps, so with no focus (-1) a forward step lands on 0, and from 0 a backward
				// step lands on the last.
				int step = (modifiers & 1) != 0 ? -1 : 1;
				int index = fundsWidgets.indexOf(m_7222_());
				for (int n = 0; n < fundsWidgets.size(); n++) {
					index = Math.floorMod(index + step, fundsWidgets.size());
					if (fundsWidgets.get(index).f_93623_) {
						focusFunds(index);
						return true;
					}
				}
			} else if (key == 267 || key == 266) {
				int step = key == 266 ? -1 : 1;
				// Keys 266 and 267 move the transfer window when the panel is already at the
				// bottom and the window can move that way; otherwise they scroll the panel by 36.
				if (state.transfers().size() > fundsLayout.pendingRows() && fundsScroll == fundsLayout.maxScroll() && (step > 0 || transfersOffset > 0)) scrollTransfers(step);
				else {
					fundsScroll = Math.max(0, Math.min(fundsLayout.maxScroll(), fundsScroll + step * 36));
					buildFunds();
				}
			} else if (m_7222_() instanceof AbstractWidget widget && widget.f_93623_ && fundsWidgets.contains(widget))
				widget.m_7933_(key, scan, modifiers);
			return true;
		}
		if (transitioning()) {
			if (key == 256) m_7379_();
			return true;
		}
		if (pending != 0) {
			if (key == 256) m_7379_();
			return true;
		}
		if (unitMenuOpen) {
			if (key == 256) setUnitMenuOpen(false);
			else if (key == 265 || key == 264 || key == 258) {
				// Keys 265, 264 and 258 cycle options with wrap-around; 265, or 258 while
				// m_96638_() is true, goes backward. Keys 257, 335 and 32 activate the focused
				// option.
				int step = key == 265 || (key == 258 && m_96638_()) ? -1 : 1;
				m_7522_(unitOptions.get(Math.floorMod(unitOptions.indexOf(m_7222_()) + step, unitOptions.size())));
			} else if ((key == 257 || key == 335 || key == 32) && m_7222_() instanceof StockButton option && unitOptions.contains(option))
				option.m_5691_();
			return true;
		}
		if (sortMenuOpen) {
			if (key == 256) setSortMenuOpen(false);
			else if (key == 265 || key == 264 || key == 258) {
				// Same option cycling as the unit popup, over sortOptions.
				int step = key == 265 || (key == 258 && m_96638_()) ? -1 : 1;
				m_7522_(sortOptions.get(Math.floorMod(sortOptions.indexOf(m_7222_()) + step, sortOptions.size())));
			} else if ((key == 257 || key == 335 || key == 32) && m_7222_() instanceof StockButton option && sortOptions.contains(option))
				option.m_5691_();
			return true;
		}
		// In review, 256 goes back to the form; otherwise it closes.
		if (key == 256) {
			if (review) {
				review = false;
				ticketScroll = 0;
				rebuild();
			} else
				m_7379_();
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}

	/**
	 * Clamps the window to 0 through transfers minus visible rows.
	 */
	private void scrollTransfers(int step) {
		transfersOffset = Math.max(0, Math.min(state.transfers().size() - fundsLayout.pendingRows(), transfersOffset + step));
	}

	/**
	 * Typed characters reach only the dialog field while it is open, and are swallowed during
	 * animation, a pending request or an open popup.
	 */
	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		if (fundsOpen) {
			if (pending == 0 && fundsInput != null && fundsInput.m_93696_()) fundsInput.m_5534_(codePoint, modifiers);
			return true;
		}
		return transitioning() || pending != 0 || sortMenuOpen || unitMenuOpen || super.m_5534_(codePoint, modifiers);
	}

	/**
	 * Releases go to the focused dialog widget while it is open; otherwise they are swallowed
	 * during animation.
	 */
	@Override
	public boolean m_6348_(double mx, double my, int button) {
		if (fundsOpen) {
			if (m_7222_() != null && fundsWidgets.contains(m_7222_())) m_7222_().m_6348_(mx, my, button);
			return true;
		}
		return transitioning() || super.m_6348_(mx, my, button);
	}

	/**
	 * Drags go to the focused dialog widget while open, and are also swallowed during animation or
	 * with a popup open.
	 */
	@Override
	public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
		if (fundsOpen) {
			if (m_7222_() != null && fundsWidgets.contains(m_7222_())) m_7222_().m_7979_(mx, my, button, dx, dy);
			return true;
		}
		return transitioning() || sortMenuOpen || unitMenuOpen || super.m_7979_(mx, my, button, dx, dy);
	}

	/**
	 * Closing takes two steps: an open dialog closes first; otherwise the animation starts, and
	 * the tick or resize handler switches to parent when it ends.
	 */
	@Override
	public void m_7379_() {
		if (fundsOpen) closeFunds();
		else transition.close(Util.m_137550_());
	}

	/**
	 * Detaches this screen from ClientStockBridge and clears the StockHeaderRaster state.
	 */
	@Override
	public void m_7861_() {
		ClientStockBridge.clear(this);
		StockHeaderRaster.clear();
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private java.util.List<StockQuote> quotes() {
		return state == null ? java.util.List.of() : state.quotes();
	}

	private StockQuote quote() {
		return quote(selected);
	}

	/**
	 * A company missing from the snapshot gets a placeholder quote with zero price and shares,
	 * long at 1×, so callers need no null checks; the zero price keeps canTrade false.
	 */
	private StockQuote quote(int company) {
		return quotes().stream().filter(q -> q.id() == company).findFirst()
					   .orElse(new StockQuote(company, 0, 0, 0, 0, 0, 0, StockDirection.LONG, 1));
	}

	/**
	 * By amount, ValemAmount parses money; by shares, up to 6 decimals become micro-shares: 1.5
	 * gives 1500000, while 0.0000001 (scale 7), non-positive values, parse errors and overflow
	 * give 0.
	 */
	private long enteredAmount() {
		String value = input == null ? retainedInput : input.m_94155_();
		try {
			if (inputByAmount()) return ValemAmount.parsePositive(value);
			java.math.BigDecimal decimal = new java.math.BigDecimal(value);
			if (decimal.signum() <= 0 || decimal.scale() > 6) return 0;
			return decimal.movePointRight(6).longValueExact();
		} catch (IllegalArgumentException | ArithmeticException ex) {
			return 0;
		}
	}

	/**
	 * Clears the stored text, the live box and the full-close flag.
	 */
	private void clearInput() {
		closeAll = false;
		retainedInput = "";
		if (input != null) input.m_94144_("");
	}

	private void clearChart() {
		chartBars = List.of();
		lineBars = List.of();
		tradingDays = List.of();
	}

	/**
	 * Selects a company on the market page: with order true the order tab opens and buying sets
	 * open or close, otherwise the chart tab opens. Old chart data is dropped and a snapshot for
	 * the new company requested.
	 */
	private void selectStock(int company, boolean order, boolean buying) {
		selected = company;
		clearChart();
		review = false;
		receipt = null;
		clearInput();
		if (order) opening = buying;
		ticketScroll = 0;
		compactView = order ? CompactView.ORDER : CompactView.CHART;
		page = Page.MARKET;
		refresh();
		rebuild();
	}

	private boolean inputByAmount() {
		return opening ? openByAmount : closeByAmount;
	}

	/**
	 * Opens go by amount or shares; closes are a full close when closeAll is set, else by amount
	 * or shares.
	 */
	private StockAction orderAction() {
		if (opening) return inputByAmount() ? StockAction.OPEN_POSITION : StockAction.OPEN_SHARES;
		return closeAll ? StockAction.CLOSE_ALL : inputByAmount() ? StockAction.CLOSE_POSITION : StockAction.CLOSE_SHARES;
	}

	/**
	 * Saves the unit for the current side only and clears the input, since the number's meaning
	 * changes.
	 */
	private void changeOrderUnit(boolean byAmount) {
		if (inputByAmount() == byAmount) return;
		if (opening) openByAmount = byAmount;
		else closeByAmount = byAmount;
		StockPreferences.rememberOrderUnit(opening, byAmount);
		clearInput();
		rebuild();
	}

	/**
	 * Opening by amount fills all non-negative cash, by shares the shares that cash can fund at
	 * this leverage; closing fills the current position value or all shares. closeAll is set after
	 * the text because setting the text runs the responder that clears it.
	 */
	private void fillAll() {
		try {
			long value = opening
								 ? inputByAmount()
										   ? Math.max(0, state.cash())
										   : StockPositionMath.sharesForOpeningBudget(direction, state.cash(), quote().price(), leverage)
								 : inputByAmount()
										   ? StockPositionMath.currentNotional(quote().direction(), quote().microShares(), quote().price())
										   : quote().microShares();
			input.m_94144_(inputByAmount() ? plainMoney(value) : shares(value));
			closeAll = !opening;
		} catch (IllegalArgumentException | ArithmeticException invalid) {
			clearInput();
		}
	}

	/**
	 * Null when the amount cannot be priced, which keeps review and confirm disabled.
	 */
	private StockOrderPreview orderPreview() {
		try {
			return StockOrderPreview.of(orderAction(), enteredAmount(), quote(), direction, leverage);
		} catch (IllegalArgumentException | ArithmeticException invalid) {
			return null;
		}
	}

	/**
	 * Opens must be affordable: the negated preview total is the cost, so cash 10000 and total
	 * -9500 pass, and by amount the entered sum may not exceed cash. Closes need only a preview.
	 */
	private boolean validOrderAmount() {
		if (state == null) return false;
		StockOrderPreview preview = orderPreview();
		return preview != null && (!opening || (-preview.total() <= state.cash() && (!inputByAmount() || enteredAmount() <= state.cash())));
	}

	/**
	 * Needs a derivable due time and an amount from 1 up to personal cash for deposits or broker
	 * cash for withdrawals.
	 */
	private boolean validTransfer() {
		long amount = enteredTransferAmount();
		return state != null
							 && transferDueTime(state.marketTime()) >= 0
							 && amount > 0
							 && amount <= (deposit ? state.personalCash() : state.cash());
	}

	/** Returns -1 when the next transfer time cannot be derived. */
	static long transferDueTime(long marketTime) {
		try {
			return StockClock.nextTransferTime(marketTime);
		} catch (IllegalArgumentException | ArithmeticException invalidTime) {
			return -1;
		}
	}

	/**
	 * Micro-shares as decimal text without trailing zeros: 1500000 gives 1.5 and 2000000 gives 2.
	 */
	static String shares(long micro) {
		return BigDecimal.valueOf(micro, 6).stripTrailingZeros().toPlainString();
	}

	/**
	 * Cents as plain decimal text: 12345 gives 123.45 and 1000 gives 10.
	 */
	private static String plainMoney(long cents) {
		return BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
	}

	static String date(long time, boolean clock) {
		return StockCalendar.format(time, clock);
	}

	/**
	 * Minutes of the day as two-digit hours and minutes: 545 gives 09:05.
	 */
	static String clock(long time) {
		int minutes = StockClock.minutesOfDay(time);
		return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * A successful account opening shows no message; everything else maps to its status text.
	 */
	static Component actionMessage(StockAction action, StockStatus status, int sessionOpenTick) {
		return action == StockAction.OPEN && status == StockStatus.SUCCESS ? Component.m_237119_() : statusMessage(status, sessionOpenTick);
	}

	/**
	 * Market closed carries the opening time as an argument; other statuses use their key alone.
	 */
	static Component statusMessage(StockStatus status, int sessionOpenTick) {
		return status == StockStatus.MARKET_CLOSED
				? Component.m_237110_(status.translationKey(), clock(sessionOpenTick))
				: Component.m_237115_(status.translationKey());
	}

	/**
	 * Priority: syncing without a snapshot or after 5000; unavailable unless rewound or catching
	 * up; rewound; catching up; then open or closed.
	 */
	private Component marketStatus() {
		if (state == null || Util.m_137550_() - lastReceived > 5000L)
			return tr("syncing");
		if (state.status() == StockStatus.MARKET_UNAVAILABLE && !state.rewound() && !state.catchingUp())
			return tr("unavailable");
		if (state.rewound()) return tr("rewound");
		if (state.catchingUp()) return tr("catching_up");
		return tr(state.tradingOpen() ? "open" : "closed");
	}

	/**
	 * Signed change with two decimals: 110 on a base of 100 gives +10.00%; a non-positive base
	 * gives a dash.
	 */
	private static String percent(long current, long base) {
		return base <= 0 ? "—" : String.format(Locale.ROOT, "%+.2f%%", (current / (double) base - 1) * 100);
	}

	private static String company(int id) {
		return Component.m_237115_(StockCompany.byId(id).translationKey()).getString();
	}

	/**
	 * Every key here gets the stock.ui. prefix.
	 */
	private static Component tr(String key) {
		return Component.m_237115_("stock.ui." + key);
	}

	/**
	 * The rounded theme draws a framed panel; otherwise a filled rectangle with a 1-pixel top
	 * edge.
	 */
	private void panel(GuiGraphics g, StockLayout.Rect b) {
		if (UiTheme.rounded()) {
			UiTheme.frame(g, b.x(), b.y(), b.width(), b.height(), 0xFF294450, 0xFF0A1D28, 8.0F);
		} else {
			g.m_280509_(b.x(), b.y(), b.right(), b.bottom(), UiTheme.color(0xFF0A1D28));
			g.m_280509_(b.x(), b.y(), b.right(), b.y() + 1, UiTheme.color(0xFF294450));
		}
	}

	/**
	 * Draws one line limited to width; longer text is cut with an ellipsis and the full text
	 * becomes the hover tooltip. A width of 0 or less draws nothing.
	 */
	private void text(GuiGraphics g, String full, int x, int y, int width,
			int color, int mx, int my) {
		if (width <= 0) return;
		String shown = f_96547_.m_92895_(full) <= width ? full
									  : f_96547_.m_92834_(full, Math.max(0, width - f_96547_.m_92895_("…"))) + "…";
		g.m_280588_(x, 0, x + width, f_96544_);
		g.m_280056_(f_96547_, shown, x, y, color, false);
		g.m_280618_();
		if (!shown.equals(full) && mx >= x && mx < x + width && my >= y && my < y + f_96547_.f_92710_ + 1)
			tooltip = java.util.List.of(Component.m_237113_(full));
	}

	/**
	 * Right-aligns by shifting x by the unused width; overlong text falls back to left-aligned
	 * truncation.
	 */
	private void rightText(GuiGraphics g, String value, int x, int y, int width, int color,
			int mx, int my) {
		int offset = Math.max(0, width - f_96547_.m_92895_(value));
		text(g, value, x + offset, y, width - offset, color, mx, my);
	}

	/**
	 * Centres label, 10-pixel gap and value as one group; below 640 wide only the value.
	 */
	private void renderCash(GuiGraphics g, String cash, StockLayout.Rect bounds) {
		int labelWidth = f_96543_ >= 640 ? headerText.width(f_96547_.m_92852_(tr("header_cash"))) : 0;
		int gap = labelWidth == 0 ? 0 : 10;
		int valueWidth = Math.min(bounds.width() - labelWidth - gap, balanceText.width(f_96547_.m_92895_(cash)));
		int left = bounds.x() + (bounds.width() - labelWidth - gap - valueWidth) / 2;
		if (labelWidth > 0) {
			headerText.draw(StockHeaderRaster.Slot.CASH_LABEL, g, f_96547_, tr("header_cash"), new StockLayout.Rect(left, bounds.y(), labelWidth, bounds.height()), false, UiText.secondary());
		}
		balanceText.draw(StockHeaderRaster.Slot.CASH_VALUE, g, f_96547_, Component.m_237113_(cash), new StockLayout.Rect(left + labelWidth + gap, bounds.y(), valueWidth, bounds.height()), true);
	}

	private void amount(GuiGraphics g, long amount, int x, int y, int width,
			int color, int mx, int my) {
		text(g, CurrencyFormat.compact(amount), x, y, width, color, mx, my);
		if (mx >= x && mx < x + width && my >= y && my < y + f_96547_.f_92710_ + 1)
			tooltip = java.util.List.of(Component.m_237113_(CurrencyFormat.exact(amount)));
	}

	/**
	 * Centres text after trimming it to w - 8, without ellipsis or tooltip.
	 */
	private void center(GuiGraphics g, Component c, int x, int y, int w, int color) {
		String full = c.getString();
		String shown = f_96547_.m_92834_(full, w - 8);
		g.m_280056_(f_96547_, shown, x + (w - f_96547_.m_92895_(shown)) / 2, y, color, false);
	}

	/**
	 * Draws at most lines wrapped lines and drops the rest.
	 */
	private void wrapped(GuiGraphics g, Component c, int x, int y, int w, int lines, int color) {
		List<FormattedCharSequence> split = f_96547_.m_92923_(c, w);
		for (int i = 0; i < Math.min(lines, split.size()); i++)
			g.m_280649_(f_96547_, split.get(i), x, y + i * (f_96547_.f_92710_ + 1), color, false);
	}

	private void detail(GuiGraphics g, String label, String value, StockLayout.Rect b, int y, int color, int mx, int my) {
		detail(g, label, value, b, y, UiText.secondary(), color, mx, my);
	}

	/**
	 * The label gets at most half of width - 8; the value is right-aligned in the rest after an
	 * 8-pixel gap.
	 */
	private void detail(GuiGraphics g, String label, String value, StockLayout.Rect b, int y, int labelColor, int color, int mx, int my) {
		int labelWidth = Math.min(f_96547_.m_92895_(label), (b.width() - 8) / 2);
		text(g, label, b.x(), y, labelWidth, labelColor, mx, my);
		rightText(g, value, b.x() + 8 + labelWidth, y, b.width() - labelWidth - 8, color, mx, my);
	}

	/**
	 * Ordinals place navigation segments and lowercased names are label keys.
	 */
	private enum Page {MARKET, HOLDINGS, ACTIVITY}

	/**
	 * Compact tabs; the ordinal sets the tab position.
	 */
	private enum CompactView {LIST, CHART, ORDER}

	/**
	 * List filters; lowercased names form the filter.* keys.
	 */
	private enum Filter {ALL, WATCH, HELD}

	/**
	 * Everything needed to resend one request; revision is the quote revision at send time.
	 */
	private record PendingIntent(
			StockAction action,
			int company,
			long amount,
			long revision,
			int range,
			StockDirection direction,
			int leverage
	) {
	}

	/**
	 * Company -1 with a non-null activity marks an activity row.
	 */
	private record Row(StockLayout.Rect bounds, int company, StockActivity activity) {
	}
}
