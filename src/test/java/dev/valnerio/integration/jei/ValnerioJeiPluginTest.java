/*
 * Checks that the JEI plugin's recipe transfers fill the trade terminal's crafting grid and
 * furnace from the player's inventory, using a ConsoleRig and the live JEI runtime. The first test
 * places a console and installs the crafting and furnace upgrades. It then runs one crafting
 * transfer and two furnace transfers, smelting input then fuel, and reads the menu slots and
 * inventory counts one tick later. The second test uses a trade link item instead and checks the
 * text a transfer returns when its upgrade or its view is missing. It also checks that the link's
 * own hotbar slot is left out of the slots a transfer draws from. Each test releases its rig in a
 * finally block.
 */
package dev.valnerio.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valnerio.content.ConsoleRig;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.List;

import mezz.jei.library.JeiRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;

import org.junit.jupiter.api.Test;

/** J20: the JEI plugin's transfers move recipe ingredients into the terminal grid and furnace. */
class ValnerioJeiPluginTest {
    /**
     * The recipe ids handed to jei.transfer; COAL goes with the fuel transfer at index 2.
     */
    private static final ResourceLocation IRON_BLOCK = new ResourceLocation("minecraft", "iron_block");
    private static final ResourceLocation SMELT_RAW_IRON = new ResourceLocation("minecraft", "iron_ingot_from_smelting_raw_iron");
    private static final ResourceLocation COAL = new ResourceLocation("minecraft", "coal");

    @Test
    void transfersMoveIngredientsIntoTheGridAndTheFurnace() {
        ConsoleRig rig = ConsoleRig.local(new BlockPos(-260, 64, -200));
        try {
            JeiRuntime jei = JeiRuntime.get();
            // The indices given to transfer below follow this order: 0 crafting, 1 furnace
            // smelting, 2 fuel.
            assertEquals(List.of("minecraft:crafting", "minecraft:furnace", "minecraft:fuel"), jei.transfers().stream()
                    .map(transfer -> transfer.info().getRecipeType().getUid().toString()).toList());
            // The server's recipe manager, passed to every transfer and describe call.
            RecipeManager recipes = rig.player.f_8924_.m_129894_();
            rig.hold(0, new ItemStack(ModContent.TRADE_CONSOLE_ITEM.get()));
            rig.place(rig.pos);
            rig.hold(1, new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
            rig.hold(2, new ItemStack(ModContent.FURNACE_UPGRADE.get()));
            // Nine of f_42416_ are all used by the crafting transfer, as the zero count checked
            // afterwards shows.
            rig.hold(3, new ItemStack(Items.f_42416_, 9));
            // The furnace transfer takes one of these four and the fuel transfer one of the next
            // two, leaving the counts 3 and 1 that are asserted at the end.
            rig.hold(4, new ItemStack(Items.f_151050_, 4));
            rig.hold(5, new ItemStack(Items.f_42413_, 2));
            TradeMenu menu = rig.open();
            rig.install(1, 2);

            // The crafting transfer needs view 0; the second test shows that under view 1 it
            // returns the crafting market message instead.
            rig.tool(0);
            ConsoleRig.tick(1);
            // An empty string means the transfer applied; otherwise the string is the message it
            // shows, as the second test compares.
            assertEquals("", jei.transfer(0, IRON_BLOCK, menu, rig.player.f_36096_, recipes));
            // The result slot is read only after a further tick.
            ConsoleRig.tick(1);
            assertTrue(menu.m_38853_(TradeMenu.CRAFT_RESULT_SLOT).m_7993_().m_150930_(Items.f_41913_));
            assertEquals(0, rig.player.m_150109_().m_18947_(Items.f_42416_));

            rig.tool(1);
            ConsoleRig.tick(1);
            assertEquals("", jei.transfer(1, SMELT_RAW_IRON, menu, rig.player.f_36096_, recipes));
            assertEquals("", jei.transfer(2, COAL, menu, rig.player.f_36096_, recipes));
            ConsoleRig.tick(1);
            assertTrue(menu.m_38853_(TradeMenu.FURNACE_INPUT_SLOT).m_7993_().m_150930_(Items.f_151050_));
            assertEquals(3, rig.player.m_150109_().m_18947_(Items.f_151050_));
            assertEquals(1, rig.player.m_150109_().m_18947_(Items.f_42413_));
        } finally {
            rig.leave();
        }
    }

    @Test
    void transfersApplyOnlyWithTheirUpgradeAndViewAndNeverDrawFromTheLink() {
        ConsoleRig rig = ConsoleRig.local(new BlockPos(-270, 64, -200));
        try {
            JeiRuntime jei = JeiRuntime.get();
            RecipeManager recipes = rig.player.f_8924_.m_129894_();
            rig.hold(0, new ItemStack(ModContent.TRADE_LINK.get()));
            rig.hold(1, new ItemStack(ModContent.CRAFTING_UPGRADE.get()));
            rig.hold(2, new ItemStack(ModContent.FURNACE_UPGRADE.get()));
            rig.hold(3, new ItemStack(Items.f_42416_, 9));
            // Called with the client player's container before any console is open, so every line
            // reports that the transfer is not for the open menu.
            List<String> described = jei.describe(net.minecraft.client.Minecraft.m_91087_().f_91074_.f_36096_, recipes);
            assertFalse(described.isEmpty());
            assertTrue(described.stream().allMatch(line -> line.endsWith("not for the open menu")));

            // With the link selected, the server game mode's use call on the main-hand item opens
            // the link's menu, and three ticks pass before rig.menu() reads it.
            rig.select(0);
            rig.player.f_8941_.m_6261_(rig.player, rig.player.m_284548_(), rig.player.m_21205_(),
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            ConsoleRig.tick(3);
            TradeMenu menu = rig.menu();
            // With no upgrade installed yet, each transfer returns the install message of its own
            // kind.
            assertEquals(text("screen.valnerio.crafting.jei_install"), jei.transfer(0, IRON_BLOCK, menu, rig.player.f_36096_, recipes));
            assertEquals(text("screen.valnerio.furnace.jei_install"), jei.transfer(1, SMELT_RAW_IRON, menu, rig.player.f_36096_, recipes));
            rig.install(1, 2);
            rig.tool(1);
            ConsoleRig.tick(1);
            // Upgrades are installed but view 1 is active, so crafting returns its market message
            // and the nine items stay in the inventory.
            assertEquals(text("screen.valnerio.crafting.jei_market"), jei.transfer(0, IRON_BLOCK, menu, rig.player.f_36096_, recipes));
            assertEquals(9, rig.player.m_150109_().m_18947_(Items.f_42416_));
            assertTrue(jei.describe(menu, recipes).get(1).contains(": applies"));

            // The link's own hotbar slot is not among the slots a transfer takes from.
            List<Slot> from = jei.transfers().get(0).info() instanceof ValnerioJeiPlugin.CraftingTransferInfo crafting
                    ? crafting.getInventorySlots(menu, null) : List.of();
            // If the first transfer's info is not a CraftingTransferInfo, from is empty and this
            // size check fails.
            assertEquals(35, from.size());
            assertFalse(from.contains(menu.m_38853_(ConsoleRig.menuSlot(0))));
        } finally {
            rig.leave();
        }
    }

    /**
     * Turns a translation key into the plain string that transfer returns, through
     * Component.m_237115_ and getString.
     */
    private static String text(String key) {
        return Component.m_237115_(key).getString();
    }
}
