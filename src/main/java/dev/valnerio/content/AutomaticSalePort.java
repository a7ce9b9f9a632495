/*
 * Exposes a trade console as a one-slot item input that sells whatever is inserted on behalf of a
 * bound player, into either that player's personal wallet or their team's wallet. A player binds
 * it through configure while the console has its pipe upgrade, and removing the upgrade clears the
 * binding. Each real sale stamps the game time, which rate-limits later sales by the market rules'
 * duration. Each real sale also marks a wallet sync, which tick sends on every tenth game tick, or
 * which a rebind or upgrade removal sends first. The binding and the last sale time persist
 * through save and load.
 */
package dev.valnerio.content;

import dev.valnerio.ledger.MarketRulesData;
import dev.valnerio.ledger.WalletId;
import dev.valnerio.menu.TradeMenu;
import dev.valnerio.network.TradeNetwork;
import dev.valnerio.service.AutomaticSaleService;
import dev.valnerio.team.TeamRegistry;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;

public final class AutomaticSalePort implements IItemHandler {
    private final TradeConsoleBlockEntity owner;
    private UUID actor;
    private WalletId wallet;
    /**
     * Game time of the last real sale, or -1 when none has happened, which lets the next sale
     * through at once.
     */
    private long lastSale = -1;
    private boolean syncPending;
    /**
     * Item ids sold since the last sync; flushSync sends a catalog entry for each to the bound
     * player's open trade menu, then empties the set.
     */
    private final Set<ResourceLocation> changedItems = new HashSet<>();

    public AutomaticSalePort(TradeConsoleBlockEntity owner) { this.owner = owner; }

    public boolean configure(ServerPlayer player, boolean team) {
        // Only the player who bound the port may rebind it; while it is unbound, anyone may bind it.
        // That player must also be in the console's level.
        if (!owner.hasPipeUpgrade() || owner.m_58904_() != player.m_9236_() || !canConfigure(player.m_20148_()))
            return false;
        // Team binding resolves the player's current team; a player with no team gets null and
        // configure fails without changing the binding.
        WalletId target = team
                ? TeamRegistry.get(player.f_8924_).teamForPlayer(player.m_20148_())
                .map(playerTeam -> WalletId.team(playerTeam.id())).orElse(null)
                : WalletId.personal(player.m_20148_());
        if (target == null) return false;
        // Pending updates go out before the binding changes, so they reach the old actor and team
        // members rather than the new ones.
        flushSync();
        actor = player.m_20148_();
        wallet = target;
        owner.m_6596_();
        return true;
    }

    /**
     * 0 when unbound, 1 for a personal wallet, 2 for a team wallet.
     */
    public int bindingKind() { return wallet == null ? 0 : wallet.scope() == WalletId.Scope.PERSONAL ? 1 : 2; }
    public boolean canConfigure(UUID player) { return actor == null || actor.equals(player); }
    public UUID boundActor() { return actor; }

    public void onUpgradeChanged() {
        // Flushing must come before clearing, because flushSync does nothing once actor or wallet
        // is null.
        if (!owner.hasPipeUpgrade()) { flushSync(); actor = null; wallet = null; }
    }

    private boolean available() {
        // Sales need a server level, a live console with the pipe upgrade, a full binding, and a
        // structure that isCompleteStructure accepts at the console's position.
        if (!(owner.m_58904_() instanceof ServerLevel level) || owner.m_58901_()
                || !owner.hasPipeUpgrade() || actor == null || wallet == null
                || !TradeConsoleBlock.isCompleteStructure(level, owner.m_58899_())) return false;
        // Time is read from the server's overworld so it matches the lastSale stamp written by
        // insertItem.
        long now = level.m_7654_().m_129783_().m_46467_();
        int interval = MarketRulesData.get(level.m_7654_()).rules().durationTicks();
        // Example with an interval of 100: lastSale 1000 refuses at now 1050 and accepts from
        // 1100; a now before lastSale, as after the clock is set back, refuses until time passes
        // the stamp again.
        return lastSale < 0 || (now >= lastSale && now - lastSale >= interval);
    }

