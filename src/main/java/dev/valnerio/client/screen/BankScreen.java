/*
 * Drives a bank terminal screen with a home page of two entry cards, a term-deposit page and a
 * cash-note page. Every state change goes through rebuild, which empties all widget and text
 * lists, refills them for the current page, tab or step, lays any modal on top and then sets which
 * action buttons are enabled through refreshActions. User actions go through submit, which claims
 * a request id in the view state and sends it with BankNetwork. Snapshots come back through the
 * installed listener into receive, which updates the result message and rebuilds while keeping the
 * focused field and its cursor. Rendering draws the cards, text lists, note icons, previews and
 * widgets from those lists, and the open and close transition wraps all of it.
 */
package dev.valnerio.client.screen;

import dev.valnerio.bank.BankAction;
import dev.valnerio.bank.BankDenomination;
import dev.valnerio.bank.BankDeposit;
import dev.valnerio.bank.BankNetwork;
import dev.valnerio.bank.BankSnapshot;
import dev.valnerio.bank.BankStatus;
import dev.valnerio.bank.BankTerm;
import dev.valnerio.bank.client.BankClientState;
import dev.valnerio.client.text.CenteredLabel;
import dev.valnerio.client.text.UiFont;
import dev.valnerio.client.text.UiText;
import dev.valnerio.client.theme.UiTheme;
import dev.valnerio.client.widget.ThemedEditBox;
import dev.valnerio.ledger.CreditLedger;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.stock.client.StockLayout;
import dev.valnerio.stock.client.StockTransition;
import dev.valnerio.value.CurrencyFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** Bank terminal screen for term deposits and cash notes. */
final class BankScreen extends Screen {
	/**
	 * Screen shown again once the close transition ends; it also supplies the transition bounds
	 * and background.
	 */
	private final TradeScreen parent;
	private final TradeMenu menu;
	/**
	 * Holds the last accepted snapshot and the in-flight request bookkeeping that ready, pending,
	 * begin and accept consult.
	 */
	private final BankViewState state;
	private enum Page { HOME, DEPOSITS, CASH }
	/**
	 * Kept in a field so the same reference is passed to both install and clear.
	 */
	private final Consumer<BankSnapshot> listener = this::receive;
	private final StockTransition transition = new StockTransition();
	private final CenteredLabel centeredTitle = new CenteredLabel();
	/**
	 * Page widgets that refreshActions and buildConfirmation switch off as a group; header buttons
	 * are not in this list, so pending requests leave them active.
	 */
	private final List<AbstractWidget> contentWidgets = new ArrayList<>();
	private final List<SettingsButton> headerWidgets = new ArrayList<>();
	/**
	 * Drawn wrapped over several lines, unlike values, which are drawn on one line and truncated
	 * with a hover tooltip.
	 */
	private final List<TextLine> text = new ArrayList<>();
	private final List<TextLine> values = new ArrayList<>();
	private final List<Card> cards = new ArrayList<>();
	private final List<NoteIcon> notes = new ArrayList<>();
	private StockLayout transitionLayout;
	private BankScreenLayout layout;
	private Page page = Page.HOME;
	private BankTerm term = BankTerm.values()[0];
	private BankDenomination denomination = BankDenomination.values()[0];
	/**
	 * The field texts live here because every rebuild creates new edit boxes, which are refilled
	 * from these strings.
	 */
	private String principal = "";
	private String count = "1";
	private EditBox principalField;
	private EditBox countField;
	private SettingsButton openDeposit;
	private SettingsButton withdrawCash;
	private SettingsButton depositCash;
	private SettingsButton confirmWithdrawal;
	private SettingsButton cancelWithdrawal;
	/**
	 * Deposit awaiting early-withdrawal confirmation; while it or information is non-null, the
	 * modal is shown and page input is blocked.
	 */
	private BankDeposit confirmation;
	private Component result = Component.m_237119_();
	private boolean error;
	/**
	 * Guards the open animation and the first snapshot request so they run on the first setup
	 * only.
	 */
	private boolean opened;
	/**
	 * Used only in the compact layout, where deposit entry and records share the space behind two
	 * tabs.
	 */
	private boolean recordsTab;
	private int depositPage;
	/**
	 * Compact deposit flow: 0 is entry, 1 is the term picker and 2 is the review.
	 */
	private int depositStep;
	/**
	 * Compact cash flow: 0 is the denomination grid and 1 is the count form.
	 */
	private int cashStep;
	private int denominationPage;
	private int ticks;
	/**
	 * Positions recorded by the page builders; a width of zero tells rendering to skip that
	 * preview or summary.
	 */
	private int previewX, previewY, previewWidth, cashSummaryX, cashSummaryY, cashSummaryWidth;
	private Component information;
	/**
	 * Reset at the start of each frame and set by nativeText when the mouse is over truncated
	 * text, then drawn as a tooltip.
	 */
	private Component hoveredDetail;

	BankScreen(TradeScreen parent, TradeMenu menu) {
		super(tr("title"));
		this.parent = parent;
		this.menu = menu;
		this.state = new BankViewState(menu.f_38840_, menu.nonce());
	}

	/**
	 * This setup can run more than once, so everything except the opened-guarded part must be safe
	 * to repeat.
	 */
	@Override protected void m_7856_() {
		f_96547_ = UiFont.of(f_96547_);
		transitionLayout = StockLayout.of(f_96543_, f_96544_, 96);
		layout = BankScreenLayout.of(f_96543_, f_96544_);
		// The listener is removed again when the screen is removed.
		BankClientState.install(listener);
		rebuild();
		if (!opened) {
			opened = true;
			transition.open(Util.m_137550_());
			BankNetwork.requestSnapshot(menu);
		}
	}

