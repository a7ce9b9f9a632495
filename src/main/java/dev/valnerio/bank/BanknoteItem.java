/*
 * Item bound to one banknote denomination, fixed at construction; the constructor is
 * package-private, so only code in this package creates these items.
 */
package dev.valnerio.bank;

import net.minecraft.world.item.Item;

public final class BanknoteItem extends Item {
    private final BankDenomination denomination;

    BanknoteItem(BankDenomination denomination) {
        super(new Item.Properties().m_41487_(64));
        this.denomination = denomination;
    }

    public BankDenomination denomination() {
        return denomination;
    }
}
