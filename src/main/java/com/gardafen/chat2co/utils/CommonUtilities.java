/*
 * Static helpers that read and write the app's private SharedPreferences and keep the signed-in
 * user's keys there. They also derive participant and room ids, and hold the call wake lock and
 * keyguard lock in Chat2Application's static fields. Others split files into numbered parts in the
 * cache dir, keep JSON lists in Chat2Application's expiring cache, and decode, rotate and scale
 * bitmaps. Helpers that take no Context use Chat2Application.getInstance(). wakeDevice takes the
 * locks and disableWakeDevice releases them.
 */
package com.gardafen.chat2co.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.gardafen.chat2co.Chat2Application;
import com.gardafen.chat2co.Configure;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Static helpers: preferences, the signed-in user, ids, caches, files, images and formatting.
 */
public class CommonUtilities {
	/**
	 * Preference key for the fallback device id that getDeviceId makes.
	 */
	private static final String DEVICE_ID = "device_id";
	/**
	 * Prefix of a chat's cache key; the chat id follows it.
	 */
	private static final String MESSAGES_CACHE = "messages_cache_";
	/**
	 * The user keys that updateUserInfo stores and resetUserInfo removes as a group.
	 */
	private static final String[] USER_KEYS = {Configure.UID, Configure.AVATAR, Configure.PW, Configure.USER_NICENAME,
			Configure.USER_LOGIN, Configure.USER_EMAIL, Configure.DISPLAY_NAME};

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(Configure.PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, Context ctx) {
		String s = prefs(ctx).getString(key, "");
		// A stored null becomes "", so callers test the length instead of checking for null.
		return s == null ? "" : s;
	}

	public static void saveString(String key, String value, Context ctx) {
		prefs(ctx).edit().putString(key, value).apply();
	}

	public static boolean isLogin() {
		Context ctx = Chat2Application.getInstance();
		// Signed in means a non-empty uid in the preferences; with no application instance the
		// answer is false.
		return ctx != null && getString(Configure.UID, ctx).length() > 0;
	}

	/** Stores the user keys present in the login/register reply's data (uid may come as "ID"). */
	public static void updateUserInfo(JSONObject row) {
		JSONObject data = row.optJSONObject("data");
		// A reply without a data object changes nothing.
		if (data == null) return;
		SharedPreferences.Editor e = prefs(Chat2Application.getInstance()).edit();
		// A reply keyed "ID" instead of uid still stores the uid; when both keys are present, the
		// uid key wins through the loop below.
		if (!data.has(Configure.UID) && data.has("ID")) e.putString(Configure.UID, data.optString("ID"));
		for (String key : USER_KEYS) {
			// Keys that are absent or JSON null keep their stored value; the others are stored as
			// strings.
			if (data.has(key) && !data.isNull(key)) e.putString(key, data.optString(key));
		}
		// One apply covers all keys, so readers see the whole update together.
		e.apply();
	}

	public static void resetUserInfo() {
		SharedPreferences.Editor e = prefs(Chat2Application.getInstance()).edit();
		for (String key : USER_KEYS) e.remove(key);
		// The current chat id and the in-memory cache are cleared too, so the next user starts
		// with no chat state.
		e.remove(Configure.CURRENT_CHAT_ID).apply();
		Chat2Application.clearCache();
	}

	public static String generateParticipantId(String uid) {
		try {
			// The result is MT_PREFIX followed by the MD5 of the uid as 32 lowercase hex digits;
			// %032x zero-pads, so digests with leading zero bytes keep their full length.
			byte[] d = MessageDigest.getInstance("MD5").digest(uid.getBytes(StandardCharsets.UTF_8));
			return Configure.MT_PREFIX + String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			// Rethrown unchecked so that callers need no try.
			throw new IllegalStateException(e);
		}
	}

	/** The user's room: the same string as the participant id, so chat lists and calls meet. */
	public static String generateRoomName(String uid) {
		return generateParticipantId(uid);
	}

	public static int toDip(float dp, Context ctx) {
		// For example, 8 dp at density 2.0 gives 16 px, rounded to the nearest pixel.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
	}

