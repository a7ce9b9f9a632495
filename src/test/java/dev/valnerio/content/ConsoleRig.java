package dev.valnerio.content;

import dev.valnerio.TestGame;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.registry.ModContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

/** A player at a console, acting as the example's lines do: place, break, use, menu clicks and buttons. */
public final class ConsoleRig {
    public final ServerPlayer player;
    public final BlockPos pos;
    /**
     * The position before the test, put back by leave().
     */
    private final Vec3 home;

    private ConsoleRig(ServerPlayer player, BlockPos pos) {
        this.player = player;
        this.pos = pos;
        this.home = player.m_20182_();
        // Emptied so that items left over from an earlier test cannot occupy the slots used here.
        player.m_150109_().m_6211_();
        // Centred on x and 2.5 blocks toward +z from the console, within reach of it.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 2.5);
    }

    /** The local client's player (the first to join the shared game) next to POS. */
    public static ConsoleRig local(BlockPos pos) {
        TestGame.server();
        ServerPlayer local = StandIn.localServerPlayer();
        // Joins a new player only when no local player exists.
        return new ConsoleRig(local != null ? local : StandIn.join("ConsoleKay"), pos);
    }

    /** A player on the server only, next to POS. */
    public static ConsoleRig remote(String name, BlockPos pos) {
        TestGame.server();
        ServerPlayer online = TestGame.server().m_6846_().m_11255_(name);
        // Reuses a player already online under that name, so repeated tests do not join
        // duplicates.
        return new ConsoleRig(online != null ? online : StandIn.join(name), pos);
    }

    /** Gives the stack into inventory slot N and selects it when it is a hotbar slot. */
    public ConsoleRig hold(int slot, ItemStack stack) {
        player.m_150109_().m_6836_(slot, stack);
        // Only slots 0 to 8 are hotbar slots that can be selected.
        if (slot < 9) select(slot);
        return this;
    }

    public void select(int slot) {
        player.m_150109_().f_35977_ = slot;
        // The local client keeps its own inventory. Both sides must agree on the selected slot or
        // the client would act with another item.
        if (isLocal()) Minecraft.m_91087_().f_91074_.m_150109_().f_35977_ = slot;
    }

    public boolean place(BlockPos at) {
        return player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)).m_19077_();
    }

    public boolean breakBlock(BlockPos at) {
        return player.f_8941_.m_9280_(at);
    }

    /** Right-clicks the console and returns the menu the player works with (the client's for the local player). */
    public TradeMenu open() {
        player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // Three ticks give the opened menu time to take effect, including on the client side.
        tick(3);
        return menu();
    }

    public TradeMenu menu() {
        // The local player works with the client's menu. A remote player has only the server's.
        AbstractContainerMenu menu = isLocal() ? Minecraft.m_91087_().f_91074_.f_36096_ : player.f_36096_;
        return (TradeMenu) menu;
    }

    public void click(int slot, ClickType type, int button) {
        if (isLocal()) {
            Minecraft mc = Minecraft.m_91087_();
            // Local clicks go through the client's game mode, so they take the path a real click
            // does.
            mc.f_91072_.m_171799_(menu().f_38840_, slot, button, type, mc.f_91074_);
        } else {
            player.f_36096_.m_150399_(slot, button, type, player);
            // Remote clicks bypass the network, so the menu's changes are broadcast by hand.
            player.f_36096_.m_38946_();
        }
    }

    public void button(int id) {
        if (isLocal()) {
            Minecraft.m_91087_().f_91072_.m_105208_(menu().f_38840_, id);
        } else if (player.f_36096_.m_6366_(player, id)) {
            player.f_36096_.m_38946_();
        }
    }

    /**
     * Picks the crafting (0) or furnace (1) tool: on the local client through the screen's tool dropdown option
     * (which remembers the choice), else with menu button 10 or 11.
     */
    public void tool(int tool) {
        if (!isLocal()) {
            // Button 10 is the crafting tool and 11 the furnace.
            button(10 + tool);
            return;
        }
        try {
            // selectTool is looked up by name on the open screen's class. If it is missing, the
            // test fails with an AssertionError.
            java.lang.reflect.Method select = Minecraft.m_91087_().f_91080_.getClass().getDeclaredMethod("selectTool", int.class);
            select.setAccessible(true);
            select.invoke(Minecraft.m_91087_().f_91080_, tool);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        tick(1);
    }

    /** Opens the plugin centre, shift-clicks the upgrades held in these inventory slots into it, and closes it. */
    public void install(int... inventorySlots) {
        button(20);
        for (int slot : inventorySlots) click(menuSlot(slot), ClickType.QUICK_MOVE, 0);
        // Button 21 closes the plugin centre again.
        button(21);
    }

    /** Picks up the stack in inventory slot FROM and puts COUNT of it, one by one, into menu slots. */
    public void spread(int from, int... menuSlots) {
        // Pick up the whole stack, right-click each target slot to leave one item there, then put
        // the rest back.
        click(menuSlot(from), ClickType.PICKUP, 0);
        for (int slot : menuSlots) click(slot, ClickType.PICKUP, 1);
        click(menuSlot(from), ClickType.PICKUP, 0);
    }

    /** The menu slot showing inventory slot N (hotbar 0-8 at 36-44, the rest at 9-35). */
    public static int menuSlot(int inventorySlot) {
        // For example, hotbar slot 1 maps to 37 and inventory slot 12 stays 12.
        return inventorySlot < 9 ? 36 + inventorySlot : inventorySlot;
    }

    public void closeMenu() {
        player.m_6915_();
        tick(2);
    }

    /** Takes away the item entities dropped around POS and returns them. */
    public List<ItemStack> pickUpDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemEntity entity : player.m_284548_().m_45976_(ItemEntity.class, new AABB(pos).m_82400_(2))) {
            drops.add(entity.m_32055_());
            entity.m_146870_();
        }
        return drops;
    }

    public static int count(List<ItemStack> stacks, net.minecraft.world.item.Item item) {
        return stacks.stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    public boolean isLocal() {
        return player == StandIn.localServerPlayer();
    }

    /** Closes any menu, removes the console, empties the inventory and puts the player back. */
    public void leave() {
        // Any menu other than the player's own inventory means one is still open.
        if (player.f_36096_ != player.f_36095_) closeMenu();
        if (player.m_284548_().m_8055_(pos).m_60713_(ModContent.TRADE_CONSOLE.get())) {
            // Breaking in creative takes the console away without its item dropping. Survival mode
            // is restored right after.
            player.f_8941_.m_143473_(net.minecraft.world.level.GameType.CREATIVE);
            breakBlock(pos);
            player.f_8941_.m_143473_(net.minecraft.world.level.GameType.SURVIVAL);
        }
        // Collects upgrades or contents dropped by the break, and anything left from the test.
        pickUpDrops();
        player.m_150109_().m_6211_();
        player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
    }

    public static void tick(int count) {
        for (int i = 0; i < count; i++) StandIn.tick();
    }
}
