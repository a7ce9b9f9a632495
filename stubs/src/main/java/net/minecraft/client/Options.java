// Stand-in of net.minecraft.client.Options for the mod's build and run; not the game's code.
package net.minecraft.client;

/** The client's options that the stand-in uses: the language code and the inventory key (E). */
public class Options {
    public String f_92075_ = "en_us";
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
}
