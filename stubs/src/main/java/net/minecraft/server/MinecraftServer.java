// Stand-in of net.minecraft.server.MinecraftServer for the mod's build and run; not the game's code.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * The server of the one-process game: one overworld, the players, operators, recipes, data-pack reload listeners,
 * the command dispatcher, and a queue of tasks run at the start of each tick. It runs on the thread that made it.
 */
public abstract class MinecraftServer implements Executor {
    /** Where chat messages that players (or the console, "Server") receive go: (recipient name, text). */
    public static BiConsumer<String, String> CHAT = (name, text) -> System.out.println("[" + name + "] " + text);

    private final Path worldDir;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final RegistryAccess registryAccess = RegistryAccess.m_206165_(BuiltInRegistries.f_257047_);
    private final RecipeManager recipeManager = new RecipeManager();
    private final ResourceManager resourceManager = () -> "data";
    private final CommandBuildContext buildContext = new CommandBuildContext() {};
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private ServerLevel overworld;
    private Commands commands;
    private GameProfile singleplayerProfile;
    private boolean running;

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.profileCache = new GameProfileCache(worldDir.resolve("usercache.json"));
        this.playerList = new PlayerList(this, worldDir);
    }

    /** Starts a server on the world folder (made if new): level, commands, data, then the starting and started events. */
    public static MinecraftServer start(Path worldDir) {
        MinecraftServer server = new MinecraftServer(worldDir) {};
        server.startUp();
        return server;
    }

    protected void startUp() {
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(this);
        overworld = new ServerLevel(this, worldDir);
        commands = new Commands(buildContext);
        reloadData();
        running = true;
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Reads the data packs again: tags, recipes, then the listeners gathered through AddReloadListenerEvent. */
    public void reloadData() {
        standin.TagFiles.load();
        recipeManager.reload();
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resourceManager);
        if (running) MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
    }

    /** tickServer: queued tasks, ServerTickEvent START, the level, each player, ServerTickEvent END. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        // Queued tasks run inside the tick here, while the game runs them between ticks, outside
        // tickServer.
        m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, hasTimeLeft, this));
        overworld.m_8793_(hasTimeLeft);
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) player.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, hasTimeLeft, this));
    }

    /** stopServer: the stopping event, players logged out and saved, the level and lists saved, the stopped event. */
    public void m_7041_() {
        if (!running) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.m_11313_();
        overworld.save();
        playerList.m_11307_().m_11398_();
        profileCache.m_11005_();
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(null);
    }

    /** overworld */
    public ServerLevel m_129783_() { return overworld; }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getRecipeManager */
    public RecipeManager m_129894_() { return recipeManager; }

    /** registryAccess */
    public RegistryAccess m_206579_() { return registryAccess; }

    /** getCommands */
    public Commands m_129892_() { return commands; }

    /** getProfileCache */
    public GameProfileCache m_129927_() { return profileCache; }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    /** createCommandSourceStack: the server console, permission level 4. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, null, 4, "Server", Component.m_237113_("Server"));
    }

    /** getOperatorUserPermissionLevel */
    public int m_7034_() { return 4; }

    /** getProfilePermissions: the level of the player's operator entry, 0 when not an operator. */
    public int m_129944_(GameProfile profile) {
        ServerOpListEntry entry = playerList.m_11307_().m_11388_(profile);
        return entry == null ? 0 : entry.m_11363_();
    }

    /** isSingleplayerOwner: the local client's player, the first to join. */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equalsIgnoreCase(profile.getName());
    }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues work for the start of the next tick (what enqueued network work and other threads use). */
    @Override
    public void execute(Runnable task) {
        // This stub always queues, even on the server thread, while the game runs a task at once
        // when execute is called on its own thread.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** runAllTasks */
    public void m_18699_() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }
}