	public static boolean isScreenOn(Context ctx) {
		return ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	/** Turns the screen on for an incoming call; unlock also lifts the keyguard. */
	@SuppressWarnings("deprecation")
	public static void wakeDevice(boolean unlock) {
		Context ctx = Chat2Application.getInstance();
		// The lock is made once and then reused on later calls.
		if (Chat2Application.fullWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			Chat2Application.fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "chat2:call");
		}
		// The timeout is twice CALL_TIMEOUT, in the milliseconds that acquire takes, so the lock
		// lapses even without disableWakeDevice; a lock that is already held is not acquired
		// twice.
		if (!Chat2Application.fullWakeLock.isHeld()) Chat2Application.fullWakeLock.acquire(Configure.CALL_TIMEOUT * 2L);
		// The keyguard lock is made only once until disableWakeDevice clears it, so repeated calls
		// do not stack disables.
		if (unlock && Chat2Application.keyguardLock == null) {
			KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
			Chat2Application.keyguardLock = km.newKeyguardLock("chat2:call");
			Chat2Application.keyguardLock.disableKeyguard();
		}
	}

	@SuppressWarnings("deprecation")
	public static void disableWakeDevice() {
		// Does nothing for a lock that was never taken or is already released.
		if (Chat2Application.fullWakeLock != null && Chat2Application.fullWakeLock.isHeld()) Chat2Application.fullWakeLock.release();
		if (Chat2Application.keyguardLock != null) {
			Chat2Application.keyguardLock.reenableKeyguard();
			// Set to null so the next wakeDevice with unlock makes a new lock.
			Chat2Application.keyguardLock = null;
		}
	}

	/** ANDROID_ID, or a random id stored once when the device has none. */
	public static String getDeviceId() {
		Context ctx = Chat2Application.getInstance();
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A non-empty ANDROID_ID is returned directly, and the stored fallback is not read.
		if (id != null && id.length() > 0) return id;
		id = getString(DEVICE_ID, ctx);
		if (id.length() == 0) {
			// 32 hex digits without dashes, saved so that every later call returns the same id.
			id = UUID.randomUUID().toString().replace("-", "");
			saveString(DEVICE_ID, id, ctx);
		}
		return id;
	}