	/**
	 * Rebuilds the whole screen from the fields above, so any field change followed by rebuild is
	 * enough to update the view.
	 */
	private void rebuild() {
		// Focus is cleared first so no widget about to be discarded stays focused.
		m_7522_(null);
		m_169413_();
		contentWidgets.clear(); headerWidgets.clear(); text.clear(); values.clear(); cards.clear(); notes.clear();
		// Zeroing these widths hides the previews unless the page being built sets them again.
		previewWidth = 0; cashSummaryWidth = 0;
		// Nulling the action buttons lets refreshActions skip buttons the current page does not
		// have.
		principalField = null; countField = null; openDeposit = null; withdrawCash = null; depositCash = null;
		// The back button is sized to its label plus 24 of padding and sits 16 from the right
		// edge; a 40-wide label gives a 64-wide button at width − 80.
		int terminalWidth = f_96547_.m_92852_(tr("back")) + 24;
		headerWidgets.add(m_142416_(new SettingsButton(f_96543_ - terminalWidth - 16, 8, terminalWidth, 24, tr("back"), this::closeToTerminal)));
		if (page != Page.HOME) {
			int homeWidth = f_96547_.m_92852_(tr("home")) + 24;
			headerWidgets.add(m_142416_(new SettingsButton(16, 8, homeWidth, 24, tr("home"), () -> navigate(Page.HOME))));
		}
		if (page == Page.HOME) buildHome();
		else if (page == Page.DEPOSITS) buildDeposits();
		else buildCash();
		// Built after the page content so its disabling of contentWidgets covers every widget the
		// page just added.
		buildConfirmation();
		refreshActions();
	}

	private void navigate(Page nextPage) {
		// Changing page always drops an open confirmation or information modal.
		confirmation = null;
		information = null;
		page = nextPage;
		rebuild();
	}

	private void buildHome() {
		// Vertical space between y 80 and 16 above the construction notice; with a 400-high screen
		// and a 24-high notice, constructionY is 364 and available is 268.
		int available = constructionY() - 16 - 80;
		// The cards are capped at 220 and centred in the rest; in the example cardY becomes 80 +
		// 24 = 104, and if space is negative the offset stays at 0.
		int cardHeight = Math.min(220, available);
		int cardY = 80 + Math.max(0, (available - cardHeight) / 2);
		homeCard(layout.x(), cardY, cardHeight, "deposits", Page.DEPOSITS);
		homeCard(layout.rightX(), cardY, cardHeight, "cash", Page.CASH);
	}

	private void homeCard(int x, int y, int cardHeight, String prefix, Page destination) {
		int width = layout.columnWidth();
		cards.add(new Card(x, y, width, cardHeight));
		// The brief text starts 8 below the wrapped title, so long titles push it down instead of
		// overlapping.
		int titleHeight = wrappedHeight(tr(prefix), width - 24);
		text.add(new TextLine(tr(prefix), x + 12, y + 12, width - 24, UiText.primary()));
		text.add(new TextLine(tr(prefix + "_brief"), x + 12, y + 20 + titleHeight, width - 24, UiText.secondary()));
		// The enter button is pinned 36 above the card bottom whatever the text height.
		button(x + 12, y + cardHeight - 36, width - 24, 24, tr("enter"), () -> navigate(destination));
	}

	private void card(int x, int cardWidth) {
		cards.add(new Card(x, layout.contentY(), cardWidth, layout.contentHeight()));
	}

	private void tabs(String firstKey, String secondKey, boolean secondSelected, Runnable first, Runnable second) {
		// Each tab is at most 190 wide, or half the layout width less the 8 gap on narrow screens.
		int tabWidth = Math.min(190, (layout.width() - 8) / 2);
		headerWidgets.add(m_142416_(new SettingsButton(layout.x(), 62, tabWidth, 22, tr(firstKey), first).selected(!secondSelected)));
		headerWidgets.add(m_142416_(new SettingsButton(layout.x() + tabWidth + 8, 62, tabWidth, 22, tr(secondKey), second).selected(secondSelected)));
	}

	private void showInformation(String key) {
		information = tr(key);
		rebuild();
	}

	private Component selectedTerm() {
		// The rate comes from basis points, so a term at 250 shows its label followed by " ·
		// 2.5%".
		return termLabel(term.days()).m_6881_().m_130946_(" · " + rate(term.rateBasisPoints()) + "%");
	}

	private void buildDeposits() {
		if (!layout.expanded()) {
			tabs("open_deposit", "records_tab", recordsTab,
					() -> { recordsTab = false; depositStep = 0; rebuild(); },
					() -> { recordsTab = true; rebuild(); });
			// This local count shadows the note-count field; it is the number of deposits and 0
			// before any snapshot.
			int count = state.snapshot() == null ? 0 : state.snapshot().deposits().size();
			// Relabels the last added header button, the records tab, with the deposit count out
			// of 128.
			headerWidgets.get(headerWidgets.size() - 1).m_93666_(tr("records", count, 128));
		}
		if (layout.expanded()) {
			buildDepositForm(layout.x(), layout.columnWidth());
			buildRecords(layout.rightX(), layout.columnWidth());
			text.add(new TextLine(tr("deposit_rules"), layout.x() + 12, layout.bottom() + 16, layout.width() - 24, UiText.secondary()));
		} else if (recordsTab) {
			buildRecords(layout.x(), layout.width());
		} else {
			buildCompactDeposit();
		}
	}

	private void buildDepositForm(int x, int width) {
		card(x, width);
		int left = x + 12, cardY = layout.contentY(), inner = width - 24;
		text.add(new TextLine(tr("deposits"), left, cardY + 12, inner, UiText.primary()));
		text.add(new TextLine(tr("principal"), left, cardY + 40, inner, UiText.secondary()));
		// The change handler stores the text and refreshes button states without rebuilding, so
		// typing keeps focus.
		principalField = input(principal, left, cardY + 58, inner, 24, true, value -> { principal = value; refreshActions(); });
		text.add(new TextLine(tr("term"), left, cardY + 100, inner, UiText.secondary()));
		termButtons(left, cardY + 120, inner, false);
		// The preview sits below the term grid and is drawn each frame by renderDepositPreview.
		previewX = left; previewY = cardY + 228; previewWidth = inner;
		openDeposit = button(left, layout.bottom() - 40, inner, 28, tr("open_deposit"), this::openDeposit);
	}

