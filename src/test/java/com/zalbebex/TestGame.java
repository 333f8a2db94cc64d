/*
 * Starts the game once per JVM for every test and gives the tests ways to drive it. Before the
 * game starts, it writes another mod's jar into mods and registers that mod's sword, ore and its
 * item, mob, particle, argument type and sound. The client loop then runs on a daemon thread.
 * Tests queue work on the client thread through onClient and poll conditions with waitFor. click,
 * clickAt, type and key each draw a frame after their input. join publishes an integrated server,
 * connects a socket guest that sends its name and records every line it gets back, and keeps
 * calling the offload engine until the player appears. FakeHost accepts the tunnel hello and
 * records each guest's name and password.
 */
package com.zalbebex;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.zalbebex.client.gui.NexusMenuButton;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.offload.ServerModOffloadEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;

/** Starts the stand-in game once for all tests, with another mod's content registered before the registries freeze. */
public final class TestGame {
	/**
	 * Set once by start() and shared by every test; null before the game starts.
	 */
	public static Item otherSword;
	public static Block otherOre;
	public static EntityType<?> otherMob;
	public static SimpleParticleType otherParticle;
	public static SoundEvent otherSound;
	public static ArgumentTypeInfo<?, ?> otherArgument;
	/**
	 * Non-null once the game has started, after which start() returns it at once.
	 */
	private static Minecraft minecraft;

	private TestGame() {}

	/**
	 * Synchronized, so tests that call it at the same time still start the game once.
	 */
	public static synchronized Minecraft start() throws Exception {
		if (minecraft != null) return minecraft;
		// The jar is written first, so it is already in the mods folder when Main.start runs.
		writeOtherModJar(Path.of("mods", "othermod-1.0.jar"));
		Bootstrap.m_135870_();
		// The entries are registered after Bootstrap and before Main.start.
		otherSword = Registry.m_122961_(BuiltInRegistries.f_257033_, "othermod:ruby_sword", new SwordItem(500));
		otherOre = Registry.m_122961_(BuiltInRegistries.f_256975_, "othermod:ruby_ore", new Block(3.0F, 0, true, true));
		// The ore's item uses the same id as the ore, in the item registry.
		Registry.m_122961_(BuiltInRegistries.f_257033_, "othermod:ruby_ore", new BlockItem(otherOre));
		otherMob = Registry.m_122961_(BuiltInRegistries.f_256780_, "othermod:goblin", new EntityType<>(MobCategory.MONSTER));
		otherParticle = Registry.m_122961_(BuiltInRegistries.f_257034_, "othermod:sparkle", new SimpleParticleType());
		otherArgument = Registry.m_122961_(BuiltInRegistries.f_256979_, "othermod:power", new ArgumentTypeInfo<>());
		otherSound = Registry.m_122961_(BuiltInRegistries.f_256894_, "othermod:zap", new SoundEvent(new ResourceLocation("othermod", "zap")));
		// The game directory is the working directory, and the player is named "Tester".
		minecraft = Main.start(Path.of("").toAbsolutePath(), "Tester");
		Thread loop = new Thread(minecraft::run, "Render thread");
		// As a daemon, the render thread does not keep the JVM alive after the tests end.
		loop.setDaemon(true);
		loop.start();
		return minecraft;
	}

