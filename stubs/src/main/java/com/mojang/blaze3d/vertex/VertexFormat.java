// Stand-in of com.mojang.blaze3d.vertex.VertexFormat for the mod's build and run; not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {

    public VertexFormat(List<String> elements) {
    }

    public enum Mode { TRIANGLES, QUADS }
}
