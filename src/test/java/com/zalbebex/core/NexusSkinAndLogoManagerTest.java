/*
 * Checks generated preset pixels and PNG skin import, reading the results back from
 * NexusSkinAndLogoManager and the shared profile.
 */
package com.zalbebex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NexusSkinAndLogoManagerTest {

	@Test
	void presetSkinAndCapePixelsAreGenerated() {
		int[] skin = NexusSkinAndLogoManager.generateSkinPixelsArgb(NexusSkinAndLogoManager.SkinPreset.BOB);
		// One ARGB int per pixel of a 64x64 skin, 4096 in all.
		assertEquals(64 * 64, skin.length);
		assertTrue(Arrays.stream(skin).anyMatch(p -> p == NexusSkinAndLogoManager.SkinPreset.BOB.skinArgb));
		int[] cape = NexusSkinAndLogoManager.generateCapePixelsArgb(NexusSkinAndLogoManager.CapePreset.ARIOS_ROYAL);
		// Index 5 * 64 + 3 = 323 is row 5, column 3 of the cape image.
		assertEquals(NexusSkinAndLogoManager.CapePreset.ARIOS_ROYAL.emblemArgb, cape[5 * 64 + 3]);
		// The NONE cape is all zero, that is, fully transparent.
		assertTrue(Arrays.stream(NexusSkinAndLogoManager.generateCapePixelsArgb(NexusSkinAndLogoManager.CapePreset.NONE)).allMatch(p -> p == 0));
	}

	@Test
	void skinIsImportedFromAPngAndATinyFileRefused(@TempDir Path dir) throws Exception {
		Path tiny = Files.write(dir.resolve("tiny.png"), new byte[10]);
		assertFalse(NexusSkinAndLogoManager.importSkinFile(tiny));

		Path png = dir.resolve("skin.png");
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
		long before = NexusSkinAndLogoManager.getCustomSkinModifyCounter();
		assertTrue(NexusSkinAndLogoManager.importSkinFile(png));
		assertEquals(before + 1, NexusSkinAndLogoManager.getCustomSkinModifyCounter());
		// The import stores the file byte for byte, raises the counter once and selects
		// CUSTOM_PNG.
		assertArrayEquals(Files.readAllBytes(png), Files.readAllBytes(NexusSkinAndLogoManager.getCustomSkinFilePath()));
		assertEquals(NexusSkinAndLogoManager.SkinPreset.CUSTOM_PNG.id, NexusProfileManager.getInstance().getSelectedSkinId());
	}
}
