// Stand-in of net.minecraftforge.client.event.RegisterClientReloadListenersEvent for the mod's build and run; not the game's code.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Fired on the mod bus at client start; the listeners run on every client resource reload (e.g. a language switch). */
public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event {
    private static final List<PreparableReloadListener> LISTENERS = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        LISTENERS.add(listener);
    }

    /** Everything registered so far, in order; the client runs them on reload. */
    public static List<PreparableReloadListener> listeners() {
        return Collections.unmodifiableList(LISTENERS);
    }
}
