/*
 * Holds app-wide static settings: the app name and store link, and the server, home and avatar
 * hosting addresses, which are chosen by isDev. It also holds preference and user meta key names,
 * the call-type strings the call screen compares against, and limits and names for calls, chunks
 * and caches.
 */
package com.gardafen.chat2co;

public class Configure {
	/**
	 * Static fields initialise in textual order, so this must stay above every field that reads
	 * it. Placed lower, it would still be null there and the ternaries would throw a
	 * NullPointerException on unboxing. With false, each ternary takes its second branch.
	 */
	private static Boolean isDev = false;
	
	public static String APP_NAME = "Chat2";
	
	public static String APP_URL = "https://play.google.com/store/apps/details?id=com.gardafen.chat2co";
	
	public static String PREF_NAME = "chat2Pref";
	
	public static String SERVER_SIDE_URL = isDev ? "http://192.168.2.63/chat2co/www/wp-admin/admin-ajax.php" : "https://messenger.example/wp-admin/admin-ajax.php";
	
	public static String GEN_KEY = "YOUR_GEN_KEY";    //generate key encrypted aes vector
	public static String GEN_KEY_BODY = "YOUR_GEN_KEY_BODY"; //generate key encrypted aes message
	
	public static String DOMAIN_NAME = "messenger.example";
	
	public static String HOME_URL = "https://messenger.example/";
	public static String EMAIL_SUPPORT = "support@messenger.example";
	
	public static String FILE_HOSTING_URL_AVATAR = isDev ? "http://192.168.2.63/imagehosting/telponme/" : "https://avatar01.messenger.example/";
	
	/**
	 * Follows isDev, so false gives true.
	 */
	public static Boolean IS_DOMAIN_SSL = !isDev;
	
	//meta key
	public static String UID = "uid";
	public static String AVATAR = "avatar";
	public static String PW = "pw";
	public static String USER_NICENAME = "user_nicename";
	public static String USER_LOGIN = "user_login";
	public static String USER_EMAIL = "user_email";
	public static String DISPLAY_NAME = "display_name";
	
	//settings
	public static String REGID = "regid";
	public static String NOTIFICATION_ACTION = "notify_action";
	
	//video/voice call
	public static String VOICE = "Voice";
	/**
	 * Matched case-sensitively with equals. A call type that is not exactly this string is treated
	 * as a voice call.
	 */
	public static String VIDEO = "Video";
	public static String TALK_TIME = "talk_time";
	
	
	public static String CURRENT_CHAT_ID = "current_chat_id";
	
	/**
	 * Built from HOME_URL at class load, so HOME_URL must stay declared above these two links.
	 * Reassigning HOME_URL later does not change them.
	 */
	public static String DEFAULT_AVATAR_LINK = HOME_URL + "wp-content/themes/chat2co_v1/assets/images/avatar_blank.jpg";
	public static String DEFAULT_GROUP_AVATAR_LINK = HOME_URL + "wp-content/themes/chat2co_v1/assets/images/group_blank.jpg";
	public static String LANGUAGE= "language";
	public static String MT_PREFIX = "cc-";
	
	public static int CALL_TIMEOUT = 30000;
	public static int CHUNK_SIZE = 50000;
	public static String FILE_PATH = "/chat2/";
	public static String DOWNLOAD_PATH = "download/";
	/**
	 * 10 × 24 × 60 × 60 = 864000, which is 10 days counted in seconds.
	 */
	public static int CACHE_EXPIRE = 10 * 24 * 60 * 60; //10 days
	public static String IAM_CACHE = "iam_cache";
	public static String CLIENT_ROOMS_CACHE = "clients_cache";
	public static String BLOCKED_USERS_CACHE = "blocks_cache";
}
