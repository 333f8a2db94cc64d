/*
 * Checks the vault hooks that ZalbeBexMod wires to join and leave. The first test vaults a sword
 * at slot 5 for a new guest name. It caps the guest view distance at 8, joins over a socket, and
 * expects the sword back and the radius packet sent. It then moves the sword to slot 9, leaves,
 * and expects a snapshot holding only slot 9, also written to guest_vault.json. A second round
 * joins and leaves with nothing modded and expects an empty vault. The second test places the
 * host's own player on a memory connection and expects the vault neither to restore into that
 * inventory nor to snapshot it.
 */
package com.zalbebex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.offload.GuestInventoryVault;
import com.zalbebex.platform.NexusPlatform;

import io.netty.channel.DefaultEventLoop;
import io.netty.channel.local.LocalChannel;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class JoinHooksTest {

	@Test
	void joinRestoresTheVaultAndCapsViewDistanceAndLeaveSnapshotsIt() throws Exception {
		TestGame.start();
		NexusProfileManager profile = NexusProfileManager.getInstance();
		while (profile.getGuestViewDistanceChunks() != 8) profile.cycleGuestViewDistanceChunks();
		// A name that is new each run, so vault entries left from earlier runs don't interfere.
		String name = "Guest" + System.nanoTime() % 100000;
		// The sword is recorded before the guest exists, so only the join's restore can put it in
		// slot 5.
		GuestInventoryVault.getInstance().recordVaultedStack(name, 5, new ItemStack(TestGame.otherSword, 1));

		IntegratedServer server = new IntegratedServer("Host World");
		try (TestGame.Guest guest = TestGame.join(server, name)) {
			ServerPlayer player = TestGame.player(server, name);
			assertTrue(TestGame.waitFor(2000, () -> player.m_150109_().m_8020_(5).m_41720_() == TestGame.otherSword), "vaulted sword restored");
			// The vault is keyed by the lower-cased name.
			assertTrue(GuestInventoryVault.getInstance().getPlayerVaultSnapshot(name.toLowerCase()).isEmpty(), "a restored sword leaves the vault");
			assertTrue(guest.receivedLine("ClientboundSetChunkCacheRadiusPacket[radius=8]"), "view distance cap: " + guest.received());

			// Slot 5 is emptied and the sword goes to slot 9, so the leave snapshot should hold
			// slot 9 alone.
			player.m_150109_().m_6836_(5, ItemStack.f_41583_);
			player.m_150109_().m_6836_(9, new ItemStack(TestGame.otherSword, 1));
		}
		assertTrue(TestGame.waitFor(3000, () -> server.m_6846_().m_11314_().isEmpty()), "guest left");
		assertTrue(TestGame.waitFor(3000, () -> List.of(9).equals(List.copyOf(GuestInventoryVault.getInstance().getPlayerVaultSnapshot(name.toLowerCase()).keySet()))));
		assertTrue(TestGame.waitFor(3000, () -> {
			try {
				return Files.readString(NexusPlatform.getConfigDirectory().resolve("guest_vault.json")).contains(name.toLowerCase());
			} catch (java.io.IOException e) {
				return false;
			}
		}), "saved to guest_vault.json");

		// A slot-99 entry is added beside the saved slot 9. After the guest leaves with nothing
		// modded, the vault must be empty, so neither entry survives.
		GuestInventoryVault.getInstance().recordVaultedStack(name, 99, new ItemStack(TestGame.otherSword, 1));
		try (TestGame.Guest again = TestGame.join(server, name)) {
			ServerPlayer player = TestGame.player(server, name);
			assertTrue(TestGame.waitFor(2000, () -> player.m_150109_().m_8020_(9).m_41720_() == TestGame.otherSword), "vaulted sword restored");
			player.m_150109_().m_6836_(9, ItemStack.f_41583_);
		}
		assertTrue(TestGame.waitFor(3000, () -> server.m_6846_().m_11314_().isEmpty()), "guest left again");
		assertTrue(TestGame.waitFor(3000, () -> GuestInventoryVault.getInstance().getPlayerVaultSnapshot(name.toLowerCase()).isEmpty()), "a guest who leaves with no modded item has nothing vaulted");
		// Stops the server so the next test starts from a fresh one.
		server.m_7570_(false);
	}

	@Test
	void theHostsOwnPlayerOnAMemoryConnectionIsNotVaulted() throws Exception {
		TestGame.start();
		String name = "Host" + System.nanoTime() % 100000;
		GuestInventoryVault.getInstance().recordVaultedStack(name, 5, new ItemStack(TestGame.otherSword, 1));
		IntegratedServer server = new IntegratedServer("Own World");
		DefaultEventLoop loop = new DefaultEventLoop();
		LocalChannel memory = new LocalChannel();
		// The LocalChannel is registered on its own event loop, which gives the Connection a live
		// memory channel; isRemoteGuest treats that as the host.
		loop.register(memory).sync();
		ServerPlayer host = new ServerPlayer(server.m_129783_(), new GameProfile(UUID.randomUUID(), name));
		// The player is placed straight through m_11261_, the method that PlayerListMixin hooks,
		// with no socket guest.
		server.m_6846_().m_11261_(new Connection(memory), host);
		assertTrue(host.m_150109_().m_8020_(5).m_41619_(), "the vault puts nothing into the host's inventory");

		host.m_150109_().m_6836_(9, new ItemStack(TestGame.otherSword, 1));
		server.m_6846_().m_11286_(host);
		// Only the slot-5 entry recorded before joining remains, and slot 9 is not added.
		assertEquals(Set.of(5), GuestInventoryVault.getInstance().getPlayerVaultSnapshot(name.toLowerCase()).keySet(), "the host's items are not vaulted");
		loop.shutdownGracefully();
		server.m_7570_(false);
	}
}
