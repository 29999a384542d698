/*
 * Decodes the image file named by the "path" extra, downsampled so that its longer side is close
 * to the screen's longer side. The image is shown fitted to the centre on black, in an ImageView
 * that is the whole content. When there is no path, no such file or a failed decode, the activity
 * finishes at once.
 */
package com.gardafen.chat2co;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.gardafen.chat2co.utils.CommonUtilities;

import java.io.File;

/**
 * Shows the downloaded image whose path comes in the "path" extra (opened from My Files).
 */
public class ViewImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap bitmap = path == null || !new File(path).isFile() ? null
				: CommonUtilities.decodeSampledBitmapFromFile(new File(path), Math.max(dm.widthPixels, dm.heightPixels));
		if (bitmap == null) {
			finish();
			return;
		}
		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(bitmap);
		setContentView(image);
	}
}
