// Stand-in of com.mojang.brigadier.exceptions.CommandExceptionType for the mod's build and run; not the game's code.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
