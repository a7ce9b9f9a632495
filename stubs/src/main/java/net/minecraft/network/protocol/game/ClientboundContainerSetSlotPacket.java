// Stand-in of net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket for the mod's build and run; not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/** Sets one slot of the client's menu (or the carried stack: container -1, slot -1). */
public class ClientboundContainerSetSlotPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.itemStack = itemStack.m_41777_();
    }

    public int m_131982_() { return containerId; }
    public int m_131983_() { return slot; }
    public ItemStack m_131984_() { return itemStack; }
    public int m_182716_() { return stateId; }
}
