// Stand-in of net.minecraft.world.entity.ExperienceOrb for the mod's build and run; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** award: spawns orbs worth the amount, split into the game's orb sizes. */
    public static void m_147082_(ServerLevel level, Vec3 position, int amount) {
        while (amount > 0) {
            int size = orbSize(amount);
            amount -= size;
            // The game may merge into a nearby orb; this always spawns new ones.
            level.m_7967_(new ExperienceOrb(level, position.f_82479_, position.f_82480_, position.f_82481_, size));
        }
    }

    private static int orbSize(int value) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3};
        for (int size : sizes) if (value >= size) return size;
        return 1;
    }

    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Value", value); }

    @Override protected void m_7378_(CompoundTag tag) { value = tag.m_128451_("Value"); }
}
