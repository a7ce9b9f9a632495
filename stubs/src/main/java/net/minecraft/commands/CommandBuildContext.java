// Stand-in of net.minecraft.commands.CommandBuildContext for the mod's build and run; not the game's code.
package net.minecraft.commands;

/** What argument types may look up while the command tree is built; the stand-in's types read the built-in registries. */
public interface CommandBuildContext {
}
