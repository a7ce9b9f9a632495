// Stand-in of net.minecraft.world.item.DyeItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> ITEM_BY_COLOR = new EnumMap<>(DyeColor.class);

    public DyeItem(DyeColor color, Properties properties) {
        super(properties);
        ITEM_BY_COLOR.put(color, this);
    }

    /** byColor */
    public static DyeItem m_41082_(DyeColor color) {
        return ITEM_BY_COLOR.get(color);
    }
}
