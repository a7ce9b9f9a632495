// Stand-in of net.minecraft.ResourceLocationException for the mod's build and run; not the game's code.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
