// Stand-in of net.minecraftforge.forgespi.language.IModInfo for the mod's build and run; not the game's code.
package net.minecraftforge.forgespi.language;

/** A mod's description; the version is its version text. */
public interface IModInfo {
    String getModId();

    String getVersion();
}
