/*
 * Outcomes of stock operations; translationKey lowercases with Locale.ROOT, so POSITION_AT_RISK
 * becomes stock.status.position_at_risk in every locale.
 */
package dev.valnerio.stock.account;

import java.util.Locale;

public enum StockStatus {
    NONE,
    SUCCESS,
    INVALID_SESSION,
    INVALID_REQUEST,
    REPLAYED_REQUEST,
    ACCOUNT_REQUIRED,
    ALREADY_OPEN,
    THRESHOLD_REQUIRED,
    INSUFFICIENT_FUNDS,
    INSUFFICIENT_SHARES,
    AMOUNT_TOO_SMALL,
    BALANCE_LIMIT,
    MARKET_CLOSED,
    MARKET_UNAVAILABLE,
    STALE_QUOTE,
    ACCOUNT_UNAVAILABLE,
    POSITION_MISMATCH,
    DEBT_RESTRICTED,
    POSITION_AT_RISK,
    TRANSFER_LIMIT;

    public String translationKey() {
        return "stock.status." + name().toLowerCase(Locale.ROOT);
    }
}
