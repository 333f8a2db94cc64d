/*
 * Starts the shared test game and checks the client hooks through real screens. The first test
 * opens the title screen, starts a singleplayer world, presses escape for the pause screen, then
 * quits and opens multiplayer, each time waiting for a dock button among the screen's children.
 * The second test picks a cosmetic, renders one title-screen frame and looks for the wings' colour
 * at the left edge.
 */
package com.zalbebex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import com.zalbebex.client.gui.NexusMenuButton;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

import org.junit.jupiter.api.Test;

class GameStartTest {

	private static boolean dockShown(Minecraft mc, Class<?> screenType) {
		// The children are copied first because the client thread may change them while the test
		// thread reads them.
		return screenType.isInstance(mc.f_91080_) && java.util.List.copyOf(mc.f_91080_.m_6702_()).stream().anyMatch(NexusMenuButton.class::isInstance);
	}

	@Test
	void dockShowsOnTitlePauseAndMultiplayerScreens() throws Exception {
		Minecraft mc = TestGame.start();
		TestGame.onClient(() -> mc.m_91152_(new TitleScreen()));
		assertTrue(TestGame.waitFor(1000, () -> dockShown(mc, TitleScreen.class)), "dock on the title screen");

		TestGame.click("Singleplayer");
		TestGame.click("Play Selected World");
		assertNotNull(mc.m_91092_());
		// 256 is GLFW's escape key, which opens the pause screen inside a world.
		TestGame.onClient(() -> mc.keyPressed(256, 0, 0));
		assertTrue(TestGame.waitFor(1000, () -> dockShown(mc, PauseScreen.class)), "dock on the pause screen");

		TestGame.click("Save and Quit to Title");
		TestGame.click("Multiplayer");
		assertTrue(TestGame.waitFor(1000, () -> dockShown(mc, JoinMultiplayerScreen.class)), "dock on the multiplayer screen");
	}

	@Test
	void titleScreenRenderDrawsTheCharacterStage() throws Exception {
		Minecraft mc = TestGame.start();
		// The setter saves the profile, so this choice stays in profile.json for later runs.
		NexusProfileManager.getInstance().setSelectedAccessoryId("GOLDEN_HALO_WINGS");
		NexusProfileManager.getInstance().setShowSelfCosmetics(true);
		BufferedImage frame = TestGame.onClient(() -> {
			mc.m_91152_(new TitleScreen());
			return mc.renderFrame(0, 0);
		});
		int wing = NexusSkinAndLogoManager.CosmeticAccessory.GOLDEN_HALO_WINGS.primaryArgb;
		boolean found = false;
		// Only the leftmost 150 pixel columns are searched, and one exact ARGB match is enough to
		// pass.
		for (int x = 0; x < 150 && !found; x++) {
			for (int y = 0; y < frame.getHeight() && !found; y++) found = frame.getRGB(x, y) == wing;
		}
		assertTrue(found, "the stage's wings beside the title menu");
	}
}
