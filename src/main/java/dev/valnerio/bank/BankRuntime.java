/*
 * Advances the bank accounts to the current server time on each call, and skips the advance
 * entirely while no deposits exist.
 */
package dev.valnerio.bank;

import dev.valnerio.ledger.CreditLedger;

import net.minecraft.server.MinecraftServer;

public final class BankRuntime {
    private BankRuntime() {}

    public static void tick(MinecraftServer server) {
        var ledger = CreditLedger.get(server);
        if (ledger.bankAccounts().hasDeposits()) {
            ledger.bankAccounts().advance(ledger, server.m_129783_().m_46468_());
        }
    }
}
