/*
 * Checks connectivity at two levels: whether any network is up, which is delegated to
 * InternetHelper, and whether a given server accepts a TCP connection within HOST_TIMEOUT.
 */
package crystal.util;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class NetworkHelper {

	/**
	 * Time allowed to open a connection to the host, in milliseconds.
	 */
	public static final int HOST_TIMEOUT = 10000;

	/**
	 * True when a network is active and available; the same check as InternetHelper's.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return InternetHelper.isNetworkAvailable(context);
	}

	/**
	 * True when a connection can be opened to the host and port of the url (the scheme's port
	 * when the url names none). False for a malformed url, an unknown host or a failed connect.
	 * Blocks, so call it off the UI thread.
	 */
	public static boolean isHostAvailable(Context context, String url) {
		Socket socket = new Socket();
		try {
			URL address = new URL(url);
			int port = address.getPort() == -1 ? address.getDefaultPort() : address.getPort();
			// Only the connection is made and nothing is sent, so a reachable host whose service
			// misbehaves still counts as available.
			socket.connect(new InetSocketAddress(address.getHost(), port), HOST_TIMEOUT);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// The socket is closed on every path, including when the url fails to parse before any
			// connect.
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