	private void termButtons(int x, int y, int width, boolean returnToEntry) {
		// Four columns with a gap of 4; a width of 300 gives buttons (300 − 12) / 4 = 72 wide.
		int columns = 4, gap = 4, buttonWidth = (width - gap * (columns - 1)) / columns;
		for (int index = 0; index < BankTerm.values().length; index++) {
			BankTerm choice = BankTerm.values()[index];
			// Index 5 falls in column 1, row 1, so it lands at x + 76 and y + 48; rows are 48
			// apart to leave room for the rate text.
			int buttonX = x + (index % columns) * (buttonWidth + gap), buttonY = y + (index / columns) * 48;
			// In the compact term picker, returnToEntry sends the flow back to step 0 after a
			// choice.
			button(buttonX, buttonY, buttonWidth, 24, termLabel(choice.days()), () -> { term = choice; if (returnToEntry) depositStep = 0; rebuild(); }).selected(choice == term);
			text.add(new TextLine(Component.m_237113_(rate(choice.rateBasisPoints()) + "%"), buttonX + 8, buttonY + 32, buttonWidth - 16, UiText.secondary()));
		}
	}

	private void buildCompactDeposit() {
		card(layout.x(), layout.width());
		int x = layout.x() + 12, cardY = layout.contentY(), inner = layout.width() - 24;
		if (depositStep == 1) {
			termButtons(x, cardY + 12, inner, true);
			return;
		}
		if (depositStep == 2) {
			// The review shows the unknown currency text when the principal string does not parse.
			OptionalLong amount = BankViewState.principal(principal);
			values.add(new TextLine(tr("record_principal", amount.isPresent()
					? CurrencyFormat.exact(amount.getAsLong()) : CurrencyFormat.unknown(), termLabel(term.days())), x, cardY + 12, inner, UiText.primary()));
			values.add(new TextLine(selectedTerm(), x, cardY + 30, inner, UiText.secondary()));
			previewX = x; previewY = cardY + 48; previewWidth = inner;
			int half = (inner - 8) / 2;
			// Going back to entry keeps the typed principal because it lives in the principal
			// field.
			button(x, cardY + 88, half, 24, tr("previous"), () -> { depositStep = 0; rebuild(); });
			openDeposit = button(x + half + 8, cardY + 88, half, 24, tr("open_deposit"), this::openDeposit);
			return;
		}
		// Splits the row into two halves around a 12 gap; the term side takes the remainder so odd
		// widths still fill the row.
		int labelWidth = (inner - 12) / 2;
		text.add(new TextLine(tr("principal_short"), x, cardY + 12, labelWidth, UiText.secondary()));
		text.add(new TextLine(tr("term_short"), x + labelWidth + 12, cardY + 12, inner - labelWidth - 12, UiText.secondary()));
		principalField = input(principal, x, cardY + 32, labelWidth, 24, true, value -> { principal = value; refreshActions(); });
		button(x + labelWidth + 12, cardY + 32, inner - labelWidth - 12, 24, selectedTerm(), () -> { depositStep = 1; rebuild(); });
		button(x, cardY + 80, labelWidth, 24, tr("rules"), () -> showInformation("deposit_rules"));
		button(x + labelWidth + 12, cardY + 80, inner - labelWidth - 12, 24, tr("review"), () -> { depositStep = 2; rebuild(); });
	}

	private int depositsPerPage() { return layout.depositsPerPage(); }

	private void buildRecords(int x, int width) {
		card(x, width);
		int left = x + 12, inner = width - 24, cardY = layout.contentY();
		BankSnapshot snapshot = state.snapshot();
		List<BankDeposit> deposits = snapshot == null ? List.of() : snapshot.deposits();
		int perPage = depositsPerPage();
		// Ceiling division with at least one page: 7 deposits at 3 per page give 1 + 6 / 3 = 3,
		// and 0 deposits give 1 + (−1) / 3 = 1.
		int pages = Math.max(1, 1 + (deposits.size() - 1) / perPage);
		// Clamps the page, since claims can shrink the list below the page last viewed.
		depositPage = Math.max(0, Math.min(depositPage, pages - 1));
		if (deposits.isEmpty()) {
			text.add(new TextLine(tr("records", 0, 128), left, cardY + 12, inner, UiText.primary()));
			text.add(new TextLine(tr("no_deposits"), left, cardY + 44, inner, UiText.secondary()));
			return;
		}
		if (layout.expanded()) {
			text.add(new TextLine(tr("records", deposits.size(), 128), left, cardY + 12, inner, UiText.primary()));
		}
		int first = depositPage * perPage;
		for (int index = first; index < Math.min(deposits.size(), first + perPage); index++) {
			BankDeposit deposit = deposits.get(index);
			int localIndex = index % perPage;
			// Rows are 104 apart, with 40 more at the top in the expanded layout to leave room for
			// the heading.
			int rowY = cardY + (layout.expanded() ? 40 : 0) + localIndex * 104;
			if (layout.expanded()) cards.add(new Card(left, rowY, inner, 98));
			int rowInset = layout.expanded() ? 10 : 0;
			values.add(new TextLine(tr("record_principal", CurrencyFormat.exact(deposit.principal()),
					termLabel(deposit.termDays())), left + rowInset, rowY + 12, inner - rowInset * 2, UiText.primary()));
			// Maturity and payout are judged against the snapshot's bankTime, not a local clock.
			boolean mature = deposit.mature(snapshot.bankTime());
			values.add(new TextLine(mature
					? tr("mature_value", CurrencyFormat.exact(deposit.payout(snapshot.bankTime())))
					: tr("remaining", BankViewState.remainingDays(snapshot.bankTime(), deposit.maturesAt())), left + rowInset, rowY + 32, inner - rowInset * 2, UiText.secondary()));
			// Claims need a ready state; the label switches between claim and early withdrawal by
			// maturity.
			button(left + rowInset, rowY + 54, inner - rowInset * 2, 24, tr(mature ? "claim" : "early"), () -> claim(deposit)).f_93623_ = state.ready();
		}
		// Navigation buttons are at most 92 wide, and the page counter fills the space between
		// them.
		int navigationY = layout.bottom() - 34, navigationWidth = Math.min(92, (inner - 64) / 2);
		button(left, navigationY, navigationWidth, 24, tr("previous"), () -> { depositPage--; rebuild(); }).f_93623_ = depositPage > 0;
		button(left + inner - navigationWidth, navigationY, navigationWidth, 24, tr("next"), () -> { depositPage++; rebuild(); }).f_93623_ = depositPage + 1 < pages;
		values.add(new TextLine(Component.m_237113_((depositPage + 1) + "/" + pages), left + navigationWidth + 8, navigationY + 8, inner - navigationWidth * 2 - 16, UiText.secondary()));
	}

