/*
 * Describes the transfer overlay's fixed rectangles. An explicit canonical constructor checks that
 * the panel lies within a 520x344 canvas, that every control and suggestion row lies inside the
 * panel, and that the panel is centered, then assigns every component. create() supplies the one
 * built-in geometry, and suggestionRow computes list rows from static constants.
 */
package dev.valnerio.client.screen;

/**
 * Geometry of the compact transfer overlay.
 */
record TransferDialogLayout(
		TradeScreenLayout.Rect panel,
		TradeScreenLayout.Rect closeButton,
		TradeScreenLayout.Rect sourcePersonal,
		TradeScreenLayout.Rect sourceTeam,
		TradeScreenLayout.Rect sourcePersonalOnly,
		TradeScreenLayout.Rect internalTab,
		TradeScreenLayout.Rect playerTab,
		TradeScreenLayout.Rect playerOnlyTab,
		TradeScreenLayout.Rect targetBox,
		TradeScreenLayout.Rect amountBox,
		TradeScreenLayout.Rect allButton,
		TradeScreenLayout.Rect cancelButton,
		TradeScreenLayout.Rect confirmButton,
		int titleY,
		int dividerY,
		int messageY
) {
	/**
	 * Rows step 18 with height 17, leaving 1px gaps; rows start at 165 and 183 and the last ends
	 * at 200, above the amount box at 204.
	 */
	static final int SUGGESTION_COUNT = 2;
	private static final int SUGGESTION_Y = 165;
	private static final int SUGGESTION_HEIGHT = 17;
	private static final int SUGGESTION_STEP = 18;

	TransferDialogLayout(
			TradeScreenLayout.Rect panel,
			TradeScreenLayout.Rect closeButton,
			TradeScreenLayout.Rect sourcePersonal,
			TradeScreenLayout.Rect sourceTeam,
			TradeScreenLayout.Rect sourcePersonalOnly,
			TradeScreenLayout.Rect internalTab,
			TradeScreenLayout.Rect playerTab,
			TradeScreenLayout.Rect playerOnlyTab,
			TradeScreenLayout.Rect targetBox,
			TradeScreenLayout.Rect amountBox,
			TradeScreenLayout.Rect allButton,
			TradeScreenLayout.Rect cancelButton,
			TradeScreenLayout.Rect confirmButton,
			int titleY,
			int dividerY,
			int messageY
	) {
		// Canvas size is fixed here, independent of TradeScreenLayout's menu layout.
		TradeScreenLayout.Rect canvas = new TradeScreenLayout.Rect(0, 0, 520, 344);
		requireInside(canvas, panel, "dialog");
		requireInside(panel, closeButton, "close button");
		requireInside(panel, sourcePersonal, "personal source");
		requireInside(panel, sourceTeam, "team source");
		requireInside(panel, sourcePersonalOnly, "personal-only source");
		requireInside(panel, internalTab, "internal target tab");
		requireInside(panel, playerTab, "player tab");
		requireInside(panel, playerOnlyTab, "player-only tab");
		requireInside(panel, targetBox, "target box");
		requireInside(panel, amountBox, "amount box");
		requireInside(panel, allButton, "all button");
		requireInside(panel, cancelButton, "cancel button");
		requireInside(panel, confirmButton, "confirm button");
		// Suggestion rows come from static constants but are still checked against the panel
		// passed in.
		for (int index = 0; index < SUGGESTION_COUNT; index++) {
			requireInside(panel, suggestionRow(index), "suggestion row");
		}
		// Integer center must be the canvas midpoint (260,172). In create(): 110+300/2 = 260 and
		// 61+222/2 = 172.
		if (panel.x() + panel.width() / 2 != 260 || panel.y() + panel.height() / 2 != 172) {
			throw new IllegalArgumentException("Transfer dialog must be centered in the design grid");
		}
		// An explicit canonical constructor must assign every component itself.
		this.panel = panel;
		this.closeButton = closeButton;
		this.sourcePersonal = sourcePersonal;
		this.sourceTeam = sourceTeam;
		this.sourcePersonalOnly = sourcePersonalOnly;
		this.internalTab = internalTab;
		this.playerTab = playerTab;
		this.playerOnlyTab = playerOnlyTab;
		this.targetBox = targetBox;
		this.amountBox = amountBox;
		this.allButton = allButton;
		this.cancelButton = cancelButton;
		this.confirmButton = confirmButton;
		this.titleY = titleY;
		this.dividerY = dividerY;
		this.messageY = messageY;
	}

	static TransferDialogLayout create() {
		// The two "only" rectangles span both half-width buttons plus their 8px gap (134+8+134 =
		// 276). The all button shares the amount box's right edge at 398 and lies over it.
		return new TransferDialogLayout(
				new TradeScreenLayout.Rect(110, 61, 300, 222),
				new TradeScreenLayout.Rect(382, 69, 16, 16),
				new TradeScreenLayout.Rect(122, 92, 134, 18),
				new TradeScreenLayout.Rect(264, 92, 134, 18),
				new TradeScreenLayout.Rect(122, 92, 276, 18),
				new TradeScreenLayout.Rect(122, 117, 134, 18),
				new TradeScreenLayout.Rect(264, 117, 134, 18),
				new TradeScreenLayout.Rect(122, 117, 276, 18),
				new TradeScreenLayout.Rect(122, 142, 276, 20),
				new TradeScreenLayout.Rect(122, 204, 276, 20),
				new TradeScreenLayout.Rect(316, 204, 82, 20),
				new TradeScreenLayout.Rect(170, 254, 86, 20),
				new TradeScreenLayout.Rect(264, 254, 86, 20),
				73,
				88,
				230
		);
	}

	/**
	 * Indices outside 0 to SUGGESTION_COUNT-1 throw.
	 */
	TradeScreenLayout.Rect suggestionRow(int index) {
		if (index < 0 || index >= SUGGESTION_COUNT) {
			throw new IllegalArgumentException("Invalid transfer suggestion index " + index);
		}
		return new TradeScreenLayout.Rect(122, SUGGESTION_Y + index * SUGGESTION_STEP, 276, SUGGESTION_HEIGHT);
	}

	/**
	 * Same containment rule as TradeScreenLayout: coinciding edges pass.
	 */
	private static void requireInside(TradeScreenLayout.Rect outer, TradeScreenLayout.Rect inner, String name) {
		if (inner.x() < outer.x() || inner.y() < outer.y()
				|| inner.right() > outer.right() || inner.bottom() > outer.bottom()) {
			throw new IllegalArgumentException(name + " is outside the transfer dialog");
		}
	}
}
