// Stand-in for CropImageIntentBuilder (no registry serves it): builds the intent that starts the crop
// screen com.android.camera.CropImage for a source image, an aspect ratio, an output size and an output Uri.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
	private final Intent extras = new Intent();
	private Uri sourceImage;

	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		extras.putExtra("aspectX", aspectX).putExtra("aspectY", aspectY).putExtra("outputX", outputX)
				.putExtra("outputY", outputY).putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
	}

	/**
	 * CropImage here ignores it, having no crop box to outline.
	 */
	public CropImageIntentBuilder setOutlineColor(int color) {
		extras.putExtra("outlineColor", color);
		return this;
	}

	public CropImageIntentBuilder setSourceImage(Uri uri) {
		sourceImage = uri;
		return this;
	}

	public Intent getIntent(Context context) {
		return new Intent(context, CropImage.class).putExtras(extras).setData(sourceImage)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}
}
