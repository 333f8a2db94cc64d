/*
 * Checks the quick invite overlay by clicking fixed coordinates in its panel and by button label.
 * Each result is confirmed by asking TestGame whether a name became a friend, or whether a fake
 * host saw a join. Before each test, setup shows the overlay over a TitleScreen and clicks (130,
 * 45), ahead of any typing.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.zalbebex.TestGame;
import com.zalbebex.core.InvitePacket;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.network.NexusCloudDirectoryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The quick invite panel at the stand-in's 427x240: the panel starts at (99, 8), its rows at y 70. */
class QuickInviteTest {
	private static final NexusProfileManager PROFILE = TestGame.profile();
	private Minecraft mc;
	private TitleScreen parent;

	@BeforeEach
	void open() throws Exception {
		mc = TestGame.start();
		parent = new TitleScreen();
		TestGame.show(new NexusQuickInviteOverlayScreen(parent));
		TestGame.clickAt(130, 45);
	}

	@Test
	void searchedRowIsInvitedByClickAndEnterInvitesATypedName() throws Exception {
		NexusCloudDirectoryClient.getInstance().registerDiscoveredRealPlayer("Quickpal", "#1", "", "", "", "", "ONLINE", "", 0);
		TestGame.type("Quickpal");
		// Quickpal is registered in the directory first so the typed search can find it. y 73 is 3
		// below where the rows begin at 70, inside the first row.
		TestGame.clickAt(120, 73);
		assertTrue(TestGame.isFriend("Quickpal"));

		// Eight presses of key 259, one per letter of Quickpal, come before the next name is
		// typed. Nosuchpersonx has no directory entry, so key 257 must act on the typed text
		// itself.
		for (int i = 0; i < 8; i++) TestGame.onClient(() -> mc.keyPressed(259, 0, 0));
		TestGame.type("Nosuchpersonx");
		TestGame.key(257);
		assertTrue(TestGame.isFriend("Nosuchpersonx"));
	}

	@Test
	void pendingInviteIsJoinedAndDoneCloses() throws Exception {
		try (TestGame.FakeHost host = TestGame.FakeHost.start("Quickhost", "Quick World")) {
			PROFILE.addOrUpdateInvite(new InvitePacket("q1", "Quickhost", "#1", "Quick World", "127.0.0.1", 1, host.shareCode(), 0, true, 2L));
			TestGame.show(new NexusQuickInviteOverlayScreen(parent));
			TestGame.click("Join Quickhost");
			assertTrue(host.joined());
		}
		// The overlay is shown again after the fake host's try block has closed it. Done must
		// return the same parent instance.
		TestGame.show(new NexusQuickInviteOverlayScreen(parent));
		TestGame.click("Done");
		assertSame(parent, mc.f_91080_);
	}
}
