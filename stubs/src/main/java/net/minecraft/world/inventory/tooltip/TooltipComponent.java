// Stand-in of net.minecraft.world.inventory.tooltip.TooltipComponent for the mod's build and run; not the game's code.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
