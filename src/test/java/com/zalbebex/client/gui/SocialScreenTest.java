/*
 * Tests NexusBedrockInvitesScreen by clicking coordinates built from the window origin, sidebar
 * width, list start and row height constants, plus labelled buttons. Players are added through
 * NexusCloudDirectoryClient.registerDiscoveredRealPlayer. Results are read from the profile, from
 * TestGame.isFriend, from pixels of a rendered frame, or from UDP traffic on the loopback
 * signalling port. openSearch clicks the search icon, then (26, 39), and only then types.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.zalbebex.TestGame;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.network.NexusCloudDirectoryClient;
import com.zalbebex.network.NexusNetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The social screen at the stand-in's 427x240: its window starts at (16, 9), the sidebar is 132 wide. */
class SocialScreenTest {
	/**
	 * LIST_Y is 9 + 42 = 51, the y where list rows begin, and each row is ROW_H = 24 tall.
	 */
	private static final int WIN_X = 16, WIN_Y = 9, LEFT_W = 132, LIST_Y = WIN_Y + 42, ROW_H = 24;
	private static final NexusProfileManager PROFILE = TestGame.profile();
	private static final NexusCloudDirectoryClient DIRECTORY = NexusCloudDirectoryClient.getInstance();
	private Minecraft mc;
	private TitleScreen parent;

	@BeforeEach
	void open() throws Exception {
		mc = TestGame.start();
		parent = new TitleScreen();
		TestGame.show(new NexusBedrockInvitesScreen(parent));
	}

	private void openSearch(String letters) throws Exception {
		TestGame.click("🔍");
		TestGame.clickAt(WIN_X + 10, WIN_Y + 30);
		TestGame.type(letters);
	}

	@Test
	void searchThenEnterInvitesTheFirstMatchAndTheButtonInvitesATypedName() throws Exception {
		DIRECTORY.registerDiscoveredRealPlayer("Zorblax", "#1", "", "", "", "", "ONLINE", "", 0);
		// orbla is only a substring of Zorblax, so key 257 is expected to act on the first match
		// rather than on the literal text.
		openSearch("orbla");
		TestGame.key(257);
		assertTrue(TestGame.isFriend("Zorblax"));

		// Qwertyname has no directory entry, so the ✔ button must invite the typed name itself.
		openSearch("Qwertyname");
		TestGame.click("✔");
		assertTrue(TestGame.isFriend("Qwertyname"));
	}

