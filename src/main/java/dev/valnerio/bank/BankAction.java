package dev.valnerio.bank;

/**
 * What a bank request asks for; NONE is a plain snapshot poll. Sent by ordinal, so both sides
 * must share this order.
 */
public enum BankAction {
    /**
     * Append new actions at the end; inserting or reordering shifts every ordinal the other side
     * reads.
     */
    NONE,
    OPEN_DEPOSIT,
    CLAIM_DEPOSIT,
    DEPOSIT_CASH,
    WITHDRAW_CASH
}
