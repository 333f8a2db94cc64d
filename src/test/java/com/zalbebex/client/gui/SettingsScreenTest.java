/*
 * Exercises NexusSettingsScreen tab by tab. It covers the engine tab's switches, key binding,
 * language cycle and overlay button, the host tab's world controls against a running integrated
 * server, and the screenshots tab against the game directory's screenshots folder. Results are
 * read back from NexusProfileManager getters, from server state polled with TestGame.waitFor, or
 * from files on disk.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.zalbebex.TestGame;
import com.zalbebex.core.NexusProfileManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class SettingsScreenTest {
	private static final NexusProfileManager PROFILE = TestGame.profile();

	@Test
	void engineTabSwitchesEverySettingRebindsTheKeyAndOpensQuickInvite() throws Exception {
		Minecraft mc = TestGame.start();
		TestGame.show(new NexusSettingsScreen(new TitleScreen()));
		// Each row pairs a button label with the profile getter that click should flip.
		Object[][] switches = {
			{"Host CPU Mod Offload", (BooleanSupplier) PROFILE::isServerModOffloadEnabled}, {"Unlimited Players", (BooleanSupplier) PROFILE::isUnlimitedPlayersEnabled},
			{"Bypass Mod Handshake", (BooleanSupplier) PROFILE::isBypassForgeHandshake}, {"Vanilla Proxy Disguise", (BooleanSupplier) PROFILE::isVirtualizeItemsAndEntities},
			{"Mod Sound Translator", (BooleanSupplier) PROFILE::isLiveModSoundStreaming}, {"Guest Inventory Vault", (BooleanSupplier) PROFILE::isGuestModdedInventoryVault},
			{"Weak-PC Entity Culling", (BooleanSupplier) PROFILE::isEntityCullingOnHostCpu}};
		for (Object[] toggle : switches) {
			boolean before = ((BooleanSupplier) toggle[1]).getAsBoolean();
			TestGame.click((String) toggle[0]);
			assertNotEquals(before, ((BooleanSupplier) toggle[1]).getAsBoolean(), (String) toggle[0]);
			// A second click returns each switch to its starting value, so the loop leaves these
			// settings as it found them.
			TestGame.click((String) toggle[0]);
		}
		int distance = PROFILE.getGuestViewDistanceChunks();
		// Guest View Distance is clicked only once and checked only to differ, so it is left
		// changed.
		TestGame.click("Guest View Distance");
		assertNotEquals(distance, PROFILE.getGuestViewDistanceChunks());

		TestGame.click("Quick Friends & Invite Shortcut");
		// The shortcut row is clicked first, and the key 74 pressed right after must become
		// getQuickInviteKeyCode.
		TestGame.key(74);
		assertEquals(74, PROFILE.getQuickInviteKeyCode());

		// Language is clicked until the code comes back to its starting value, so the loop ends
		// only if the options wrap around.
		String language = PROFILE.getUiLanguageCode();
		TestGame.click("Language");
		assertNotEquals(language, PROFILE.getUiLanguageCode());
		while (!PROFILE.getUiLanguageCode().equals(language)) TestGame.click("Language");

		TestGame.click("Open Quick Friends & Invite Overlay");
		assertInstanceOf(NexusQuickInviteOverlayScreen.class, mc.f_91080_);
	}

	@Test
	void hostTabChangesTimeWeatherGameModeAndPvpOfTheOpenWorld() throws Exception {
		Minecraft mc = TestGame.start();
		TestGame.onClient(() -> mc.startSingleplayer("Controls World"));
		IntegratedServer server = mc.m_91092_();
		List<Thread> rebuilds = new CopyOnWriteArrayList<>();
		// The anonymous subclass records the thread of every m_232761_ call. This lets the test
		// see which thread rebuilt the screen after the PvP toggle.
		TestGame.show(new NexusSettingsScreen(null) {
			@Override
			protected void m_232761_() {
				rebuilds.add(Thread.currentThread());
				super.m_232761_();
			}
		});
		TestGame.click("Host Controls");
		TestGame.click("Set Time: Night");
		// Each waitFor polls with a limit of 2000 for the server's m_129783_() state, since the
		// click's effect may not be visible at once.
		assertTrue(TestGame.waitFor(2000, () -> server.m_129783_().m_46468_() == 13000L));
		TestGame.click("Set Time: Day");
		assertTrue(TestGame.waitFor(2000, () -> server.m_129783_().m_46468_() == 1000L));
		TestGame.click("Weather: Rain");
		assertTrue(TestGame.waitFor(2000, () -> server.m_129783_().m_46471_()));
		TestGame.click("Weather: Clear");
		assertTrue(TestGame.waitFor(2000, () -> !server.m_129783_().m_46471_()));
		TestGame.click("Gamemode: Creative");
		assertTrue(TestGame.waitFor(2000, () -> server.m_130008_() == GameType.CREATIVE));
		TestGame.click("Gamemode: Survival");
		assertTrue(TestGame.waitFor(2000, () -> server.m_130008_() == GameType.SURVIVAL));
		Thread client = TestGame.onClient(Thread::currentThread);
		int before = rebuilds.size();
		TestGame.click("World PvP");
		// The PvP flip alone does not pass. rebuilds must also have grown past the count taken
		// before the click, and the first new entry must be the thread TestGame.onClient ran on.
		assertTrue(TestGame.waitFor(2000, () -> !server.m_129799_() && rebuilds.size() > before));
		assertEquals(client, rebuilds.get(before), "the screen is rebuilt on the client thread");
		TestGame.onClient(() -> mc.m_91320_(null));
	}

	@Test
	void screenshotsTabOpensTheFolderAndDeletesAShot() throws Exception {
		Minecraft mc = TestGame.start();
		Path shots = mc.f_91069_.toPath().resolve("screenshots");
		// Any earlier screenshots folder is emptied and removed, so the check after Open proves
		// the button created it. Only entries directly inside it are deleted.
		if (Files.isDirectory(shots)) try (var files = Files.list(shots)) { for (Path p : files.toList()) Files.delete(p); }
		Files.deleteIfExists(shots);
		NexusSettingsScreen screen = new NexusSettingsScreen(null);
		screen.selectScreenshotsTab();
		TestGame.show(screen);
		TestGame.click("Open Screenshots Folder");
		assertTrue(Files.isDirectory(shots));
		// A 100-byte file is written into the new folder. The Screenshots tab is then clicked
		// again before View and 🗑, which must delete that file.
		Path shot = Files.write(shots.resolve("2026-12-14_20.00.00.png"), new byte[100]);
		TestGame.click("Screenshots");
		TestGame.click("View");
		TestGame.click("🗑");
		assertFalse(Files.exists(shot));
	}
}
