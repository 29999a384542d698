// Stand-in for TelegramGallery's GalleryActivity (no registry serves it): lists the device's photos from
// MediaStore (DATA column), lets the user pick up to the configured limit and returns the paths in "PHOTOS".
package com.tangxiaolv.telegramgallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends Activity {
	private final ArrayList<String> photos = new ArrayList<>(), picked = new ArrayList<>();
	private final LruCache<String, Bitmap> thumbs = new LruCache<>(100);

	public static void openActivity(Activity activity, int requestCode, GalleryConfig config) {
		activity.startActivityForResult(new Intent(activity, GalleryActivity.class).putExtra("config", config), requestCode);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GalleryConfig c = (GalleryConfig) getIntent().getSerializableExtra("config");
		final GalleryConfig config = c != null ? c : new GalleryConfig();
		setTitle("Photos");
		loadPhotos(config.filterMimeTypes);
		final int size = (int) (64 * getResources().getDisplayMetrics().density);
		ArrayList<String> names = new ArrayList<>();
		for (String p : photos) names.add(new File(p).getName());
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, config.singlePhoto ? android.R.layout.simple_list_item_1
				: android.R.layout.simple_list_item_multiple_choice, names) {
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				Bitmap b = thumb(photos.get(position), size);
				row.setCompoundDrawablesWithIntrinsicBounds(b == null ? null : new BitmapDrawable(getResources(), b), null, null, null);
				row.setCompoundDrawablePadding(size / 4);
				return row;
			}
		});
		final Button done = new Button(this);
		done.setText("Done");
		done.setEnabled(false);
		done.setVisibility(config.singlePhoto ? View.GONE : View.VISIBLE);
		done.setOnClickListener(v -> finishWithResult());
		list.setChoiceMode(config.singlePhoto ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener((parent, view, position, id) -> {
			String p = photos.get(position);
			if (config.singlePhoto) {
				picked.add(p);
				finishWithResult();
			} else if (!list.isItemChecked(position)) {
				picked.remove(p);
			} else if (picked.size() >= config.limitPickPhoto) {
				list.setItemChecked(position, false);
				Toast.makeText(this, TextUtils.isEmpty(config.hintOfPick) ? "You can pick up to " + config.limitPickPhoto + " photos"
						: config.hintOfPick, Toast.LENGTH_SHORT).show();
			} else {
				picked.add(p);
			}
			done.setEnabled(!picked.isEmpty());
		});
		TextView empty = new TextView(this);
		empty.setText("No photos");
		empty.setPadding(size / 4, size / 4, size / 4, size / 4);
		list.setEmptyView(empty);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(done);
		root.addView(empty);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	private void loadPhotos(String[] mimeTypes) {
		StringBuilder selection = new StringBuilder();
		ArrayList<String> args = new ArrayList<>();
		if (mimeTypes != null) {
			for (String m : mimeTypes) {
				selection.append(selection.length() == 0 ? "" : " OR ").append(MediaStore.Images.Media.MIME_TYPE).append(" LIKE ?");
				args.add(m.replace('*', '%'));
			}
		}
		try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
				selection.length() == 0 ? null : selection.toString(), args.toArray(new String[0]), MediaStore.Images.Media.DATE_ADDED + " DESC")) {
			int i = c == null ? -1 : c.getColumnIndex(MediaStore.Images.Media.DATA);
			while (i >= 0 && c.moveToNext()) {
				if (c.getString(i) != null) photos.add(c.getString(i));
			}
		}
	}

	private Bitmap thumb(String path, int size) {
		Bitmap t = thumbs.get(path);
		if (t != null) return t;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = Math.max(1, Math.min(o.outWidth, o.outHeight) / size);
		Bitmap b = BitmapFactory.decodeFile(path, o);
		if (b == null) return null;
		thumbs.put(path, t = ThumbnailUtils.extractThumbnail(b, size, size));
		return t;
	}

	private void finishWithResult() {
		setResult(RESULT_OK, new Intent().putExtra("PHOTOS", picked).setData(Uri.fromFile(new File(picked.get(picked.size() - 1)))));
		finish();
	}
}
