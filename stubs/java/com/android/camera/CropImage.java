// Stand-in for the crop screen that CropImageIntentBuilder starts (no registry serves it): on start it
// crops the source image (intent data) centred to aspectX:aspectY, scales it to outputX x outputY, writes it
// (PNG for a .png output, JPEG otherwise) to MediaStore.EXTRA_OUTPUT and returns RESULT_OK.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the interactive crop screen, this one shows nothing and lets the user pick no region.
 * onCreate crops at once and finishes, and any IOException or RuntimeException ends with
 * RESULT_CANCELED. The outlineColor extra is never read.
 */
public class CropImage extends Activity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Uri out = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			if (in.getData() == null || out == null) throw new IOException("No source or output");
			Bitmap b = crop(in.getData(), in.getIntExtra("aspectX", 0), in.getIntExtra("aspectY", 0),
					in.getIntExtra("outputX", 0), in.getIntExtra("outputY", 0));
			try (OutputStream os = getContentResolver().openOutputStream(out, "w")) {
				boolean png = String.valueOf(out.getLastPathSegment()).toLowerCase().endsWith(".png");
				if (os == null || !b.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os))
					throw new IOException("Cannot write " + out);
			}
			setResult(RESULT_OK, new Intent().setData(out));
		} catch (IOException | RuntimeException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options o) throws IOException {
		try (InputStream is = getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(is, null, o);
		}
	}

	private Bitmap crop(Uri source, int ax, int ay, int ox, int oy) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decode(source, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		while (o.outWidth / (o.inSampleSize * 2) >= Math.max(ox, 1) && o.outHeight / (o.inSampleSize * 2) >= Math.max(oy, 1)) o.inSampleSize *= 2;
		Bitmap b = decode(source, o);
		if (b == null) throw new IOException("Cannot read " + source);
		int w = b.getWidth(), h = b.getHeight();
		if (ax <= 0 || ay <= 0) {
			ax = ox > 0 && oy > 0 ? ox : w;
			ay = ox > 0 && oy > 0 ? oy : h;
		}
		int cw = w, ch = (int) ((long) w * ay / ax);
		if (ch > h) {
			ch = h;
			cw = (int) ((long) h * ax / ay);
		}
		b = Bitmap.createBitmap(b, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
		return ox > 0 && oy > 0 ? Bitmap.createScaledBitmap(b, ox, oy, true) : b;
	}
}
