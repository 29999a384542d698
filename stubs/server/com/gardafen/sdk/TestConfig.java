// Test-side setter for the package-private socket settings of com.gardafen.sdk.Configure, so the SDK
// can be pointed at the in-process replacement of the realtime server (com.gardafen.stubserver).
package com.gardafen.sdk;

public final class TestConfig {
	private TestConfig() {}

	public static void setSocket(String host, int port, boolean secure) {
		Configure.SOCKET_HOST = host;
		Configure.SOCKET_PORT = port;
		Configure.SOCKET_SECURE = secure;
	}
}
