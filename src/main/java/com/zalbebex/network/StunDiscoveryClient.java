/*
 * Finds this machine's address as seen from outside by sending a STUN Binding request over UDP and
 * reading the mapped address from the reply. discoverEndpoint builds one 20-byte request with a
 * random transaction id. It tries each server in order with a 1.5 second timeout and returns the
 * first reply that parseStunResponse accepts. If every server fails, the local IPv4 address from
 * detectBestLocalIpv4 is reported as both public and local.
 */
package com.zalbebex.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the external network endpoint via public STUN servers.
 * If STUN fails, returns the best local IPv4 address instead.
 */
public final class StunDiscoveryClient {
	private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-stun");

	private static final int STUN_BINDING_REQUEST = 0x0001;
	private static final int STUN_MAGIC_COOKIE = 0x2112A442;
	private static final int ATTR_MAPPED_ADDRESS = 0x0001;
	private static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020;

	// Setting "zalbebex.stun.servers" (host:port,host:port) replaces the public list, e.g. 127.0.0.1:3478 for runs and tests
	private static final String STUN_SERVERS_PROPERTY = "zalbebex.stun.servers";

	private static List<InetSocketAddress> stunServers() {
		String configured = System.getProperty(STUN_SERVERS_PROPERTY);
		if (configured == null || configured.isBlank()) {
			return List.of(
				new InetSocketAddress("stun.l.google.com", 19302),
				new InetSocketAddress("stun1.l.google.com", 19302),
				new InetSocketAddress("stun.cloudflare.com", 3478)
			);
		}
		List<InetSocketAddress> servers = new ArrayList<>();
		for (String entry : configured.split(",")) {
			int colon = entry.lastIndexOf(':');
			if (colon > 0) servers.add(new InetSocketAddress(entry.substring(0, colon).trim(), Integer.parseInt(entry.substring(colon + 1).trim())));
		}
		return servers;
	}

	public record DiscoveredEndpoint(String publicIp, int publicPort, String localIp) {}

	private StunDiscoveryClient() {}

	public static DiscoveredEndpoint discoverEndpoint(int preferredPort) {
		String localIp = detectBestLocalIpv4();

		// Generate 96-bit random transaction ID
		byte[] transactionId = new byte[12];
		new SecureRandom().nextBytes(transactionId);

		// Header only, with no attributes: type, zero body length, magic cookie and the 12-byte
		// id, 2+2+4+12 = 20 bytes.
		ByteBuffer request = ByteBuffer.allocate(20);
		request.putShort((short) STUN_BINDING_REQUEST);
		request.putShort((short) 0x0000);
		request.putInt(STUN_MAGIC_COOKIE);
		request.put(transactionId);

		byte[] packetBytes = request.array();

		for (InetSocketAddress stunServer : stunServers()) {
			// Each server gets a fresh socket on an ephemeral port, so a STUN answer reports the
			// mapping seen for that socket.
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setSoTimeout(1500);
				DatagramPacket requestPacket = new DatagramPacket(packetBytes, packetBytes.length, stunServer);
				socket.send(requestPacket);

				byte[] responseBytes = new byte[512];
				DatagramPacket responsePacket = new DatagramPacket(responseBytes, responseBytes.length);
				socket.receive(responsePacket);

				DiscoveredEndpoint result = parseStunResponse(responseBytes, responsePacket.getLength(), localIp, preferredPort);
				if (result != null) {
					LOGGER.info("[ZalbeBex] STUN discovered external endpoint {}:{} (local {})",
						result.publicIp(), result.publicPort(), result.localIp());
					return result;
				}
			} catch (Exception e) {
				LOGGER.debug("[ZalbeBex] STUN query to {} timed out or failed: {}", stunServer, e.getMessage());
			}
		}

		// Fall back to the local IP if STUN fails
		return new DiscoveredEndpoint(localIp, preferredPort > 0 ? preferredPort : 44455, localIp);
	}

	public static DiscoveredEndpoint parseStunResponse(byte[] response, int length, String fallbackLocalIp, int preferredPort) {
		if (response == null || length < 20) return null;
		ByteBuffer buffer = ByteBuffer.wrap(response, 0, length);
		int messageType = Short.toUnsignedInt(buffer.getShort());
		int messageLength = Short.toUnsignedInt(buffer.getShort());
		int magicCookie = buffer.getInt();
		// 0x0101 is the Binding success response; any other type, or a wrong cookie, is rejected.
		if (messageType != 0x0101 || magicCookie != STUN_MAGIC_COOKIE) return null;

		buffer.position(20);
		// messageLength counts only the bytes after the 20-byte header, and the bound is clipped
		// to the received length so parsing never runs past the datagram.
		int attributesEnd = Math.min(length, 20 + messageLength);

		while (buffer.position() + 4 <= attributesEnd) {
			int attrType = Short.toUnsignedInt(buffer.getShort());
			int attrLen = Short.toUnsignedInt(buffer.getShort());
			int attrEnd = buffer.position() + attrLen;
			// An attribute that claims more bytes than remain stops parsing, and the method
			// returns null.
			if (attrEnd > attributesEnd) break;

			int savedPos = buffer.position();
			if (attrType == ATTR_XOR_MAPPED_ADDRESS && attrLen >= 8) {
				buffer.get();
				int family = Byte.toUnsignedInt(buffer.get());
				// The port is XORed with the cookie's top 16 bits, 0x2112: a wire value of 0x3E82
				// gives 0x1F90, which is port 8080. The IPv4 address is XORed with the whole
				// cookie.
				int port = Short.toUnsignedInt(buffer.getShort()) ^ (STUN_MAGIC_COOKIE >>> 16);
				if (family == 0x01) { // IPv4
					int ipInt = buffer.getInt() ^ STUN_MAGIC_COOKIE;
					String ip = String.format("%d.%d.%d.%d",
						(ipInt >>> 24) & 0xFF,
						(ipInt >>> 16) & 0xFF,
						(ipInt >>> 8) & 0xFF,
						ipInt & 0xFF);
					return new DiscoveredEndpoint(ip, port, fallbackLocalIp);
				}
			} else if (attrType == ATTR_MAPPED_ADDRESS && attrLen >= 8) {
				buffer.get();
				int family = Byte.toUnsignedInt(buffer.get());
				int port = Short.toUnsignedInt(buffer.getShort());
				if (family == 0x01) {
					int b1 = Byte.toUnsignedInt(buffer.get());
					int b2 = Byte.toUnsignedInt(buffer.get());
					int b3 = Byte.toUnsignedInt(buffer.get());
					int b4 = Byte.toUnsignedInt(buffer.get());
					String ip = b1 + "." + b2 + "." + b3 + "." + b4;
					return new DiscoveredEndpoint(ip, port, fallbackLocalIp);
				}
			}

			// Skip to the next attribute, padded to a 4-byte boundary
			buffer.position(Math.min(attributesEnd, savedPos + ((attrLen + 3) & ~3)));
		}
		return null;
	}

	public static String detectBestLocalIpv4() {
		String candidate = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress addr = addresses.nextElement();
					if (addr.isLoopbackAddress() || addr.getAddress().length != 4) continue;
					String ip = addr.getHostAddress();
					if (ip.startsWith("192.168.") || ip.startsWith("172.")) return ip;
					if (candidate == null) candidate = ip;
				}
			}
			if (candidate != null) return candidate;
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}
}
