// Stand-in of com.mojang.blaze3d.platform.Window for the mod's build and run; not the game's code.
package com.mojang.blaze3d.platform;

/** The framebuffer size in pixels and the GUI scale; GUI sizes are the framebuffer divided by the scale, rounded up. */
public class Window {
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public double m_85449_() {
        return guiScale;
    }

    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }
}
