// Entry point of the in-process replacements of the app's two servers (the realtime socket.io server and the
// HTTP backend with its avatar hosting): starts them on free loopback ports and points the app's settings
// (com.gardafen.chat2co.Configure, com.gardafen.sdk.Configure) at them.
package com.gardafen.stubserver;

import com.gardafen.chat2co.Configure;
import com.gardafen.sdk.TestConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

public final class TestServers {
	private static final String VERSION = "1.0.0";

	/** What mtapi_check_last_version announces; above the app's versionName the app offers an update. Reset by stop(). */
	public static String android_version = VERSION;

	private static SignalServer signal;
	private static BackendServer backend;

	private TestServers() {}

	/** Starts both servers afresh (empty state) and points the app at them. */
	public static synchronized TestServers start() {
		halt();
		try {
			int port;
			// netty-socketio reports port 0 back when asked for an ephemeral port, so one is picked here.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			signal = new SignalServer(port);
			backend = new BackendServer(signal);
		} catch (IOException e) {
			halt();
			throw new UncheckedIOException(e);
		}
		String http = "http://127.0.0.1:" + backend.getListeningPort() + "/";
		Configure.SERVER_SIDE_URL = http + "wp-admin/admin-ajax.php";
		Configure.FILE_HOSTING_URL_AVATAR = http + "avatar/";
		Configure.DEFAULT_AVATAR_LINK = http + "avatar/thumbs/avatar_blank.jpg";
		Configure.DEFAULT_GROUP_AVATAR_LINK = http + "avatar/thumbs/group_blank.jpg";
		Configure.IS_DOMAIN_SSL = false;
		TestConfig.setSocket("127.0.0.1", signal.port, false);
		return new TestServers();
	}

	public static synchronized void stop() {
		halt();
		android_version = VERSION;
	}

	private static void halt() {
		if (signal != null) signal.stop();
		if (backend != null) backend.stop();
		signal = null;
		backend = null;
	}

	/**
	 * The pushes the backend would have sent to a user (by id hash), oldest first, as GCM data with the keys
	 * MyGcmListenerService reads: action, message, room, from_id, from_name, from_avatar, caller_type, send_time.
	 */
	public static List<Map<String, String>> pushes(String idHash) {
		return backend.pushes(idHash);
	}

	/** The push token (regid) the account's last login or registration sent, or null. */
	public static String regid(String login) {
		return backend.regid(login);
	}

	/** The texts of the e-mails the backend would have sent to an address (group invitations, new passwords). */
	public static List<String> mails(String address) {
		return backend.mails(address);
	}
}
