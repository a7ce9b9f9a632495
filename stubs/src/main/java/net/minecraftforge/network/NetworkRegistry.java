// Stand-in of net.minecraftforge.network.NetworkRegistry for the mod's build and run; not the game's code.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    /**
     * Makes a channel. Client and server are the same program here, so the version handshake checks the
     * one version string against both acceptance tests once.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Checked once when the channel is made; Forge checks these tests against the other side's
        // version when connecting.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            throw new IllegalStateException("Channel " + name + " refuses its own version " + version);
        }
        if (CHANNELS.containsKey(name)) throw new IllegalStateException("Channel " + name + " already exists");
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The channel with this name, if one was made. */
    public static Optional<SimpleChannel> findTarget(ResourceLocation name) {
        return Optional.ofNullable(CHANNELS.get(name));
    }
}
