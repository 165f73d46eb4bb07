/*
 * Reports whether any non-loopback network interface is up. A SocketException, or no interfaces at
 * all, counts as offline, and no host is actually contacted.
 */
package com.telrefen.burung.parkit;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkState {
	private NetworkState() {
	}

	/** True when a network interface other than loopback is up. */
	static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