	private void buildCash() {
		if (!layout.expanded()) {
			tabs("denomination_tab", "cash", cashStep == 1,
					() -> { cashStep = 0; rebuild(); },
					() -> { cashStep = 1; rebuild(); });
		}
		if (layout.expanded()) {
			buildDenominations(layout.x(), layout.columnWidth());
			buildCashForm(layout.rightX(), layout.columnWidth());
			text.add(new TextLine(tr("cash_rules"), layout.x() + 12, layout.bottom() + 16, layout.width() - 24, UiText.secondary()));
		} else if (cashStep == 0) {
			buildDenominations(layout.x(), layout.width());
		} else {
			buildCashForm(layout.x(), layout.width());
		}
	}

	private void buildDenominations(int x, int width) {
		card(x, width);
		int left = x + 12, inner = width - 24, cardY = layout.contentY();
		if (layout.expanded()) text.add(new TextLine(tr("denomination"), left, cardY + 12, inner, UiText.primary()));
		// The expanded layout shows every denomination on one page; the compact one shows six, two
		// rows of three.
		int perPage = layout.expanded() ? BankDenomination.values().length : 6;
		// Ceiling division; for example 8 denominations at 6 per page make (8 + 5) / 6 = 2 pages.
		int pages = (BankDenomination.values().length + perPage - 1) / perPage;
		denominationPage = Math.min(denominationPage, pages - 1);
		int columns = 3, gap = 8, cellWidth = (inner - gap * (columns - 1)) / columns;
		for (int index = denominationPage * perPage; index < Math.min(BankDenomination.values().length, (denominationPage + 1) * perPage); index++) {
			BankDenomination choice = BankDenomination.values()[index];
			int local = index % perPage;
			int buttonX = left + (local % columns) * (cellWidth + gap);
			// Expanded cells are 64 apart to fit the icon card; compact rows are 34 apart with
			// buttons only.
			int buttonY = cardY + (layout.expanded() ? 40 + (local / columns) * 64 : 12 + (local / columns) * 34);
			if (layout.expanded()) {
				cards.add(new Card(buttonX, buttonY, cellWidth, 60));
				notes.add(new NoteIcon(choice, buttonX + (cellWidth - 16) / 2, buttonY + 6));
			}
			button(buttonX + (layout.expanded() ? 8 : 0), buttonY + (layout.expanded() ? 28 : 0),
					cellWidth - (layout.expanded() ? 16 : 0), 24, Component.m_237113_(choice.label()), () -> { denomination = choice; cashStep = 1; rebuild(); }).selected(choice == denomination);
		}
		if (!layout.expanded()) {
			int navigationWidth = 92;
			button(left, cardY + 88, navigationWidth, 24, tr("previous"), () -> { denominationPage--; rebuild(); }).f_93623_ = denominationPage > 0;
			button(left + navigationWidth + 8, cardY + 88, inner - navigationWidth * 2 - 16, 24, tr("rules"), () -> showInformation("cash_rules"));
			button(left + inner - navigationWidth, cardY + 88, navigationWidth, 24, tr("next"), () -> { denominationPage++; rebuild(); }).f_93623_ = denominationPage + 1 < pages;
		}
	}

	private void buildCashForm(int x, int width) {
		card(x, width);
		int left = x + 12, inner = width - 24, cardY = layout.contentY();
		if (layout.expanded()) {
			text.add(new TextLine(tr("cash"), left, cardY + 12, inner, UiText.primary()));
			text.add(new TextLine(tr("note_count"), left, cardY + 56, inner, UiText.secondary()));
			// The count field takes up to 10 digits, and the cash summary goes below it.
			countField = input(count, left, cardY + 76, inner, 10, false, value -> { count = value; refreshActions(); });
			cashSummaryY = cardY + 128;
		} else {
			notes.add(new NoteIcon(denomination, left, cardY + 16));
			text.add(new TextLine(Component.m_237113_(denomination.label()), left + 22, cardY + 21, 56, UiText.primary()));
			text.add(new TextLine(tr("quantity_short"), left + 82, cardY + 21, 46, UiText.secondary()));
			countField = input(count, left + 132, cardY + 12, inner - 132, 10, false, value -> { count = value; refreshActions(); });
			cashSummaryY = cardY + 50;
		}
		cashSummaryX = left; cashSummaryWidth = inner;
		// The withdraw and deposit buttons split the row in halves around an 8 gap.
		int y = layout.expanded() ? cardY + 216 : cardY + 88, half = (inner - 8) / 2;
		withdrawCash = button(left, y, half, 24, tr("withdraw_cash"), () -> cash(BankAction.WITHDRAW_CASH));
		depositCash = button(left + half + 8, y, half, 24, tr("deposit_cash"), () -> cash(BankAction.DEPOSIT_CASH));
		if (layout.expanded()) button(left, cardY + 272, inner, 24, tr("rules"), () -> showInformation("cash_rules"));
	}

