/*
 * Exercises the worlds hub against fake hosts started by TestGame. Friends are marked as hosting
 * through the shared profile, the hub is opened, and clicks and typed text drive its search, join
 * buttons and dialogs. Success is read from what each fake host saw. Because the hub rebuilds when
 * friend status changes, typing is done in a single client-thread task and the hub gets a short
 * pause after it opens.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.zalbebex.TestGame;
import com.zalbebex.core.FriendEntry;
import com.zalbebex.core.InvitePacket;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.PresenceState;
import com.zalbebex.network.NexusCloudDirectoryClient;
import com.zalbebex.network.NexusNetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The worlds hub at the stand-in's 427x240: the search box sits at (16, 39). */
class WorldsHubTest {
	private static final NexusProfileManager PROFILE = TestGame.profile();
	private Minecraft mc;

	@BeforeEach
	void start() throws Exception {
		mc = TestGame.start();
	}

	/** Opens the hub once the worlds it lists are in place, as the hub rebuilds itself when they change. */
	private void openHub() throws Exception {
		TestGame.show(new NexusMainScreen(new TitleScreen()));
		Thread.sleep(120);
	}

	/** Opens the hub's Join Password World dialog with its host box cleared of any prefilled friend and holding the text. */
	private void openPasswordDialog(String hostNameOrPin) throws Exception {
		openHub();
		TestGame.click("Join Password World");
		// The host box is clicked at (120, 105); the 30 presses that follow empty any prefilled
		// friend name before typing.
		TestGame.clickAt(120, 62 + 12 + 26 + 5);
		for (int i = 0; i < 30; i++) TestGame.onClient(() -> mc.keyPressed(259, 0, 0));
		TestGame.type(hostNameOrPin);
	}

	private static FriendEntry hostingFriend(String name, String world, String code) {
		// The share code doubles as the endpoint. HOSTING_LAN status with a last-seen stamp of now
		// lists the friend as an open world, and an empty password leaves it open to anyone.
		FriendEntry friend = PROFILE.addOrUpdateFriend(name, "#1", code);
		friend.setEndpoint(code);
		friend.setStatus(PresenceState.HOSTING_LAN);
		friend.setHostedWorldName(world);
		friend.setWorldPassword("");
		friend.setLastSeenEpochMs(System.currentTimeMillis());
		return friend;
	}

	/** Types the letters in one go on the client thread: a rebuild for a friend's status between the keys would take the box's focus. */
	private void search(String letters) throws Exception {
		TestGame.onClient(() -> {
			// (20, 45) lands inside the search box at (16, 39). The 48 presses run before the
			// letters so only the new query is left; they outnumber the longest query here, 'no
			// such world zz' at 16 characters.
			mc.mouseClicked(20, 45, 0);
			for (int i = 0; i < 48; i++) mc.keyPressed(259, 0, 0);
			letters.chars().forEach(c -> mc.charTyped((char) c, 0));
		});
	}

	private long joinButtons() throws Exception {
		return TestGame.onClient(() -> mc.f_91080_.m_6702_().stream().filter(w -> w instanceof NexusStudioWidgets.ModernButton b && b.m_6035_().getString().contains("JOIN")).count());
	}

	@Test
	void openWorldsFromFriendsInvitesAndPlayersAreSearchedAndJoined() throws Exception {
		try (TestGame.FakeHost decoy = TestGame.FakeHost.start("Hubdecoy", "Decoy Dunes"); TestGame.FakeHost host = TestGame.FakeHost.start("Hubfriend", "Hub Haven")) {
			hostingFriend("Hubdecoy", "Decoy Dunes", decoy.shareCode());
			hostingFriend("Hubfriend", "Hub Haven", host.shareCode());
			// Each search below must single out one row, each from a different source: the invite,
			// the cloud directory entry and the friend's world.
			PROFILE.addOrUpdateInvite(new InvitePacket("h1", "Hubinviter", "#1", "Invited Isle", "127.0.0.1", 1, "", 0, true, 1L));
			NexusCloudDirectoryClient.getInstance().registerDiscoveredRealPlayer("Hubcloud", "#1", "", "", "", host.shareCode(), "HOSTING_LAN", "Cloud Cove", 0);
			openHub();
			for (String letters : new String[] {"Invited Isle", "Hubcloud", "Hub Haven"}) {
				search(letters);
				assertEquals(1, joinButtons(), letters);
			}
			search("no such world zz");
			assertEquals(0, joinButtons());
			search("Hub Haven");
			TestGame.click("JOIN");
			assertTrue(host.joined());
			// The decoy's world does not match Hub Haven, so the decoy having no guests shows that
			// the click used the listed row's code.
			assertTrue(decoy.guests().isEmpty(), "the JOIN of the row shown");
		}
	}

