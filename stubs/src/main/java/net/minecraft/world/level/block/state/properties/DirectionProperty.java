// Stand-in of net.minecraft.world.level.block.state.properties.DirectionProperty for the mod's build and run; not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, java.util.Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty m_156003_(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }
}
