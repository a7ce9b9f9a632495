// Stand-in of net.minecraft.world.entity.EquipmentSlot for the mod's build and run; not the game's code.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * The game also has FEET and LEGS.
     */
    MAINHAND(0), OFFHAND(1), CHEST(2), HEAD(3);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    /** getIndex */
    public int m_20749_() { return index; }
}
