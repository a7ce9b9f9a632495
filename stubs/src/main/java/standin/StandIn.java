// Stand-in boot (standin.StandIn): starts the stand-in game with the mod, ticks it and stops it; not the game's code.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import mezz.jei.library.JeiRuntime;

/**
 * One process, one thread: the server and the one local client both live here. {@link #start} loads the game's
 * content and the mod like FML does, makes the client and starts the server; {@link #join} lets a player in;
 * {@link #tick} runs one server tick and then one client tick; {@link #stop} saves and stops the server.
 */
public final class StandIn {
    public static final Dist DIST = Dist.CLIENT;
    private static final String[] VANILLA_CLASSES = {
        "net.minecraft.world.level.material.Fluids",
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.level.block.entity.BlockEntityType",
        "net.minecraft.world.inventory.MenuType",
        "net.minecraft.world.item.crafting.RecipeType",
        "net.minecraft.world.item.crafting.RecipeSerializer",
        "net.minecraft.world.item.CreativeModeTabs",
    };
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static ServerPlayer localServerPlayer;
    private static List<Class<?>> modClasses = List.of();
    private static MinecraftServer server;
    private static Minecraft client;

    private StandIn() {
    }

    /** Starts the game in gameDir with the world in worldDir; the @Mod class is found on the class path. */
    public static void start(Path gameDir, Path worldDir) {
        start(gameDir, worldDir, null);
    }

    /**
     * Loads the game's content and the mod, makes the client (registration events, setup, its first resource load,
     * JEI's plugins), then starts the server on the world (data reload and the server events happen there).
     * The mod loads once per process: a start after a stop only starts a new server.
     */
    public static void start(Path gameDir, Path worldDir, String modClassName) {
        if (server != null) throw new IllegalStateException("Already started");
        if (client == null) {
            loadMods(gameDir, modClassName);
            client = Minecraft.start(gameDir.toAbsolutePath());
            postModBusEvent(new RegisterClientReloadListenersEvent());
            postModBusEvent(new RegisterClientTooltipComponentFactoriesEvent());
            postModBusEvent(new FMLCommonSetupEvent());
            postModBusEvent(new FMLClientSetupEvent());
            client.selectLanguage(client.f_91066_.f_92075_);
            JeiRuntime.load(modClasses);
        }
        server = MinecraftServer.start(worldDir.toAbsolutePath());
    }

    /** One game tick: one server tick (its tasks, tick events, level and players), then one client tick and frame. */
    public static void tick() {
        net.minecraft.Util.tickRun();
        // The server tick finishes before the client's starts; in the game the integrated server
        // ticks on its own thread alongside the client.
        server.m_5705_(() -> true);
        client.tick();
    }

    /** The local client leaves, then the server saves and stops. */
    public static void stop() {
        if (server == null) return;
        client.logout();
        localServerPlayer = null;
        server.m_7041_();
        server = null;
    }

