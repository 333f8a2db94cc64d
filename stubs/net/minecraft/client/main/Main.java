// Stand-in for Minecraft's Main (not its code): only the members this mod calls.
package net.minecraft.client.main;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The stand-in game's start: --gameDir DIR --username NAME. It does the host's part and no more: sets
 * the loader's side and game directory, registers the vanilla entries, constructs each @Mod class as the
 * loader does, freezes the registries, posts the client setup event, then runs the client loop in a
 * plain window (or without one where there is no display).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String gameDir = "run";
        String username = "Player";
        // Minecraft's option parser knows many more flags. Here arguments are read as strict
        // name-value pairs, so a flag without a value shifts the rest: "--demo --gameDir x" pairs
        // "--demo" with "--gameDir", then stops with only "x" left, and gameDir stays "run".
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = args[i + 1];
            if (args[i].equals("--username")) username = args[i + 1];
        }
        Minecraft minecraft = start(Paths.get(gameDir), username);
        if (!GraphicsEnvironment.isHeadless()) openWindow(minecraft);
        minecraft.run();
        System.exit(0);
    }

    public static Minecraft start(Path gameDir, String username) throws Exception {
        Files.createDirectories(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(gameDir);
        Bootstrap.m_135870_();
        // Forge builds mods through its loader from the mods it has read. Here every @Mod class
        // found is created directly through its public no-argument constructor, in classpath
        // order, and one lacking such a constructor stops start-up.
        for (Class<?> modClass : findModClasses()) modClass.getConstructor().newInstance();
        for (Registry<?> registry : BuiltInRegistries.f_257047_) ((MappedRegistry<?>) registry).m_203521_();
        BuiltInRegistries.f_257047_.m_203521_();
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Minecraft minecraft = new Minecraft(gameDir.toFile(), new User(username, uuid, "0", Optional.empty(), Optional.empty(), User.Type.LEGACY), 427, 240);
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        return minecraft;
    }

    /** The classes marked @Mod under each classpath root that holds a META-INF/mods.toml. */
    private static List<Class<?>> findModClasses() throws Exception {
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = Main.class.getClassLoader();
        Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            // Only directory roots are scanned, so a mods.toml inside a jar is skipped, whereas
            // Forge loads mod jars from the mods folder.
            if (!"file".equals(toml.getProtocol())) continue;
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).toList()) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(Mod.class)) found.add(type);
                }
            }
        }
        return found;
    }

    /**
     * An AWT window drawn at scale 2, where Minecraft's opens a GLFW window, so AWT input is
     * turned into the game's mouse and key calls.
     */
    private static void openWindow(Minecraft minecraft) {
        int scale = 2;
        Frame frame = new Frame("Minecraft 1.20.1");
        Canvas canvas = new Canvas() {
            @Override
            public void update(Graphics g) {
                paint(g);
            }

            @Override
            public void paint(Graphics g) {
                var image = minecraft.frame();
                if (image != null) g.drawImage(image, 0, 0, image.getWidth() * scale, image.getHeight() * scale, null);
            }
        };
        canvas.setPreferredSize(new Dimension(minecraft.m_91268_().m_85445_() * scale, minecraft.m_91268_().m_85446_() * scale));
        MouseAdapter mouse = new MouseAdapter() {
            private int lastX;
            private int lastY;

            @Override
            public void mouseMoved(MouseEvent e) {
                minecraft.execute(() -> minecraft.mouseMoved(e.getX() / scale, e.getY() / scale));
            }

            @Override
            public void mousePressed(MouseEvent e) {
                lastX = e.getX();
                lastY = e.getY();
                minecraft.execute(() -> minecraft.mouseClicked(e.getX() / (double) scale, e.getY() / (double) scale, button(e)));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                minecraft.execute(() -> minecraft.mouseReleased(e.getX() / (double) scale, e.getY() / (double) scale, button(e)));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                double dx = (e.getX() - lastX) / (double) scale;
                double dy = (e.getY() - lastY) / (double) scale;
                lastX = e.getX();
                lastY = e.getY();
                minecraft.execute(() -> {
                    minecraft.mouseMoved(e.getX() / scale, e.getY() / scale);
                    // Drags always report button 0, so right and middle drags reach screens as
                    // left drags, while under GLFW Minecraft reports the held button.
                    minecraft.mouseDragged(e.getX() / (double) scale, e.getY() / (double) scale, 0, dx, dy);
                });
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                minecraft.execute(() -> minecraft.mouseScrolled(e.getX() / (double) scale, e.getY() / (double) scale, -e.getPreciseWheelRotation()));
            }

            private int button(MouseEvent e) {
                return e.getButton() == MouseEvent.BUTTON3 ? 1 : e.getButton() == MouseEvent.BUTTON2 ? 2 : 0;
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = glfwKey(e.getKeyCode());
                int mods = ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0 ? 1 : 0) | ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ? 2 : 0)
                    | ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 ? 4 : 0);
                // The AWT key code goes in as the scan code, where Minecraft passes the platform
                // scan code.
                if (key > 0) minecraft.execute(() -> minecraft.keyPressed(key, e.getKeyCode(), mods));
            }

            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c >= 32 && c != 127 && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) minecraft.execute(() -> minecraft.charTyped(c, 0));
            }
        });
        new DropTarget(canvas, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent e) {
                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    List<?> files = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    List<Path> paths = files.stream().map(f -> ((File) f).toPath()).toList();
                    minecraft.execute(() -> minecraft.filesDropped(paths));
                } catch (Exception ignored) {}
            }
        });
        frame.add(canvas);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                minecraft.m_91395_();
            }
        });
        frame.pack();
        frame.setVisible(true);
        canvas.requestFocus();
        new javax.swing.Timer(33, e -> canvas.repaint()).start();
    }

    /** AWT key codes to the GLFW key codes the game's screens read. */
    private static int glfwKey(int awt) {
        // Letters and digits keep their codes because AWT and GLFW share the ASCII values. F-keys
        // map from 290, so F3 gives 292. A key absent here, such as Page Up, gives -1 and is
        // dropped.
        if ((awt >= KeyEvent.VK_A && awt <= KeyEvent.VK_Z) || (awt >= KeyEvent.VK_0 && awt <= KeyEvent.VK_9)) return awt;
        if (awt >= KeyEvent.VK_F1 && awt <= KeyEvent.VK_F12) return 290 + awt - KeyEvent.VK_F1;
        if (awt >= KeyEvent.VK_NUMPAD0 && awt <= KeyEvent.VK_NUMPAD9) return 320 + awt - KeyEvent.VK_NUMPAD0;
        return switch (awt) {
            case KeyEvent.VK_SPACE -> 32;
            case KeyEvent.VK_ESCAPE -> 256;
            case KeyEvent.VK_ENTER -> 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            default -> -1;
        };
    }
}
