// Stand-in for Android Object Cache's DiskCache (no registry serves it): one JSON file per key holding the
// value's JSON and its expiry time; emptied when the app version changes; oldest entries dropped past maxBytes.
package com.iainconnor.objectcache;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each entry file is named by the SHA-1 hex of its key, so a key always maps to one fixed .json
 * file. put trims by modification time, deleting the oldest files until the .json total fits
 * maxBytes, which can include the file just written.
 */
public class DiskCache {
	private static final Gson GSON = new Gson();
	private final File folder;
	private final long maxBytes;

	public DiskCache(File folder, int appVersion, int maxBytes) throws IOException {
		this.folder = folder;
		this.maxBytes = maxBytes;
		if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
		File version = new File(folder, "version");
		String v = String.valueOf(appVersion);
		if (!version.exists() || !v.equals(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8))) {
			clearCache();
			Files.write(version.toPath(), v.getBytes(StandardCharsets.UTF_8));
		}
	}

	private File file(String key) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			return new File(folder, String.format("%040x", new BigInteger(1, d)) + ".json");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// The stored JSON, or null when absent, unreadable or expired (such an entry is removed).
	synchronized String get(String key) throws IOException {
		File f = file(key);
		if (!f.exists()) return null;
		try {
			JsonObject o = GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), JsonObject.class);
			if (System.currentTimeMillis() < o.get("expiresAt").getAsLong()) return o.get("json").getAsString();
		} catch (RuntimeException ignored) {
		}
		f.delete();
		return null;
	}

	synchronized void put(String key, String json, long expiresAt) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("expiresAt", expiresAt);
		o.addProperty("json", json);
		Files.write(file(key).toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
		File[] entries = folder.listFiles((dir, name) -> name.endsWith(".json"));
		Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
		long total = 0;
		for (File e : entries) total += e.length();
		for (int i = 0; total > maxBytes && i < entries.length; i++) {
			total -= entries[i].length();
			entries[i].delete();
		}
	}

	public synchronized void clearCache() throws IOException {
		File[] entries = folder.listFiles();
		if (entries == null) throw new IOException("Cannot list " + folder);
		for (File e : entries) {
			if (e.getName().endsWith(".json") && !e.delete()) throw new IOException("Cannot delete " + e);
		}
	}
}
