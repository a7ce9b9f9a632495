// Stand-in of net.minecraft.world.entity.Entity for the mod's build and run; not the game's code.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private boolean onGround;
    private boolean removed;

    protected Entity(Level level) {
        this.level = level;
    }

    /** level() */
    public Level m_9236_() { return level; }

    /** yRot: the yaw in degrees, 0 facing south, used for placement facing */
    protected float f_19857_;

    /** getDirection: the horizontal way the entity faces, from its yaw */
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(f_19857_); }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** getX / getY / getZ */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    /** getEyeY: feet plus the eye height. */
    public double m_20188_() { return y + eyeHeight(); }

    /**
     * Zero here, so getEyeY equals the feet height; the game takes eye height from the entity's
     * dimensions.
     */
    protected float eyeHeight() { return 0.0F; }

    /** position */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** blockPosition */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** onGround / setOnGround */
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    /** discard: the level no longer lists a removed entity. */
    public void m_146870_() { removed = true; }

    /** isRemoved / isAlive */
    public boolean m_213877_() { return removed; }
    public boolean m_6084_() { return !removed; }

    /** getName */
    public Component m_7755_() { return Component.m_237113_(getClass().getSimpleName()); }

    /** getDisplayName */
    public Component m_5446_() { return m_7755_(); }

    /** getPermissionLevel */
    protected int m_8088_() { return 0; }

    /** hasPermissions */
    public boolean m_20310_(int level) { return m_8088_() >= level; }

    /** tick */
    public void m_8119_() {
    }

    /** saveWithoutId: position, UUID and the subclass' data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Saves far fewer fields than the game, with no motion or rotation.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        m_7380_(tag);
        return tag;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        m_7378_(tag);
    }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {
    }
}