	@Test
	void passwordWorldRefusesAWrongPassword() throws Exception {
		try (TestGame.FakeHost host = TestGame.FakeHost.start("Lockfriend", "Vault")) {
			hostingFriend("Lockfriend", "Vault", host.shareCode()).setWorldPassword("secret");
			openPasswordDialog("Lockfriend");
			// The password box is 28 px below the host box, at (120, 133).
			TestGame.clickAt(120, 62 + 12 + 54 + 5);
			TestGame.type("wrong");
			TestGame.click("Join World");
			// Gives any join attempt half a second to reach the host.
			Thread.sleep(500);
			assertTrue(host.guests().isEmpty(), "wrong password refused");
			TestGame.clickAt(120, 62 + 12 + 54 + 5);
			// Five presses remove the five letters of the wrong password.
			for (int i = 0; i < 5; i++) TestGame.onClient(() -> mc.keyPressed(259, 0, 0));
			TestGame.type("secret");
			TestGame.click("Join World");
			assertTrue(host.joined());
			// Only one password ever reached the host, so the dialog turned the wrong one away
			// before connecting.
			assertEquals(List.of("secret"), host.passwords(), "the host is given the password to check");
		}
	}

	@Test
	void aPinThatLeadsToNoWorldClosesTheDialogBackToTheHub() throws Exception {
		openPasswordDialog("NLO-999");
		TestGame.click("Join World");
		List<String> boxes = TestGame.onClient(() -> mc.f_91080_.m_6702_().stream().filter(w -> w instanceof EditBox).map(w -> ((EditBox) w).m_6035_().getString()).toList());
		// The only EditBox left carries the hub's search text, so none of the dialog's boxes
		// remain.
		assertEquals(List.of("Search by letters..."), boxes, "the hub's search box, and none of the dialog's");
	}

	@Test
	void createOrHostPublishesTheOpenWorldOrSelectsOne() throws Exception {
		// The network manager is a singleton, so a world hosted by an earlier test must end first.
		assertTrue(TestGame.waitFor(3000, () -> !NexusNetworkManager.getInstance().isHostingGlobalLan()), "a world hosted by an earlier test has ended");
		openHub();
		TestGame.click("Create / Host World");
		TestGame.click("Select or Create World");
		assertInstanceOf(SelectWorldScreen.class, mc.f_91080_);

		TestGame.onClient(() -> mc.startSingleplayer("Hub Hosted"));
		TestGame.show(new NexusMainScreen(null));
		TestGame.click("Create / Host World");
		TestGame.click("Publish Current World Now");
		assertTrue(mc.m_91092_().m_6992_());
		assertTrue(NexusNetworkManager.getInstance().isHostingGlobalLan());
		assertEquals("Hub Hosted", NexusNetworkManager.getInstance().getHostedWorldName());
		TestGame.onClient(() -> mc.m_91320_(null));
	}

	@Test
	void scrollingMovesTheListedWorlds() throws Exception {
		List<TestGame.FakeHost> hosts = new ArrayList<>();
		try {
			for (int i = 1; i <= 4; i++) {
				TestGame.FakeHost host = TestGame.FakeHost.start("Scroller" + i, "Scrollworld " + i);
				hosts.add(host);
				hostingFriend("Scroller" + i, "Scrollworld " + i, host.shareCode());
			}
			openHub();
			search("Scrollworld");
			TestGame.onClient(() -> mc.mouseScrolled(200, 120, -1));
			TestGame.click("JOIN");
			// One notch down moves the list by one row, so the first JOIN now belongs to
			// Scrollworld 2 at index 1.
			assertTrue(hosts.get(1).joined());
		} finally {
			// Every host that was started is closed, even if a later start threw.
			for (TestGame.FakeHost host : hosts) host.close();
		}
	}
}
