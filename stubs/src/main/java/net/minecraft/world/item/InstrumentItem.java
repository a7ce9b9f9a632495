// Stand-in of net.minecraft.world.item.InstrumentItem for the mod's build and run; not the game's code.
package net.minecraft.world.item;

public class InstrumentItem extends Item {
    public InstrumentItem(Properties properties) {
        super(properties);
    }
}
