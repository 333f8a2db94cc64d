/*
 * Runs a real singleplayer world in the test client and drives the NexusNetworkManager singleton
 * through publishing, share codes, the tunnel handshake and proxy connections. Each side is
 * checked with raw sockets on 127.0.0.1. Hosting state lives in the singleton, so openWorld first
 * waits for any earlier hosting to end, and every test finishes by running mc.m_91320_(null) on
 * the client thread.
 */
package com.zalbebex.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.zalbebex.TestGame;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.offload.ServerModOffloadEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HostingAndJoiningTest {
	private static final NexusNetworkManager MANAGER = NexusNetworkManager.getInstance();

	private static IntegratedServer openWorld(Minecraft mc, String name) throws Exception {
		// Allows up to 3 s for the previous test's hosted world to stop.
		assertTrue(TestGame.waitFor(3000, () -> !MANAGER.isHostingGlobalLan()), "no world hosted before");
		TestGame.onClient(() -> mc.startSingleplayer(name));
		return mc.m_91092_();
	}

	@AfterEach
	void quitToTitle() throws Exception {
		Minecraft mc = TestGame.start();
		TestGame.onClient(() -> mc.m_91320_(null));
	}

	@Test
	void openToFriendsPublishesTheWorldAndAGuestJoinsThroughTheTunnel() throws Exception {
		Minecraft mc = TestGame.start();
		IntegratedServer server = openWorld(mc, "Tunnel World");
		assertTrue(TestGame.onClient(MANAGER::openGlobalCloudLan));
		assertTrue(server.m_6992_());
		assertTrue(MANAGER.getHostTunnelPort() > 0);
		ShareCodeCodec.DecodedShareCode code = ShareCodeCodec.decode(MANAGER.getActiveShareCode());
		assertEquals("Tunnel World", code.worldName());
		assertEquals(MANAGER.getHostTunnelPort(), code.tunnelPort());
		String username = NexusProfileManager.getInstance().getUsername();
		assertEquals(username, ShareCodeCodec.decode(MANAGER.getActiveShortPin()).username(), "the PIN resolves to this host");
		assertEquals(username, ShareCodeCodec.decode(username).username(), "the name resolves to this host");

		// The proxy is opened on this same client, so host and guest share one profile.
		int proxyPort = MANAGER.ensureClientTunnelProxy(code);
		try (Socket client = new Socket("127.0.0.1", proxyPort)) {
			// Writing Joiner and a newline through the proxy must be enough for a player named
			// Joiner to appear on the host within 6 s.
			client.getOutputStream().write("Joiner\n".getBytes(StandardCharsets.UTF_8));
			assertTrue(TestGame.waitFor(6000, () -> TestGame.player(server, "Joiner") != null), "guest placed on the host");
			// The mod check uses the profile's username, since the proxy that sent the hello runs
			// on this client.
			assertTrue(ServerModOffloadEngine.getInstance().doesGuestHaveMod(username, "othermod"), "hello carried the guest's mods");
		}
	}

	/**
	 * Writes the tunnel hello by hand: the marker, the name, tag #1, an int 0 and the password,
	 * each string as DataOutputStream UTF with a two-byte length. The 5 s read timeout makes a
	 * missing reply fail the test instead of hanging it.
	 */
	private static Socket hello(String name, String password) throws Exception {
		Socket socket = new Socket("127.0.0.1", MANAGER.getHostTunnelPort());
		socket.setSoTimeout(5000);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeUTF("NEXUS_TUNNEL_HELLO_V1");
		out.writeUTF(name);
		out.writeUTF("#1");
		out.writeInt(0);
		out.writeUTF(password);
		out.flush();
		return socket;
	}

	@Test
	void aPasswordWorldAdmitsOnlyAGuestWhoGivesItsPassword() throws Exception {
		Minecraft mc = TestGame.start();
		IntegratedServer server = openWorld(mc, "Locked World");
		NexusProfileManager.getInstance().setHostedWorldPassword("secret");
		try {
			assertTrue(TestGame.onClient(MANAGER::openGlobalCloudLan));
			try (Socket intruder = hello("Intruder", "wrong")) {
				assertEquals("NEXUS_TUNNEL_DENIED_V1", new DataInputStream(intruder.getInputStream()).readUTF());
				// After the denial the host closes the connection, so the next read is end of
				// stream.
				assertEquals(-1, intruder.getInputStream().read());
			}
			try (Socket keyholder = hello("Keyholder", "secret")) {
				assertEquals("NEXUS_TUNNEL_OK_V1", new DataInputStream(keyholder.getInputStream()).readUTF());
				// After OK the socket carries on as a normal connection, so the name line follows
				// just as it does through the proxy.
				keyholder.getOutputStream().write("Keyholder\n".getBytes(StandardCharsets.UTF_8));
				assertTrue(TestGame.waitFor(6000, () -> TestGame.player(server, "Keyholder") != null), "guest placed on the host");
			}
		} finally {
			// Cleared in finally because the profile outlives this test.
			NexusProfileManager.getInstance().setHostedWorldPassword("");
		}
	}

	@Test
	void quittingAHostedWorldStopsServingItsPack() throws Exception {
		Minecraft mc = TestGame.start();
		openWorld(mc, "Pack World");
		assertTrue(TestGame.onClient(MANAGER::openGlobalCloudLan));
		BooleanSupplier packServed = () -> {
			// Any connection accepted on 25579 counts as the pack being served.
			try (Socket probe = new Socket("127.0.0.1", 25579)) {
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		};
		assertTrue(packServed.getAsBoolean());
		TestGame.onClient(() -> mc.m_91320_(null));
		assertTrue(TestGame.waitFor(4000, () -> !packServed.getAsBoolean()), "the pack's port closes with the world");
	}

	@Test
	void vanillaLanPublishOpensTheTunnelToo() throws Exception {
		Minecraft mc = TestGame.start();
		IntegratedServer server = openWorld(mc, "Lan World");
		int port = TestGame.freePort();
		assertTrue(server.m_7386_(GameType.SURVIVAL, false, port));
		// The manager is told about the publish directly, with the port just used.
		MANAGER.onVanillaLanPublished(server, port);
		assertTrue(MANAGER.isHostingGlobalLan());
		assertTrue(MANAGER.getHostTunnelPort() > 0);
		assertEquals("Lan World", ShareCodeCodec.decode(MANAGER.getActiveShareCode()).worldName());
	}

	@Test
	void anUnreachableHostClosesTheProxySocket() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening.
		try (ServerSocket probe = new ServerSocket(0)) {
			closedPort = probe.getLocalPort();
		}
		ShareCodeCodec.DecodedShareCode code = new ShareCodeCodec.DecodedShareCode("Gone", "#1", "127.0.0.1", "127.0.0.1", closedPort, 44459, "Gone World", 0, true);
		try (Socket client = new Socket("127.0.0.1", MANAGER.ensureClientTunnelProxy(code))) {
			client.setSoTimeout(5000);
			// The proxy still accepts, then closes once its connection to the host fails. The read
			// gives -1 within the 5 s timeout; a timeout would throw instead.
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	void aRefusedJoinEndsBackOnAScreenNotInAWorld() throws Exception {
		Minecraft mc = TestGame.start();
		// The share code points at a free port with nothing listening, so the join is refused.
		String code = ShareCodeCodec.encode("Closer", "#7", "127.0.0.1", "127.0.0.1", TestGame.freePort(), 44459, "Closed World", 0, true);
		MANAGER.connectToRemoteWorld(code, null);
		TestGame.onClient(() -> {});
		// The client must end with no m_91403_ and no f_91073_, and with a non-null f_91080_ that
		// is not a ConnectScreen. The failure message prints the last f_91080_ and f_91073_ seen.
		assertTrue(TestGame.waitFor(5000, () -> mc.m_91403_() == null && mc.f_91073_ == null && mc.f_91080_ != null
			&& !(mc.f_91080_ instanceof ConnectScreen)), "left on " + mc.f_91080_ + " in " + mc.f_91073_);
	}
}
