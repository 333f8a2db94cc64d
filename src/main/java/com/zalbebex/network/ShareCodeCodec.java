/*
 * Turns a host's connection details into shareable strings and resolves user input back into a
 * DecodedShareCode. encode joins nine sanitized fields with '|' and wraps them as URL-safe Base64
 * after NX-. decode reverses that, or looks the input up as a short PIN or a username, or else
 * treats it as an address. Both encode and a successful NX decode record the peer in two static
 * registries, so PINs and names resolve only after a code for that peer was seen in this process.
 */
package com.zalbebex.network;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Share-code codec for NX- invite codes and short NLO- PINs,
 * with an in-memory registry of discovered peers.
 */
public final class ShareCodeCodec {
	private static final String PREFIX = "NX-";
	private static final String PIN_PREFIX = "NLO-";
	/**
	 * Needs at least 12 code characters after NX- and matches anywhere in the text; decode then
	 * decides whether the token is a real code.
	 */
	private static final Pattern CLIPBOARD_NX_PATTERN = Pattern.compile("(NX-[A-Za-z0-9_\\-=]{12,})");
	/**
	 * Case-insensitive and bounded by word edges, so nlo-123 is found in "pin: nlo-123." but not
	 * inside a longer run of digits.
	 */
	private static final Pattern CLIPBOARD_PIN_PATTERN = Pattern.compile("\\b(NLO-[0-9A-Z]{3,6})\\b", Pattern.CASE_INSENSITIVE);

	// Registries of discovered peers, keyed by upper-case short PIN and by lower-case username
	private static final Map<String, DecodedShareCode> SHORT_PIN_REGISTRY = new ConcurrentHashMap<>();
	private static final Map<String, DecodedShareCode> USERNAME_ENDPOINT_REGISTRY = new ConcurrentHashMap<>();

	public record DecodedShareCode(
		String username,
		String tag,
		String publicIp,
		String localIp,
		int tunnelPort,
		int signalingPort,
		String worldName,
		int modCount,
		boolean serverOffload
	) {
		/**
		 * Uses the host's local address when it shares the first three octets with this machine's
		 * address, otherwise the public one. With no public address it takes the local one, then
		 * 127.0.0.1. This machine's address is detected again on every call.
		 */
		public String bestAddress() {
			String myLocal = StunDiscoveryClient.detectBestLocalIpv4();
			if (publicIp != null && !publicIp.isBlank()) {
				// Prefer the local IP if both belong to the same local subnet
				if (localIp != null && myLocal != null && sameSubnet(localIp, myLocal)) {
					return localIp;
				}
				return publicIp;
			}
			return (localIp != null && !localIp.isBlank()) ? localIp : "127.0.0.1";
		}

		public String shortPin() {
			// Hashes the tunnel port, or the signaling port when the tunnel port is zero or
			// negative, so one user on another port gets another PIN.
			return generateShortPin(this.username, this.tunnelPort > 0 ? this.tunnelPort : this.signalingPort);
		}

		private static boolean sameSubnet(String ip1, String ip2) {
			int dot1 = ip1.lastIndexOf('.');
			int dot2 = ip2.lastIndexOf('.');
			return dot1 > 0 && dot1 == dot2 && ip1.substring(0, dot1).equals(ip2.substring(0, dot2));
		}

	}

	private ShareCodeCodec() {}

	public static String generateShortPin(String username, int port) {
		String base = (username != null ? username.trim().toLowerCase(Locale.ROOT) : "host") + ":" + port;
		// String.hashCode modulo 900 lies in -899..899, so its absolute value plus 100 is always
		// 100..999, giving NLO- and three digits.
		int hash = Math.abs(base.hashCode() % 900) + 100; // Generate clean 3-digit numeric code
		return PIN_PREFIX + hash;
	}

	public static void registerDiscoveredPeer(DecodedShareCode code) {
		if (code == null) return;
		if (code.username() != null && !code.username().isBlank()) {
			USERNAME_ENDPOINT_REGISTRY.put(code.username().toLowerCase(Locale.ROOT), code);
		}
		// Upper-cased to match the upper-casing decode applies to typed PINs; a later peer with
		// the same PIN replaces the earlier one.
		SHORT_PIN_REGISTRY.put(code.shortPin().toUpperCase(Locale.ROOT), code);
		
		// Also register the port-independent PIN
		String fallbackPin = generateShortPin(code.username(), 0).toUpperCase(Locale.ROOT);
		// Lets a PIN computed from the username with port 0 find this peer whatever port it
		// advertised.
		SHORT_PIN_REGISTRY.put(fallbackPin, code);
	}

