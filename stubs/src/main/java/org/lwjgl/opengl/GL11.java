// Stand-in of org.lwjgl.opengl.GL11 for the mod's build and run: no GL context, it keeps the state the mod reads back.
package org.lwjgl.opengl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_CULL_FACE = 0xB44;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_DEPTH_WRITEMASK = 0xB72;
    public static final int GL_VIEWPORT = 0xBA2;
    public static final int GL_BLEND = 0xBE2;
    public static final int GL_SCISSOR_TEST = 0xC11;
    public static final int GL_COLOR_CLEAR_VALUE = 0xC22;
    public static final int GL_COLOR_WRITEMASK = 0xC23;

    static final Set<Integer> ENABLED = new HashSet<>();
    static final Map<Integer, Integer> INTEGERS = new HashMap<>();

    public static boolean glIsEnabled(int cap) { return ENABLED.contains(cap); }

    public static void glEnable(int cap) { ENABLED.add(cap); }

    public static int glGetInteger(int name) { return INTEGERS.getOrDefault(name, 0); }

    /**
     * A real context reports its actual state; here the viewport reads as 1280 by 720 with its
     * first two entries left as passed, and the color write mask reads as all on.
     */
    public static void glGetIntegerv(int name, int[] values) {
        if (name == GL_COLOR_WRITEMASK) java.util.Arrays.fill(values, 1);
        else if (name == GL_VIEWPORT && values.length >= 4) { values[2] = 1280; values[3] = 720; }
        else java.util.Arrays.fill(values, glGetInteger(name));
    }

    public static void glGetFloatv(int name, float[] values) { java.util.Arrays.fill(values, 0F); }

    /**
     * Only GL_DEPTH_WRITEMASK reads true here, whatever was enabled.
     */
    public static boolean glGetBoolean(int name) { return name == GL_DEPTH_WRITEMASK; }

    public static void glClear(int mask) { }
}
