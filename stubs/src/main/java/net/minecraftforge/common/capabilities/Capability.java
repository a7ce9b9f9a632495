// Stand-in of net.minecraftforge.common.capabilities.Capability for the mod's build and run; not the game's code.
package net.minecraftforge.common.capabilities;

/** A named kind of service an object can offer (compared by identity). */
public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "Capability[" + name + "]"; }
}
