/*
 * Points the STUN client at servers named in the zalbebex.stun.servers system property and puts
 * the property back after each test. Three paths are checked: a local responder's reply becomes
 * the public endpoint, and a port where nothing answers falls back to the local address and the
 * given port. The third path is the response parser, which must read both the XOR-mapped and the
 * plain mapped address attribute.
 */
package com.zalbebex.network;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.stun.StunResponder;

class StunDiscoveryClientTest {
	private final String configured = System.getProperty("zalbebex.stun.servers");

	@AfterEach
	void restore() {
		// System.setProperty throws NullPointerException for a null value, so this restore needs
		// the property to have been set before the tests run.
		System.setProperty("zalbebex.stun.servers", configured);
	}

	@Test
	void discoveryReturnsTheMappedAddressFromTheResponder() throws Exception {
		try (StunResponder responder = new StunResponder(0)) {
			System.setProperty("zalbebex.stun.servers", "127.0.0.1:" + responder.getPort());
			StunDiscoveryClient.DiscoveredEndpoint endpoint = StunDiscoveryClient.discoverEndpoint(40000);
			assertEquals("127.0.0.1", endpoint.publicIp());
			assertTrue(endpoint.publicPort() > 0 && endpoint.publicPort() != 40000);
		}
	}

	@Test
	void withNoServerAnsweringTheLocalAddressComesBack() throws Exception {
		int silentPort;
		// Opens and closes a UDP socket only to get a port on which nothing listens.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			silentPort = probe.getLocalPort();
		}
		System.setProperty("zalbebex.stun.servers", "127.0.0.1:" + silentPort);
		StunDiscoveryClient.DiscoveredEndpoint endpoint = StunDiscoveryClient.discoverEndpoint(40000);
		assertEquals(endpoint.localIp(), endpoint.publicIp());
		assertEquals(40000, endpoint.publicPort());
	}

	@Test
	void parserReadsXorMappedAndPlainMappedAddress() {
		ByteBuffer xor = response(0x0020, (short) (25565 ^ 0x2112), 0xCB007107 ^ 0x2112A442);
		assertEquals(new StunDiscoveryClient.DiscoveredEndpoint("203.0.113.7", 25565, "L"),
			StunDiscoveryClient.parseStunResponse(xor.array(), 32, "L", 0));
		ByteBuffer plain = response(0x0001, (short) 25566, 0xCB007108);
		assertEquals(new StunDiscoveryClient.DiscoveredEndpoint("203.0.113.8", 25566, "L"),
			StunDiscoveryClient.parseStunResponse(plain.array(), 32, "L", 0));
		// A length of 19 ends inside the 20-byte header, so no attribute can be read and null
		// comes back.
		assertNull(StunDiscoveryClient.parseStunResponse(plain.array(), 19, "L", 0));
	}

	/**
	 * Builds a 32-byte binding success response. It has a 20-byte header (type 0x0101, 12 bytes of
	 * attributes, the cookie and a zeroed 12-byte transaction id), then one attribute of length 8
	 * with family 1 for IPv4, the port and the address.
	 */
	private static ByteBuffer response(int attrType, short port, int ip) {
		ByteBuffer b = ByteBuffer.allocate(32);
		b.putShort((short) 0x0101).putShort((short) 12).putInt(0x2112A442).put(new byte[12]);
		b.putShort((short) attrType).putShort((short) 8).put((byte) 0).put((byte) 1).putShort(port).putInt(ip);
		return b;
	}
}
