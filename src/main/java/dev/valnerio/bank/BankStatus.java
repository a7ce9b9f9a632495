/*
 * Result codes carried in snapshots; NONE marks a plain poll, which is reported as
 * BANK_UNAVAILABLE when the accounts are unavailable.
 */
package dev.valnerio.bank;

public enum BankStatus {
    NONE,
    SUCCESS,
    INVALID_SESSION,
    INVALID_REQUEST,
    REPLAYED_REQUEST,
    INSUFFICIENT_BALANCE,
    BALANCE_LIMIT,
    INVENTORY_FULL,
    INSUFFICIENT_CASH,
    DEPOSIT_NOT_FOUND,
    DEPOSIT_LIMIT,
    BANK_UNAVAILABLE,
    INTERNAL_ERROR
}
