// Stand-in of net.minecraftforge.api.distmarker.Dist for the mod's build and run; not the game's code.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