	public static String encode(String username, String tag, String publicIp, String localIp, 
			int tunnelPort, int signalingPort, String worldName, int modCount, boolean serverOffload) {
		// Blank values get defaults and '|' becomes '-', so no field can shift the positions that
		// decode reads.
		String safeUsername = sanitizeField(username, "Host");
		String safeTag = sanitizeField(tag, "#1000");
		String safePublicIp = sanitizeField(publicIp, "127.0.0.1");
		String safeLocalIp = sanitizeField(localIp, "127.0.0.1");
		String safeWorld = sanitizeField(worldName, "NLO World");

		// Register locally so the host's own PIN and username resolve immediately
		DecodedShareCode decoded = new DecodedShareCode(safeUsername, safeTag, safePublicIp, safeLocalIp,
			tunnelPort, signalingPort, safeWorld, modCount, serverOffload);
		registerDiscoveredPeer(decoded);

		String payload = String.join("|",
			safeUsername,
			safeTag,
			safePublicIp,
			safeLocalIp,
			String.valueOf(tunnelPort),
			String.valueOf(signalingPort),
			safeWorld,
			String.valueOf(modCount),
			serverOffload ? "1" : "0");
		return PREFIX + Base64.getUrlEncoder().withoutPadding()
			.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Resolve a code: a Base64 NX- code, a short NLO- PIN, a known username, or a raw IP[:port].
	 */
	public static DecodedShareCode decode(String rawCode) {
		if (rawCode == null || rawCode.isBlank()) return null;
		String trimmed = rawCode.trim();

		// 1. Full base64 NX- Code
		if (trimmed.startsWith(PREFIX)) {
			try {
				String encoded = trimmed.substring(PREFIX.length());
				String decoded = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
				// The -1 limit keeps trailing empty fields so they still count toward the length
				// checks. Six-field payloads get the default world name, zero mods and server
				// offload on.
				String[] parts = decoded.split("\\|", -1);
				if (parts.length >= 6) {
					String username = parts[0];
					String tag = parts[1];
					String publicIp = parts[2];
					String localIp = parts[3];
					int tunnelPort = parseIntOrDefault(parts[4], 25565);
					int signalingPort = parseIntOrDefault(parts[5], 44455);
					String worldName = parts.length >= 7 ? parts[6] : "NLO World";
					int modCount = parts.length >= 8 ? parseIntOrDefault(parts[7], 0) : 0;
					boolean serverOffload = parts.length >= 9 ? "1".equals(parts[8]) : true;

					DecodedShareCode code = new DecodedShareCode(username, tag, publicIp, localIp,
						tunnelPort, signalingPort, worldName, modCount, serverOffload);
					registerDiscoveredPeer(code);
					return code;
				}
			} catch (Exception ignored) {
				// Not a code: no address either
			}
			return null;
		}

		// 2. Short NLO- Code Registry Search: a PIN no peer has is no address
		if (trimmed.toUpperCase(Locale.ROOT).startsWith(PIN_PREFIX)) {
			return SHORT_PIN_REGISTRY.get(trimmed.toUpperCase(Locale.ROOT));
		}

		// 3. Search by exact or partial/prefix username registry
		String searchKey = trimmed.toLowerCase(Locale.ROOT);
		DecodedShareCode exact = USERNAME_ENDPOINT_REGISTRY.get(searchKey);
		if (exact != null) return exact;

		// Prefix search
		for (Map.Entry<String, DecodedShareCode> entry : USERNAME_ENDPOINT_REGISTRY.entrySet()) {
			if (entry.getKey().startsWith(searchKey)) {
				return entry.getValue();
			}
		}

		// Infix / Contains search
		for (Map.Entry<String, DecodedShareCode> entry : USERNAME_ENDPOINT_REGISTRY.entrySet()) {
			if (entry.getKey().contains(searchKey)) {
				return entry.getValue();
			}
		}

		// 4. Direct IP/Endpoint inputs (e.g., typed IP:port directly)
		String ip = trimmed;
		int port = 44455; // default tunnel port
		int colonIdx = trimmed.lastIndexOf(':');
		if (colonIdx > 0 && colonIdx < trimmed.length() - 1) {
			ip = trimmed.substring(0, colonIdx).trim();
			port = parseIntOrDefault(trimmed.substring(colonIdx + 1).trim(), 44455);
		}

		// Resolve as a raw IP fallback endpoint with the default signaling port
		return new DecodedShareCode("Friend", "#0000", ip, ip, port, 44455, "NLO World", 0, true);
	}

	public static String extractInviteFromClipboardText(String clipboardText) {
		if (clipboardText == null || clipboardText.isBlank() || clipboardText.length() > 2048) return null;

		// 1. Find NX- base64 tokens
		Matcher nxMatcher = CLIPBOARD_NX_PATTERN.matcher(clipboardText);
		if (nxMatcher.find()) {
			String invite = nxMatcher.group(1);
			// decode also registers the peer as a side effect.
			if (decode(invite) != null) return invite;
		}

		// 2. Find clean NLO- PIN codes
		Matcher pinMatcher = CLIPBOARD_PIN_PATTERN.matcher(clipboardText);
		if (pinMatcher.find()) {
			String pin = pinMatcher.group(1).toUpperCase(Locale.ROOT);
			if (SHORT_PIN_REGISTRY.containsKey(pin)) {
				return pin;
			}
		}

		return null;
	}

	private static String sanitizeField(String value, String fallback) {
		if (value == null || value.isBlank()) return fallback;
		return value.replace('|', '-').trim();
	}

	/**
	 * Null, blank or non-numeric text all yield the fallback.
	 */
	private static int parseIntOrDefault(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception ignored) {
			return fallback;
		}
	}

}
