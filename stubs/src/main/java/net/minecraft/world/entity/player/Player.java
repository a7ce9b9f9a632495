// Stand-in of net.minecraft.world.entity.player.Player for the mod's build and run; not the game's code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        // The game places the player one block higher, at the block's Y plus 1.
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        this.f_19857_ = yRot;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    @Override protected float eyeHeight() { return 1.62F; }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getGameProfile */
    public GameProfile m_36316_() { return gameProfile; }

    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    /** closeContainer: the player's own menu is open again. */
    public void m_6915_() { f_36096_ = f_36095_; }

    /** isCreative */
    public abstract boolean m_7500_();

    /** isSpectator */
    public abstract boolean m_5833_();

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** drop: throws the stack from the eyes into the level; the client side does not spawn it. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_() || m_9236_().f_46443_) return null;
        // includeThrowerName is ignored, and no pickup delay or throw motion is set, unlike the
        // game.
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(entity);
        return entity;
    }

    /** hasCorrectToolForDrops: blocks needing no tool always drop; else the selected stack must be right for it. */
    public boolean m_36298_(BlockState state) {
        return !state.m_60834_() || inventory.m_36056_().m_41735_(state);
    }

    /** Forge's break speed: the held stack's speed on the block, a fifth of it off the ground. */
    public float getDigSpeed(BlockState state, BlockPos pos) {
        float speed = inventory.m_36056_().m_41691_(state);
        if (!m_20096_()) speed /= 5.0F;
        return speed;
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = Math.max(0, Math.min(8, tag.m_128451_("SelectedItemSlot")));
    }
}
