/*
 * Lists trade outcomes, each paired with an explicit integer code stored in the constant rather
 * than taken from ordinal(), so reordering the constants leaves every code unchanged.
 */
package dev.valnerio.service;

public enum TradeStatus {
    SUCCESS(0),
    INVALID_SESSION(1),
    INVALID_REQUEST(2),
    STALE_CATALOG(3),
    ITEM_NOT_TRADED(4),
    UNSUPPORTED_ITEM_STATE(5),
    EMPTY_SALE_TRAY(6),
    INSUFFICIENT_BALANCE(7),
    BALANCE_LIMIT(8),
    INVENTORY_FULL(9),
    INTERNAL_ERROR(10),
    ITEM_NOT_UNLOCKED(11),
    NO_SALE_VALUE(12),
    STALE_WALLET(13),
    DAILY_ORDER_LIMIT(14),
    DAILY_AMOUNT_LIMIT(15),
    SELLING_DISABLED(16),
    STALE_RULES(17),
    PENDING(18),
    CANCELLED(19),
    BUSY(20),
    STALE_QUOTE(21);

    private final int code;

    TradeStatus(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Linear scan over all constants; an unmatched code such as 22 or -1 throws
     * IllegalArgumentException instead of returning null.
     */
    public static TradeStatus fromCode(int code) {
        for (TradeStatus value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown trade status " + code);
    }
}
