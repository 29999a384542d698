/*
 * Process-wide holder, all in static fields, of the state the activities share: the signaling
 * connection, call and busy flags, the ring sound pool and the wake and keyguard handles. On start
 * it records the instance, opens a disk-backed object cache of 64 MiB and applies any saved
 * language to the resources. The static cache helpers do nothing when the cache could not be
 * opened.
 */
package com.gardafen.chat2co;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.SoundPool;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.gson.reflect.TypeToken;
import com.iainconnor.objectcache.CacheManager;
import com.iainconnor.objectcache.DiskCache;
import com.iainconnor.objectcache.GetCallback;
import com.iainconnor.objectcache.PutCallback;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;

public class Chat2Application extends Application{
	public static GardaFenSignaling signaling = null;
	
	
	/**
	 * Boxed and null until first assigned, so unboxing it before a popup or a reject has set it
	 * throws a NullPointerException.
	 */
	public static Boolean isChatBusy;
	public static String language = "";
	public static String callType = "";
	public static String callUserName = "";
	public static String callUserAvatar = "";	
	public static String callUserId = "";
	public static Boolean appIsRunning;
	public static Boolean appIsPaused;
	public static Handler timeoutTimer;
	public static Runnable timeoutRunnable;
	
	public static SoundPool soundPool = null;
	/**
	 * Sample ids returned by SoundPool.load; 0 means the sound is not loaded yet.
	 */
	public static int kSoundBeep = 0;
	public static int kSoundRing = 0;
    
   
    public static PowerManager.WakeLock fullWakeLock;
    public static KeyguardManager.KeyguardLock keyguardLock;
    public static ProgressDialog adProgress;
    
    private static Chat2Application instance;	
    
    private static DiskCache diskCache;
    private static CacheManager cacheManager;
    
    @Override
    public void onCreate() {
			super.onCreate();
			ViewTarget.setTagId(R.id.glide_tag);
			instance = this;

			// The cache is opened with the app's versionCode, or 1 if the package lookup fails.
			int version = 1;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			String cachePath = getCacheDir().getPath();
			File cacheFile = new File(cachePath + File.separator + getPackageName());
			try {
				// 64 * 1024 * 1024 = 67,108,864 bytes of disk space.
				diskCache = new DiskCache(cacheFile, version, 64 * 1024 * 1024);
				cacheManager = CacheManager.getInstance(diskCache);
			} catch (IOException e) {
				diskCache = null;
				cacheManager = null;
			}
			
			language = CommonUtilities.getString(Configure.LANGUAGE, this);
			// Only an explicitly saved language changes the resource locale; otherwise the device
			// default language is just recorded in language.
			if (!TextUtils.isEmpty(language)) {
				Locale myLocale = new Locale(CommonUtilities.getString(Configure.LANGUAGE, this));
				
				Resources res = getResources();
		        DisplayMetrics dm = res.getDisplayMetrics();
		        Configuration conf = res.getConfiguration();
		        conf.locale = myLocale;
		        res.updateConfiguration(conf, dm);
		    } else {
		    	language = Locale.getDefault().getLanguage();
		    }
		}

		public static Chat2Application getInstance() {
			return instance;
		}

		/**
		 * When the cache failed to open, cb is never called.
		 */
		public static void getAsyncCache(String key, GetCallback<Object> cb) {
			if(cacheManager!=null){
				Type myObjectType = new TypeToken<String>() {}.getType();		
				cacheManager.getAsync(key, String.class, myObjectType, cb);		
			}
		}
	
	public static Object getCache(String key) {
		if(cacheManager!=null){
			Type myObjectType = new TypeToken<String>() {}.getType();		
			Object myObject = cacheManager.get(key, String.class, myObjectType);
			// A result whose text contains SoftCachedObject is returned as null, the same as a
			// missing key.
			if(myObject != null && myObject.toString().contains("SoftCachedObject")){
				myObject = null;
			}
			if(myObject != null){
				return myObject;
			}
		}
		return null;
	}

	public static void setAsyncCache(String key, Object value,
			int expireInSeconds, PutCallback cb) {
		if (cacheManager != null) {
			cacheManager.putAsync(key, value, expireInSeconds, true, cb);
		}
	}

	public static void setCache(String key, Object value,
			int expireInSeconds) {
		if (cacheManager != null) {
			cacheManager.put(key, value, expireInSeconds, true);
		}
	}

	public static void delCache(String key) {
		if (cacheManager != null) {
			// Writes an empty string with expiry 0 in place of the value instead of removing the
			// key.
			cacheManager.put(key, "", 0, true);
		}
	}

	public static void clearCache(){
		try {
			// diskCache and cacheManager are set and nulled together in onCreate, so checking one
			// covers both.
			if (diskCache != null) {
				cacheManager.clear();
				diskCache.clearCache();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	
}
