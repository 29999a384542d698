// Stand-in for aFileChooser's FileUtils (no registry serves it): the pick-any-file intent and turning the
// picked Uri into a local file path (file Uri, MediaStore DATA column, or a copy in the cache folder).
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * getPath gives a file Uri's path, a readable DATA path for a content Uri, or else a copy in the
 * cache folder named after the display name. Other schemes and failures give null.
 */
public class FileUtils {
	public static Intent createGetContentIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
	}

	public static boolean isLocal(String path) {
		return path != null && !path.startsWith("http://") && !path.startsWith("https://");
	}

	private static String column(ContentResolver cr, Uri uri, String column) {
		try (Cursor c = cr.query(uri, new String[]{column}, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				int i = c.getColumnIndex(column);
				if (i >= 0) return c.getString(i);
			}
		} catch (RuntimeException ignored) {
		}
		return null;
	}

	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
		ContentResolver cr = context.getContentResolver();
		String path = column(cr, uri, MediaStore.MediaColumns.DATA);
		if (path != null && new File(path).canRead()) return path;
		String name = column(cr, uri, OpenableColumns.DISPLAY_NAME);
		if (name == null) name = uri.getLastPathSegment();
		File copy = new File(context.getCacheDir(), new File(name != null ? name : "picked").getName());
		try (InputStream in = cr.openInputStream(uri)) {
			if (in == null) return null;
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return copy.getPath();
		} catch (Exception e) {
			copy.delete();
			return null;
		}
	}
}
