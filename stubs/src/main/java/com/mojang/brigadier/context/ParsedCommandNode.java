// Stand-in of com.mojang.brigadier.context.ParsedCommandNode for the mod's build and run; not the game's code.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
    public CommandNode<S> getNode() { return node; }
    public StringRange getRange() { return range; }
}
