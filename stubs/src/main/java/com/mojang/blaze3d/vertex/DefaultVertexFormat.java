// Stand-in of com.mojang.blaze3d.vertex.DefaultVertexFormat for the mod's build and run; not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat f_85817_ = new VertexFormat(List.of("Position", "UV0"));
    public static final VertexFormat f_85819_ = new VertexFormat(List.of("Position", "UV0", "Color"));
}
