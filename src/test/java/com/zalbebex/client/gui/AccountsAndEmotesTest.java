package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.zalbebex.TestGame;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

class AccountsAndEmotesTest {
	private static final NexusProfileManager PROFILE = NexusProfileManager.getInstance();

	@Test
	void accountsAreAddedSwitchedAndRemovedOnTheAccountScreen() throws Exception {
		TestGame.start();
		PROFILE.registerOrUpdateAccount("Keeper");
		TestGame.show(new NexusRegistrationScreen(new TitleScreen()));
		TestGame.type("Z");
		TestGame.key(257);
		assertEquals("Keeper", PROFILE.getUsername(), "one letter refused");
		TestGame.key(259);
		TestGame.type("Newbie");
		TestGame.click("Add Account");
		assertEquals("Newbie", PROFILE.getUsername());
		TestGame.click("Switch");
		assertEquals("Keeper", PROFILE.getUsername());
		int before = PROFILE.getSavedAccounts().size();
		TestGame.click("✖");
		assertEquals(before - 1, PROFILE.getSavedAccounts().size());
		assertTrue(PROFILE.getSavedAccounts().contains("Keeper"));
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
		assertSame(title, mc.f_91080_);
	}
}
