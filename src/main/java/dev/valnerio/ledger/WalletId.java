/*
 * Identifies a wallet by a scope, personal or team, plus a UUID. The compact constructor rejects
 * null for either part, and each factory fixes the scope.
 */
package dev.valnerio.ledger;

import java.util.Objects;
import java.util.UUID;

public record WalletId(WalletId.Scope scope, UUID id) {
    public WalletId {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(id, "id");
    }

    public static WalletId personal(UUID playerId) {
        return new WalletId(Scope.PERSONAL, playerId);
    }

    public static WalletId team(UUID teamId) {
        return new WalletId(Scope.TEAM, teamId);
    }

    public enum Scope {
        PERSONAL,
        TEAM
    }
}
