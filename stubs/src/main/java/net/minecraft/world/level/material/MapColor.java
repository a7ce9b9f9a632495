// Stand-in of net.minecraft.world.level.material.MapColor for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283947_ = new MapColor();
    public static final MapColor f_283825_ = new MapColor();
    public static final MapColor f_283906_ = new MapColor();
    public static final MapColor f_283772_ = new MapColor();

    private MapColor() {
    }
}
