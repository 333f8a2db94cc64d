/*
 * Drives the wardrobe screen with clicks at fixed coordinates and reads the result back from the
 * shared profile and from NexusSkinAndLogoManager. Each test starts from a fresh
 * NexusSkinsAndLogosScreen. category() and card() turn a category index or grid cell into a click
 * 5 px inside its top-left corner, so any change to the window position, category spacing or card
 * pitch must be copied into the constants.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import com.zalbebex.TestGame;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.core.NexusSkinAndLogoManager;
import com.zalbebex.core.NexusSkinAndLogoManager.CapePreset;
import com.zalbebex.core.NexusSkinAndLogoManager.CosmeticAccessory;
import com.zalbebex.core.NexusSkinAndLogoManager.EmotePreset;
import com.zalbebex.core.NexusSkinAndLogoManager.SkinPreset;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wardrobe at the stand-in's 427x240: window at (33, 10), categories 22 px apart, cards 41x50 on a 47x64 pitch from (110, 48). */
class WardrobeScreenTest {
	private static final int WIN_X = 33, WIN_Y = 10, GRID_X = 110, GRID_Y = 48, PITCH_X = 47, PITCH_Y = 64;
	private static final NexusProfileManager PROFILE = TestGame.profile();
	private Minecraft mc;

	@BeforeEach
	void open() throws Exception {
		mc = TestGame.start();
		TestGame.show(new NexusSkinsAndLogosScreen(null));
	}

	private static void category(int index) throws Exception {
		// For example, category 2 is clicked at (38, 82), which is 10 + 23 + 2 * 22 + 5.
		TestGame.clickAt(WIN_X + 5, WIN_Y + 23 + index * 22 + 5);
	}

	/**
	 * top is the y of the first card row; it is passed in because the grid is clicked lower while
	 * the search box is shown. card(1, 0, 48) clicks (162, 53).
	 */
	private static void card(int col, int row, int top) throws Exception {
		TestGame.clickAt(GRID_X + col * PITCH_X + 5, top + row * PITCH_Y + 5);
	}

	/**
	 * Joins the skin, accessory and cape ids with '/', so one string comparison notices a change
	 * to any of the three.
	 */
	private static String look() {
		return PROFILE.getSelectedSkinId() + "/" + PROFILE.getSelectedAccessoryId() + "/" + PROFILE.getSelectedCapeId();
	}

	@Test
	void categoriesEquipSkinOutfitAccessoryAndCapeAndPlayEmotes() throws Exception {
		category(2);
		card(0, 0, GRID_Y);
		assertEquals(SkinPreset.KATIE.id, PROFILE.getSelectedSkinId());

		category(4);
		card(1, 0, GRID_Y);
		assertEquals(CosmeticAccessory.values()[1].id, PROFILE.getSelectedAccessoryId());
		// In this category one scroll notch down puts the capes where the accessories were, so the
		// same cell now picks the second cape.
		TestGame.onClient(() -> mc.mouseScrolled(GRID_X, GRID_Y + 20, -1));
		card(1, 0, GRID_Y);
		assertEquals(CapePreset.values()[1].id, PROFILE.getSelectedCapeId());

		category(1);
		card(0, 0, GRID_Y);
		String outfit = look();
		TestGame.click(">");
		assertNotEquals(outfit, look(), "next outfit");
		TestGame.onClient(() -> {
			// Several buttons may read '<'; the last one listed is used. It is clicked 2 px in
			// from its right edge and 7 px below its top.
			var buttons = mc.f_91080_.m_6702_().stream().filter(w -> w instanceof NexusStudioWidgets.ModernButton b && b.m_6035_().getString().equals("<")).toList();
			var previous = (NexusStudioWidgets.ModernButton) buttons.get(buttons.size() - 1);
			mc.mouseClicked(previous.m_252754_() + previous.m_5711_() - 2, previous.m_252907_() + 7, 0);
		});
		assertEquals(outfit, look(), "previous outfit");

		category(3);
		card(2, 0, GRID_Y);
		assertEquals(EmotePreset.values()[2], NexusSkinAndLogoManager.getActiveEmoteForPlayer(PROFILE.getUsername()));
	}

