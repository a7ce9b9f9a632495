// Stand-in of net.minecraft.client.renderer.texture.AbstractTexture for the mod's build and run; not the game's code.
package net.minecraft.client.renderer.texture;

/** A texture with an id; no GPU memory behind it. */
public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;

    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int m_117963_() {
        if (id == -1) id = nextId++;
        return id;
    }

    public void m_117964_() {
        id = -1;
    }

    @Override
    public void close() {
    }
}
