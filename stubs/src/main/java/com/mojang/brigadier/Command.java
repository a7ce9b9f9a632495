// Stand-in of com.mojang.brigadier.Command for the mod's build and run; not the game's code.
package com.mojang.brigadier;

public interface Command<S> {
    int SINGLE_SUCCESS = 1;
    int run(com.mojang.brigadier.context.CommandContext<S> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException;
}
