// Stand-in for Minecraft's Minecraft (not its code): only the members this mod calls.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The game client: its screen, world and connection, run on the client thread by run(), which ticks 20
 * times a second and draws each frame into an image. Input reaches the current screen through the
 * mouse and key methods below, as the game's handlers pass it on.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    public final File f_91069_;
    public final Options f_91066_ = new Options();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public volatile Screen f_91080_;
    public volatile ClientLevel f_91073_;
    public volatile LocalPlayer f_91074_;
    private volatile User f_90998_;
    private final LanguageManager f_91050_ = new LanguageManager("en_us");
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final ToastComponent toasts = new ToastComponent();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread clientThread;
    private volatile boolean running = true;
    private volatile IntegratedServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile ClientPacketListener connection;
    private volatile BufferedImage frame;

    /**
     * Takes a folder, a user and a GUI size and opens no window, where the game's constructor
     * takes a GameConfig and creates the real window.
     */
    public Minecraft(File gameDirectory, User user, int guiWidth, int guiHeight) {
        this.f_91069_ = gameDirectory;
        this.f_90998_ = user;
        this.window = new Window(guiWidth, guiHeight);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public User m_91094_() {
        return f_90998_;
    }

    public LanguageManager m_91102_() {
        return f_91050_;
    }

    public Window m_91268_() {
        return window;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    public void setCurrentServer(ServerData data) {
        this.currentServer = data;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public boolean m_91090_() {
        return singleplayerServer != null;
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) task.run();
        else tasks.add(task);
    }

    /**
     * Unlike the game's setScreen, a null screen never becomes a death screen here, and the mouse
     * is neither grabbed nor released.
     */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Opens a singleplayer world: its integrated server, and the player in it. */
    public void startSingleplayer(String levelName) {
        singleplayerServer = new IntegratedServer(levelName);
        f_91073_ = new ClientLevel(this);
        f_91074_ = new LocalPlayer(new GameProfile(null, f_90998_.m_92546_()));
        m_91152_(null);
    }

    public void joinServer(ClientPacketListener listener, GameProfile profile) {
        this.connection = listener;
        this.f_91073_ = new ClientLevel(this);
        this.f_91074_ = new LocalPlayer(profile);
    }

    public void m_91320_(Screen screen) {
        IntegratedServer server = singleplayerServer;
        singleplayerServer = null;
        if (server != null) server.m_7570_(false);
        connection = null;
        currentServer = null;
        f_91073_ = null;
        f_91074_ = null;
        m_91152_(screen);
    }

    public void m_91399_() {
        m_91320_(f_91080_);
    }

    public void m_91395_() {
        running = false;
    }

    public BufferedImage frame() {
        return frame;
    }

    /** The client loop: runs queued tasks, ticks 20 times a second and draws a frame after each pass. */
    public void run() {
        clientThread = Thread.currentThread();
        RenderSystem.initRenderThread();
        if (f_91080_ == null) m_91152_(null);
        long nextTick = System.nanoTime();
        while (running) {
            try {
                Runnable task = tasks.poll(10, TimeUnit.MILLISECONDS);
                while (task != null) {
                    task.run();
                    task = tasks.poll();
                }
                if (System.nanoTime() >= nextTick) {
                    nextTick += 50_000_000L;
                    // Only the open screen ticks here; the game's tick also advances the level,
                    // the player, the overlay and the sound.
                    if (f_91080_ != null) f_91080_.m_86600_();
                    frame = renderFrame(mouseX, mouseY);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private volatile int mouseX;
    private volatile int mouseY;

    public BufferedImage renderFrame(int mouseX, int mouseY) {
        BufferedImage image = new BufferedImage(window.m_85445_(), window.m_85446_(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image, textureManager);
        if (f_91073_ != null) {
            graphics.m_280509_(0, 0, window.m_85445_(), window.m_85446_(), 0xFF78A7FF);
            graphics.m_280509_(0, window.m_85446_() * 2 / 3, window.m_85445_(), window.m_85446_(), 0xFF5D9B3A);
        }
        Screen screen = f_91080_;
        if (screen != null) {
            // The partial tick is always 0 here, where the game passes the fraction of a tick
            // since the last one.
            screen.m_88315_(graphics, mouseX, mouseY, 0.0F);
            // Only Post is posted here; Forge also posts a cancelable Render.Pre before the screen
            // draws.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0.0F));
        }
        int y = 4;
        // Toasts are drawn as plain stacked boxes with their title and message, with no texture or
        // slide animation, unlike the game's.
        for (SystemToast toast : toasts.toasts()) {
            graphics.m_280509_(window.m_85445_() - 164, y, window.m_85445_() - 4, y + 30, 0xE0202020);
            graphics.m_280056_(f_91062_, toast.title().getString(), window.m_85445_() - 158, y + 5, 0xFFFFFF00, false);
            if (toast.message() != null) graphics.m_280056_(f_91062_, toast.message().getString(), window.m_85445_() - 158, y + 17, 0xFFFFFFFF, false);
            y += 32;
        }
        return image;
    }

    // Input, as the game's mouse and keyboard handlers hand it to the screen (client thread).

    public void mouseMoved(int x, int y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    public void mouseClicked(double x, double y, int button) {
        if (f_91080_ != null) f_91080_.m_6375_(x, y, button);
    }

    public void mouseReleased(double x, double y, int button) {
        if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
    }

    public void mouseDragged(double x, double y, int button, double dx, double dy) {
        if (f_91080_ != null) f_91080_.m_7979_(x, y, button, dx, dy);
    }

    public void mouseScrolled(double x, double y, double delta) {
        if (f_91080_ != null) f_91080_.m_6050_(x, y, delta);
    }

    public void keyPressed(int key, int scanCode, int modifiers) {
        if (f_91080_ != null) f_91080_.m_7933_(key, scanCode, modifiers);
        else if (key == 256 && f_91073_ != null) m_91152_(new PauseScreen(true));
    }

    public void charTyped(char c, int modifiers) {
        if (f_91080_ != null) f_91080_.m_5534_(c, modifiers);
    }

    public void filesDropped(java.util.List<java.nio.file.Path> paths) {
        if (f_91080_ != null) f_91080_.m_7400_(paths);
    }
}