	private EditBox input(String value, int x, int y, int inputWidth, int length, boolean numeric, Consumer<String> change) {
		EditBox box = new ThemedEditBox(f_96547_, x, y, inputWidth, 24, tr(numeric ? "principal" : "note_count"));
		// The length cap and the filter together limit what the box accepts.
		box.m_94199_(length);
		// The numeric filter takes digits with an optional point and at most two decimals, so
		// "12." and "12.5" pass while "12.345" is refused; the count field takes digits only.
		box.m_94153_(next -> next.matches(numeric ? "\\d*(\\.\\d{0,2})?" : "\\d*"));
		box.m_94144_(value); box.m_94151_(change);
		contentWidgets.add(m_142416_(box));
		return box;
	}

	/**
	 * Registers the button with the screen and tracks it so refreshActions and the modal can
	 * disable it.
	 */
	private SettingsButton button(int x, int y, int buttonWidth, int height, Component label, Runnable action) {
		SettingsButton button = new SettingsButton(x, y, buttonWidth, height, label, action);
		contentWidgets.add(m_142416_(button));
		return button;
	}

	private int wrappedHeight(Component value, int width) {
		// Uses the same line step, font height plus 3, as drawWrapped, with width kept at 1 or
		// more, so layout and drawing agree.
		return f_96547_.m_92923_(value, Math.max(1, width)).size() * (f_96547_.f_92710_ + 3);
	}

	/**
	 * Principal plus this term's interest, or empty when the principal does not parse or the sum
	 * would exceed CreditLedger.MAX_BALANCE.
	 */
	private OptionalLong depositTotal() {
		OptionalLong amount = BankViewState.principal(principal);
		if (amount.isEmpty()) return OptionalLong.empty();
		long interest = term.interest(amount.getAsLong());
		// Checking interest against MAX_BALANCE minus principal avoids forming a sum that could
		// overflow a long.
		return interest <= CreditLedger.MAX_BALANCE - amount.getAsLong()
				? OptionalLong.of(amount.getAsLong() + interest) : OptionalLong.empty();
	}

	private void refreshActions() {
		// An open modal counts as not ready, so no action button is enabled behind it.
		boolean ready = state.ready() && !modalOpen();
		OptionalLong principalAmount = BankViewState.principal(principal);
		OptionalLong depositTotal = depositTotal();
		// Ready comes first in each chain, so snapshot fields are read only after it passes;
		// deposits are capped at 128.
		if (openDeposit != null) openDeposit.f_93623_ = ready && principalAmount.isPresent()
				&& depositTotal.isPresent()
				&& principalAmount.getAsLong() <= state.snapshot().personalBalance()
				&& state.snapshot().deposits().size() < 128;
		OptionalLong cash = BankViewState.cashTotal(denomination.cents(), count);
		if (withdrawCash != null) withdrawCash.f_93623_ = ready && cash.isPresent()
				&& cash.getAsLong() <= state.snapshot().personalBalance();
		// Depositing notes needs enough notes of the chosen denomination and enough headroom under
		// MAX_BALANCE, again checked by subtraction.
		if (depositCash != null) depositCash.f_93623_ = ready && cash.isPresent()
				&& BankViewState.count(count).orElse(0L) <= availableNotes()
				&& cash.getAsLong() <= CreditLedger.MAX_BALANCE - state.snapshot().personalBalance();
		if (principalField != null) principalField.m_94186_(!state.pending());
		if (countField != null) countField.m_94186_(!state.pending());
		// While a request is pending every page widget is disabled, overriding the enables set
		// just above.
		if (state.pending()) contentWidgets.forEach(widget -> widget.f_93623_ = false);
	}

	private int availableNotes() {
		BankSnapshot snapshot = state.snapshot();
		// Note counts are indexed by denomination ordinal; a missing snapshot or short list counts
		// as 0 notes.
		return snapshot == null || snapshot.noteCounts().size() <= denomination.ordinal()
				? 0 : snapshot.noteCounts().get(denomination.ordinal());
	}

	private void openDeposit() {
		OptionalLong amount = BankViewState.principal(principal);
		// Parses again at click time, sending the principal as the amount and the term days as the
		// option.
		if (amount.isPresent() && depositTotal().isPresent()) submit(BankAction.OPEN_DEPOSIT, amount.getAsLong(), term.days(), 0L);
	}

	private void cash(BankAction action) {
		OptionalLong quantity = BankViewState.count(count);
		// The note count goes as the amount and the denomination ordinal as the option.
		if (quantity.isPresent()) submit(action, quantity.getAsLong(), denomination.ordinal(), 0L);
	}

	private void claim(BankDeposit deposit) {
		if (!state.ready()) return;
		// A mature deposit is claimed at once; an immature one first opens the early-withdrawal
		// confirmation.
		if (deposit.mature(state.snapshot().bankTime())) submit(BankAction.CLAIM_DEPOSIT, 0L, 0, deposit.id());
		else {
			confirmation = deposit; m_7522_(null); rebuild();
		}
	}

	private void submit(BankAction action, long amount, int option, long target) {
		long requestId = BankNetwork.nextRequestId();
		// When begin refuses the new id, nothing is sent and the screen is left as it is.
		if (!state.begin(requestId)) return;
		confirmation = null; m_7522_(null); result = tr("processing"); error = false;
		// Rebuilds before sending so the widgets are already disabled by the pending state when
		// the request goes out.
		rebuild(); BankNetwork.requestAction(menu, requestId, action, amount, option, target);
	}

