package com.zalbebex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.offload.GuestInventoryVault;
import com.zalbebex.offload.ServerModOffloadEngine;
import com.zalbebex.platform.NexusPlatform;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class JoinHooksTest {

	@Test
	void joinRestoresTheVaultAndCapsViewDistanceAndLeaveSnapshotsIt() throws Exception {
		TestGame.start();
		NexusProfileManager profile = NexusProfileManager.getInstance();
		while (profile.getGuestViewDistanceChunks() != 8) profile.cycleGuestViewDistanceChunks();
		GuestInventoryVault.getInstance().recordVaultedStack("Guesty", 5, new ItemStack(TestGame.otherSword, 1));

		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		IntegratedServer server = new IntegratedServer("Host World");
		assertTrue(server.m_7386_(GameType.SURVIVAL, false, port));
		List<String> received = new CopyOnWriteArrayList<>();
		try (Socket guest = new Socket("127.0.0.1", port)) {
			guest.getOutputStream().write("Guesty\n".getBytes(StandardCharsets.UTF_8));
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(guest.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null; ) received.add(line);
				} catch (Exception ignored) {}
			});
			reader.start();

			// An unmodded client's login waits in negotiation until the engine approves it
			assertTrue(TestGame.waitFor(5000, () -> {
				ServerModOffloadEngine.getInstance().instrumentMinecraftServer(server);
				return !server.m_6846_().m_11314_().isEmpty();
			}), "guest placed");
			ServerPlayer player = server.m_6846_().m_11314_().get(0);
			assertEquals(TestGame.otherSword, player.m_150109_().m_8020_(5).m_41720_());
			assertTrue(TestGame.waitFor(2000, () -> received.contains("ClientboundSetChunkCacheRadiusPacket[radius=8]")), "view distance cap: " + received);

			player.m_150109_().m_6836_(5, ItemStack.f_41583_);
			player.m_150109_().m_6836_(9, new ItemStack(TestGame.otherSword, 1));
		}
		assertTrue(TestGame.waitFor(3000, () -> server.m_6846_().m_11314_().isEmpty()), "guest left");
		assertEquals(List.of(9), List.copyOf(GuestInventoryVault.getInstance().getPlayerVaultSnapshot("guesty").keySet()));
		assertTrue(Files.readString(NexusPlatform.getConfigDirectory().resolve("guest_vault.json")).contains("othermod:ruby_sword"));
		server.m_7570_(false);
	}
}
