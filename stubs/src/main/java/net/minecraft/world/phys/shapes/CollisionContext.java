// Stand-in of net.minecraft.world.phys.shapes.CollisionContext for the mod's build and run; not the game's code.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return Empty.INSTANCE;
    }

    enum Empty implements CollisionContext {
        INSTANCE
    }
}
