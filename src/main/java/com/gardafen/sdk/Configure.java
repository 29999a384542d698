/*
 * Package-visible SDK settings; the socket host, secure flag and port are computed once from isDev
 * when the class initializes.
 */
package com.gardafen.sdk;

public class Configure {
    private static Boolean isDev = false;

    static String SOCKET_HOST = isDev?"192.168.2.63": "signal-host.example";
    static Boolean SOCKET_SECURE = !isDev;
    static int SOCKET_PORT = isDev?3000:443;

    static String MT_SDK_VERSION = "2.0";
    static String ENCRYPTION_PSW = "ENCRYPTION_PASSWORD_PLACEHOLDER";
}
