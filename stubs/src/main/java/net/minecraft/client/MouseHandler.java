// Stand-in of net.minecraft.client.MouseHandler for the mod's build and run; not the game's code.
package net.minecraft.client;

/** The pointer position in GUI coordinates and whether the game has the mouse grabbed. */
public class MouseHandler {
    private double x = -1;
    private double y = -1;
    private boolean grabbed;
    private boolean ignoreFirstMove;

    /**
     * The game's values are window pixels, not GUI units.
     */
    public double m_91589_() {
        return x;
    }

    public double m_91594_() {
        return y;
    }

    void moveTo(double x, double y) {
        if (ignoreFirstMove) ignoreFirstMove = false;
        this.x = x;
        this.y = y;
    }

    public void m_91599_() {
        ignoreFirstMove = true;
    }

    public void m_91601_() {
        grabbed = true;
        ignoreFirstMove = true;
    }

    public void m_91602_() {
        grabbed = false;
    }
}
