// Stand-in for Android Object Cache's CacheManager (no registry serves it): stores objects as Gson JSON in a
// DiskCache with an expiry in seconds (an expired value is a miss), optionally also kept in memory.
package com.iainconnor.objectcache;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * get and getAsync look in memory first, dropping an expired entry there, then fall back to
 * DiskCache and Gson. put writes memory (or clears the key there) before the disk, and the async
 * forms run on one shared worker thread and post their results to the main looper.
 */
public class CacheManager {
	private static CacheManager instance;
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private final Gson gson = new Gson();
	private final DiskCache diskCache;
	// key -> {value, expiry in ms}
	private final Map<String, Object[]> memory = new HashMap<>();

	private CacheManager(DiskCache diskCache) {
		this.diskCache = diskCache;
	}

	public static synchronized CacheManager getInstance(DiskCache diskCache) {
		if (instance == null || instance.diskCache != diskCache) instance = new CacheManager(diskCache);
		return instance;
	}

	private Object read(String key, Class<?> objectClass, Type objectType) throws IOException {
		synchronized (memory) {
			Object[] m = memory.get(key);
			if (m != null && System.currentTimeMillis() < (Long) m[1]) return m[0];
			memory.remove(key);
		}
		String json = diskCache.get(key);
		return json == null ? null : gson.fromJson(json, objectType != null ? objectType : objectClass);
	}

	// Null on a miss, an expired value or a read error.
	public Object get(String key, Class<?> objectClass, Type objectType) {
		try {
			return read(key, objectClass, objectType);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	// Returns whether the value reached the disk.
	public boolean put(String key, Object object, int expirySeconds, boolean keepInMemory) {
		long expiresAt = System.currentTimeMillis() + expirySeconds * 1000L;
		synchronized (memory) {
			if (keepInMemory) memory.put(key, new Object[]{object, expiresAt});
			else memory.remove(key);
		}
		try {
			diskCache.put(key, gson.toJson(object), expiresAt);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void getAsync(final String key, final Class<?> objectClass, final Type objectType, final GetCallback<Object> callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		WORKER.execute(() -> {
			try {
				final Object o = read(key, objectClass, objectType);
				if (callback != null) main.post(() -> callback.onSuccess(o));
			} catch (IOException | RuntimeException e) {
				if (callback != null) main.post(() -> callback.onFailure(e));
			}
		});
	}

	public void putAsync(final String key, final Object object, final int expirySeconds, final boolean keepInMemory, final PutCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		WORKER.execute(() -> {
			final boolean ok = put(key, object, expirySeconds, keepInMemory);
			if (callback != null) main.post(() -> {
				if (ok) callback.onSuccess();
				else callback.onFailure(new IOException("Cannot write " + key));
			});
		});
	}

	public void clear() throws IOException {
		synchronized (memory) {
			memory.clear();
		}
		diskCache.clearCache();
	}
}
