// Stand-in of com.mojang.brigadier.Message for the mod's build and run; not the game's code.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
