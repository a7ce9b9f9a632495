// Stand-in of net.minecraft.client.Minecraft for the mod's build and run; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The one local client: its player, the open screen, options, font, window, a queue of client work,
 * and one frame rendered per client tick (text recorded, no pixels). Input from the example arrives
 * through the plain-named methods at the end.
 */
public class Minecraft implements Executor {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public final Options f_91066_;
    public final MouseHandler f_91067_ = new MouseHandler();
    public final Font f_91062_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public MultiPlayerGameMode f_91072_;
    private ClientPacketListener connection;
    private final Window window = new Window(1280, 720, 2.0);
    private final RenderTarget mainTarget = new MainTarget(window.m_85441_(), window.m_85442_());
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager;
    private final ResourceManager resourceManager = () -> "assets";
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private GuiGraphics lastFrame;
    private int heldModifiers;

    private Minecraft(Path gameDirectory) {
        this.f_91066_ = new Options();
        this.languageManager = new LanguageManager(f_91066_.f_92075_);
        FontSet defaultSet = new FontSet(textureManager, Style.f_131100_);
        this.f_91062_ = new Font(id -> defaultSet, false);
        this.lastFrame = new GuiGraphics(this, new MultiBufferSource.BufferSource(new BufferBuilder()));
    }

    /**
     * Null until start has run; the game's client sets its instance while it is being built.
     */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** Makes the client (once), with its options' language selected. */
    public static Minecraft start(Path gameDirectory) {
        if (instance == null) {
            instance = new Minecraft(gameDirectory);
            Language.select(instance.f_91066_.f_92075_);
        }
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainTarget;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    /**
     * True whenever the open screen pauses; the game also requires a single-player world not
     * opened to LAN.
     */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    /**
     * Posts no Forge ScreenEvent.Opening or Closing, and null stays null, unlike the game, which
     * shows the title or death screen instead.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        } else {
            f_91067_.m_91601_();
        }
    }

    /** Queues client work; it runs at the start of the next client tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // ---- stand-in API for the boot and the example ----

    /** The local client's player logs in as the given server player. */
    public void login(ServerPlayer serverPlayer) {
        f_91074_ = new LocalPlayer(this, new standin.ClientLevelView(serverPlayer.m_284548_()), serverPlayer.m_36316_());
        f_91074_.m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        connection = new ClientPacketListener(this, serverPlayer.m_36316_());
        f_91072_ = new MultiPlayerGameMode(this);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(f_91074_));
    }

    /** The local player leaves: the screen closes and the client forgets the player. */
    public void logout() {
        if (f_91074_ == null) return;
        m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        f_91074_ = null;
        connection = null;
        f_91072_ = null;
    }

    /** One client tick: queued work, the open screen's tick, then one frame. */
    public void tick() {
        for (int pending = tasks.size(); pending > 0 && !tasks.isEmpty(); pending--) tasks.poll().run();
        // The server's position updates: the local player stands where its server player is.
        ServerPlayer serverPlayer = standin.StandIn.localServerPlayer();
        if (f_91074_ != null && serverPlayer != null) f_91074_.m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        if (f_91080_ instanceof MenuAccess<?> access && f_91074_ != null && access.m_6262_() != f_91074_.f_36096_) {
            m_91152_(null);
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        renderFrame();
    }

    /** Renders the open screen into a fresh frame; the text it draws is kept until the next frame. */
    public void renderFrame() {
        GuiGraphics graphics = new GuiGraphics(this, new MultiBufferSource.BufferSource(new BufferBuilder()));
        if (f_91080_ != null) {
            f_91080_.m_280264_(graphics, (int) f_91067_.m_91589_(), (int) f_91067_.m_91594_(), 0.0F);
        }
        graphics.m_280262_();
        lastFrame = graphics;
    }

    /** What the last frame drew. */
    public GuiGraphics lastFrame() {
        return lastFrame;
    }

    /** Options' language: the code is stored, the language switched, the client's resources reloaded and the screen laid out again. */
    public void selectLanguage(String code) {
        f_91066_.f_92075_ = code;
        languageManager.m_264110_(code);
        Language.select(code);
        for (PreparableReloadListener listener : RegisterClientReloadListenersEvent.listeners()) listener.reload(resourceManager);
        if (f_91080_ != null) f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Shift is bit 1, Control bit 2, Alt bit 4 (GLFW modifier bits) of the key or click being handled. */
    public int heldModifiers() {
        return heldModifiers;
    }

    public void mouseMove(double x, double y) {
        f_91067_.moveTo(x, y);
        if (f_91080_ != null) f_91080_.m_94757_(x, y);
    }

    /** A click at GUI coordinates: press then release. */
    public void mouseClick(double x, double y, int button, int modifiers) {
        mouseMove(x, y);
        heldModifiers = modifiers;
        try {
            if (f_91080_ != null) f_91080_.m_6375_(x, y, button);
            if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
        } finally {
            heldModifiers = 0;
        }
    }

    public void mouseScroll(double x, double y, double delta) {
        mouseMove(x, y);
        if (f_91080_ != null) f_91080_.m_6050_(x, y, delta);
    }

    /** A key pressed and released, each first offered to Forge's screen events. */
    public void keyPress(int keyCode, int scanCode, int modifiers) {
        heldModifiers = modifiers;
        try {
            Screen screen = f_91080_;
            if (screen == null) return;
            // No KeyPressed.Post or KeyReleased.Post event is posted, unlike Forge's keyboard
            // handler.
            ScreenEvent.KeyPressed.Pre pressed = new ScreenEvent.KeyPressed.Pre(screen, keyCode, scanCode, modifiers);
            MinecraftForge.EVENT_BUS.post(pressed);
            if (!pressed.isCanceled()) screen.m_7933_(keyCode, scanCode, modifiers);
            screen = f_91080_;
            if (screen == null) return;
            ScreenEvent.KeyReleased.Pre released = new ScreenEvent.KeyReleased.Pre(screen, keyCode, scanCode, modifiers);
            MinecraftForge.EVENT_BUS.post(released);
            if (!released.isCanceled()) screen.m_7920_(keyCode, scanCode, modifiers);
        } finally {
            heldModifiers = 0;
        }
    }

    /** Characters typed, each first offered to Forge's screen event. */
    public void typeText(String text) {
        for (char c : text.toCharArray()) {
            Screen screen = f_91080_;
            if (screen == null) return;
            ScreenEvent.CharacterTyped.Pre typed = new ScreenEvent.CharacterTyped.Pre(screen, c, 0);
            MinecraftForge.EVENT_BUS.post(typed);
            if (!typed.isCanceled()) screen.m_5534_(c, 0);
        }
    }

    public void dropFiles(List<Path> files) {
        if (f_91080_ != null) f_91080_.m_7400_(files);
    }
}
