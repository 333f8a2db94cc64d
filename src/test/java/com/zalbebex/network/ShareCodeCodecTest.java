/*
 * Exercises the share-code codec's static API: encoding a host's fields into a code and decoding
 * them back, and short pins and usernames that resolve against peers registered through
 * registerDiscoveredPeer. It also covers bare addresses turned into endpoints and finding an
 * invite inside clipboard text. The peer registry is static and shared, so peers registered in one
 * test stay visible to the others, and each test uses distinct names.
 */
package com.zalbebex.network;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShareCodeCodecTest {

	@Test
	void encodedCodeDecodesToTheSameFields() {
		String code = ShareCodeCodec.encode("Alicia", "#1234", "203.0.113.7", "10.0.0.4", 40001, 44455, "Castle", 12, false);
		ShareCodeCodec.DecodedShareCode decoded = ShareCodeCodec.decode(code);
		assertEquals(new ShareCodeCodec.DecodedShareCode("Alicia", "#1234", "203.0.113.7", "10.0.0.4", 40001, 44455, "Castle", 12, false), decoded);
	}

	@Test
	void shortPinResolvesOnceItsPeerIsRegistered() {
		ShareCodeCodec.DecodedShareCode peer = new ShareCodeCodec.DecodedShareCode("Pinholder", "#2000", "127.0.0.1", "127.0.0.1", 40002, 44455, "W", 0, true);
		String pin = peer.shortPin();
		// Before registration the pin decodes to something other than the peer, which shows the
		// result depends on the registry. The lowercased pin used later shows that pins match
		// regardless of case.
		assertNotEquals(peer, ShareCodeCodec.decode(pin));
		ShareCodeCodec.registerDiscoveredPeer(peer);
		assertEquals(peer, ShareCodeCodec.decode(pin.toLowerCase()));
	}

	@Test
	void usernameResolvesExactThenPrefixThenContains() {
		ShareCodeCodec.DecodedShareCode zeb = new ShareCodeCodec.DecodedShareCode("Zebulon", "#1", "127.0.0.1", "127.0.0.1", 1, 2, "W", 0, true);
		ShareCodeCodec.DecodedShareCode zebu = new ShareCodeCodec.DecodedShareCode("Zeb", "#2", "127.0.0.1", "127.0.0.1", 3, 4, "W", 0, true);
		ShareCodeCodec.registerDiscoveredPeer(zeb);
		ShareCodeCodec.registerDiscoveredPeer(zebu);
		// An exact name wins: ZEB equals Zeb, although Zebulon also starts with it. zebul is only
		// a prefix of Zebulon, and bulo only occurs inside it.
		assertEquals(zebu, ShareCodeCodec.decode("ZEB"));
		assertEquals(zeb, ShareCodeCodec.decode("zebul"));
		assertEquals(zeb, ShareCodeCodec.decode("bulo"));
	}

	@Test
	void rawAddressFallsBackToAnEndpoint() {
		ShareCodeCodec.DecodedShareCode raw = ShareCodeCodec.decode("198.51.100.9:25570");
		assertEquals("198.51.100.9", raw.publicIp());
		assertEquals(25570, raw.tunnelPort());
		// With no port given, the tunnel port defaults to 44455, the same value the encoded codes
		// in these tests carry.
		assertEquals(44455, ShareCodeCodec.decode("198.51.100.10").tunnelPort());
	}

	@Test
	void inviteIsFoundInClipboardTextOnly() {
		String code = ShareCodeCodec.encode("Clipper", "#3000", "127.0.0.1", "127.0.0.1", 40003, 44455, "W", 0, true);
		assertEquals(code, ShareCodeCodec.extractInviteFromClipboardText("join me: " + code + " now"));
		String pin = ShareCodeCodec.generateShortPin("Clipper", 40003);
		assertEquals(pin, ShareCodeCodec.extractInviteFromClipboardText("pin " + pin.toLowerCase()));
		// A token shaped like a pin is not enough here; this text must give null.
		assertNull(ShareCodeCodec.extractInviteFromClipboardText("nothing to join here, NLO-999999"));
	}
}
