/*
 * Pairs TCP clients by lobby id and then relays raw bytes between each pair. An accept loop hands
 * every socket to a pooled worker, which reads a protocol string, an action and a lobby id via
 * readUTF. A host waits in waitingHostPipes and blocks on its first byte. A guest takes that host,
 * records itself in guestsByHostPipe and notifies both sides. After that each side's worker pipes
 * one direction, so a bridge holds two threads until either socket ends.
 */
package com.zalbebex.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight TCP relay hub that pairs a waiting host pipe with a joining guest
 * and then copies raw bytes between the two sockets without inspecting them.
 *
 * Flow:
 * 1. Host connects: sends "NEXUS_RELAY_V1", "HOST_PIPE", lobby id -> receives READY (socket kept open)
 * 2. Guest connects: sends "NEXUS_RELAY_V1", "GUEST_JOIN", lobby id -> receives OK_BRIDGED
 * 3. Host receives GUEST_CONNECTED and both directions are piped.
 * A lobby keeps its waiting host until that host disconnects or a guest takes it.
 */
public final class NexusRelayHub {
	private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-relay");

	private final int port;
	private volatile boolean running = false;
	private ServerSocket serverSocket;
	/**
	 * Daemon threads do not keep the JVM alive, so main blocks its own thread to keep a standalone
	 * hub running.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ZalbeBex-Relay-Worker");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Keys are lower-cased lobby ids, so ids that differ only in case share one slot, and each key
	 * holds at most one waiting host.
	 */
	private final Map<String, Socket> waitingHostPipes = new ConcurrentHashMap<>();
	/**
	 * Hands the guest socket from the guest's worker to the host's worker, keyed by the host pipe
	 * it claimed.
	 */
	private final Map<Socket, Socket> guestsByHostPipe = new ConcurrentHashMap<>();

	public NexusRelayHub(int port) {
		this.port = port;
	}

	/**
	 * Returns true if already running; running is set only after the bind succeeds, so a failed
	 * bind leaves the hub stopped.
	 */
	public synchronized boolean start() {
		if (running) return true;
		try {
			serverSocket = new ServerSocket(port);
			running = true;
			pool.submit(this::acceptLoop);
			LOGGER.info("[ZalbeBex] Global Relay Hub listening on TCP port {}", port);
			return true;
		} catch (Exception e) {
			LOGGER.warn("[ZalbeBex] Could not bind Relay Hub on port {}: {}", port, e.getMessage());
			return false;
		}
	}

	/**
	 * Clearing running first lets the accept loop exit silently when closing the server socket
	 * makes accept throw. Only hosts still waiting are closed here.
	 */
	public synchronized void stop() {
		running = false;
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (Exception ignored) {}
		waitingHostPipes.values().forEach(s -> {
			try {
				s.close();
			} catch (Exception ignored) {}
		});
		waitingHostPipes.clear();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket clientSocket = serverSocket.accept();
				// Disables Nagle batching so small relayed packets go out without delay.
				clientSocket.setTcpNoDelay(true);
				pool.submit(() -> handleConnection(clientSocket));
			} catch (Exception e) {
				if (running) {
					LOGGER.debug("[ZalbeBex] Relay accept error: {}", e.getMessage());
				}
			}
		}
	}

	private void handleConnection(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			// Protocol identifier handshake
			String protocolIdentifier = in.readUTF();
			if (!"NEXUS_RELAY_V1".equals(protocolIdentifier)) {
				socket.close();
				return;
			}

			String action = in.readUTF(); // "HOST_PIPE" or "GUEST_JOIN"
			String rawLobbyId = in.readUTF();
			String lobbyIdKey = rawLobbyId.toLowerCase();

			if ("HOST_PIPE".equals(action)) {
				// A lobby that already has a waiting host is not taken over
				if (waitingHostPipes.putIfAbsent(lobbyIdKey, socket) != null) {
					// The newcomer is closed without a reply, and the existing host keeps the
					// lobby.
					socket.close();
					return;
				}
				// Send ready and keep socket open
				out.writeUTF("READY");
				out.flush();
				// The host sends nothing before GUEST_CONNECTED: this read ends when it disconnects
				// while waiting, or brings its first bytes for the guest that took the pipe
				int first = in.read();
				// The two-argument remove leaves the entry alone if another socket now holds this
				// lobby id.
				waitingHostPipes.remove(lobbyIdKey, socket);
				Socket guestSocket = guestsByHostPipe.remove(socket);
				// Reached when the host disconnected while waiting, or sent data that no guest
				// claimed; both ends are closed.
				if (first == -1 || guestSocket == null) {
					socket.close();
					if (guestSocket != null) guestSocket.close();
					return;
				}
				// The byte that woke this worker is forwarded before the bulk copy so it is not
				// lost.
				guestSocket.getOutputStream().write(first);
				pipeStream(socket, guestSocket);
			} else if ("GUEST_JOIN".equals(action)) {
				Socket hostSocket = waitingHostPipes.remove(lobbyIdKey);
				if (hostSocket != null && !hostSocket.isClosed()) {
					// Stored before GUEST_CONNECTED goes out, so the mapping already exists when
					// the host's reply wakes the host's worker.
					guestsByHostPipe.put(hostSocket, socket);
					// Inform Host that a guest connected
					DataOutputStream hostOut = new DataOutputStream(hostSocket.getOutputStream());
					hostOut.writeUTF("GUEST_CONNECTED");
					hostOut.flush();

					// Reply OK to Guest and pipe its bytes to the host; the host's own connection
					// pipes the other way
					out.writeUTF("OK_BRIDGED");
					out.flush();

					pipeStream(socket, hostSocket);
				} else {
					out.writeUTF("ERR_HOST_NOT_AVAILABLE");
					out.flush();
					socket.close();
				}
			} else {
				socket.close();
			}
		} catch (Exception e) {
			try { socket.close(); } catch (Exception ignored) {}
		}
	}

	/**
	 * Copies in chunks of up to 16 KiB and flushes each one, until end of stream or an I/O error.
	 * Closing both sockets in finally makes the opposite direction's blocked read fail, so one
	 * side ending tears down the whole bridge.
	 */
	public static void pipeStream(Socket source, Socket destination) {
		try {
			InputStream is = source.getInputStream();
			OutputStream os = destination.getOutputStream();
			byte[] buffer = new byte[16384]; // Relay copy buffer
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
				os.flush();
			}
		} catch (Exception ignored) {
			// Socket closed or stream disconnected
		} finally {
			try { source.close(); } catch (Exception ignored) {}
			try { destination.close(); } catch (Exception ignored) {}
		}
	}

	/**
	 * Standalone entry point to run the Hub as a separate application.
	 */
	public static void main(String[] args) throws Exception {
		// If a first argument is given it must be numeric, or parseInt throws out of main.
		int portToBind = args.length > 0 ? Integer.parseInt(args[0]) : 44460;
		NexusRelayHub hub = new NexusRelayHub(portToBind);
		if (hub.start()) {
			System.out.println("ZalbeBex Standalone Global Relay Hub running on port " + portToBind);
			Thread.currentThread().join();
		}
	}
}
