// Stand-in of net.minecraft.world.level.material.MapColor for the mod's build and run; not the game's code.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283947_ = new MapColor(11, 0x707070);
    public static final MapColor f_283825_ = new MapColor(13, 0x8F7748);
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    public static final MapColor f_283772_ = new MapColor(18, 0x993333);

    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}