	private void receive(BankSnapshot snapshot) {
		// Focus and cursor are captured before rebuild replaces the edit boxes.
		boolean editingPrincipal = principalField != null && principalField.m_93696_();
		boolean editingCount = countField != null && countField.m_93696_();
		int cursor = editingPrincipal ? principalField.m_94207_() : editingCount ? countField.m_94207_() : 0;
		// A snapshot the view state rejects changes nothing on screen.
		if (!state.accept(snapshot)) return;
		// A non-zero request id marks a reply to an action; the status enum name in lower case
		// picks the message, so SUCCESS reads "status.success".
		if (snapshot.requestId() != 0L) {
			error = snapshot.status() != BankStatus.SUCCESS;
			result = tr("status." + snapshot.status().name().toLowerCase(Locale.ROOT));
			// Clears the principal only after a deposit opens successfully, so failed attempts
			// keep the input.
			if (!error && snapshot.action() == BankAction.OPEN_DEPOSIT) principal = "";
		}
		if (confirmation != null) {
			// Refreshes the pending confirmation from the new list; a deposit no longer listed
			// yields null and closes the modal.
			BankDeposit current = snapshot.deposits().stream().filter(deposit -> deposit.id() == confirmation.id()).findFirst().orElse(null);
			confirmation = current;
			// A deposit that matured while the warning was open needs no confirmation, so the
			// modal closes and shows its mature value.
			if (current != null && current.mature(snapshot.bankTime())) {
				confirmation = null;
				result = tr("mature_value", CurrencyFormat.exact(current.payout(snapshot.bankTime())));
			}
		}
		rebuild();
		EditBox target = editingPrincipal ? principalField : editingCount ? countField : null;
		// Focus is given back only on plain refreshes with no request id, with no request pending,
		// and only to a box flagged visible, with the cursor clamped to the new text length.
		if (snapshot.requestId() == 0L && target != null && target.f_93624_ && !state.pending()) {
			target.m_94196_(Math.min(cursor, target.m_94155_().length()));
			m_7522_(target);
		}
	}

	private boolean modalOpen() {
		return confirmation != null || information != null;
	}

	private void closeModal() {
		confirmation = null;
		information = null;
		rebuild();
	}

	/**
	 * The modal buttons are not registered with the screen, so only the mouse and key overrides
	 * below reach them.
	 */
	private void buildConfirmation() {
		confirmWithdrawal = null; cancelWithdrawal = null;
		if (!modalOpen()) return;
		// The modal is at most 420 wide, with 16 of margin on each side for smaller screens; a
		// 300-wide screen gives 268.
		int modalWidth = Math.min(420, f_96543_ - 32);
		int modalHeight = 78 + wrappedHeight(confirmationMessage(), modalWidth - 32);
		int modalX = (f_96543_ - modalWidth) / 2, modalY = (f_96544_ - modalHeight) / 2;
		// The information modal has one full-width cancel button; the confirmation splits the row,
		// (268 − 40) / 2 = 114 each in that example.
		int buttonWidth = (confirmation == null) ? modalWidth - 32 : (modalWidth - 40) / 2;
		cancelWithdrawal = new SettingsButton(modalX + 16, modalY + modalHeight - 40, buttonWidth, 26, tr("cancel"), this::closeModal);
		// The confirm button reads confirmation when clicked, so it acts on the deposit refreshed
		// by receive.
		if (confirmation != null) confirmWithdrawal = new SettingsButton(modalX + modalWidth - buttonWidth - 16, modalY + modalHeight - 40, buttonWidth, 26, tr("confirm_early"), () -> submit(BankAction.CLAIM_DEPOSIT, 0L, 0, confirmation.id()));
		contentWidgets.forEach(widget -> { widget.f_93623_ = false; widget.m_93692_(false); });
		m_7522_(cancelWithdrawal);
	}

	private Component confirmationMessage() {
		// Information text takes priority; otherwise the early-withdrawal warning shows principal
		// and interest.
		return information != null ? information : tr("early_warning",
				CurrencyFormat.exact(confirmation.principal()), CurrencyFormat.exact(confirmation.interest()));
	}