	/** The app folder on external storage, ending in "/"; "" when no storage is mounted. */
	@SuppressWarnings("deprecation")
	public static String pathExternalStorage() {
		// Returns "" unless external storage is mounted, and callers must check for it.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return "";
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Configure.FILE_PATH);
		// A missing folder is made together with its parents; if that fails the result is "".
		if (!dir.exists() && !dir.mkdirs()) return "";
		return dir.getAbsolutePath() + "/";
	}

	public static String getMimeType(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		String type = null;
		// The extension is matched in lower case, so "Photo.JPG" looks up "jpg".
		if (dot >= 0) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		// The fallback guesses from the file name; anything still unknown becomes
		// application/octet-stream.
		if (type == null) type = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
		return type == null ? "application/octet-stream" : type;
	}

	/** Decodes with a power-of-two sample so that neither side exceeds maxPx (much). */
	public static Bitmap decodeSampledBitmapFromFile(File f, int maxPx) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// This first pass reads only the size into outWidth and outHeight, with no pixels.
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		// The sample doubles until the longer side divided by it fits: a 4000 px side with maxPx
		// 1080 goes 1, 2, 4, and 1000 fits.
		int sample = 1;
		while (Math.max(o.outWidth, o.outHeight) / sample > maxPx) sample *= 2;
		o.inJustDecodeBounds = false;
		// The same options object, now decoding pixels at the chosen sample.
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
	}

	/** Rotation in degrees of a picked image: the media store's orientation, else its EXIF tag. */
	public static int getImageOrientationFromUri(Context ctx, Uri uri) {
		// Try-with-resources closes the cursor; a query that throws or has no value falls through
		// to EXIF.
		try (Cursor c = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
			if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getInt(0);
		} catch (Exception e) {
			// no orientation column: fall back to EXIF
		}
		try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
			// With no stream there is no rotation.
			if (in == null) return 0;
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: return 90;
				case ExifInterface.ORIENTATION_ROTATE_180: return 180;
				case ExifInterface.ORIENTATION_ROTATE_270: return 270;
				// The normal tag and any flipped or transposed orientation all give 0.
				default: return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/** Rotates, then either fills and centre-crops to exactly w x h (crop) or fits within the box without enlarging. */
	public static Bitmap getResizedBitmap(Bitmap b, int w, int h, int rotate, boolean crop) {
		// The bitmap is rotated first, so w and h apply to the upright image.
		b = rotateBitmap(b, rotate);
		int bw = b.getWidth(), bh = b.getHeight();
		if (crop) {
			// When cropping, the larger ratio makes both sides cover the box: 400 x 300 into 200 x
			// 200 gives scale 2/3 and 267 x 200, then a centred cut starting at x 33.
			float scale = Math.max((float) w / bw, (float) h / bh);
			// Clamped to at least w and h, so rounding down cannot put the cut window outside the
			// scaled bitmap.
			int sw = Math.max(w, Math.round(bw * scale)), sh = Math.max(h, Math.round(bh * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(b, sw, sh, true);
			return Bitmap.createBitmap(scaled, (sw - w) / 2, (sh - h) / 2, w, h);
		}
		// When fitting, the longer side is matched to the longer box side and the shorter to the
		// shorter, capped at 1: 400 x 300 into 100 x 200 gives min(1/2, 1/3), which is 133 x 100.
		float scale = Math.min(1f, Math.min((float) Math.max(w, h) / Math.max(bw, bh), (float) Math.min(w, h) / Math.min(bw, bh)));
		// A bitmap that already fits comes back rotated but not scaled.
		if (scale >= 1f) return b;
		// Each side stays at least 1 px.
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(bw * scale)), Math.max(1, Math.round(bh * scale)), true);
	}

	public static Bitmap rotateBitmap(Bitmap b, int degrees) {
		// Null, 0 and any multiple of 360 return the input bitmap itself.
		if (b == null || degrees % 360 == 0) return b;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/** Folder in the app cache that holds the CHUNK_SIZE parts of f. */
	private static File partsDir(File f) {
		// The folder name comes from the hash of the absolute path, so the same path always maps
		// to the same folder.
		return new File(Chat2Application.getInstance().getCacheDir(), "parts_" + Integer.toHexString(f.getAbsolutePath().hashCode()));
	}

	/** Writes f's parts as 00000000, 00000001, ... so that sorted names give chunk order. */
	public static void splitFile(File f) throws IOException {
		File dir = partsDir(f);
		// Old parts of this path are removed first, so a shorter file leaves no stale chunks
		// behind.
		deletePath(f);
		// If the folder cannot be made, the split stops with an IOException.
		if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
		byte[] buf = new byte[Configure.CHUNK_SIZE];
		try (InputStream in = new FileInputStream(f)) {
			for (int i = 0; ; i++) {
				// The inner read loop fills the buffer unless the stream ends, so every part
				// except the last holds exactly CHUNK_SIZE bytes.
				int n = 0, r;
				while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
				// A file of exactly two chunks gives parts 0 and 1, then an empty read ends the
				// loop with no third part.
				if (n == 0 && i > 0) break; // an empty file is one empty part
				// Zero-padded names such as 00000012 sort in chunk order as plain strings.
				try (OutputStream out = new FileOutputStream(new File(dir, String.format(Locale.US, "%08d", i)))) {
					out.write(buf, 0, n);
				}
			}
		}
	}

	/** The parts of f in chunk order (index = chunk number); empty when it was not split. */
	public static List<File> listOfFilesToMerge(File f) {
		File[] parts = partsDir(f).listFiles();
		// No folder gives an empty list.
		if (parts == null) return new ArrayList<>();
		// Files sort by path, and the padded names make that chunk order.
		Arrays.sort(parts);
		return new ArrayList<>(Arrays.asList(parts));
	}

	/** Deletes the parts of f made by splitFile (f itself, the user's file, is kept). */
	public static void deletePath(File f) {
		delete(partsDir(f));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		// Children are deleted first, because File.delete removes only empty folders.
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	private static JSONArray loadArray(String key) {
		Object o = Chat2Application.getCache(key);
		// Missing or empty entries read as null, and so does text that is not a JSON array.
		if (o == null || o.toString().length() == 0) return null;
		try {
			return new JSONArray(o.toString());
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONArray orEmpty(JSONArray a) {
		return a == null ? new JSONArray() : a;
	}

	/** Caches a chat's rows; append adds rows not yet cached after the cached ones, otherwise they replace them. */
	public static void saveMessagesCache(String chatId, JSONArray rows, boolean append) {
		// Without append, rows replace whatever was cached.
		JSONArray all = append ? orEmpty(loadMessagesCache(chatId)) : new JSONArray();
		Set<String> seen = new HashSet<>();
		// Rows are compared by their JSON text, so a row already cached, or repeated within rows,
		// is added only once.
		for (int i = 0; i < all.length(); i++) seen.add(String.valueOf(all.opt(i)));
		for (int i = 0; i < rows.length(); i++) {
			if (seen.add(String.valueOf(rows.opt(i)))) all.put(rows.opt(i));
		}
		// Stored as one JSON string with the CACHE_EXPIRE lifetime.
		Chat2Application.setCache(MESSAGES_CACHE + chatId, all.toString(), Configure.CACHE_EXPIRE);
	}

	public static JSONArray loadMessagesCache(String chatId) {
		return loadArray(MESSAGES_CACHE + chatId);
	}

	public static void deleteMessagesCache(String chatId) {
		Chat2Application.delCache(MESSAGES_CACHE + chatId);
	}

	public static void saveRoomClientsCache(JSONArray rows) {
		Chat2Application.setCache(Configure.CLIENT_ROOMS_CACHE, rows.toString(), Configure.CACHE_EXPIRE);
	}

	public static JSONArray loadRoomClientsCache() {
		// Never null: a missing or unreadable cache gives an empty array.
		return orEmpty(loadArray(Configure.CLIENT_ROOMS_CACHE));
	}

	public static void saveBlockedUsersCache(JSONArray rows) {
		Chat2Application.setCache(Configure.BLOCKED_USERS_CACHE, rows.toString(), Configure.CACHE_EXPIRE);
	}

	public static JSONArray loadBlockedUsersCache() {
		return orEmpty(loadArray(Configure.BLOCKED_USERS_CACHE));
	}

	/** Full URLs are kept; a stored avatar name is served from the avatar host in the given size folder. */
	public static String getImageUrl(String avatar, String size) {
		// Null, empty and the text "null" all give the default avatar link.
		if (avatar == null || avatar.length() == 0 || avatar.equals("null")) return Configure.DEFAULT_AVATAR_LINK;
		if (avatar.startsWith("http://") || avatar.startsWith("https://")) return avatar;
		// For example, avatar "a.png" with size "100" gives FILE_HOSTING_URL_AVATAR + "100/a.png".
		return Configure.FILE_HOSTING_URL_AVATAR + size + "/" + avatar;
	}

	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String s) {
		if (s == null) s = "";
		// API 24 and later take the mode flag; older versions use the one-argument form.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(s);
	}

	private static String format(String pattern, Integer unixSeconds) {
		// Seconds are widened to long before the multiply, so large times do not overflow int;
		// null gives "".
		return unixSeconds == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(unixSeconds * 1000L));
	}

	public static String getTime(Integer unixSeconds) {
		return format("HH:mm", unixSeconds);
	}

	public static String getDate(Integer unixSeconds) {
		return format("dd MMM yyyy", unixSeconds);
	}

	public static String getStringSizeLengthFile(long bytes) {
		// Below 1024 the byte count is shown whole, as in "512 B".
		if (bytes < 1024) return bytes + " B";
		String[] units = {"KB", "MB", "GB"};
		double v = bytes / 1024.0;
		int i = 0;
		// Divides by 1024 per unit and stops at GB: 1536 gives "1.50 KB", and 5 GB or more stays
		// in GB.
		while (v >= 1024 && i < units.length - 1) {
			v /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.2f %s", v, units[i]);
	}
}
