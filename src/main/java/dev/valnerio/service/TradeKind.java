/*
 * Trade direction with a fixed integer code; fromCode maps a code back and throws
 * IllegalArgumentException for any unknown code.
 */
package dev.valnerio.service;

public enum TradeKind {
    NONE(0),
    BUY(1),
    SELL(2);

    private final int code;

    TradeKind(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static TradeKind fromCode(int code) {
        for (TradeKind value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown trade kind " + code);
    }
}
