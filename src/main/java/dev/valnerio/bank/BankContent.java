package dev.valnerio.bank;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers one banknote item per denomination as valnerio:banknote_<token>. Kept in the bank
 * package because the note item's constructor is package-private.
 */
public final class BankContent {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "valnerio");
    private static final Map<BankDenomination, RegistryObject<Item>> NOTES =
            new EnumMap<>(BankDenomination.class);

    static {
        // The entries are queued when the class loads, so they exist before register() hands the
        // register to the bus.
        for (BankDenomination denomination : BankDenomination.values()) {
            NOTES.put(denomination, ITEMS.register("banknote_" + denomination.token(),
                    () -> new BanknoteItem(denomination)));
        }
    }

    private BankContent() {
    }

    /**
     * Must be called during mod construction, before the bus fires registry events.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /** The registered note item; resolves only after the item registry event. */
    public static Item note(BankDenomination denomination) {
        // Every denomination was put into NOTES in the static block, so this lookup never returns
        // null. Only the RegistryObject's get() depends on the registry event.
        return NOTES.get(denomination).get();
    }
}
