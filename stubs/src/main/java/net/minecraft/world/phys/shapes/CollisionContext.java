// Stand-in of net.minecraft.world.phys.shapes.CollisionContext for the mod's build and run; not the game's code.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
