// Replaces the app's HTTP backend (com.gardafen.chat2co.Configure.SERVER_SIDE_URL, "?action=mtapi_*", called by
// ServerManager) and its avatar hosting (Configure.FILE_HOSTING_URL_AVATAR): accounts, profiles, uploaded avatars,
// the mails and pushes it would send, all in memory.
package com.gardafen.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gardafen.chat2co.Configure;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves two kinds of HTTP request on a loopback port picked at start-up: a path under /avatar/
 * returns the stored image named by its last segment, and any other request must carry the GEN_KEY
 * value in a "mypass" header. For those requests, serve parses the form or multipart body and
 * decrypts every field except action and lang with the AES scheme in crypt. It drops fields that
 * fail to decrypt and hands the rest to action under the object's lock. action keeps accounts,
 * avatars, queued mails and pushes in memory and answers with an encrypted JSON envelope or plain
 * text. Register, login and account saves pass the user's name and avatar on to
 * SignalServer.profile.
 */
class BackendServer extends NanoHTTPD {
	private static final ObjectMapper JSON = new ObjectMapper();

	private static class Account { String uid, login, email, pass, token, regid, name, about = "", website = "", avatar = ""; }

	private final SignalServer signal;
	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, byte[]> avatars = new HashMap<>();
	private final Map<String, List<String>> mails = new HashMap<>(); // address -> texts
	private final Map<String, List<Map<String, String>>> pushes = new HashMap<>(); // id hash -> push data
	private final Random random = new Random();

	BackendServer(SignalServer signal) throws IOException {
		super("127.0.0.1", 0);
		this.signal = signal;
		start(30000, true);
	}

	synchronized List<String> mails(String address) {
		return new ArrayList<>(mails.getOrDefault(address.toLowerCase(), List.of()));
	}

	synchronized String regid(String login) {
		Account a = find(login);
		return a == null ? null : a.regid;
	}

	synchronized List<Map<String, String>> pushes(String idHash) {
		return new ArrayList<>(pushes.getOrDefault(idHash, List.of()));
	}

