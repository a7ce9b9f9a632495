// Stand-in of net.minecraftforge.eventbus.api.EventPriority for the mod's build and run; not the game's code.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    /**
     * Forge also has HIGH, LOW and LOWEST.
     */
    HIGHEST, NORMAL;
}
