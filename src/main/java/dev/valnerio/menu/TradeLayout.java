/*
 * Fixes the pixel positions of the trade screen: a BASE canvas with sale slot, inventory and
 * hotbar anchors, plus static formulas for plugin cards and crafting slots. The constructor checks
 * each anchored region against the canvas, so a bad constant fails when the enum loads rather than
 * at draw time. Sale slots come from the sale anchor through a 3 by 3 grid.
 */
package dev.valnerio.menu;

public enum TradeLayout {
    BASE(520, 344, 45, 88, 165, 249, 310);

    public static final int SLOT_SIZE = 16;
    public static final int GRID_SIDE = 3;
    private static final int GRID_CELLS = GRID_SIDE * GRID_SIDE;
    private static final int INVENTORY_COLUMNS = 9;
    private static final int INVENTORY_ROWS = 3;
    public static final int SLOT_STEP = 18;
    public static final int PLUGIN_COLUMNS = 4;
    public static final int PLUGIN_VISIBLE_ROWS = 2;
    public static final int PLUGIN_CARD_WIDTH = 110;
    public static final int PLUGIN_CARD_HEIGHT = 44;
    public static final int PLUGIN_ROW_STEP = 50;

    public static int pluginCardX(int pluginIndex) {
        if (pluginIndex < 0) {
            throw new IllegalArgumentException("Negative plugin index");
        }
        // Four cards per row, 118 pixels apart (110 wide plus an 8-pixel gap): index 5 gives 24 +
        // 1 * 118 = 142.
        return 24 + pluginIndex % PLUGIN_COLUMNS * 118;
    }

    public static int pluginCardY(int pluginIndex, int verticalScroll) {
        if (pluginIndex < 0 || verticalScroll < 0) {
            throw new IllegalArgumentException("Negative plugin row or index");
        }
        // Each row is 50 pixels: index 5 with scroll 0 gives 94 + 50 = 144, with scroll 1 gives
        // 94; rows scrolled above the top give values below 94.
        return 94 + (pluginIndex / PLUGIN_COLUMNS - verticalScroll) * PLUGIN_ROW_STEP;
    }

    public static int pluginSlotX(int pluginIndex) {
        return pluginCardX(pluginIndex) + 8;
    }

    public static int pluginSlotY(int pluginIndex) {
        // Always uses scroll 0, so this is the unscrolled slot position, 16 pixels below the card
        // top.
        return pluginCardY(pluginIndex, 0) + 16;
    }

    private final int width;
    private final int height;
    private final int saleSlotX;
    private final int saleSlotY;
    private final int inventoryX;
    private final int inventoryY;
    private final int hotbarY;

    TradeLayout(int width, int height, int saleSlotX, int saleSlotY, int inventoryX, int inventoryY, int hotbarY) {
        this.width = width;
        this.height = height;
        this.saleSlotX = saleSlotX;
        this.saleSlotY = saleSlotY;
        this.inventoryX = inventoryX;
        this.inventoryY = inventoryY;
        this.hotbarY = hotbarY;
        validateBounds();
    }

    private void validateBounds() {
        requireInside("sale slot", saleSlotX, saleSlotY, SLOT_SIZE, SLOT_SIZE);
        // Nine 18-pixel steps less the 2-pixel trailing gap give 160, and three rows give 52; for
        // BASE 165 + 160 = 325 fits in 520 and 249 + 52 = 301 fits in 344.
        int inventoryWidth = SLOT_STEP * INVENTORY_COLUMNS - 2;
        int inventoryHeight = SLOT_STEP * INVENTORY_ROWS - 2;
        requireInside("main inventory", inventoryX, inventoryY, inventoryWidth, inventoryHeight);
        requireInside("hotbar", inventoryX, hotbarY, inventoryWidth, SLOT_SIZE);
    }

    private void requireInside(String region, int x, int y, int regionWidth, int regionHeight) {
        if (x < 0 || y < 0 || x + regionWidth > width || y + regionHeight > height) {
            throw new IllegalArgumentException(name() + " " + region + " is outside its canvas");
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int saleSlotX() {
        return saleSlotX;
    }

    public int saleSlotY() {
        return saleSlotY;
    }

    public int saleSlotX(int index) {
        // Grid column 1 sits on the anchor, with columns 0 and 2 one step to either side: index 1
        // maps to cell 0, so x = 45 - 18 = 27 for BASE.
        return saleSlotX + (saleGridCell(index) % GRID_SIDE - 1) * SLOT_STEP;
    }

    public int saleSlotY(int index) {
        // Rows run downward from the anchor: index 4 is cell 4, row 1, so y = 88 + 18 = 106 for
        // BASE.
        return saleSlotY + (saleGridCell(index) / GRID_SIDE) * SLOT_STEP;
    }

    // Sale slots 0 and 1 swap grid cells, so slot 0 sits in the middle column of the top row.
    private static int saleGridCell(int index) {
        if (index < 0 || index >= GRID_CELLS) {
            throw new IndexOutOfBoundsException(index);
        }
        return index == 0
                ? 1
                : index == 1 ? 0 : index;
    }

    public int craftingSlotX(int index) {
        if (index < 0 || index >= GRID_CELLS) {
            throw new IndexOutOfBoundsException(index);
        }
        // Crafting positions ignore the enum fields: index 8 gives x = 27 + 2 * 18 = 63 and y =
        // 249 + 2 * 18 = 285.
        return 27 + index % GRID_SIDE * SLOT_STEP;
    }

    public int craftingSlotY(int index) {
        if (index < 0 || index >= GRID_CELLS) {
            throw new IndexOutOfBoundsException(index);
        }
        return 249 + index / GRID_SIDE * SLOT_STEP;
    }

    public int inventoryX() {
        return inventoryX;
    }

    public int inventoryY() {
        return inventoryY;
    }

    public int hotbarY() {
        return hotbarY;
    }
}
