// Stand-in of net.minecraftforge.eventbus.api.IEventBus for the mod's build and run; not the game's code.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers static @SubscribeEvent methods of a Class, or instance ones of an object. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Removes what register or addListener added for this object, class or consumer. */
    void unregister(Object target);

    /** Returns true when the event was canceled. */
    boolean post(Event event);
}
