// Stand-in of net.minecraft.world.phys.shapes.VoxelShape for the mod's build and run; not the game's code.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** A shape kept as a plain list of boxes (block-local coordinates, 0..1). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** optimize: the boxes are already plain, nothing to merge */
    public VoxelShape m_83296_() {
        return this;
    }

}
