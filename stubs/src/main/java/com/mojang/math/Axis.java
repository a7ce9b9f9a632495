// Stand-in of com.mojang.math.Axis for the mod's build and run; not the game's code.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252403_ = angle -> new Quaternionf().rotationZ(angle);

    /** The rotation by ANGLE radians about this axis. */
    Quaternionf m_252961_(float angle);
}
