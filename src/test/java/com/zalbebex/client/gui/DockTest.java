/*
 * Clicks the title-screen dock buttons, found by ButtonRole through TestGame.dock, and checks
 * which screen opens or which NexusProfileManager setting flips. Every test begins on a
 * TitleScreen with the compact dock off, so the full dock is what gets clicked unless a test turns
 * compact mode on itself. All clicks go through press, which aims at an offset inside one button,
 * so a single wide button can be hit in several zones.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.zalbebex.TestGame;
import com.zalbebex.client.gui.NexusMenuButton.ButtonRole;
import com.zalbebex.core.InvitePacket;
import com.zalbebex.core.NexusProfileManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DockTest {
	private static final NexusProfileManager PROFILE = TestGame.profile();
	private Minecraft mc;

	@BeforeEach
	void title() throws Exception {
		mc = TestGame.start();
		PROFILE.setCompactTitleDock(false);
		TestGame.show(new TitleScreen());
	}

	/**
	 * localX and localY are offsets from the button's m_252754_ and m_252907_ values. A frame is
	 * rendered before the click, which lands at their sum.
	 */
	private void press(ButtonRole role, int localX, int localY) throws Exception {
		NexusMenuButton button = TestGame.dock(role);
		TestGame.render();
		TestGame.clickAt(button.m_252754_() + localX, button.m_252907_() + localY);
	}

	@Test
	void eachDockButtonOpensItsScreen() throws Exception {
		Object[][] expected = {
			{ButtonRole.WORLDS_HUB, NexusMainScreen.class}, {ButtonRole.BEDROCK_INVITES, NexusBedrockInvitesScreen.class},
			{ButtonRole.DOCK_PICTURES, NexusSettingsScreen.class}, {ButtonRole.DOCK_SETTINGS, NexusSettingsScreen.class},
			{ButtonRole.WARDROBE_LEFT_NEW, NexusSkinsAndLogosScreen.class}, {ButtonRole.ACCOUNT_SWITCHER, NexusRegistrationScreen.class}};
		// A fresh TitleScreen is shown for each pair, so every button is pressed from the title
		// dock rather than from the screen the previous press opened. DOCK_PICTURES and
		// DOCK_SETTINGS both expect NexusSettingsScreen.
		for (Object[] pair : expected) {
			TestGame.show(new TitleScreen());
			press((ButtonRole) pair[0], 2, 2);
			assertInstanceOf((Class<?>) pair[1], mc.f_91080_, pair[0].toString());
		}
		// Over a PauseScreen the same WORLDS_HUB button is expected to open the quick invite
		// overlay instead of NexusMainScreen.
		TestGame.show(new PauseScreen(true));
		press(ButtonRole.WORLDS_HUB, 2, 2);
		assertInstanceOf(NexusQuickInviteOverlayScreen.class, mc.f_91080_);
	}

	@Test
	void logoAndWardrobeStripToggleTheDockSettings() throws Exception {
		boolean cosmetics = PROFILE.isShowSelfCosmetics();
		boolean muted = PROFILE.isMuteToasts();
		// The wardrobe strip has three zones: x 5 flips self cosmetics, x 30 flips toast muting
		// and x 50 turns the compact dock on. The logo hub press afterwards must turn it back off.
		press(ButtonRole.DOCK_WARDROBE, 5, 5);
		assertNotEquals(cosmetics, PROFILE.isShowSelfCosmetics());
		press(ButtonRole.DOCK_WARDROBE, 30, 5);
		assertNotEquals(muted, PROFILE.isMuteToasts());
		press(ButtonRole.DOCK_WARDROBE, 50, 5);
		assertTrue(PROFILE.isCompactTitleDock());
		press(ButtonRole.DOCK_LOGO_HUB, 2, 2);
		assertFalse(PROFILE.isCompactTitleDock());
		PROFILE.setMuteToasts(false);
	}

	@Test
	void compactSwitcherWithOneAccountLeavesCompactModeByItsBackArrow() throws Exception {
		// With the saved list emptied and compact mode on, the switcher press at (5, 5) must leave
		// compact mode and stay on a TitleScreen.
		for (String account : PROFILE.getSavedAccounts()) PROFILE.removeSavedAccount(account);
		PROFILE.setCompactTitleDock(true);
		TestGame.show(new TitleScreen());
		press(ButtonRole.ACCOUNT_SWITCHER, 5, 5);
		assertFalse(PROFILE.isCompactTitleDock());
		assertInstanceOf(TitleScreen.class, mc.f_91080_);
	}

	@Test
	void accountDropdownSwitchesAccounts() throws Exception {
		PROFILE.registerOrUpdateAccount("Second_Acc");
		PROFILE.registerOrUpdateAccount("First_Acc");
		// The first press opens the dropdown. The second aims 19 + 18 + 4 = 41 below the button's
		// top, and the test expects that to switch to Second_Acc even though First_Acc was
		// registered last.
		press(ButtonRole.ADD_ACCOUNT_PLUS, 2, 2);
		press(ButtonRole.ADD_ACCOUNT_PLUS, 2, 19 + 18 + 4);
		assertEquals("Second_Acc", PROFILE.getUsername());
		TestGame.show(new TitleScreen());
		press(ButtonRole.ADD_ACCOUNT_PLUS, 2, 2);
		// The test treats the dropdown as showing at most three account rows. With three or more,
		// the offset is 19 + 18 * 3 + 4 = 77, just past the last row, where the registration
		// screen is expected to open.
		int accountRows = Math.min(3, PROFILE.getSavedAccounts().size());
		press(ButtonRole.ADD_ACCOUNT_PLUS, 2, 19 + 18 * accountRows + 4);
		assertInstanceOf(NexusRegistrationScreen.class, mc.f_91080_);
	}

	@Test
	void inviteToastAreaJoinsTheLatestInvite() throws Exception {
		try (TestGame.FakeHost host = TestGame.FakeHost.start("Toaster", "Toast World")) {
			// The invite carries the fake host's share code, so joining it reaches that host. The
			// toast pushed next is what the LIVE_INVITE_TOAST_JOIN press at (10, 10) acts on.
			PROFILE.addOrUpdateInvite(new InvitePacket("t1", "Toaster", "#4242", "Toast World", "127.0.0.1", 0, host.shareCode(), 1, true, System.currentTimeMillis()));
			NexusToastOverlay.pushInviteToast("Invite", "Toast World", host.shareCode(), "Toaster", "Toast World");
			TestGame.show(new TitleScreen());
			press(ButtonRole.LIVE_INVITE_TOAST_JOIN, 10, 10);
			assertTrue(host.joined(), "joined the invite's host");
			assertEquals(PROFILE.getUsername(), host.guests().get(0));
			// After the join, no incoming invite from Toaster may remain in the profile.
			assertTrue(PROFILE.getIncomingInvites().stream().noneMatch(i -> i.getHostUsername().equals("Toaster")));
		}
	}
}