    /** A player joins the server; the first to join (the world's owner) is the local client's player. */
    public static ServerPlayer join(String name) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        if (localServerPlayer == null) connection.setReceiver(StandIn::deliverToClient);
        ServerPlayer player = server.m_6846_().join(name, connection);
        if (server.m_7779_(player.m_36316_())) {
            localServerPlayer = player;
            client.login(player);
        }
        return player;
    }

    /** What the server sends on the local client's connection: mod channel payloads, and slot updates of the open menu. */
    private static void deliverToClient(Packet<?> packet) {
        // Only mod payloads and slot updates reach the client; the game's connection delivers
        // every clientbound packet.
        if (packet instanceof ClientboundCustomPayloadPacket payload) {
            NetworkRegistry.findTarget(payload.m_132042_()).ifPresent(channel -> channel.handleClientbound(payload.m_132045_()));
        } else if (packet instanceof ClientboundContainerSetSlotPacket setSlot) {
            LocalPlayer player = client.f_91074_;
            if (player == null) return;
            // Container id -2, which the game puts straight into the player's inventory, is
            // dropped here.
            if (setSlot.m_131982_() == -1) {
                player.f_36096_.m_142503_(setSlot.m_131984_());
            } else if (setSlot.m_131982_() == 0) {
                player.f_36095_.m_182406_(setSlot.m_131983_(), setSlot.m_182716_(), setSlot.m_131984_());
            } else if (setSlot.m_131982_() == player.f_36096_.f_38840_) {
                player.f_36096_.m_182406_(setSlot.m_131983_(), setSlot.m_182716_(), setSlot.m_131984_());
            }
        }
    }

    public static MinecraftServer server() {
        return server;
    }

    public static Minecraft client() {
        return client;
    }

    /** Runs on the server's next tick (a network handler's enqueued work, for instance). */
    public static void queueServerWork(Runnable work) {
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        if (running == null) throw new IllegalStateException("No server is running");
        running.execute(work);
    }

    /** Runs on the client's next tick. */
    public static void queueClientWork(Runnable work) {
        Minecraft.m_91087_().execute(work);
    }

    /**
     * The server's player of the local client, or null. While the first player is being placed (its login events)
     * it is the world owner's player on the list.
     */
    public static ServerPlayer localServerPlayer() {
        if (localServerPlayer == null && server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (server.m_7779_(player.m_36316_())) return player;
            }
        }
        return localServerPlayer;
    }

    /** Posts an event on every mod's bus (mod loading events such as client registration). */
    public static void postModBusEvent(Event event) {
        // Mods get the event one after another on this thread; FML dispatches parallel events to
        // mods on worker threads. Enqueued work runs once every bus has had the event.
        for (ModContainer mod : MODS) {
            if (mod.getEventBus() == null) continue;
            ModLoadingContext.get().setActiveContainer(mod);
            mod.getEventBus().post(event);
        }
        if (event instanceof ParallelDispatchEvent parallel) parallel.runEnqueuedWork();
    }

    /**
     * Loads the game's content and the mod (modClassName, or the @Mod class found on the class path when null):
     * constructs it with its mod bus, attaches its @EventBusSubscriber classes, fires RegisterEvent per registry and
     * loads its configs.
     */
    private static void loadMods(Path gameDir, String modClassName) {
        FMLPaths.setGameDir(gameDir);
        ClassLoader loader = StandIn.class.getClassLoader();
        for (String name : VANILLA_CLASSES) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // that part of the game has no stand-in list
            }
        }
        modClasses = scanClasses(loader);
        Class<?> modClass = null;
        if (modClassName != null) {
            try {
                modClass = Class.forName(modClassName, false, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No mod class " + modClassName, e);
            }
        } else {
            for (Class<?> type : modClasses) {
                if (type.isAnnotationPresent(Mod.class)) {
                    if (modClass != null) throw new IllegalStateException("Two @Mod classes: " + modClass.getName() + ", " + type.getName());
                    modClass = type;
                }
            }
            if (modClass == null) throw new IllegalStateException("No @Mod class on the class path");
        }
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        String modId = mod.value();

        MODS.clear();
        MODS.add(new ModContainer("minecraft", "1.20.1", null));
        MODS.add(new ModContainer("forge", "47.1.0", null));
        IEventBus modBus = new EventBus("mod:" + modId);
        ModContainer container = new ModContainer(modId, modVersion(modClass), modBus);
        MODS.add(container);
        ModList.of(MODS);

        ModLoadingContext.get().setActiveContainer(container);
        try {
            var constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("Mod " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modId, e);
        }
        for (Class<?> type : modClasses) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null) continue;
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) continue;
            if (!Arrays.asList(subscriber.value()).contains(DIST)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }

        for (Registry<?> registry : registrationOrder()) {
            postModBusEvent(new RegisterEvent(registry.m_123023_(), registry));
        }
        // Every config the container holds loads here from the config folder at startup; Forge
        // loads server-type configs per world from its serverconfig folder.
        for (ModConfig config : container.configs()) config.load(FMLPaths.CONFIGDIR.get());
    }

    /** Blocks, fluids and items first (other entries refer to them), then the other registries in their order. */
    private static List<Registry<?>> registrationOrder() {
        List<Registry<?>> first = List.of(BuiltInRegistries.f_256975_, BuiltInRegistries.f_257020_, BuiltInRegistries.f_257033_);
        List<Registry<?>> order = new ArrayList<>(first);
        for (Registry<?> registry : BuiltInRegistries.f_257047_) {
            if (!first.contains(registry)) order.add(registry);
        }
        return order;
    }

    private static String modVersion(Class<?> modClass) {
        Package pkg = modClass.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null ? "1.0.0" : version;
    }

    /** The mod's classes: those on the class path that use the loader's annotations (@Mod, @EventBusSubscriber, @JeiPlugin). */
    private static List<Class<?>> scanClasses(ClassLoader loader) {
        byte[][] markers = {
            "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8),
            "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8),
            "Lmezz/jei/api/JeiPlugin;".getBytes(StandardCharsets.UTF_8),
        };
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> files = Files.walk(path)) {
                        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                            if (hasMarker(Files.readAllBytes(file), markers)) {
                                String relative = path.relativize(file).toString().replace(java.io.File.separatorChar, '/');
                                names.add(relative.substring(0, relative.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        for (JarEntry jarEntry : java.util.Collections.list(jar.entries())) {
                            String name = jarEntry.getName();
                            if (!name.endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(jarEntry)) {
                                if (hasMarker(in.readAllBytes(), markers)) names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith("net.minecraftforge.") || name.startsWith("mezz.jei.") || name.startsWith("standin.")) continue;
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that does not load is not the mod's entry point
            }
        }
        return classes;
    }

    private static boolean hasMarker(byte[] bytes, byte[][] markers) {
        for (byte[] marker : markers) {
            outer:
            for (int i = 0; i + marker.length <= bytes.length; i++) {
                for (int j = 0; j < marker.length; j++) {
                    if (bytes[i + j] != marker[j]) continue outer;
                }
                return true;
            }
        }
        return false;
    }
}
