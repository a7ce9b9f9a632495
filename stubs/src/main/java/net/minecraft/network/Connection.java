// Stand-in of net.minecraft.network.Connection for the mod's build and run; not the game's code.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import java.util.function.Consumer;

/** One end of a player's connection; in one process its sent packets go to a receiver set by the stand-in (or are dropped). */
public class Connection {
    private Consumer<Packet<?>> receiver = packet -> {};

    public Connection(PacketFlow receiving) { }

    /** Stand-in: where this connection delivers what is sent on it. */
    public void setReceiver(Consumer<Packet<?>> receiver) { this.receiver = receiver; }

    public void m_129512_(Packet<?> packet) { m_243124_(packet, null); }

    public void m_243124_(Packet<?> packet, PacketSendListener listener) {
        // Listener ignored; the game's Connection reports to it.
        receiver.accept(packet);
    }
}
