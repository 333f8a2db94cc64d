/*
 * Checks the toast overlay and live connection sync against a running client. Toast drawing is
 * detected by comparing the pixels of the top-right strip before and after a push, and an invite
 * toast is clicked so a fake host sees the join. A separate IntegratedServer is then joined to
 * check the player's skin and which server pack prompts get answered. All tests share the one
 * profile from TestGame.profile(), so settings such as muted toasts carry over between them unless
 * a test sets them back.
 */
package com.zalbebex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import com.zalbebex.TestGame;
import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.network.NexusNetworkManager;
import com.zalbebex.network.ShareCodeCodec;
import com.zalbebex.offload.ServerModOffloadEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class ToastsAndLiveSyncTest {
	private static final NexusProfileManager PROFILE = TestGame.profile();

	/**
	 * Reads the frame from x 200 to the right edge and y 0 to 119 as one int array. On a 427-wide
	 * frame that is 227 x 120 = 27240 pixels, compared whole with Arrays.equals.
	 */
	private static int[] toastColumn(BufferedImage frame) {
		return frame.getRGB(200, 0, frame.getWidth() - 200, 120, null, 0, frame.getWidth() - 200);
	}

	@Test
	void plainToastsShowOnTheModsScreensUnlessMuted() throws Exception {
		TestGame.start();
		TestGame.show(new NexusQuickInviteOverlayScreen(new TitleScreen()));
		// Muting before the first render makes it the baseline; the muted push must then leave
		// every sampled pixel unchanged.
		PROFILE.setMuteToasts(true);
		int[] before = toastColumn(TestGame.render());
		NexusToastOverlay.pushToast("Muted", "hidden");
		assertArrayEquals(before, toastColumn(TestGame.render()), "a muted toast is not shown");
		PROFILE.setMuteToasts(false);
		NexusToastOverlay.pushToast("Shown", "visible");
		assertFalse(Arrays.equals(before, toastColumn(TestGame.render())), "the toast is shown");
	}

	@Test
	void clickingAnInviteToastJoinsItsWorld() throws Exception {
		TestGame.start();
		try (TestGame.FakeHost host = TestGame.FakeHost.start("Toasty", "Toast Land")) {
			TestGame.show(new NexusQuickInviteOverlayScreen(new TitleScreen()));
			NexusToastOverlay.pushInviteToast("Invite", "Toast Land", host.shareCode(), "Toasty", "Toast Land");
			TestGame.render();
			// (407, 38) is 20 px in from the right edge of a 427-wide frame and 38 px down. That
			// is inside the strip toastColumn samples, where the only toast just pushed is drawn.
			TestGame.clickAt(427 - 20, 8 + 30);
			assertTrue(host.joined());
		}
	}

	@Test
	void onlinePlayersGetTheirSkinsAndOnlyATunnelledWorldsPackPromptIsAnswered() throws Exception {
		Minecraft mc = TestGame.start();
		IntegratedServer remote = new IntegratedServer("Remote");
		remote.m_7386_(GameType.SURVIVAL, false, TestGame.freePort());
		PROFILE.applyCustomIdentityToMinecraftClient();
		ServerData data = new ServerData("Remote", "127.0.0.1:" + remote.m_7010_(), false);
		TestGame.onClient(() -> ConnectScreen.m_278792_(new TitleScreen(), mc, ServerAddress.m_171864_(data.f_105363_), data, false));
		// The instrument call is repeated on every poll until the profile's username shows up as a
		// player on remote, for up to 5 s.
		assertTrue(TestGame.waitFor(5000, () -> {
			ServerModOffloadEngine.getInstance().instrumentMinecraftServer(remote);
			return TestGame.player(remote, PROFILE.getUsername()) != null;
		}), "joined as the profile's account");
		PlayerInfo self = mc.m_91403_().m_105142_().iterator().next();
		assertTrue(TestGame.waitFor(2000, () -> self.m_105337_() != null), "own skin applied");
		// The plain ServerData built above is left at PROMPT; only the proxied world below is
		// switched to ENABLED.
		assertEquals(ServerData.ServerPackStatus.PROMPT, data.m_105387_(), "another server's pack prompt is left to the player");

		int proxyPort = NexusNetworkManager.getInstance().ensureClientTunnelProxy(new ShareCodeCodec.DecodedShareCode("Packer", "#1", "127.0.0.1", "127.0.0.1", remote.m_7010_(), 44459, "Pack Isle", 0, true));
		ServerData friendWorld = new ServerData("Pack Isle", "127.0.0.1:" + proxyPort, true);
		TestGame.onClient(() -> mc.setCurrentServer(friendWorld));
		assertTrue(TestGame.waitFor(2000, () -> friendWorld.m_105387_() == ServerData.ServerPackStatus.ENABLED), "a friend's tunnelled world's pack prompt answered");
		TestGame.onClient(() -> mc.m_91320_(null));
		remote.m_7570_(false);
	}
}
