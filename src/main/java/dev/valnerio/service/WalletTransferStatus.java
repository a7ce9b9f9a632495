/*
 * Lists wallet transfer outcomes with fixed integer codes 0 to 10; fromCode scans the constants
 * and throws IllegalArgumentException for any other code, so callers converting a code must handle
 * that exception.
 */
package dev.valnerio.service;

public enum WalletTransferStatus {
    SUCCESS(0),
    INVALID_AMOUNT(1),
    STALE_SOURCE_WALLET(2),
    SAME_ACCOUNT(3),
    TARGET_OFFLINE(4),
    TEAM_CHANGED(5),
    INSUFFICIENT_FUNDS(6),
    BALANCE_LIMIT(7),
    REQUEST_CONFLICT(8),
    INVALID_SESSION(9),
    INVALID_ROUTE(10);

    private final int code;

    WalletTransferStatus(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static WalletTransferStatus fromCode(int code) {
        for (WalletTransferStatus value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown wallet transfer status " + code);
    }
}
