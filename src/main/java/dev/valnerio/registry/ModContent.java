/*
 * Declares the mod's blocks, items, block entity type, menu type and creative tab through five
 * deferred registers under the "valnerio" namespace. Each RegistryObject only gets its value after
 * register has attached its deferred register to the mod event bus and that registry's event has
 * fired. Before then, get() has nothing to return. Suppliers that call get() on another entry,
 * such as the console item and the block entity type, need that entry's registry to be filled
 * first. The creative tab lists the registered items plus one note per bank denomination.
 */
package dev.valnerio.registry;

import dev.valnerio.bank.BankContent;
import dev.valnerio.bank.BankDenomination;
import dev.valnerio.content.TradeConsoleBlock;
import dev.valnerio.content.TradeConsoleBlockEntity;
import dev.valnerio.content.TradeLinkItem;
import dev.valnerio.menu.TradeMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModContent {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "valnerio");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "valnerio");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "valnerio");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "valnerio");
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, "valnerio");

    /**
     * The same "trade_console" path is reused for the block, its item and its block entity type,
     * which works because each entry lives in a different registry.
     */
    public static final RegistryObject<Block> TRADE_CONSOLE = BLOCKS.register("trade_console",
            () -> new TradeConsoleBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283772_)
                    .m_60913_(42.666668f, 20.0f)
                    .m_60999_()
                    .m_60955_()
                    .m_60953_(state -> 7)
                    .m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Item> TRADE_CONSOLE_ITEM = ITEMS.register("trade_console",
            () -> new BlockItem(TRADE_CONSOLE.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<BlockEntityType<TradeConsoleBlockEntity>> TRADE_CONSOLE_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("trade_console", () -> BlockEntityType.Builder
                    .m_155273_(TradeConsoleBlockEntity::new, TRADE_CONSOLE.get())
                    .m_58966_(null));
    public static final RegistryObject<Item> TRADE_LINK = ITEMS.register("trade_link",
            () -> new TradeLinkItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * The upgrade items have no behavior of their own here; they are plain Item instances told
     * apart only by registry name and properties.
     */
    public static final RegistryObject<Item> BLANK_UPGRADE = ITEMS.register("blank_upgrade",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CRAFTING_UPGRADE = ITEMS.register("crafting_upgrade",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> FURNACE_UPGRADE = ITEMS.register("furnace_upgrade",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> PIPE_UPGRADE = ITEMS.register("pipe_upgrade",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> BATCH_SELLING_UPGRADE = ITEMS.register("batch_selling_upgrade",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<MenuType<TradeMenu>> TRADE_MENU = MENUS.register("trade",
            () -> IForgeMenuType.create(TradeMenu::fromNetwork));
    public static final RegistryObject<CreativeModeTab> VALNERIO_TAB = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.valnerio"))
                    .m_257737_(() -> new ItemStack(TRADE_LINK.get()))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(TRADE_CONSOLE_ITEM.get());
                        output.m_246326_(TRADE_LINK.get());
                        output.m_246326_(BLANK_UPGRADE.get());
                        output.m_246326_(CRAFTING_UPGRADE.get());
                        output.m_246326_(FURNACE_UPGRADE.get());
                        output.m_246326_(PIPE_UPGRADE.get());
                        output.m_246326_(BATCH_SELLING_UPGRADE.get());
                        // One note per enum value in declaration order, so a new denomination
                        // shows up in the tab without any change here.
                        for (BankDenomination denomination : BankDenomination.values()) {
                            output.m_246326_(BankContent.note(denomination));
                        }
                    })
                    .m_257652_());

    private ModContent() {
    }

    /**
     * Attaches all five registers to the bus; without this call none of the entries above are ever
     * registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        CREATIVE_TABS.register(modBus);
    }
}
