// Stand-in of net.minecraft.client.renderer.texture.TextureManager for the mod's build and run; not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Textures by location; dynamic ones get a fresh "dynamic/NAME_N" location each time. */
public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int count = prefixCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, count));
        m_118495_(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
