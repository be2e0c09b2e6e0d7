package io.meltedor.settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Settings of the server, a bean the server fills from its configuration.
 */
public class ServerSettings {

	private static String localHostAddress;

	/** The address this server is reached at; this machine's address by default */
	private String hostAddress = getLocalHostAddress();

	/**
	 * @return this machine's address
	 */
	public static synchronized String getLocalHostAddress() {
		if (localHostAddress == null) {
			try {
				localHostAddress = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e) {
				localHostAddress = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		return localHostAddress;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}
}
