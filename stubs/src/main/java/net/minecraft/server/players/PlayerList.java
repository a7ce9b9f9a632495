// Stand-in of net.minecraft.server.players.PlayerList for the mod's build and run; not the game's code.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players online, the operators, and each player's saved data under <world>/playerdata. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ServerPlayer> playersView = Collections.unmodifiableList(players);
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final ServerOpList ops;
    private final Path worldDir;
    private final boolean newOpsFile;

    public PlayerList(MinecraftServer server, Path worldDir) {
        this.server = server;
        this.ops = new ServerOpList(worldDir.resolve("ops.json"));
        this.worldDir = worldDir;
        this.newOpsFile = !Files.exists(worldDir.resolve("ops.json"));
        try {
            ops.m_11399_();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getServer */
    public MinecraftServer m_7873_() { return server; }

    /** getPlayers: a read-only view (as Forge's) */
    public List<ServerPlayer> m_11314_() { return playersView; }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) { return playersByUUID.get(id); }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** getOps */
    public ServerOpList m_11307_() { return ops; }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.m_11388_(profile) != null;
    }

    /** op */
    public void m_5749_(GameProfile profile) {
        ops.m_11381_(new ServerOpListEntry(profile, server.m_7034_(), false));
    }

    /** deop */
    public void m_5750_(GameProfile profile) {
        ops.m_11393_(profile);
    }

    /** A player called NAME (offline-mode UUID) logs in through the connection; the first one is the world's owner. */
    public ServerPlayer join(String name, Connection connection) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = server.m_129927_().m_11002_(id).orElse(new GameProfile(id, name));
        if (server.getSingleplayerProfile() == null) server.setSingleplayerProfile(profile);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        m_11261_(connection, player);
        return player;
    }

    /** placeNewPlayer: loads the player's saved data, connects it, tells everyone and fires the login events. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        GameProfile profile = player.m_36316_();
        server.m_129927_().m_10991_(profile);
        // The owner of a new world starts as operator, as with cheats allowed; /op and /deop change it later.
        if (server.m_7779_(profile) && newOpsFile && ops.m_11390_()) m_5749_(profile);
        standin.PlayerData.load(worldDir, player);
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        m_11264_(Component.m_237113_(profile.getName() + " joined the game").m_130940_(ChatFormatting.YELLOW), false);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: saves the player, fires the logout event, takes it off the list and tells the others. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_9233_();
        m_6765_(player);
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
        m_11264_(Component.m_237113_(player.m_36316_().getName() + " left the game").m_130940_(ChatFormatting.YELLOW), false);
    }

    /** save: the player's data to <world>/playerdata/<uuid>.dat */
    protected void m_6765_(ServerPlayer player) {
        standin.PlayerData.save(worldDir, player);
    }

    /** removeAll: every player logs out (server stop). */
    public void m_11313_() {
        for (ServerPlayer player : List.copyOf(players)) m_11286_(player);
    }

    /** broadcastSystemMessage */
    public void m_11264_(Component message, boolean overlay) {
        for (ServerPlayer player : List.copyOf(players)) player.m_213846_(message);
    }
}