	@Test
	void searchAndScrollPickLibrarySkins() throws Exception {
		category(2);
		TestGame.click("🔍");
		// The search box is clicked at (190, 18), above the grid.
		TestGame.clickAt(GRID_X + 80, WIN_Y + 8);
		TestGame.type("Ender");
		// With search open, the first card row is clicked 76 px lower, at y 124.
		card(0, 0, GRID_Y + 50 + 26);
		assertEquals(SkinPreset.ENDER_IMP.id, PROFILE.getSelectedSkinId());

		TestGame.show(new NexusSkinsAndLogosScreen(null));
		category(2);
		// This is a fresh screen with no search. One notch down must move the first cell off
		// KATIE, the skin that cell gave before scrolling.
		TestGame.onClient(() -> mc.mouseScrolled(GRID_X, GRID_Y + 20, -1));
		card(0, 0, GRID_Y);
		assertNotEquals(SkinPreset.KATIE.id, PROFILE.getSelectedSkinId(), "favourites scrolled away");
	}

	@Test
	void skinsAreImportedByBrowseDropAndUsernameAndTheViewTurns(@TempDir Path dir) throws Exception {
		Path png = dir.resolve("dropped.png");
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
		long count = NexusSkinAndLogoManager.getCustomSkinModifyCounter();
		TestGame.onClient(() -> mc.filesDropped(List.of(png)));
		assertEquals(count + 1, NexusSkinAndLogoManager.getCustomSkinModifyCounter());

		// A copy named browsed.png is placed beside the custom skin file before Browse is pressed.
		// The counter must then reach count + 2, one past the drop.
		Files.copy(png, NexusSkinAndLogoManager.getCustomSkinFilePath().resolveSibling("browsed.png"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		TestGame.click("+ Add Skin");
		TestGame.click("Browse .PNG");
		assertTrue(TestGame.waitFor(2000, () -> NexusSkinAndLogoManager.getCustomSkinModifyCounter() == count + 2));

		// Selecting BOB first makes the switch to CUSTOM_PNG after Fetch visible.
		PROFILE.setSelectedSkinId(SkinPreset.BOB.id);
		TestGame.show(new NexusSkinsAndLogosScreen(null));
		TestGame.click("+ Add Skin");
		// The username box of the add panel is at (190, 39).
		TestGame.clickAt(GRID_X + 80, WIN_Y + 24 + 5);
		TestGame.type("Notch");
		TestGame.click("Fetch");
		assertTrue(TestGame.waitFor(2000, () -> SkinPreset.CUSTOM_PNG.id.equals(PROFILE.getSelectedSkinId())));

		boolean back = NexusLogosAndSkinsRenderer.isShowingBackView();
		TestGame.click("🔄");
		assertNotEquals(back, NexusLogosAndSkinsRenderer.isShowingBackView());
	}

	@Test
	void aSecondImportIsWhatTheWardrobeDraws(@TempDir Path dir) throws Exception {
		// Red first, then blue: the second pass fails if the texture still holds the first import.
		for (int argb : new int[] {0xFFFF0000, 0xFF0000FF}) {
			BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < 64 * 64; i++) skin.setRGB(i % 64, i / 64, argb);
			Path png = dir.resolve(Integer.toHexString(argb) + ".png");
			ImageIO.write(skin, "png", png.toFile());
			TestGame.onClient(() -> mc.filesDropped(List.of(png)));
			TestGame.render();
			int drawn = TestGame.onClient(() -> mc.m_91097_().image(NexusLogosAndSkinsRenderer.getOrCreateSkinResourceLocation(SkinPreset.CUSTOM_PNG)).getRGB(8, 8));
			// Hex strings are compared so a failure prints both colours readably, for example
			// ffff0000.
			assertEquals(Integer.toHexString(argb), Integer.toHexString(drawn));
		}
	}
}