	@Test
	void theRedBadgeAcceptsAFriendRequestAndClearsIt() throws Exception {
		// The suffix, 0 to 99999 from System.nanoTime(), gives each run a different asker, so a
		// friend entry left by an earlier run cannot satisfy the checks.
		String asker = "Asker" + System.nanoTime() % 100000;
		// The peer binds port 44456 on loopback and gives each receive a 3000 ms timeout. A
		// missing reply therefore ends in a SocketTimeoutException instead of a hang.
		try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 44456))) {
			peer.setSoTimeout(3000);
			// The request joins NXSIG, FRIEND_REQ, the asker, #1, two empty fields and the local
			// username with pipes. It is sent to the port NexusNetworkManager reports.
			byte[] request = String.join("|", "NXSIG", "FRIEND_REQ", asker, "#1", "", "", PROFILE.getUsername()).getBytes(StandardCharsets.UTF_8);
			peer.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), NexusNetworkManager.getInstance().getSignalingPort()));
			assertTrue(TestGame.waitFor(3000, () -> PROFILE.findBestFriendMatch(asker) != null && PROFILE.findBestFriendMatch(asker).isInvitedMe()));
			DIRECTORY.registerDiscoveredRealPlayer(asker, "#1", "", "", "", "", "ONLINE", "", 0);
			openSearch(asker);
			// With WIN_X 16, LEFT_W 132 and LIST_Y 51, the badge pixel is (134, 58). The click
			// lands 2 further right and down, at (136, 60).
			int badgeX = WIN_X + LEFT_W - 14, badgeY = LIST_Y + 7;
			assertEquals(0xFFEF4444, TestGame.render().getRGB(badgeX, badgeY), "red badge");
			TestGame.clickAt(badgeX + 2, badgeY + 2);

			FriendEntry friend = PROFILE.findBestFriendMatch(asker);
			assertTrue(friend.isMutualAccepted() && !friend.isInvitedMe() && !friend.isPendingIncomingRequest());
			assertNotEquals(0xFFEF4444, TestGame.render().getRGB(badgeX, badgeY), "badge cleared");
			String accept = "NXSIG|FRIEND_ACCEPT|" + PROFILE.getUsername() + "|";
			byte[] buf = new byte[4096];
			String heard = "";
			// Packets that do not start with the FRIEND_ACCEPT prefix are skipped until a matching
			// one arrives or 3000 ms have passed.
			for (long end = System.currentTimeMillis() + 3000; !heard.startsWith(accept) && System.currentTimeMillis() < end; ) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				peer.receive(packet);
				heard = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			}
			assertTrue(heard.startsWith(accept), "the asker is told: " + heard);
		}
	}

	@Test
	void chatGoesToTheSelectedPlayer() throws Exception {
		DIRECTORY.registerDiscoveredRealPlayer("Chatterbox", "#1", "", "", "", "", "HOSTING_LAN", "Talk World", 0);
		TestGame.render();
		// The render lays out the list before (56, 56) selects its first row. The click at (260,
		// 219) comes before the message is typed.
		TestGame.clickAt(WIN_X + 40, LIST_Y + 5);
		TestGame.clickAt(260, WIN_Y + 222 - 12);
		TestGame.type("see you there");
		TestGame.key(257);
		List<NexusProfileManager.SocialChatMessage> chat = PROFILE.getSocialChatMessages();
		// The last stored message must have the local username as sender and Chatterbox as
		// recipient.
		assertEquals(new NexusProfileManager.SocialChatMessage(PROFILE.getUsername(), "Chatterbox", "see you there"), chat.get(chat.size() - 1));
	}

	@Test
	void friendsTabRowsInviteTheChatTabDoesNotAndEscapeGoesBack() throws Exception {
		String tabby = "Tabby" + System.nanoTime() % 100000;
		DIRECTORY.registerDiscoveredRealPlayer(tabby, "#1", "", "", "", "", "HOSTING_LAN", "Tab World", 0);
		// The row clicks below hit the first list entry, so they rely on tabby being the first
		// directory result.
		assertEquals(tabby, DIRECTORY.queryRealPlayers("").get(0).username());
		// (26, 39) picks the chat pane and (66, 39) the friends pane. Both row clicks land at
		// (169, 58), just right of the sidebar, so only the pane differs.
		TestGame.clickAt(WIN_X + 10, WIN_Y + 30);
		TestGame.clickAt(WIN_X + LEFT_W + 1 + 20, WIN_Y + 44 + 5);
		assertFalse(TestGame.isFriend(tabby), "the chat pane has no invite rows");
		TestGame.clickAt(WIN_X + 50, WIN_Y + 30);
		TestGame.clickAt(WIN_X + LEFT_W + 1 + 20, WIN_Y + 44 + 5);
		assertTrue(TestGame.isFriend(tabby), "invited from the friends pane");
		TestGame.key(256);
		assertSame(parent, mc.f_91080_);
	}

	@Test
	void joinGameJoinsTheSelectedHostingPlayer() throws Exception {
		try (TestGame.FakeHost host = TestGame.FakeHost.start("Joinhost", "Join World")) {
			DIRECTORY.registerDiscoveredRealPlayer("Joinhost", "#1", "", "", "", host.shareCode(), "HOSTING_LAN", "Join World", 1);
			// The directory entry, the friend entry and its endpoint all carry the host's share
			// code. The screen is shown again so its list includes Joinhost.
			FriendEntry friend = PROFILE.addOrUpdateFriend("Joinhost", "#1", host.shareCode());
			friend.setEndpoint(host.shareCode());
			TestGame.show(new NexusBedrockInvitesScreen(parent));
			TestGame.render();
			TestGame.clickAt(WIN_X + 40, LIST_Y + 5);
			TestGame.click("Join Game");
			assertTrue(host.joined());
		}
	}

	@Test
	void showMoreAndScrollReachPlayersPastTheFirstTen() throws Exception {
		for (int i = 1; i <= 14; i++) {
			DIRECTORY.registerDiscoveredRealPlayer(String.format("Moreplayer%02d", i), "#1", "", "", "", "", "ONLINE", "", 0);
		}
		openSearch("moreplayer");
		List<String> order = DIRECTORY.queryRealPlayers("moreplayer").stream().map(NexusCloudDirectoryClient.CloudPlayerEntry::username).toList();
		TestGame.render();
		// The click at (36, 221) is near the window's bottom edge, and ten scrolls of -1 over the
		// list follow it.
		TestGame.clickAt(WIN_X + 20, WIN_Y + 222 - 10);
		for (int i = 0; i < 10; i++) TestGame.onClient(() -> mc.mouseScrolled(WIN_X + 20, LIST_Y + 20, -1));
		TestGame.render();
		// After scrolling, the row at LIST_Y + 6 * 24 + 5 = 200, clicked at x 143 inside the
		// sidebar, must invite the fourteenth player in query order, order.get(13).
		TestGame.clickAt(WIN_X + LEFT_W - 5, LIST_Y + 6 * ROW_H + 5);
		assertTrue(TestGame.isFriend(order.get(13)), "invited " + order.get(13));
	}
}