    @Override public int getSlots() { return 1; }
    /**
     * The port never holds items: it always reports an empty slot, and extraction always yields
     * nothing.
     */
    @Override public @NotNull ItemStack getStackInSlot(int slot) { checkSlot(slot); return ItemStack.f_41583_; }
    @Override public int getSlotLimit(int slot) { checkSlot(slot); return 64; }
    @Override public boolean isItemValid(int slot, @NotNull ItemStack stack) { checkSlot(slot); return !stack.m_41619_(); }

    @Override
    public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        checkSlot(slot);
        // Empty stacks and an unavailable port hand the whole stack back, which tells the caller
        // nothing was taken.
        if (stack.m_41619_() || !available()) return stack;
        ServerLevel level = (ServerLevel) owner.m_58904_();
        AutomaticSaleService.Result result = AutomaticSaleService.offer(level.m_7654_(), actor, wallet, stack, simulate);
        if (result.accepted() == 0) return stack;
        // Simulated offers leave the sale time and sync state untouched, so a caller probing with
        // simulate does not start the cooldown.
        if (!simulate) {
            lastSale = level.m_7654_().m_129783_().m_46467_();
            owner.m_6596_();
            syncPending = true;
            changedItems.add(result.itemId());
        }
        // Returns what was not sold: offering 64 with 40 accepted gives back a copy of 24, and a
        // full acceptance gives the empty stack.
        return result.accepted() == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - result.accepted());
    }

    @Override public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) { checkSlot(slot); return ItemStack.f_41583_; }

    public void tick() {
        // Syncs are batched: only every tenth game tick of the console's level flushes.
        if (!(owner.m_58904_() instanceof ServerLevel level) || level.m_46467_() % 10 != 0) return;
        flushSync();
    }

    private void flushSync() {
        if (!syncPending || !(owner.m_58904_() instanceof ServerLevel level) || actor == null || wallet == null)
            return;

        // The flag is cleared up front. The recipients are the actor plus, for a team wallet,
        // every current member of that team, and the set collapses duplicates.
        syncPending = false;
        MinecraftServer server = level.m_7654_();
        Set<UUID> recipients = new HashSet<>();
        recipients.add(actor);

        if (wallet.scope() == WalletId.Scope.TEAM) {
            TeamRegistry.get(server).find(wallet.id()).ifPresent(team ->
                    team.members().forEach(member -> recipients.add(member.playerId())));
        }

        TradeNetwork.syncWalletStates(server, recipients);

        // Catalog and market updates go only to the actor, and only when they are online with a
        // trade menu open; changedItems is emptied either way.
        ServerPlayer openPlayer = server.m_6846_().m_11259_(actor);
        if (openPlayer != null && openPlayer.f_36096_ instanceof TradeMenu menu) {
            for (ResourceLocation itemId : changedItems)
                TradeNetwork.sendCatalogEntry(openPlayer, menu, itemId);

            TradeNetwork.sendMarketState(openPlayer, menu);
        }
        changedItems.clear();
    }

    public void load(CompoundTag root) {
        CompoundTag tag = root.m_128469_("valnerio_automation");
        // A missing section reads as an empty tag, leaving the port unbound. The wallet is a team
        // wallet when a team id was stored, otherwise the actor's personal wallet.
        actor = tag.m_128403_("actor") ? tag.m_128342_("actor") : null;
        wallet = actor == null ? null
                : tag.m_128403_("team") ? WalletId.team(tag.m_128342_("team")) : WalletId.personal(actor);
        // Stored values below -1 are raised to -1, which counts as no sale yet.
        lastSale = tag.m_128441_("lastSale") ? Math.max(-1, tag.m_128454_("lastSale")) : -1;
    }

    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        // Binding fields are written only as a pair; a personal wallet needs no extra entry since
        // load rebuilds it from the actor.
        if (actor != null && wallet != null) {
            tag.m_128362_("actor", actor);
            if (wallet.scope() == WalletId.Scope.TEAM) tag.m_128362_("team", wallet.id());
        }
        tag.m_128356_("lastSale", lastSale);
        root.m_128365_("valnerio_automation", tag);
    }

    /**
     * Only slot 0 exists; any other index throws.
     */
    private static void checkSlot(int slot) { if (slot != 0) throw new IndexOutOfBoundsException("Automatic sale port has one input slot"); }
}
