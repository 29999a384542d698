/*
 * Lists the files in the app's download folder on external storage and lets the user open or
 * delete them. onCreate builds the action bar and the list, then getList fills the adapter once
 * from a directory listing. The activity's myList is the same list object the adapter holds, so
 * the adapter's add and remove calls change the entries that openFile and deleteFile read by
 * position. Tapping a row opens its file, and each row's delete button asks for confirmation
 * first.
 */
package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.chat2co.utils.CommonUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FilesActivity extends CommonActivity {
	private MyListAdapter adapter;
	private TextView txtListingInfo;
	/**
	 * Handed to the adapter, so a ListView position indexes straight into this list.
	 */
	private List<MyItem> myList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);

		// Without a login the activity is asked to close.
		if ( ! CommonUtilities.isLogin() ) {
			finish();
		}

		getSlidingMenu().setSlidingEnabled(false);
		
		if (getSupportActionBar() != null) {
			final View viewActionBar = View.inflate(myContext, R.layout.actionbar_normal, null);
			getSupportActionBar().setCustomView(viewActionBar);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			Button btnBack = (Button) viewActionBar.findViewById(R.id.btnBack);
			btnBack.setText(getString(R.string.back));
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			Button btnRight = (Button) viewActionBar.findViewById(R.id.btnRight);
			btnRight.setVisibility(View.GONE);

			TextView lblTitle = (TextView) viewActionBar.findViewById(R.id.lblTitle);
			lblTitle.setText(getString(R.string.my_files));
		}

		txtListingInfo = (TextView) findViewById(R.id.txtListingInfo);
		txtListingInfo.setVisibility(View.INVISIBLE);
		
		myList = new ArrayList<>();
		
		adapter = new MyListAdapter(myContext, R.layout.row_files, myList);
		adapter.setNotifyOnChange(true);
		ListView lv = (ListView) findViewById(R.id.listListing);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFile(position);
			}
		});
        lv.setAdapter(adapter);

		getList();
	}
	
	/**
	 * The path is the storage root plus the configured download subpath, and each entry becomes
	 * one row in listFiles order, subfolders included. listFiles gives null when the folder is
	 * missing or unreadable, which is handled like an empty folder: no rows, and the "no files"
	 * text is shown.
	 */
	private void getList() {
		String path = CommonUtilities.pathExternalStorage() + Configure.DOWNLOAD_PATH;
		File dir = new File(path);
		File[] filelist = dir.listFiles();

		if ( filelist != null ) {
			for (File file : filelist) {
				adapter.add(new MyItem(file));
			}
		}

		if ( filelist == null || filelist.length == 0 ) {
			txtListingInfo.setText(getString(R.string.no_files_found));
			txtListingInfo.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * The delete runs only after the user confirms. The row is removed only when the file existed
	 * and File.delete returned true, so a failed delete leaves the row in place.
	 */
	private void deleteFile(final int position) {
		alert.showConfirmDialog(myContext, "", getString(R.string.are_you_sure_you_want_to_delete_this_file), new Callable<Void>() {
			@Override
			public Void call() {
				if (myList.get(position).file.exists() && myList.get(position).file.delete()) {
					// The adapter is backed by myList, so this also removes the entry from myList
					adapter.remove(myList.get(position));
				}
				return null;
			}
		});
	}
	
	private void openFile(int position) {
		String filetype = CommonUtilities.getMimeType(myList.get(position).file.getAbsolutePath());

		// A MIME type containing "image" but not "adobe" opens in the in-app image page; for
		// example, image/jpeg goes there. Any other type, including one mentioning adobe, goes to
		// an ACTION_VIEW chooser.
		if (filetype.contains("image") && !filetype.contains("adobe")) {
			// The path is quoted as a JSON string, so a quote or backslash in it is escaped.
			gotoPage("ViewImageActivity", false, "{\"path\":" + JSONObject.quote(myList.get(position).file.getAbsolutePath()) + "}");
		} else {
			Intent target = new Intent(Intent.ACTION_VIEW);
			target.setDataAndType(Uri.fromFile(myList.get(position).file), filetype);
			// NO_HISTORY keeps the opened viewer out of the back stack once the user leaves it.
			target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			Intent intent = Intent.createChooser(target, "Open File");
			// If no app can take the intent, the exception is swallowed and nothing opens.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	public class MyListAdapter extends ArrayAdapter<MyItem> {
		int layoutResourceId;
		Context mContext;
		private List<MyItem> myList;

		public MyListAdapter(Context context, int layoutResourceId, List<MyItem> myList) {
			super(context, layoutResourceId, myList);
			this.myList = myList;
			this.layoutResourceId = layoutResourceId;
			this.mContext = context;
		}

		@Override
		public long getItemId(int position) {
			// MyItem does not override hashCode, so the id is the entry's Object identity hash,
			// which stays the same while that entry exists; hasStableIds relies on this.
			return getItem(position).hashCode();
		}
		
		@Override
		public MyItem getItem(int position) {
			return myList.get(position);
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row's views are reached through the ViewHolder in its tag, and a row is
			// inflated only when none is offered. Because rows are reused, the delete listener is
			// set again on each bind, so it targets the position the row now shows.
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(layoutResourceId, parent, false);
				holder = new ViewHolder();
				holder.row_filename = (TextView) convertView.findViewById(R.id.row_filename);
				holder.row_filetype = (TextView) convertView.findViewById(R.id.row_filetype);
				holder.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// The row shows the file name followed by its size text in parentheses, read from the
			// file each time the row binds.
			String filename = getItem(position).file.getName() + " (size: " + CommonUtilities.getStringSizeLengthFile(getItem(position).file.length()) + " )";
			holder.row_filename.setText(filename);
			holder.row_filetype.setText(CommonUtilities.getMimeType(getItem(position).file.getAbsolutePath()));

			// Delete
			holder.btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteFile(position);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			TextView row_filename;
			TextView row_filetype;
			ImageButton btn_delete;
		}
	}

	private class MyItem {
		public File file;

		public MyItem(File file) {
			this.file = file;
		}
	}
}
