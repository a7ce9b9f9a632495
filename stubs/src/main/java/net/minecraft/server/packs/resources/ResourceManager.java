// Stand-in of net.minecraft.server.packs.resources.ResourceManager for the mod's build and run; not the game's code.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The resources of one kind ("data" for the server, "assets" for the client), found on the class path. */
public interface ResourceManager {
    /** The root folder this manager reads: "data" or "assets". */
    String root();

    /** The JSON files under <root>/<ns>/<folder>/, keyed <ns>:<path>. */
    default Map<ResourceLocation, JsonElement> json(String folder) {
        return standin.Resources.json(root(), folder);
    }
}