	@Override
	public Response serve(IHTTPSession s) {
		String uri = s.getUri();
		if (uri.startsWith("/avatar/")) {
			byte[] b;
			synchronized (this) {
				b = avatars.get(uri.substring(uri.lastIndexOf('/') + 1));
			}
			return b == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
					: newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(b), b.length);
		}
		if (!Configure.GEN_KEY.equals(s.getHeaders().get("mypass"))) return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "forbidden");
		Map<String, String> files = new HashMap<>(), f = new HashMap<>();
		byte[] image = null;
		try {
			s.parseBody(files);
			for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
				String key = e.getKey(), value = e.getValue().get(0);
				// Multipart parts with a Content-Type come as temp files: text parts have no file name, the photo has one.
				if (files.containsKey(key)) {
					byte[] b = Files.readAllBytes(Paths.get(files.get(key)));
					if (value != null) {
						if (key.startsWith("image")) image = b;
						continue;
					}
					value = new String(b, StandardCharsets.UTF_8);
				}
				try {
					f.put(key, key.equals("action") || key.equals("lang") ? value : crypt(Cipher.DECRYPT_MODE, value));
				} catch (Exception undecryptable) {
					// left out, as a missing field
				}
			}
			synchronized (this) {
				return action(f.getOrDefault("action", ""), f, image);
			}
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
		}
	}

	private Response action(String action, Map<String, String> f, byte[] image) throws Exception {
		String email = f.getOrDefault("email", ""), pass = f.getOrDefault("password", "");
		Account a = account(f.get("uid"));
		switch (action) {
			case "mtapi_register_check_email":
				if (!email.contains("@")) return envelope("error", "Invalid email address.");
				if (find(email) != null) return envelope("error", "This email address is already registered.");
				return envelope("success", Map.of("user_email", email));
			case "mtapi_register":
				String login = f.getOrDefault("username", "");
				if (!login.matches("[a-zA-Z0-9_#$@?.!%-]{5,20}") || !pass.matches("[a-zA-Z0-9_#$@?.!%-]{5,20}")) {
					return envelope("error", "Username and password must be 5 to 20 letters, digits or _#$@?.!%-");
				}
				if (!email.contains("@")) return envelope("error", "Invalid email address.");
				if (find(email) != null) return envelope("error", "This email address is already registered.");
				if (find(login) != null) return envelope("error", "This username is already taken.");
				a = new Account();
				a.uid = String.valueOf(accounts.size() + 1);
				a.login = login;
				a.email = email;
				a.pass = pass;
				a.token = md5(a.uid + ":" + random.nextLong());
				a.name = f.getOrDefault("name", login);
				accounts.add(a);
				return signedIn(a, f);
			case "mtapi_login":
				a = find(f.getOrDefault("username", ""));
				return a == null || !a.pass.equals(pass) ? envelope("error", "Wrong username or password.") : signedIn(a, f);
			case "mtapi_forgot":
				a = find(email);
				if (a == null) return envelope("error", "No account is registered with this email address.");
				a.pass = "pw" + (100000 + random.nextInt(900000));
				mail(a.email, "Your new password for " + a.login + ": " + a.pass);
				return envelope("success", "A new password has been sent to " + a.email + ".");
			case "mtapi_user":
				if (a == null) return text("");
				return text(crypt(Cipher.ENCRYPT_MODE, JSON.writeValueAsString(Map.of("display_name", a.name, "user_email", a.email, "about", a.about, "website", a.website))));
			case "mtapi_save_account":
				if (a == null) return envelope("error", "Invalid user.");
				Account other = find(email);
				if (other != null && other != a) return envelope("error", "This email address is already registered.");
				if (!f.getOrDefault("new_password", "").isEmpty()) {
					if (!a.pass.equals(pass)) return envelope("error", "The old password is incorrect.");
					a.pass = f.get("new_password");
				}
				a.name = f.getOrDefault("dn", a.name);
				a.email = email.isEmpty() ? a.email : email;
				a.about = f.getOrDefault("about", "");
				a.website = f.getOrDefault("website", "");
				if (image != null) a.avatar = storeAvatar(image);
				signal.profile(idHash(a), a.name, a.avatar);
				Map<String, String> data = new LinkedHashMap<>(Map.of("display_name", a.name, "user_email", a.email));
				if (!a.avatar.isEmpty()) data.put("avatar", a.avatar);
				return envelope("success", data);
			case "mtapi_group_avatar":
				if (a == null) return envelope("error", "Invalid user.");
				return envelope("success", image == null ? Map.of() : Map.of("avatar", storeAvatar(image)));
			case "mtapi_group_invitation":
				String code = f.getOrDefault("code", "");
				for (String to : f.getOrDefault("emails", "").split(",")) {
					if (to.trim().contains("@")) mail(to.trim(), f.getOrDefault("from", "") + " invites you to a group chat. Join it with the code " + code);
				}
				return text("success");
			case "mtapi_ios_remote_notification":
				Map<String, String> push = new LinkedHashMap<>();
				String[][] keys = {{"action", "act"}, {"message", "message"}, {"room", "room"}, {"from_id", "from"}, {"from_name", "from_name"},
						{"from_avatar", "from_avatar"}, {"caller_type", "caller_type"}, {"send_time", "time"}};
				for (String[] k : keys) if (f.containsKey(k[1])) push.put(k[0], f.get(k[1]));
				String members = f.getOrDefault("members", f.getOrDefault("user_id", ""));
				for (String to : members.split(",")) {
					if (!to.isEmpty() && !to.equals(f.get("from"))) pushes.computeIfAbsent(to, k -> new ArrayList<>()).add(push);
				}
				return text("success");
			case "mtapi_logout":
				if (a == null) return text("invalid user");
				a.regid = null;
				return text("success");
			case "mtapi_check_last_version":
				a = find(f.getOrDefault("username", ""));
				boolean valid = a != null && (a.pass.equals(pass) || a.token.equals(pass));
				String msg = !f.containsKey("username") ? "" : valid ? "success" : "invalid user";
				return text(JSON.writeValueAsString(Map.of("android_version", TestServers.android_version, "msg", msg, "talk_time", "0")));
			default:
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown action");
		}
	}

	private Account account(String uid) {
		for (Account a : accounts) if (a.uid.equals(uid)) return a;
		return null;
	}

	/** By user name or e-mail address, ignoring case. */
	private Account find(String name) {
		for (Account a : accounts) if (a.login.equalsIgnoreCase(name) || a.email.equalsIgnoreCase(name)) return a;
		return null;
	}

	/** Login and register reply: the keys CommonUtilities.updateUserInfo stores; "pw" is what the version check sends back. */
	private Response signedIn(Account a, Map<String, String> f) throws Exception {
		a.regid = f.getOrDefault("regid", a.regid);
		signal.profile(idHash(a), a.name, a.avatar);
		return envelope("success", Map.of("uid", a.uid, "user_login", a.login, "user_nicename", a.login.toLowerCase(), "user_email", a.email,
				"display_name", a.name, "avatar", a.avatar, "pw", a.token));
	}

	private String storeAvatar(byte[] image) {
		String name = "a" + (avatars.size() + 1) + ".jpg";
		avatars.put(name, image);
		return "http://127.0.0.1:" + getListeningPort() + "/avatar/thumbs/" + name;
	}

	private void mail(String to, String text) {
		mails.computeIfAbsent(to.toLowerCase(), k -> new ArrayList<>()).add(text);
	}

	/** The same derivation as CommonUtilities.generateParticipantId. */
	private static String idHash(Account a) throws Exception {
		return Configure.MT_PREFIX + md5(a.uid);
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	/** AESCrypt's scheme: AES/CBC/PKCS5Padding, key SHA-256(GEN_KEY_BODY), IV MD5(GEN_KEY), Base64 text. */
	private static String crypt(int mode, String text) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Configure.GEN_KEY_BODY.getBytes(StandardCharsets.UTF_8)), "AES"),
				new IvParameterSpec(MessageDigest.getInstance("MD5").digest(Configure.GEN_KEY.getBytes(StandardCharsets.UTF_8))));
		if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		return new String(c.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static Response text(String body) {
		return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, body);
	}

	private static Response envelope(String status, Object data) throws Exception {
		return text(crypt(Cipher.ENCRYPT_MODE, JSON.writeValueAsString(Map.of("status", status, "data", data))));
	}
}
