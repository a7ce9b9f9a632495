/*
 * Holds a trade console's stored state: a four-slot upgrade container, a TerminalFurnace and an
 * AutomaticSalePort, all loaded and saved together in one tag. Every change to the upgrade
 * container goes through onUpgradesChanged, which reacts only to the pipe slot. On each pipe
 * change it swaps the LazyOptional item-handler capability that wraps the sale port and notifies
 * neighbours. serverTick drives the furnace, only when slot 1 holds the furnace upgrade, and the
 * port; both run only for the lower half. The loading flag silences the upgrade callback inside
 * m_142466_, after which the port and pipePreviouslyInstalled are brought in line once.
 */
package dev.valnerio.content;

import dev.valnerio.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TradeConsoleBlockEntity extends BlockEntity {
    // Fixed upgrade slots: 0=crafting, 1=furnace, 2=pipe interface, 3=batch selling.
    private final SimpleContainer upgrade = new SimpleContainer(4) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            TradeConsoleBlockEntity.this.m_6596_();
            if (!loading) {
                onUpgradesChanged();
            }
        }
    };

    /**
     * The furnace gets this entity's m_6596_ as its change callback, so furnace changes go to the
     * same handler as upgrade changes.
     */
    private final TerminalFurnace furnace = new TerminalFurnace(this::m_6596_);
    private final AutomaticSalePort automaticSalePort = new AutomaticSalePort(this);
    /**
     * Built eagerly, but getCapability still gates access on hasPipeUpgrade. onUpgradesChanged
     * replaces it on each pipe transition.
     */
    private LazyOptional<IItemHandler> automationCapability = LazyOptional.of(() -> automaticSalePort);
    private boolean loading;
    private boolean contentsDropped;
    /**
     * Last seen pipe-slot state. onUpgradesChanged acts only when hasPipeUpgrade differs from it,
     * so edits to other slots leave the capability alone.
     */
    private boolean pipePreviouslyInstalled;

    public TradeConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.TRADE_CONSOLE_BLOCK_ENTITY.get(), pos, state);
    }

    public SimpleContainer upgradeContainer() {
        return upgrade;
    }

    public TerminalFurnace furnace() {
        return furnace;
    }

    public AutomaticSalePort automaticSalePort() {
        return automaticSalePort;
    }

    /**
     * Checks by slot index, so a furnace upgrade item sitting in any other slot doesn't count.
     */
    public boolean hasFurnaceUpgrade() {
        return upgrade.m_8020_(1)
                .m_150930_(ModContent.FURNACE_UPGRADE.get());
    }

    public boolean hasPipeUpgrade() {
        return upgrade.m_8020_(2)
                .m_150930_(ModContent.PIPE_UPGRADE.get());
    }

    private void onUpgradesChanged() {
        boolean installed = hasPipeUpgrade();
        if (installed == pipePreviouslyInstalled) {
            return;
        }
        pipePreviouslyInstalled = installed;
        automaticSalePort.onUpgradeChanged();
        // The old LazyOptional is invalidated on every transition, so holders drop their
        // reference. A new one is built only on install, so after removal the invalidated one
        // stays until the next install or reviveCaps.
        automationCapability.invalidate();
        if (installed) {
            automationCapability = LazyOptional.of(() -> automaticSalePort);
        }
        // Skipped without a level, on the client, or once m_58901_ reports true.
        if (f_58857_ != null && !f_58857_.f_46443_ && !m_58901_()) {
            // Notify neighbours so connected pipes see the capability change.
            f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TradeConsoleBlockEntity entity) {
        // Work runs only for a lower-half state, so an entity at an upper-half state does nothing
        // here.
        if (level instanceof ServerLevel && state.m_61143_(TradeConsoleBlock.HALF) == DoubleBlockHalf.LOWER) {
            if (entity.hasFurnaceUpgrade()) {
                entity.furnace.tick((ServerLevel) level);
            }
            entity.automaticSalePort.tick();
        }
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability,
                                                      @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // A handler is returned only when m_58901_ is false, slot 2 holds the pipe upgrade,
            // the side is non-null and not UP, and the state is the lower half. For example, a
            // query from DOWN with the upgrade installed gets the port, while the same query from
            // UP gets empty.
            if (m_58901_() || !hasPipeUpgrade() || side == null || side == Direction.UP
                    || m_58900_().m_61143_(TradeConsoleBlock.HALF) != DoubleBlockHalf.LOWER) {
                return LazyOptional.empty();
            }
            return automationCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        automationCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Rebuilt without checking the pipe slot; getCapability still refuses access while that
        // slot is empty.
        automationCapability = LazyOptional.of(() -> automaticSalePort);
    }

    public void dropContents(Level level, BlockPos pos) {
        if (contentsDropped) {
            return;
        }
        // Drop only once, even if called repeatedly.
        contentsDropped = true;
        for (int slot = 0; slot < upgrade.m_6643_(); slot++) {
            Block.m_49840_(level, pos, upgrade.m_8016_(slot));
        }
        for (int slot = 0; slot < furnace.m_6643_(); slot++) {
            Block.m_49840_(level, pos, furnace.m_8016_(slot));
        }
        if (level instanceof ServerLevel serverLevel) {
            furnace.popExperience(serverLevel, Vec3.m_82512_(pos));
        }
        // pipePreviouslyInstalled is set directly to the current slot state, so a later container
        // callback won't take it as a new transition. The capability is invalidated whatever the
        // slot holds.
        automaticSalePort.onUpgradeChanged();
        pipePreviouslyInstalled = hasPipeUpgrade();
        automationCapability.invalidate();
    }

    /**
     * Returns the existing entity when one is present. Otherwise it creates one only on the
     * server, for a lower-half TRADE_CONSOLE state, and throws in every other case, including any
     * client call that finds no entity.
     */
    public static TradeConsoleBlockEntity getOrCreate(Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof TradeConsoleBlockEntity entity) {
            return entity;
        }
        // A missing block entity is created server-side for the lower half of a console only.
        BlockState state = level.m_8055_(pos);
        if (!level.f_46443_ && state.m_60713_(ModContent.TRADE_CONSOLE.get())
                && state.m_61143_(TradeConsoleBlock.HALF) == DoubleBlockHalf.LOWER) {
            TradeConsoleBlockEntity entity = new TradeConsoleBlockEntity(pos, state);
            level.m_151523_(entity);
            entity.m_6596_();
            return entity;
        }
        throw new IllegalStateException("Invalid console upgrade storage access");
    }

    /**
     * Takes only slot 0; the other upgrades stay installed.
     */
    public ItemStack takeUpgrade() {
        ItemStack stack = upgrade.m_8016_(0);
        m_6596_();
        return stack;
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        loading = true;
        try {
            // Slot 0 uses the keyless read overload and slots 1 to 3 use explicit keys. m_183515_
            // must write the same slot-to-key pairs, or upgrades come back in the wrong slots
            // after a reload.
            upgrade.m_6836_(0,
                    TerminalUpgradeStorage.read(tag, ModContent.CRAFTING_UPGRADE.get()));
            upgrade.m_6836_(1, TerminalUpgradeStorage.read(tag,
                    "valnerio_furnace_upgrade", ModContent.FURNACE_UPGRADE.get()));
            upgrade.m_6836_(2, TerminalUpgradeStorage.read(tag,
                    "valnerio_pipe_upgrade", ModContent.PIPE_UPGRADE.get()));
            upgrade.m_6836_(3, TerminalUpgradeStorage.read(tag,
                    "valnerio_batch_selling_upgrade", ModContent.BATCH_SELLING_UPGRADE.get()));
            furnace.load(tag);
            automaticSalePort.load(tag);
        } finally {
            // Clearing the flag in finally means a failed read can't leave the upgrade callback
            // silenced for good.
            loading = false;
        }
        // Loading bypasses the upgrade callback. Reconcile the derived port once
        // after every persisted field, then accept only later transitions through
        // the live callback.
        automaticSalePort.onUpgradeChanged();
        pipePreviouslyInstalled = hasPipeUpgrade();
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        // Mirrors the slot-to-key mapping read in m_142466_.
        TerminalUpgradeStorage.write(tag, upgrade.m_8020_(0));
        TerminalUpgradeStorage.write(tag, "valnerio_furnace_upgrade",
                upgrade.m_8020_(1));
        TerminalUpgradeStorage.write(tag, "valnerio_pipe_upgrade",
                upgrade.m_8020_(2));
        TerminalUpgradeStorage.write(tag, "valnerio_batch_selling_upgrade",
                upgrade.m_8020_(3));
        furnace.save(tag);
        automaticSalePort.save(tag);
    }
}
