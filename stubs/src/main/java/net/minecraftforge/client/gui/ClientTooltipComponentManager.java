// Stand-in of net.minecraftforge.client.gui.ClientTooltipComponentManager for the mod's build and run; not the game's code.
package net.minecraftforge.client.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** The client renderers registered for tooltip data classes. */
public final class ClientTooltipComponentManager {
    private static final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES = new HashMap<>();

    private ClientTooltipComponentManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (FACTORIES.putIfAbsent(type, (Function<TooltipComponent, ClientTooltipComponent>) factory) != null) {
            throw new IllegalStateException("Factory already registered for " + type.getName());
        }
    }

    public static ClientTooltipComponent createClientTooltipComponent(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory = FACTORIES.get(component.getClass());
        if (factory == null) throw new IllegalArgumentException("Unknown TooltipComponent " + component.getClass().getName());
        return factory.apply(component);
    }
}
