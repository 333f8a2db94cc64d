/*
 * Drives the account registration screen and the emote wheel through TestGame, which starts the
 * game, shows a screen, types, presses keys or clicks labelled widgets. Each outcome is then
 * checked on the shared NexusProfileManager or on mc.f_91080_. One test adds, switches and removes
 * accounts. Another hides profile.json so load() runs without it, then restores the file in a
 * finally block. The last plays an emote and follows the wheel's Wardrobe and Close buttons.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.zalbebex.TestGame;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.platform.NexusPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

class AccountsAndEmotesTest {
	private static final NexusProfileManager PROFILE = TestGame.profile();

	@Test
	void accountsAreAddedSwitchedAndRemovedOnTheAccountScreen() throws Exception {
		TestGame.start();
		PROFILE.registerOrUpdateAccount("Keeper");
		TestGame.show(new NexusRegistrationScreen(new TitleScreen()));
		TestGame.type("Z");
		TestGame.key(257);
		// Keeper was registered first, so typing the single letter Z and pressing key 257 must
		// still leave Keeper as the username.
		assertEquals("Keeper", PROFILE.getUsername(), "one letter refused");
		TestGame.key(259);
		TestGame.type("Newbie");
		TestGame.click("Add Account");
		assertEquals("Newbie", PROFILE.getUsername());
		TestGame.click("Switch");
		assertEquals("Keeper", PROFILE.getUsername());
		int before = PROFILE.getSavedAccounts().size();
		// The ✖ press must shrink the saved list by exactly one, and Keeper must still be in it
		// afterwards.
		TestGame.click("✖");
		assertEquals(before - 1, PROFILE.getSavedAccounts().size());
		assertTrue(PROFILE.getSavedAccounts().contains("Keeper"));
	}

	@Test
	void aFirstRunListsTheSessionNameAndKeepsItBesideASecondAccount() throws Exception {
		Minecraft mc = TestGame.start();
		Path file = NexusPlatform.getConfigDirectory().resolve("profile.json");
		Path kept = file.resolveSibling("profile.json.kept");
		PROFILE.save();
		// Moving the saved file aside makes load() find no profile.json. The copy is moved back
		// and reloaded in the finally block, so later tests see the earlier accounts even when an
		// assertion fails.
		Files.move(file, kept, StandardCopyOption.REPLACE_EXISTING);
		try {
			PROFILE.load();
			TestGame.show(new NexusRegistrationScreen(new TitleScreen()));
			assertNotNull(TestGame.widget(mc.f_91080_, "Active"), "the session's account is listed");
			TestGame.type("Second");
			TestGame.click("Add Account");
			// The newly added account is expected first, ahead of the value of
			// mc.m_91094_().m_92546_() that the empty profile started with.
			assertEquals(List.of("Second", mc.m_91094_().m_92546_()), PROFILE.getSavedAccounts());
		} finally {
			Files.move(kept, file, StandardCopyOption.REPLACE_EXISTING);
			PROFILE.load();
		}
	}

	@Test
	void emoteWheelPlaysAnEmoteAndLeads() throws Exception {
		Minecraft mc = TestGame.start();
		TitleScreen title = new TitleScreen();
		TestGame.show(new NexusEmoteWheelScreen(title));
		TestGame.click(NexusSkinAndLogoManager.EmotePreset.SUPER_DAB.getDisplayName(false));
		assertEquals(NexusSkinAndLogoManager.EmotePreset.SUPER_DAB, NexusSkinAndLogoManager.getActiveEmoteForPlayer(PROFILE.getUsername()));
		TestGame.click("Wardrobe");
		assertInstanceOf(NexusSkinsAndLogosScreen.class, mc.f_91080_);
		TestGame.show(new NexusEmoteWheelScreen(title));
		TestGame.click("Close");
		// assertSame checks identity, so Close must hand back the exact TitleScreen instance the
		// wheel was built with.
		assertSame(title, mc.f_91080_);
	}
}