	@Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// While the transition plays it draws the content itself with the mouse far off-screen, so
		// nothing shows hover, and the normal pass is skipped.
		if (transition.render(graphics, parent.stockTransitionBounds(f_96543_, f_96544_), f_96543_, f_96544_,
				transitionLayout, Util.m_137550_(), () -> parent.renderStockTransitionBackground(
						graphics, partialTick, f_96543_, f_96544_), () -> renderContent(graphics, -1000000, -1000000, partialTick))) return;
		renderContent(graphics, mouseX, mouseY, partialTick);
	}

	private void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		UiTheme.background(graphics, 0, 0, f_96543_, f_96544_);
		hoveredDetail = null;
		String title = tr("title").getString();
		// The title is scaled by 1.25 about the top centre, then shifted left by half its unscaled
		// width to centre it.
		graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(f_96543_ / 2F, 8F, 0F); graphics.m_280168_().m_85841_(1.25F, 1.25F, 1F);
		graphics.m_280168_().m_252880_(-f_96547_.m_92895_(title) / 2F, centeredTitle.y(f_96547_, title, 19.2F), 0F);
		graphics.m_280056_(f_96547_, title, 0, 0, UiText.primary(), false); graphics.m_280168_().m_85849_();
		// The balance shows as unknown until a snapshot marked available arrives.
		Component balance = Component.m_237113_(state.snapshot() == null || !state.snapshot().available() ? CurrencyFormat.unknown() : CurrencyFormat.exact(state.snapshot().personalBalance()));
		// The label gets at most half the width; the value gets the rest less 16 and is
		// right-aligned.
		int labelWidth = Math.min(f_96547_.m_92852_(tr("wallet_balance")), layout.width() / 2);
		int valueWidth = Math.min(f_96547_.m_92852_(balance), layout.width() - labelWidth - 16);
		nativeText(graphics, tr("wallet_balance"), layout.x(), 45, labelWidth, UiText.secondary(), mouseX, mouseY);
		nativeText(graphics, balance, layout.x() + layout.width() - valueWidth, 45, valueWidth, UiText.primary(), mouseX, mouseY);
		for (Card card : cards) {
			UiTheme.frame(graphics, card.x(), card.y(), card.width(), card.height(),
					0xFF344D5A, 0x90121D27, 8.0F);
		}
		for (TextLine line : text) {
			drawWrapped(graphics, line.message(), line.x(), line.y(), line.width(), line.color());
		}
		for (TextLine line : values) nativeText(graphics, line.message(), line.x(), line.y(), line.width(), line.color(), mouseX, mouseY);
		for (NoteIcon note : notes) {
			// Each note icon is looked up as the item "valnerio:banknote_" plus the denomination
			// token.
			Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("valnerio", "banknote_" + note.denomination().token()));
			graphics.m_280480_(new ItemStack(item), note.x(), note.y());
		}
		if (previewWidth > 0) renderDepositPreview(graphics, mouseX, mouseY);
		if (cashSummaryWidth > 0) renderCashSummary(graphics, mouseX, mouseY);
		// With a modal open the page widgets get a far-off mouse position so they show no hover
		// under the overlay.
		for (AbstractWidget widget : contentWidgets) widget.m_88315_(graphics, modalOpen() ? -10_000 : mouseX, modalOpen() ? -10_000 : mouseY, partialTick);
		for (SettingsButton widget : headerWidgets) widget.m_88315_(graphics, modalOpen() ? -10_000 : mouseX, modalOpen() ? -10_000 : mouseY, partialTick);
		if (page == Page.HOME) renderConstruction(graphics);
		else {
			// Footer priority: processing, then loading before any snapshot, then bank
			// unavailable, then the last result.
			Component status = state.pending() ? tr("processing") : state.snapshot() == null ? tr("loading")
					: !state.snapshot().available() ? tr("status.bank_unavailable") : result;
			nativeText(graphics, status, layout.x(), layout.footerY(), layout.width(), error ? 0xFFFF8989 : UiText.secondary(), mouseX, mouseY);
		}
		// The modal draws last; the overflow tooltip is shown only when no modal is open.
		if (modalOpen()) renderConfirmation(graphics, mouseX, mouseY, partialTick);
		else if (hoveredDetail != null) {
			graphics.m_280245_(f_96547_, f_96547_.m_92923_(hoveredDetail, Math.min(360, f_96543_ - 32)), mouseX, mouseY);
		}
	}

	private int constructionY() {
		// Places the construction notice so its last wrapped line ends 12 above the screen bottom.
		return f_96544_ - 12 - wrappedHeight(tr("construction"), layout.width() - 24);
	}

	private void renderConstruction(GuiGraphics graphics) {
		int textY = constructionY();
		for (FormattedCharSequence line : f_96547_.m_92923_(tr("construction"), layout.width() - 24)) {
			graphics.m_280168_().m_85836_();
			// Each wrapped line is centred on its own width rather than on the block's width.
			graphics.m_280168_().m_252880_((f_96543_ - f_96547_.m_92724_(line)) / 2F, textY, 0F);
			graphics.m_280649_(f_96547_, line, 0, 0, UiText.secondary(), false);
			graphics.m_280168_().m_85849_();
			textY += f_96547_.f_92710_ + 3;
		}
	}

	private void renderDepositPreview(GuiGraphics graphics, int mouseX, int mouseY) {
		// Recomputed each frame from the principal string, so the preview follows typing without a
		// rebuild.
		OptionalLong amount = BankViewState.principal(principal);
		OptionalLong total = depositTotal();
		String interest = amount.isPresent() ? CurrencyFormat.exact(term.interest(amount.getAsLong())) : CurrencyFormat.unknown();
		nativeText(graphics, tr("interest", interest), previewX, previewY, previewWidth, UiText.secondary(), mouseX, mouseY);
		nativeText(graphics, tr("maturity_total", total.isPresent() ? CurrencyFormat.exact(total.getAsLong()) : CurrencyFormat.unknown()), previewX, previewY + 18, previewWidth, UiText.primary(), mouseX, mouseY);
	}

	private void renderCashSummary(GuiGraphics graphics, int mouseX, int mouseY) {
		nativeText(graphics, tr("inventory_count", denomination.label(), availableNotes()), cashSummaryX, cashSummaryY, cashSummaryWidth, UiText.secondary(), mouseX, mouseY);
		OptionalLong total = BankViewState.cashTotal(denomination.cents(), count);
		nativeText(graphics, tr("cash_total", total.isPresent() ? CurrencyFormat.exact(total.getAsLong()) : CurrencyFormat.unknown()), cashSummaryX, cashSummaryY + 18, cashSummaryWidth, UiText.primary(), mouseX, mouseY);
	}

	private void renderConfirmation(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.m_280262_();
		// The z offset of 300 lifts the overlay and modal above everything drawn before it.
		graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(0F, 0F, 300F);
		try {
			graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0000000);
			int modalWidth = Math.min(420, f_96543_ - 32);
			int modalHeight = 78 + wrappedHeight(confirmationMessage(), modalWidth - 32);
			int modalX = (f_96543_ - modalWidth) / 2, modalY = (f_96544_ - modalHeight) / 2;
			// The same modal geometry as buildConfirmation, so the drawn frame lines up with the
			// buttons placed there.
			UiTheme.frame(graphics, modalX, modalY, modalWidth, modalHeight,
					0xFFE5A12A, 0xFF111D27, 8.0F);
			drawWrapped(graphics, confirmationMessage(), modalX + 16, modalY + 18, modalWidth - 32, UiText.primary());
			cancelWithdrawal.m_88315_(graphics, mouseX, mouseY, partialTick);
			if (confirmWithdrawal != null) confirmWithdrawal.m_88315_(graphics, mouseX, mouseY, partialTick);
			graphics.m_280262_();
		} finally { graphics.m_280168_().m_85849_(); }
	}

	private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int textWidth, int color) {
		for (FormattedCharSequence line : f_96547_.m_92923_(text, Math.max(1, textWidth))) {
			graphics.m_280649_(f_96547_, line, x, y, color, false);
			y += f_96547_.f_92710_ + 3;
		}
	}

	private void nativeText(GuiGraphics graphics, Component text, int x, int y, int textWidth, int color, int mouseX, int mouseY) {
		// Text wider than its slot is cut to the slot width less the ellipsis width and ends with
		// "…".
		boolean overflow = f_96547_.m_92852_(text) > textWidth;
		String value = overflow ? f_96547_.m_92834_(text.getString(), Math.max(0, textWidth - f_96547_.m_92895_("…"))) + "…" : text.getString();
		graphics.m_280056_(f_96547_, value, x, y, color, false);
		// Hovering the truncated text, with 4 of slack above and below, sets the full text as the
		// tooltip.
		if (overflow && mouseX >= x && mouseX < x + textWidth && mouseY >= y - 4
				&& mouseY < y + f_96547_.f_92710_ + 4) hoveredDetail = text;
	}

	@Override public void m_86600_() {
		// Closes outright when the player no longer has this menu open.
		if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != menu) { f_96541_.m_91152_(null); return; }
		// The close transition only starts here; the handover to the parent happens once it
		// finishes.
		if (transition.finishedClosing(Util.m_137550_())) { returnToParent(); return; }
		if (principalField != null) principalField.m_94120_();
		if (countField != null) countField.m_94120_();
		// Asks for a fresh snapshot every 100 ticks, but not while an action is still pending.
		if (++ticks % 100 == 0 && !state.pending()) BankNetwork.requestSnapshot(menu);
	}

	@Override public void m_7861_() { BankClientState.clear(listener); m_7522_(null); }

	@Override
	public void m_6574_(Minecraft client, int width, int height) {
		// Read before finish, which ends the animation either way; a close in progress goes
		// straight to the parent instead of laying out again.
		boolean closing = transition.closing();
		transition.finish();
		if (closing) { returnToParent(); return; }
		super.m_6574_(client, width, height);
	}

	private boolean transitioning() { return transition.closing() || transition.active(Util.m_137550_()); }

	private void closeToTerminal() {
		// Drops any modal and focus first so the close animation shows the plain page.
		confirmation = null; information = null; m_7522_(null); transition.close(Util.m_137550_());
	}

	private void returnToParent() {
		if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != menu) { f_96541_.m_91152_(null); return; }
		f_96541_.m_91152_(parent);
		// Returning also asks for a fresh trade catalog for the parent.
		TradeNetwork.requestCatalog(menu);
	}

	@Override public void m_7379_() {
		// Escape steps back one level: close the modal, then leave the compact deposit step, then
		// go home, and only from home close the screen.
		if (modalOpen()) closeModal();
		else if (page == Page.DEPOSITS && depositStep != 0 && !recordsTab && !layout.expanded()) { depositStep = 0; rebuild(); }
		else if (page != Page.HOME) navigate(Page.HOME);
		else closeToTerminal();
	}
	@Override public boolean m_7043_() { return false; }

	@Override public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Clicks are swallowed during transitions, and with a modal open only the modal buttons
		// can take them.
		if (transitioning()) return true;
		if (modalOpen()) return cancelWithdrawal.m_6375_(mouseX, mouseY, button)
				|| (confirmWithdrawal != null && confirmWithdrawal.m_6375_(mouseX, mouseY, button));
		boolean clicked = super.m_6375_(mouseX, mouseY, button);
		// Focus is cleared when the click hit nothing or the focused widget is no longer a child,
		// as with modal buttons.
		if (!clicked || (m_7222_() != null && !m_6702_().contains(m_7222_()))) m_7522_(null);
		return clicked;
	}

	@Override public boolean m_6348_(double mouseX, double mouseY, int button) {
		return transitioning() || modalOpen() || super.m_6348_(mouseX, mouseY, button);
	}

	@Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return transitioning() || modalOpen() || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
	}

	@Override public boolean m_7933_(int key, int scanCode, int modifiers) {
		// Escape is handled before the transition check so it always works, even mid-animation.
		if (key == GLFW.GLFW_KEY_ESCAPE) { m_7379_(); return true; }
		if (transitioning()) return true;
		if (modalOpen()) {
			// Tab flips focus between cancel and confirm; the information modal has only cancel.
			if (key == GLFW.GLFW_KEY_TAB) m_7522_(confirmWithdrawal != null && m_7222_() == cancelWithdrawal ? confirmWithdrawal : cancelWithdrawal);
			else if (m_7222_() != null) m_7222_().m_7933_(key, scanCode, modifiers);
			return true;
		}
		return super.m_7933_(key, scanCode, modifiers);
	}

	@Override public boolean m_5534_(char character, int modifiers) {
		return transitioning() || modalOpen() || super.m_5534_(character, modifiers);
	}

	private static Component tr(String key, Object... arguments) { return Component.m_237110_("screen.valnerio.bank." + key, arguments); }
	/**
	 * Whole years from 365 days up, else days: 730 shows 2 years, 400 shows 1 year and 90 shows 90
	 * days.
	 */
	private static Component termLabel(int days) { return tr(days >= 365 ? "years" : "days", days >= 365 ? days / 365 : days); }
	/**
	 * Basis points to a percent text: 125 gives "1.25", 200 gives "2" and 50 gives "0.5".
	 */
	private static String rate(int basisPoints) { return BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros().toPlainString(); }
	private record TextLine(Component message, int x, int y, int width, int color) { }
	private record Card(int x, int y, int width, int height) { }
	private record NoteIcon(BankDenomination denomination, int x, int y) { }
}
