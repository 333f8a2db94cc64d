/*
 * Reports a port as mapped without contacting any router, only logging at debug level.
 */
package com.zalbebex.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Port mapping stub: performs no router mapping and only logs that the
 * local endpoint port is ready.
 */
public final class UpnpPortMapper {
	private static final Logger LOGGER = LoggerFactory.getLogger("zalbebex-upnp");

	private UpnpPortMapper() {}

	public static boolean tryMapPort(int port, String localIp, String description) {
		// Returns false only for a port of zero or less; every positive port is reported as
		// mapped.
		if (port <= 0) return false;
		LOGGER.debug("[ZalbeBex] Local endpoint port {} ({}) ready for {}", port, localIp, description);
		return true;
	}

}
