/*
 * Tests the UDP signalling protocol end to end. Messages are '|'-joined fields starting with NXSIG
 * and a type such as PING, PONG, ANNOUNCE, FRIEND_REQ, INVITE, CHAT or EMOTE. A fake peer socket
 * sends them to the manager's signalling port, and a daemon listener thread stores every datagram
 * sent back in heard, which the test thread reads through heardStarting. Effects on the receiving
 * side are read from the shared profile, the skin manager and the cloud directory by polling with
 * TestGame.waitFor.
 */
package com.zalbebex.network;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.zalbebex.TestGame;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.core.PresenceState;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The other peer is played with a plain UDP socket on 127.0.0.1, on the second instance's signalling port. */
class NexusNetworkManagerTest {
	private static final NexusNetworkManager MANAGER = NexusNetworkManager.getInstance();
	private static final NexusProfileManager PROFILE = TestGame.profile();
	/**
	 * A CopyOnWriteArrayList because the listener adds to it while the test thread streams over
	 * it. It is never cleared, so messages from earlier tests remain in it.
	 */
	private static final List<String> heard = new CopyOnWriteArrayList<>();
	private static DatagramSocket peer;
	private static Minecraft mc;

	@BeforeAll
	static void peer() throws Exception {
		mc = TestGame.start();
		// The manager's port must read 44455 before the peer binds 44456.
		assertTrue(TestGame.waitFor(3000, () -> MANAGER.getSignalingPort() == 44455));
		peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 44456));
		Thread listener = new Thread(() -> {
			byte[] buf = new byte[4096];
			while (!peer.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					peer.receive(packet);
					// The String copies the bytes out of buf before the next receive reuses it.
					heard.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				} catch (Exception ignored) {}
			}
		});
		// A daemon thread, so the loop blocked in receive cannot keep the JVM alive; closing peer
		// ends the loop.
		listener.setDaemon(true);
		listener.start();
	}

	@AfterAll
	static void close() {
		peer.close();
	}

	private static void send(String... parts) throws Exception {
		// Joins the parts with '|': for example, send("NXSIG", "PING", "PeerOne") sends
		// NXSIG|PING|PeerOne.
		byte[] bytes = String.join("|", parts).getBytes(StandardCharsets.UTF_8);
		peer.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), MANAGER.getSignalingPort()));
	}

	private static String heardStarting(String start) throws InterruptedException {
		// Waits up to 3 s but never fails itself. It returns the oldest matching message or null,
		// so callers must assert on the result.
		TestGame.waitFor(3000, () -> heard.stream().anyMatch(m -> m.startsWith(start)));
		return heard.stream().filter(m -> m.startsWith(start)).findFirst().orElse(null);
	}

	private static FriendEntry friend(String name) {
		// Matches the name exactly, including case.
		return PROFILE.getFriends().stream().filter(f -> f.getUsername().equals(name)).findFirst().orElse(null);
	}

	private static FriendEntry awaitFriend(String name) throws InterruptedException {
		// the handlers stamp last-seen after the other fields
		TestGame.waitFor(3000, () -> friend(name) != null && friend(name).getLastSeenEpochMs() > 0);
		return friend(name);
	}

	@Test
	void presenceShowsEachPeerToTheOther() throws Exception {
		long sentAt = System.currentTimeMillis();
		PROFILE.setHostedWorldPassword("hushed");
		send("NXSIG", "PING", "PeerOne", "#1234", String.valueOf(sentAt));
		String pong = heardStarting("NXSIG|PONG|" + PROFILE.getUsername() + "|");
		assertNotNull(pong);
		assertFalse(pong.contains("hushed"), "the world password stays with the host");
		// The PONG must end with this profile's skin, logo and cape ids, in that order.
		assertTrue(pong.endsWith("|" + PROFILE.getSelectedSkinId() + "|" + PROFILE.getSelectedLogoId() + "|" + PROFILE.getSelectedCapeId()), pong);
		assertEquals(PresenceState.ONLINE, awaitFriend("PeerOne").getStatus());

		String world = "Peer World " + sentAt;
		// The send time given is 40 ms before sentAt, so the ping worked out from it is at least
		// 40. The world name includes sentAt so the wait cannot be met by state left from before.
		send("NXSIG", "PONG", "PeerOne", "#1234", "HOSTING_LAN", world, "40001", "3", "1", String.valueOf(sentAt - 40), "", "", "BOB", "ENDER_EYE", "NONE");
		assertTrue(TestGame.waitFor(3000, () -> friend("PeerOne").getPingMs() >= 40 && world.equals(friend("PeerOne").getHostedWorldName())));
		FriendEntry one = friend("PeerOne");
		assertEquals(PresenceState.HOSTING_LAN, one.getStatus());
		assertEquals("ENDER_EYE", one.getLogoId());
		assertTrue(one.getPingMs() >= 40);

		send("NXSIG", "ANNOUNCE", "PeerTwo", "#2222", "HOSTING_LAN", "Castle", "40002", "2", "1", "", "pw", "KATIE", "CREEPER_ICON", "NONE", "othermod");
		assertEquals("Castle", awaitFriend("PeerTwo").getHostedWorldName());
		assertEquals("KATIE", friend("PeerTwo").getSkinId());
		// Makes this client send its own ANNOUNCE, which must not carry the password either.
		MANAGER.forceReloadDiscovery();
		String announce = heardStarting("NXSIG|ANNOUNCE|" + PROFILE.getUsername() + "|");
		assertNotNull(announce, "our own announcement");
		assertFalse(announce.contains("hushed"), "the world password stays with the host");
		// Cleared so the password does not reach later tests through the shared profile.
		PROFILE.setHostedWorldPassword("");
	}

	@Test
	void friendRequestByNameAndItsAcceptance() throws Exception {
		FriendEntry asked = MANAGER.sendZeroCodeInviteByName("PeerThree", null);
		assertNotNull(asked);
		String request = heardStarting("NXSIG|FRIEND_REQ|" + PROFILE.getUsername() + "|");
		assertTrue(request.endsWith("|PeerThree"), request);
		send("NXSIG", "FRIEND_ACCEPT", "PeerThree", "#3333", "", "", "0");
		assertTrue(TestGame.waitFor(3000, () -> !friend("PeerThree").isPendingIncomingRequest() && friend("PeerThree").isMutualAccepted()));

		send("NXSIG", "FRIEND_REQ", "PeerFour", "#4444", "", "", PROFILE.getUsername());
		assertTrue(TestGame.waitFor(3000, () -> friend("PeerFour") != null && friend("PeerFour").isPendingIncomingRequest()));
		// At least one, since pending requests left by other tests are accepted too.
		assertTrue(MANAGER.acceptAllPendingInvites() >= 1);
		assertFalse(friend("PeerFour").isPendingIncomingRequest());
		// Accepting sends FRIEND_ACCEPT from this user back to the peer.
		assertNotNull(heardStarting("NXSIG|FRIEND_ACCEPT|" + PROFILE.getUsername() + "|"));
	}

	@Test
	void worldInviteArrivesOnceWithinTheDedupeWindow() throws Exception {
		// Unmuted so the invite also raises a toast.
		PROFILE.setMuteToasts(false);
		send("NXSIG", "INVITE", "PeerFive", "#5555", "Sky Isle", "40005", "1", "1", "");
		assertTrue(TestGame.waitFor(3000, () -> PROFILE.getIncomingInvites().stream().anyMatch(i -> i.getHostUsername().equals("PeerFive"))));
		assertTrue(TestGame.waitFor(3000, () -> mc.m_91300_().toasts().stream().anyMatch(t -> t.title().getString().contains("PeerFive"))), "invite toast");
		// Removing the invite and then sending the same one again tests that the repeat is
		// dropped, not merely that the first is still stored.
		PROFILE.removeInvite("PeerFive");
		send("NXSIG", "INVITE", "PeerFive", "#5555", "Sky Isle", "40005", "1", "1", "");
		// The chat marker acts as a barrier: once it is stored, the repeated invite sent before it
		// is taken as handled.
		send("NXSIG", "CHAT", "PeerFive", "ALL", "marker");
		assertTrue(TestGame.waitFor(3000, () -> PROFILE.getSocialChatMessages().stream().anyMatch(m -> m.message().equals("marker"))));
		assertTrue(PROFILE.getIncomingInvites().stream().noneMatch(i -> i.getHostUsername().equals("PeerFive")), "repeat ignored");
	}

	@Test
	void chatToAFriendAndToAllAndEmotesCrossOver() throws Exception {
		send("NXSIG", "CHAT", "PeerSix", PROFILE.getUsername(), "hello you");
		send("NXSIG", "CHAT", "PeerSix", "ALL", "hello all");
		// Addressed to someone else, so it must not be stored.
		send("NXSIG", "CHAT", "PeerSix", "SomeoneElse", "not for us");
		send("NXSIG", "EMOTE", "PeerSix", "WAVE");
		assertTrue(TestGame.waitFor(3000, () -> PROFILE.getSocialChatMessages().stream().anyMatch(m -> m.message().equals("hello all"))));
		assertTrue(PROFILE.getSocialChatMessages().stream().anyMatch(m -> m.message().equals("hello you")));
		assertTrue(PROFILE.getSocialChatMessages().stream().noneMatch(m -> m.message().equals("not for us")));
		assertTrue(TestGame.waitFor(3000, () -> NexusSkinAndLogoManager.getActiveEmoteForPlayer("PeerSix") == NexusSkinAndLogoManager.EmotePreset.WAVE));

		MANAGER.sendSocialChatMessage("ALL", "hi|there");
		// A '|' in outgoing chat goes out as a space, so the text stays a single field.
		assertNotNull(heardStarting("NXSIG|CHAT|" + PROFILE.getUsername() + "|ALL|hi there"));
		MANAGER.broadcastEmote(NexusSkinAndLogoManager.EmotePreset.HEAD_NOD);
		assertNotNull(heardStarting("NXSIG|EMOTE|" + PROFILE.getUsername() + "|HEAD_NOD"));
	}

	@Test
	void shareCodeOnTheClipboardIsDetected() throws Exception {
		String code = MANAGER.refreshShareCode();
		// The code is found inside other text; text without a code gives null.
		mc.f_91068_.m_90911_("come play: " + code);
		assertEquals(code, MANAGER.detectClipboardInviteCode());
		mc.f_91068_.m_90911_("nothing here");
		assertNull(MANAGER.detectClipboardInviteCode());
	}

	@Test
	void friendsHostedWorldsAreAnnouncedOnTheLanList() throws Exception {
		try (DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.1", 4445))) {
			lan.setSoTimeout(6000);
			String code = ShareCodeCodec.encode("PeerSeven", "#7777", "127.0.0.1", "127.0.0.1", 40007, 44456, "Seven Seas", 1, true);
			send("NXSIG", "ANNOUNCE", "PeerSeven", "#7777", "HOSTING_LAN", "Seven Seas", "40007", "1", "1", code, "", "BOB", "ENDER_EYE", "NONE", "");
			byte[] buf = new byte[1024];
			String motd = "";
			// Other datagrams are skipped until one mentions PeerSeven.
			while (!motd.contains("PeerSeven")) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				lan.receive(packet);
				motd = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			}
			assertTrue(motd.matches("\\[MOTD\\].*PeerSeven - .*Seven Seas.*\\[/MOTD\\]\\[AD\\]\\d+\\[/AD\\]"), motd);
		}
	}

	@Test
	void playersDirectoryIsSearchedRankedAndMirrored() throws Exception {
		NexusCloudDirectoryClient directory = NexusCloudDirectoryClient.getInstance();
		directory.registerDiscoveredRealPlayer("Rankan", "#1", "", "", "", "", "ONLINE", "", 0);
		directory.registerDiscoveredRealPlayer("Rankhost", "#2", "", "", "", "", "HOSTING_LAN", "Big Base", 0);
		directory.registerDiscoveredRealPlayer("Frank", "#3", "", "", "", "", "ONLINE", "", 0);
		directory.registerDiscoveredRealPlayer("Player", "#4", "", "", "", "", "ONLINE", "", 0);
		List<String> ranked = directory.queryRealPlayers("rank").stream().map(NexusCloudDirectoryClient.CloudPlayerEntry::username).toList();
		// For 'rank', the hosting Rankhost comes first, then Rankan, then Frank, which only
		// contains the letters. 'RANKAN' puts Rankan first whatever the case, and 'play' never
		// returns the entry named Player.
		assertEquals(List.of("Rankhost", "Rankan", "Frank"), ranked);
		assertEquals("Rankan", directory.queryRealPlayers("RANKAN").get(0).username());
		assertTrue(directory.queryRealPlayers("play").stream().noneMatch(e -> e.username().equals("Player")));

		java.nio.file.Path mirror = com.zalbebex.platform.NexusPlatform.getConfigDirectory().resolve("cloud_players_directory.json");
		// A sync pass writes the directory to cloud_players_directory.json in the config
		// directory.
		directory.triggerSilentSyncAsync();
		assertTrue(TestGame.waitFor(3000, () -> {
			try {
				return java.nio.file.Files.readString(mirror).contains("Rankhost");
			} catch (Exception e) {
				return false;
			}
		}));
		// Adds Mirrorman as the first entry by string replacement, which only works if the file
		// spells "players": [ exactly so.
		String json = java.nio.file.Files.readString(mirror).replace("\"players\": [", "\"players\": [{\"username\": \"Mirrorman\", \"status\": \"ONLINE\"},");
		// a pass still running may save over the edit: it is written again until a pass reads it
		assertTrue(TestGame.waitFor(3000, () -> {
			try {
				if (!java.nio.file.Files.readString(mirror).contains("Mirrorman")) {
					java.nio.file.Files.writeString(mirror, json);
					directory.triggerSilentSyncAsync();
				}
			} catch (Exception e) {}
			return !directory.queryRealPlayers("Mirrorman").isEmpty();
		}), "read back from the mirror");
	}
}
