// Stand-in of net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent for the mod's build and run; not the game's code.
package net.minecraftforge.client.event;

import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.client.gui.ClientTooltipComponentManager;

/** Fired on the mod bus once at client start; registers the renderer of each tooltip data class. */
public class RegisterClientTooltipComponentFactoriesEvent extends net.minecraftforge.eventbus.api.Event {
    public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        ClientTooltipComponentManager.register(type, factory);
    }
}
