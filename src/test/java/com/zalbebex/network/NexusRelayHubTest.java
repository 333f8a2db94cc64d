/*
 * Starts a relay hub on a free local port before each test and stops it after, then drives it over
 * raw sockets that speak writeUTF strings: a protocol id, then an action and a lobby name. The
 * tests expect a host to wait for one guest of the same lobby, with the name matched regardless of
 * case, and the two to be piped byte for byte in both directions. They also expect a lobby to keep
 * a single host until that host disconnects, and a wrong protocol or a guest with no host to be
 * closed.
 */
package com.zalbebex.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NexusRelayHubTest {
	private NexusRelayHub hub;
	private int port;

	@BeforeEach
	void startHub() throws Exception {
		// Port 0 lets the OS pick a free port; the probe is closed first so that the hub can bind
		// the same number.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		hub = new NexusRelayHub(port);
		assertTrue(hub.start());
	}

	@AfterEach
	void stopHub() {
		hub.stop();
	}

	/**
	 * Each string goes out as a two-byte length followed by modified UTF-8. With a null action
	 * only the protocol id is written, which is how a bare or foreign handshake is sent.
	 */
	private Socket open(String protocol, String action, String lobby) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeUTF(protocol);
		if (action != null) {
			out.writeUTF(action);
			out.writeUTF(lobby);
		}
		out.flush();
		return socket;
	}

	@Test
	void hostAndGuestOfOneLobbyAreBridgedBothWays() throws Exception {
		try (Socket host = open("NEXUS_RELAY_V1", "HOST_PIPE", "Lobby-7")) {
			DataInputStream hostIn = new DataInputStream(host.getInputStream());
			assertEquals("READY", hostIn.readUTF());
			// The lobby name differs in case from the host's, so the join only succeeds if lobbies
			// are matched case-insensitively.
			Socket guest = open("NEXUS_RELAY_V1", "GUEST_JOIN", "lobby-7");
			DataInputStream guestIn = new DataInputStream(guest.getInputStream());
			assertEquals("OK_BRIDGED", guestIn.readUTF());
			// The guest gets its reply before the host is told, and only after both text lines do
			// raw bytes flow.
			assertEquals("GUEST_CONNECTED", hostIn.readUTF());
			guest.getOutputStream().write(new byte[] {1, 2, 3});
			assertArrayEquals(new byte[] {1, 2, 3}, hostIn.readNBytes(3));
			host.getOutputStream().write(new byte[] {9, 8});
			assertArrayEquals(new byte[] {9, 8}, guestIn.readNBytes(2));
		}
	}

	@Test
	void aWaitingHostKeepsItsLobbyUntilItLeaves() throws Exception {
		try (Socket host = open("NEXUS_RELAY_V1", "HOST_PIPE", "lobby-9")) {
			DataInputStream hostIn = new DataInputStream(host.getInputStream());
			assertEquals("READY", hostIn.readUTF());
			try (Socket second = open("NEXUS_RELAY_V1", "HOST_PIPE", "LOBBY-9")) {
				// read() returning -1 means the hub closed the second host without writing
				// anything.
				assertEquals(-1, second.getInputStream().read(), "a second host for the lobby is closed");
			}
			try (Socket guest = open("NEXUS_RELAY_V1", "GUEST_JOIN", "lobby-9")) {
				assertEquals("OK_BRIDGED", new DataInputStream(guest.getInputStream()).readUTF());
				assertEquals("GUEST_CONNECTED", hostIn.readUTF());
			}
		}
		Socket waiting = open("NEXUS_RELAY_V1", "HOST_PIPE", "lobby-10");
		assertEquals("READY", new DataInputStream(waiting.getInputStream()).readUTF());
		waiting.close();
		String answer = null;
		// The lobby of a closed host is freed some time later, so this retries up to 20 times, 100
		// ms apart (two seconds in all), until a new host of lobby-10 gets READY. An EOFException
		// means the lobby was still held and the connection was dropped.
		for (int i = 0; i < 20 && !"READY".equals(answer); i++) {
			Thread.sleep(100);
			try (Socket next = open("NEXUS_RELAY_V1", "HOST_PIPE", "lobby-10")) {
				answer = new DataInputStream(next.getInputStream()).readUTF();
			} catch (java.io.EOFException refused) {
				answer = null;
			}
		}
		assertEquals("READY", answer, "a host that left frees its lobby");
	}

	@Test
	void guestWithNoWaitingHostIsRefused() throws Exception {
		try (Socket guest = open("NEXUS_RELAY_V1", "GUEST_JOIN", "empty-lobby")) {
			DataInputStream in = new DataInputStream(guest.getInputStream());
			assertEquals("ERR_HOST_NOT_AVAILABLE", in.readUTF());
			assertEquals(-1, in.read());
		}
	}

	@Test
	void wrongProtocolIdIsClosed() throws Exception {
		try (Socket stranger = open("HTTP/1.1", null, null)) {
			assertEquals(-1, stranger.getInputStream().read());
		}
	}
}