	/** The profile, once the game has started: the mod asks once which side it runs on, and a first run asks as it reads the profile. */
	public static NexusProfileManager profile() {
		// A failed start is rethrown unchecked, so callers need no throws clause.
		try {
			start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return NexusProfileManager.getInstance();
	}

	/** The other mod's jar in the game's mods folder: its mods.toml, textures, models and a sound. */
	private static void writeOtherModJar(Path jar) throws Exception {
		Files.createDirectories(jar.getParent());
		// One blank 16×16 PNG is used for both textures.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("META-INF/mods.toml", "modLoader=\"javafml\"\n[[mods]]\nmodId=\"othermod\"\nversion=\"1.0\"\ndisplayName=\"Other Mod\"\n".getBytes(StandardCharsets.UTF_8));
		entries.put("assets/othermod/textures/item/ruby_sword.png", png.toByteArray());
		entries.put("assets/othermod/textures/block/ruby_ore.png", png.toByteArray());
		entries.put("assets/othermod/models/item/ruby_sword.json", "{\"parent\":\"item/handheld\",\"textures\":{\"layer0\":\"othermod:item/ruby_sword\"}}".getBytes(StandardCharsets.UTF_8));
		entries.put("assets/othermod/models/block/ruby_ore.json", "{\"parent\":\"block/cube_all\",\"textures\":{\"all\":\"othermod:block/ruby_ore\"}}".getBytes(StandardCharsets.UTF_8));
		entries.put("assets/othermod/blockstates/ruby_ore.json", "{\"variants\":{\"\":{\"model\":\"othermod:block/ruby_ore\"}}}".getBytes(StandardCharsets.UTF_8));
		entries.put("assets/othermod/sounds.json", "{\"zap\":{\"sounds\":[\"othermod:zap\"]}}".getBytes(StandardCharsets.UTF_8));
		entries.put("assets/othermod/sounds/zap.ogg", new byte[] {'O', 'g', 'g', 'S', 0, 2});
		// The entries go into the jar in insertion order, as kept by the LinkedHashMap.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
	}

	/** A guest on the plain wire: its socket and each line the host sent it. */
	public record Guest(Socket socket, List<String> received) implements AutoCloseable {
		/**
		 * Waits up to 2 seconds. False means no line began with start in that time.
		 */
		public boolean receivedLine(String start) throws InterruptedException {
			return waitFor(2000, () -> received.stream().anyMatch(line -> line.startsWith(start)));
		}

		/**
		 * Returns null when no such line arrived in time.
		 */
		public String line(String start) throws InterruptedException {
			receivedLine(start);
			return received.stream().filter(line -> line.startsWith(start)).findFirst().orElse(null);
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	/** Publishes a world and joins it as a guest client of that name, approving the login as the host's engine does. */
	public static Guest join(IntegratedServer server, String name) throws Exception {
		// Publishes on a free port only when m_6992_() is false, so a second join to the same
		// server reuses the port it already has.
		if (!server.m_6992_()) server.m_7386_(GameType.SURVIVAL, false, freePort());
		Socket socket = new Socket("127.0.0.1", server.m_7010_());
		List<String> received = new CopyOnWriteArrayList<>();
		// The first bytes the guest sends are its name and a newline.
		socket.getOutputStream().write((name + "\n").getBytes(StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				// Each line is stored until the socket closes or fails.
				for (String line; (line = in.readLine()) != null; ) received.add(line);
			} catch (Exception ignored) {}
		});
		reader.setDaemon(true);
		reader.start();
		// Every 20 ms, for up to 5 seconds, the engine's instrumentMinecraftServer is called and
		// the player list checked. If the named player never appears, the join fails with an
		// AssertionError.
		if (!waitFor(5000, () -> {
			ServerModOffloadEngine.getInstance().instrumentMinecraftServer(server);
			return player(server, name) != null;
		})) throw new AssertionError("guest " + name + " not placed");
		return new Guest(socket, received);
	}

	public static boolean isFriend(String name) {
		return NexusProfileManager.getInstance().getFriends().stream().anyMatch(f -> f.getUsername().equals(name));
	}

	public static int freePort() throws Exception {
		// Binding port 0 yields a port that is free at that moment. The probe then closes, so the
		// port is not held afterwards.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	public static ServerPlayer player(MinecraftServer server, String name) {
		// Matches the name exactly, case included, and returns null when nobody has it.
		return server.m_6846_().m_11314_().stream().filter(p -> p.m_6302_().equals(name)).findFirst().orElse(null);
	}

	/** Runs on the client thread and waits for the result. */
	public static <T> T onClient(Supplier<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// The supplier runs on the client thread. Its result or throwable completes the future
		// that this thread waits on.
		minecraft.execute(() -> {
			try {
				result.complete(task.get());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Waits at most 10 seconds. A throwable from the client thread comes back wrapped in
		// ExecutionException, and a slow task ends in TimeoutException.
		return result.get(10, TimeUnit.SECONDS);
	}

	public static void onClient(Runnable task) throws Exception {
		// Wraps the runnable as a supplier that returns null, so both forms share one path.
		onClient(() -> {
			task.run();
			return null;
		});
	}

	/**
	 * Polls every 20 ms and checks once more after the deadline, so a condition met during the
	 * last sleep still counts. For example, waitFor(0, c) checks c exactly once.
	 */
	public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** Clicks the middle of the screen's widget whose label contains the text, as the mouse would. */
	public static void click(String label) throws Exception {
		onClient(() -> {
			AbstractWidget widget = widget(minecraft.f_91080_, label);
			if (widget == null) throw new AssertionError("No widget '" + label + "' on " + minecraft.f_91080_);
			// The click lands on the widget's centre. The frame drawn after it lays out any screen
			// the click opened before the next lookup.
			minecraft.mouseClicked(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, 0);
			minecraft.renderFrame(0, 0);
		});
	}

	public static <S extends Screen> S show(S screen) throws Exception {
		onClient(() -> minecraft.m_91152_(screen));
		// Returns the same screen so the test keeps a typed handle to it.
		return screen;
	}

	/** Draws one frame, as the game does between inputs; some widgets lay themselves out as they draw. */
	public static java.awt.image.BufferedImage render() throws Exception {
		return onClient(() -> minecraft.renderFrame(0, 0));
	}

	public static void clickAt(double x, double y) throws Exception {
		onClient(() -> {
			minecraft.mouseClicked(x, y, 0);
			minecraft.renderFrame(0, 0);
		});
	}

	public static void type(String text) throws Exception {
		onClient(() -> {
			// Each UTF-16 char goes in as its own typed character with no modifiers.
			text.chars().forEach(c -> minecraft.charTyped((char) c, 0));
			minecraft.renderFrame(0, 0);
		});
	}

	public static void key(int glfwKey) throws Exception {
		onClient(() -> {
			minecraft.keyPressed(glfwKey, 0, 0);
			minecraft.renderFrame(0, 0);
		});
	}

	/** The dock button of that role on the current screen, once the client hooks have put it there. */
	public static NexusMenuButton dock(NexusMenuButton.ButtonRole role) throws Exception {
		// Waits up to 2 seconds for the button. If it never appears, the AssertionError names the
		// screen.
		waitFor(2000, () -> findDock(role) != null);
		NexusMenuButton button = findDock(role);
		if (button == null) throw new AssertionError("No dock button " + role + " on " + minecraft.f_91080_);
		return button;
	}

	private static NexusMenuButton findDock(NexusMenuButton.ButtonRole role) {
		Screen screen = minecraft.f_91080_;
		if (screen == null) return null;
		// The children are copied first because the client thread may change them during the scan.
		for (GuiEventListener child : List.copyOf(screen.m_6702_())) {
			if (child instanceof NexusMenuButton button && button.getRole() == role) return button;
		}
		return null;
	}

	/** A world host's tunnel that only takes the hello: each joining guest's name and the password it gave, in order. */
	public record FakeHost(ServerSocket socket, List<String> guests, List<String> passwords, String shareCode) implements AutoCloseable {
		public static FakeHost start(String hostName, String world) throws Exception {
			ServerSocket socket = new ServerSocket(0);
			List<String> guests = new CopyOnWriteArrayList<>();
			List<String> passwords = new CopyOnWriteArrayList<>();
			Thread accept = new Thread(() -> {
				while (!socket.isClosed()) {
					// Serves one guest at a time and closes each socket once its hello has been
					// read.
					try (Socket guest = socket.accept()) {
						java.io.DataInputStream in = new java.io.DataInputStream(guest.getInputStream());
						// The hello fields are read in order: the greeting, the name, one skipped
						// string, then a count and that many strings, then the password. A stream
						// that doesn't start with NEXUS_TUNNEL_HELLO_V1 is closed with nothing
						// recorded.
						if (in.readUTF().equals("NEXUS_TUNNEL_HELLO_V1")) {
							String name = in.readUTF();
							in.readUTF();
							for (int mods = in.readInt(); mods > 0; mods--) in.readUTF();
							passwords.add(in.readUTF());
							// The password is added before the name, so a test that sees the guest
							// in guests also finds their password already recorded.
							guests.add(name);
						}
					} catch (Exception ignored) {}
				}
			});
			accept.setDaemon(true);
			accept.start();
			String code = com.zalbebex.network.ShareCodeCodec.encode(hostName, "#4242", "127.0.0.1", "127.0.0.1", socket.getLocalPort(), 44458, world, 1, true);
			return new FakeHost(socket, guests, passwords, code);
		}

		public boolean joined() throws InterruptedException {
			// True once any guest's hello has been read, waiting up to 5 seconds.
			return waitFor(5000, () -> !guests.isEmpty());
		}

		@Override
		public void close() throws Exception {
			socket.close();
			// a guest's join ends once the game has dropped the closed connection: only then is the next screen the test's
			waitFor(3000, () -> minecraft.m_91403_() == null && !(minecraft.f_91080_ instanceof net.minecraft.client.gui.screens.ConnectScreen));
			// Runs m_91320_(null) on the client thread after the wait, even if the wait timed out.
			onClient(() -> minecraft.m_91320_(null));
		}
	}

	/** The widget whose label is the text, else the first whose label contains it. */
	public static AbstractWidget widget(Screen screen, String label) {
		// Two passes, so an exact label wins over an earlier partial match. For example,
		// "Multiplayer" picks that button even when "Multiplayer Settings" comes first. Widgets
		// with a null m_6035_() are skipped.
		for (GuiEventListener child : screen.m_6702_()) {
			if (child instanceof AbstractWidget w && w.m_6035_() != null && w.m_6035_().getString().equals(label)) return w;
		}
		for (GuiEventListener child : screen.m_6702_()) {
			if (child instanceof AbstractWidget w && w.m_6035_() != null && w.m_6035_().getString().contains(label)) return w;
		}
		return null;
	}
}
