/*
 * Base activity for the app's screens. It sets up the window, the sliding menu and the sizes,
 * holds the state of the open chat, and acts as the one delegate of the shared signaling
 * connection. Socket events arrive through the delegate callbacks, and each one that touches views
 * or dialogs moves to the UI thread with runOnUiThread first. Text chat runs from
 * initTextChatControls to showMessages, which draws the cache and then calls getMessages; the
 * paged answers move chat_time_lower_limit and chat_time_upper_limit. File transfer goes one chunk
 * per event, using entries keyed by an element id in chat_upload_files and chat_download_files.
 * Call state, the progress dialog and its timeout live in static fields of the application class,
 * so each activity that extends this one sees the same values.
 */
package com.gardafen.chat2co;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;
import com.gardafen.sdk.GardaFenSignaling.GetMessagesCallback;
import com.gardafen.sdk.GardaFenSignaling.GardaFenCallType;
import com.gardafen.sdk.GardaFenSignaling.GardaFenSignalingDelegate;
import com.gardafen.sdk.GardaFenSignaling.UserBlockedCallback;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.vdurmont.emoji.EmojiManager;
import com.vdurmont.emoji.EmojiParser;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers calls such as requestPermissions; at run time those calls sit behind
 * currentapiVersion checks instead.
 */
@SuppressLint("NewApi")
public class CommonActivity extends SlidingFragmentActivity implements GardaFenSignalingDelegate {

	/**
	 * Request codes for single permission groups, passed by requestPermission.
	 * onRequestPermissionsResult handles none of them, so a caller only sees a grant by calling
	 * the matching can* method again later.
	 */
	private final static int STORAGE_REQUEST = 831;
	private final static int CAMERA_REQUEST = 832;
	private final static int CONTACTS_REQUEST = 833;
	private final static int MIC_REQUEST = 834;

	/**
	 * Result codes that onActivityResult switches on. Each *_WITH_CROP code first sends the image
	 * to the crop screen, and that screen comes back as REQUEST_CROP.
	 */
	public final static int SELECT_CAMERA = 1;
	public final static int SELECT_PICTURE = 2;
	public final static int SELECT_CAMERA_WITH_CROP = 3;
	public final static int SELECT_PICTURE_WITH_CROP = 4;
	public static final int REQUEST_CHOOSER = 5;
	public final static int REQUEST_CROP = 6;

	/**
	 * Each array is the set that requestPermission asks for when given the matching
	 * Manifest.permission_group name.
	 */
	private final static String[] STORAGE_PERMS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	private final static String[] CAMERA_PERMS = {
			Manifest.permission.CAMERA
	};

	private final static String[] MIC_PERMS = {
			Manifest.permission.RECORD_AUDIO
	};

	private final static String[] CONTACTS_PERMS = {
			Manifest.permission.READ_CONTACTS
	};

	/**
	 * Used by requestAllPermissions; no branch in onRequestPermissionsResult reacts to it.
	 */
	public static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 836;

	protected MenuListFragment mFrag;
	/**
	 * Menu width in dp, used only on tablets, where onCreate converts it with
	 * CommonUtilities.toDip; on phones the menu gets the full layoutWidth instead.
	 */
	public float slidingMenuWidth = 320;

	/**
	 * Set to null in onDestroy, which is why most of the callbacks below check it before they show
	 * a dialog.
	 */
	AlertDialogManager alert = new AlertDialogManager();
	public ConnectionDetector cd;

	public Boolean isTablet = false;

	public int currentapiVersion = android.os.Build.VERSION.SDK_INT;

	/**
	 * Pixel sizes, filled by updateSize in onCreate and again on every configuration change; they
	 * stay 0 until the first call.
	 */
	public int statusbarHeight = 0;
	public int actionbarHeight = 0;
	public int layoutHeight = 0;
	public int layoutWidth = 0;

	public float density = 0;
	public int densityDPI = 0;

	public Context myContext;

	/**
	 * photo_idx picks the file photo_<deviceId>_<idx>.jpg through fileExternalStorage; only index
	 * 1 is loaded into photo by renderUploadedPhoto. A null photo makes renderUploadedPhoto send
	 * the image as a chat attachment instead.
	 */
	public int photo_idx;
	public ImageView photo;

	/**
	 * Target size passed to getResizedBitmap when a cropped image is rendered; onCreate sets 200
	 * by 200.
	 */
	public int photo_crop_width;
	public int photo_crop_height;

	/**
	 * Participant id built from the stored UID; it stays "" while logged out, and
	 * establishSignaling and showMessages fill it in when it is empty.
	 */
	public String my_id;

	/**
	 * State of the open chat. current_chat_sess holds the peer session taken from the last
	 * incoming message's "from"; it is cleared at the start of each received message and when
	 * getMessages gets an answer for another chat, and sendMessagesTo and sendFileInfo receive it.
	 */
	public String current_chat_id;
	public String current_chat_sess;
	public String current_chat_name;
	public String current_chat_avatar;
	public String current_chat_is_blocked;
	public boolean current_chat_is_group;
	public String current_chat_members;

	/**
	 * Set when the activity is opened from a message or room notification; the connect callback
	 * uses each one once and then resets it to "".
	 */
	public String notify_text_from_id;
	public String notify_room;

	/**
	 * Stays true from the moment a server fetch is posted until its answer arrives, so
	 * pull-to-refresh or showMessages calls made in between are turned away by getMessages.
	 */
	private boolean isRetrieveData;
	public boolean scrollToBottom;
	/**
	 * Passed unchanged as the offset argument of every getMessages request.
	 */
	private int time_offset_deleted = 0;

	private SwipeRefreshLayout swipeContainer;
	public TextView txtPleaseWaitTC;
	public EditText messageTC;
	public ImageButton btnPhotoTC;

	/**
	 * Page size for server fetches; displayMessageAll also compares the item count with it to tell
	 * a prepended older page from the first page.
	 */
	public int pageSize;
	/**
	 * Row count of the last server page; displayMessageAll uses it as the length of the range
	 * inserted at the top.
	 */
	private int mLastItemCount;
	/**
	 * Unix-second times of the oldest and newest message shown. The lower limit is the anchor for
	 * fetching older pages and the upper limit for newer ones; both are 0 when nothing is loaded.
	 */
	private int chat_time_lower_limit = 0;
	private int chat_time_upper_limit = 0;

	public LinearLayout text_chat_layout;
	public RecyclerView messagesContainer;
	public ListView uploadsContainer;
	public ChatAdapter chatAdapter;
	public ChatUploadAdapter chatUploadAdapter;

	/**
	 * Both maps are keyed by element id: an upload maps to the File being sent, a download to a
	 * JSON holding chunks, filename, filesize and filetype. They start null and the chunk
	 * callbacks dereference them, so they have to be created before any transfer begins.
	 */
	public HashMap<String, JSONObject> chat_download_files = null;
	public HashMap<String, File> chat_upload_files = null;

	/**
	 * Missed-call timer for the one incoming call being shown; stopAlertTimer cancels it and
	 * clears both fields, which allows a new timer on the next call.
	 */
	private Runnable alertRunnable;
	private Handler alertTimer;

	/**
	 * Drives the 15-second read-status poll started by showMessages; onDestroy cancels it.
	 */
	private Handler handlerMsgStatus;

	@Override public void onCreate(Bundle savedInstanceState) {
		// Phones are locked to portrait; tablets, marked by R.bool.is_tablet, keep the sensor
		// orientation.
		if (!getResources().getBoolean(R.bool.is_tablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);

		myContext = CommonActivity.this;
		if (getResources().getBoolean(R.bool.is_tablet)){
			isTablet = true;
		}
		// A new instance clears isChatBusy, so call state left by an earlier activity is dropped
		// here.
		Chat2Application.appIsRunning = true;
		Chat2Application.isChatBusy = false;

		// Defaults for the photo picker and for the chat state; notify_room is not reset and keeps
		// whatever a caller stored before.
		photo_idx = 1;
		photo_crop_width = 200;
		photo_crop_height = 200;

		scrollToBottom = true;

		mLastItemCount = 0;

		chat_time_lower_limit = 0;
		chat_time_upper_limit = 0;

		notify_text_from_id = "";
		current_chat_sess = "";
		current_chat_id = "";

		pageSize = 25;
		current_chat_is_blocked = "0";
		current_chat_is_group = false;
		current_chat_members = "";

		my_id = "";

		// Logged-out users keep my_id as "", which establishSignaling and showMessages treat as
		// "build it now".
		if (CommonUtilities.isLogin()) {
			my_id = CommonUtilities.generateParticipantId(CommonUtilities.getString(Configure.UID, myContext));
		}

		// Soft-input mode is chosen by the runtime class's simple name. The login, forgot and
		// register screens show the keyboard and resize; a logged-in phone MainActivity or the
		// ConferenceActivity hide it but resize; every other screen hides it without resizing.
		// Renaming those classes changes which branch they get.
		if (myContext.getClass().getSimpleName().equals("UserLoginActivity") ||
				myContext.getClass().getSimpleName().equals("UserForgotActivity") ||
				myContext.getClass().getSimpleName().equals("UserRegisterActivity")
		){
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			);
		}else if ( (!isTablet && CommonUtilities.isLogin() && myContext.getClass().getSimpleName().equals("MainActivity")) ||
				myContext.getClass().getSimpleName().equals("ConferenceActivity")
		) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			);
		}

		// Used by getMessages to refuse fetches while offline and passed to the logout request.
		cd = new ConnectionDetector(myContext);

		// Runs before setBehindWidth below, which reads layoutWidth on phones.
		updateSize();

		setBehindContentView(R.layout.frame_menu);
		// On first creation a new MenuListFragment is added. After a restore, the fragment manager
		// has already re-added it, so it is looked up by container id instead of being added a
		// second time.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mFrag = new MenuListFragment();
			t.replace(R.id.frame_menu, mFrag);
			t.commit();
		} else {
			mFrag = (MenuListFragment) this.getSupportFragmentManager().findFragmentById(R.id.frame_menu);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		// On tablets the menu stays fixed beside the content with sliding and touch turned off; on
		// phones a swipe anywhere on the screen opens it.
		if (isTablet) {
			sm.setShadowWidthRes(R.dimen.shadow_width);
			sm.setShadowDrawable(R.drawable.shadow);
			sm.setFadeEnabled(false);
			sm.setSlidingEnabled(false);
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		} else {
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		setFixedMenu(true);
		setSlidingActionBarEnabled(false);

		// Tablets use 320 dp converted to pixels; phones use the whole screen width, so the open
		// menu covers the screen.
		sm.setBehindWidth(isTablet ? CommonUtilities.toDip(slidingMenuWidth, myContext) : layoutWidth);
		sm.setMode(SlidingMenu.LEFT);

	}

	@SuppressLint("NewApi")
	@Override public void onStart() {
		super.onStart();
		// Setup runs only while the screen is on; with the screen off, onStart does nothing beyond
		// super.onStart.
		if (CommonUtilities.isScreenOn(myContext)) {

			if (CommonUtilities.isLogin()) {
				my_id = CommonUtilities.generateParticipantId(CommonUtilities.getString(Configure.UID, myContext));
			}

			// Load the sound
			if (Chat2Application.soundPool == null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					AudioAttributes attributes = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build();
					Chat2Application.soundPool = new SoundPool.Builder()
							.setAudioAttributes(attributes)
							.build();
				} else {
					Chat2Application.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
				}
			}
			// A sound id of 0 means the sample has not been loaded yet, so each of the ring and
			// beep samples is loaded at most once per pool.
			if (Chat2Application.soundPool != null && Chat2Application.kSoundRing == 0) {
				Chat2Application.kSoundRing = Chat2Application.soundPool.load(Chat2Application.getInstance(), R.raw.ring, 1);
			}
			if (Chat2Application.soundPool != null && Chat2Application.kSoundBeep == 0) {
				Chat2Application.kSoundBeep = Chat2Application.soundPool.load(Chat2Application.getInstance(), R.raw.beep, 1);
			}
			// The progress dialog field is static, so a dialog left by another screen is closed
			// when this one starts.
			dismissAdProgress();
		}

	}

	@Override protected void onResume() {
		super.onResume();

		// onPause marks the app as paused only when no call is busy, so during a call incoming
		// messages still take the in-app path and not the notification path.
		Chat2Application.appIsRunning = true;
		Chat2Application.appIsPaused = false;
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override protected void onPause() {
		super.onPause();
		if (!Chat2Application.isChatBusy) {
			Chat2Application.appIsPaused = true;
		}
	}

	@Override protected void onStop() {
		super.onStop();
		// Cancels the progress timeout and closes any alert dialog; the progress dialog itself is
		// left open.
		removeTimeoutTimer();
		if (alert != null) {
			alert.closeAlert();
		}
	}

	@SuppressLint("NewApi")
	@Override protected void onDestroy() {

		// The status poll reschedules itself and touches chatAdapter, so it is stopped before the
		// views are torn down.
		if (handlerMsgStatus != null) {
			handlerMsgStatus.removeCallbacksAndMessages(null);
		}

		alert = null;
		if (chat_upload_files != null) {
			chat_upload_files.clear();
		}
		if (chat_download_files != null) {
			chat_download_files.clear();
		}

		// Cleanup starts at R.id.RootViewMain; unbindDrawables does nothing when the layout has no
		// view with that id.
		unbindDrawables(findViewById(R.id.RootViewMain));
		System.gc();

		super.onDestroy();
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateSize();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The switch has no cases, so permission answers are not acted on here.
		switch (requestCode) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers, camera or crop screens return another result code and are ignored.
		if (resultCode == RESULT_OK) {
			String path = "";
			File croppedImageFile;
			File sourceImageFile;
			switch (requestCode) {
				case SELECT_PICTURE_WITH_CROP:
				case SELECT_CAMERA_WITH_CROP:
					String filePath = "";
					// The crop output file; when a rotation is needed, the rotated source is
					// written to this same file first.
					String outputFilePath = fileExternalStorage(photo_idx);
					// PHOTOS is key to get the list photos
					if (requestCode == SELECT_CAMERA_WITH_CROP) {
						filePath = fileExternalStorage(photo_idx);
					}else{
						for (String res : (List<String>)data.getSerializableExtra(
								"PHOTOS")
						) {
							filePath = res;
						}
					}

					if (!TextUtils.isEmpty(filePath)) {
						sourceImageFile = new File(filePath);
						croppedImageFile = new File(outputFilePath);
						Uri croppedImage;
						// Below Android N a file Uri is passed; from N on, a FileProvider content
						// Uri with the app's provider authority is used.
						if (currentapiVersion < Build.VERSION_CODES.N){
							croppedImage = Uri.fromFile(croppedImageFile);
						}else{
							croppedImage = FileProvider.getUriForFile(this, "com.gardafen.chat2co.provider", croppedImageFile);
						}
						if (sourceImageFile.exists()) {
							// Only the three rotate tags map to degrees; normal, flipped or
							// missing orientation leaves 0, and an unreadable EXIF also leaves 0.
							int exif_rotate = 0;
							try{
								ExifInterface exif = new ExifInterface(sourceImageFile.getAbsolutePath());
								int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
								switch(orientation) {
									case ExifInterface.ORIENTATION_ROTATE_180:
										exif_rotate = 180;
										break;
									case ExifInterface.ORIENTATION_ROTATE_270:
										exif_rotate = 270;
										break;
									case ExifInterface.ORIENTATION_ROTATE_90:
										exif_rotate = 90;
										break;
									default:
										break;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The crop result is written to croppedImage, which points at
							// outputFilePath.
							CropImageIntentBuilder cropImage = new CropImageIntentBuilder(300, 330, 700, 770, croppedImage);
							cropImage.setOutlineColor(0xFF03A9F4);
							boolean isSuccess = false;
							// A rotated photo is decoded, turned, and saved as JPEG quality 80
							// into the crop output file, which then becomes the crop source. If
							// that write fails, isSuccess stays false and the unrotated original
							// is cropped instead.
							if (exif_rotate != 0) {
								// Rotate bitmap
								Bitmap bitmap = BitmapFactory.decodeFile(sourceImageFile.getAbsolutePath());
								bitmap = CommonUtilities.rotateBitmap(bitmap, exif_rotate);
								// Create new croppedImageFile
								try{
									OutputStream os = new BufferedOutputStream(new FileOutputStream(croppedImageFile));
									bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
									os.close();
									cropImage.setSourceImage(Uri.fromFile(croppedImageFile));
									isSuccess = true;
								} catch(FileNotFoundException ex) {
									bitmap.recycle();
								} catch (IOException e) {
									bitmap.recycle();
									e.printStackTrace();
								}
							}
							if(!isSuccess) {
								cropImage.setSourceImage(Uri.fromFile(sourceImageFile));
							}

							startActivityForResult(cropImage.getIntent(this), REQUEST_CROP);
						}
					}
					break;
				// Camera and crop results pass an empty Uri, so renderUploadedPhoto reads the
				// fixed photo file; only SELECT_PICTURE passes the chosen content Uri.
				// REQUEST_CROP sets is_crop, which skips the rotation lookup and uses the crop
				// sizes.
				case SELECT_CAMERA:
				case SELECT_PICTURE:
				case REQUEST_CROP:
					boolean is_crop=false;
					String stringUri = "";
					if (requestCode == SELECT_PICTURE) {
						stringUri = data.getData().toString();
					}else if(requestCode==REQUEST_CROP){
						is_crop = true;
					}
					renderUploadedPhoto(stringUri, is_crop);
					break;
				// The chosen Uri is resolved to a file path; a null or non-local path is ignored,
				// and a local file is sent as a chat upload.
				case REQUEST_CHOOSER:
					Uri uri = data.getData();
					path = FileUtils.getPath(this, uri);
					if (path != null && FileUtils.isLocal(path)) {
						File file = new File(path);
						sendChatUpload(file);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One signaling object is shared by the app, and setDelegate hands its events to whichever
	 * activity called this last. A connection is opened only when none is active, and my_id is
	 * built first if it is still empty.
	 */
	public void establishSignaling() {
		if (Chat2Application.signaling == null) {
			Chat2Application.signaling = new GardaFenSignaling();
		}
		Chat2Application.signaling.setDelegate(this);
		if (!Chat2Application.signaling.isConnected()) {
			if (my_id.length()==0) {
				my_id = CommonUtilities.generateParticipantId(CommonUtilities.getString(Configure.UID, myContext));
			}
			Chat2Application.signaling.connectToServer(my_id, Configure.DOMAIN_NAME);
		}
	}

	/**
	 * Does nothing while a call is busy. Otherwise it disconnects, drops the delegate and nulls
	 * the field, so the next establishSignaling creates a new object.
	 */
	public void destroySignaling() {
		if (!Chat2Application.isChatBusy && Chat2Application.signaling != null) {
			Chat2Application.signaling.disconnectSocket();
			Chat2Application.signaling.removeDelegate();
			Chat2Application.signaling = null;
		}
	}

	/**
	 * Clears the caller fields that openConference and CallPopupActivity read, and the busy flag,
	 * so the next call starts clean.
	 */
	private void resetCalling() {
		// Reset calling data
		dismissAdProgress();
		Chat2Application.isChatBusy = false;
		Chat2Application.callUserName = "";
		Chat2Application.callUserAvatar = "";
		Chat2Application.callUserId = "";
		Chat2Application.callType = "";
	}

	/**
	 * Unlike most of the callbacks, this one does not move to the UI thread; it only saves a
	 * preference or joins a room. A pending chat id from a notification wins over a pending room,
	 * and only one of them is handled per connect.
	 */
	@Override
	public void GardaFenDidConnected(String sessionId) {

		// In case of clicking the status bar notification push
		if (notify_text_from_id != null && notify_text_from_id.length() > 0) {
			CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, notify_text_from_id, myContext);
			notify_text_from_id = "";
		} else if (notify_room != null && notify_room.length() > 0) {
			Chat2Application.signaling.joinRoom(notify_room);
			notify_room = "";
		}

	}

	@Override public void GardaFenDidFailedConnect(String error) {
	}

	@Override
	public void GardaFenDidJoinRoom(final String room) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				openConference();
			}
		});
	}

	@Override
	public void GardaFenDidFailedJoinRoom(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissAdProgress();
				Chat2Application.isChatBusy = false;
				if (error.equals("The room is not permitted.")) {
					resetCalling();
				}
			}
		});
	}

	@Override
	public void GardaFenDidLeaveRoom(String room) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Chat2Application.isChatBusy = false;
			}
		});
	}

	@Override public void GardaFenDidDisconnected() {

	}

	/**
	 * Marks as delivered each of the user's own undelivered messages whose text equals the payload
	 * text after parseToUnicode. Every match is flipped, so two identical pending texts both
	 * become delivered on one receipt.
	 */
	@Override public void GardaFenDidDeliveredMessage(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject json;
				if (data != null && !data.isNull("payload")) {
					try {
						json = data.getJSONObject("payload");
						for (int i = 0; i < chatAdapter.getItemCount(); i++) {
							ChatMessage message = chatAdapter.getItem(i);
							if (message.getIsme() && message.getIsDelivered().equals("N") &&
									message.getMessage().equals(EmojiParser.parseToUnicode(json.getString("text")))
									) {
								message.setIsDelivered("Y");
								chatAdapter.notifyItemChanged(i);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * A group event refreshes that group's row in the menu list, with the event text as the
	 * preview and the current time; fields the event does not carry are passed as "".
	 */
	@Override
	public void GardaFenEventGroup(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (data != null && !data.isNull("group_id")) {
					try {
						String text = data.getString("text");
						String group_id = data.getString("group_id");
						String chat_name = "";
						if (data.has("group_name") && data.getString("group_name") != null) {
							chat_name = data.getString("group_name");
						}
						String chat_avatar = "";
						if (data.has("group_avatar") && data.getString("group_avatar") != null) {
							chat_avatar = data.getString("group_avatar");
						}
						// Current Unix seconds; currentTimeMillis()/1000 is long division, and the
						// value then goes through a double and BigDecimal before it becomes text.
						String time = Double.toString(Math.floor(System.currentTimeMillis() / 1000));
						BigDecimal time_big = BigDecimal.valueOf(Double.parseDouble(time));
						time = time_big + "";

						if (mFrag != null) {
							mFrag.updateClientAdapter(
									text, group_id, "", "", "",
									"", time, "0", "1",
									"", chat_name, chat_avatar,
									"", true
							);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void GardaFenDidReceivedMessage(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JSONObject json;
				if (data != null && !data.isNull("payload")) {
					try {
						// Cleared first so a message from another chat never leaves the old peer
						// session in place.
						current_chat_sess = "";
						json = data.getJSONObject("payload");
						String avatar;
						if (json.has("fromAvatar")) {
							avatar = json.getString("fromAvatar");
						} else {
							avatar = Configure.DEFAULT_AVATAR_LINK;
						}
						String text = json.getString("text");
						// For groups the chat id is the group in "to"; for one-to-one chats it is
						// the sender. Messages from a chat marked blocked ("1") are dropped
						// silently.
						final boolean isGroup = data.getString("type").equals("text-group");
						String chat_id;
						if (isGroup) {
							chat_id = data.getString("to");
						} else {
							chat_id = json.getString("fromEncryptId");
						}
						final String from_id = json.getString("fromEncryptId");
						final String from_name = json.getString("fromName");

						if (!getUserIsBlockedFromClientList(chat_id).equals("1")) {
							String time = json.getString("time");

							// Converting to double/float (str2.floor()) will give 1.0382834624E10 E+10 value
							if (time.toLowerCase().contains("e")) {
								BigDecimal time_big = BigDecimal.valueOf(Math.ceil(Double.parseDouble(time)) - 20);
								time = time_big + "";
							}

							// Three paths follow: on screen and in the open chat, the message is
							// appended and marked read; on screen in another chat, a dialog offers
							// to open it; in the background, a system notification is posted.
							if (!Chat2Application.appIsPaused) {
								// Screen displayed
								if (chat_id.equals(current_chat_id)) {
									if (data.has("from") && data.getString("from") != null) {
										current_chat_sess = data.getString("from");
									}
									ChatMessage chatMessage = new ChatMessage();
									chatMessage.setMessage(text);
									chatMessage.setDateSent((int) Math.ceil(Double.parseDouble(time)));
									chatMessage.setIsme(false);
									chatMessage.setFromId(from_id);
									chatMessage.setFrom(from_name);
									chatMessage.setIsGroup(isGroup ? "Y" : "N");
									displayMessage(chatMessage);
									// Update the message status "now"
									Chat2Application.signaling.updateMessageStatus(current_chat_id, my_id, current_chat_is_group, new GetMessagesCallback() {
										@Override
										public void onMessagesRetrieved(JSONArray data) {

										}
									});

									// When the chat layout is hidden, a toast shows the text as
									// well.
									if (text_chat_layout != null && text_chat_layout.getVisibility() == View.INVISIBLE) {
										Toast.makeText(myContext.getApplicationContext(),
												getString(R.string.message_with_param, text),
												Toast.LENGTH_LONG).show();
									}

								}else{
									// The values are copied into final locals because the dialog
									// callbacks below are anonymous classes that run later.
									if (alert != null) {
										final String msg = from_name + ": " + text;
										final String chatIdCopy = chat_id;
										final String avatarCopy = avatar;
										alert.showOptionsDialog(myContext,
												getString(R.string.message),
												msg,
												getString(R.string.close),
												getString(R.string.open),
												new Callable<Void>() {
													public Void call() throws Exception {
														return null;
													}
												},
												new Callable<Void>() {
													public Void call() throws Exception {
														String chat_name;
														String chat_avatar;
														String chat_members;
														String chat_code;

														// Group name, avatar, members and code come from the
														// menu fragment; a missing key throws JSONException
														// out of call(). One-to-one chats use the sender's
														// name and avatar from the message.
														if (isGroup) {
															chat_name = "";
															chat_avatar = "";
															chat_members = "";
															chat_code = "";
															if (mFrag != null) {
																JSONObject jsonObject = mFrag.getGroupInfo(chatIdCopy);
																chat_name = jsonObject.getString("group_name");
																chat_avatar = jsonObject.getString("group_avatar");
																chat_members = jsonObject.getString("group_members");
																if (jsonObject.has("group_code") && jsonObject.getString("group_code") != null) {
																	chat_code = jsonObject.getString("group_code");
																}
															}
														} else{
															chat_name = from_name;
															chat_avatar = avatarCopy;
															chat_members = "";
															chat_code = "";
														}

														// An empty chat_name, for example a group with mFrag
														// null, opens nothing. Otherwise the chat id is
														// saved as CURRENT_CHAT_ID and MainActivity starts
														// in a new task with the chat's details.
														if (chat_name.length() > 0) {

															// Save chat info into cache for current_chat_id
															CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, chatIdCopy, myContext);

															Intent intent = new Intent(myContext, MainActivity.class);
															intent.putExtra("chat_id", chatIdCopy);
															intent.putExtra("chat_name", chat_name);
															intent.putExtra("chat_members", chat_members);
															intent.putExtra("chat_ip", "");
															intent.putExtra("chat_avatar", chat_avatar);
															intent.putExtra("is_blocked", "0");
															intent.putExtra("is_group", isGroup ? "1" : "0");
															intent.putExtra("chat_code", chat_code);
															intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															startActivity(intent);
														}
														return null;
													}
												}
										);
									}
								}

								// Avoid from sound trigger when the user is inside in the conference room
								if (!myContext.getClass().getSimpleName().equals("ConferenceActivity")) {
									// Plays the beep sample once at full volume with no loop.
									Chat2Application.soundPool.play(Chat2Application.kSoundBeep, 1, 1, 1, 0, 1f);
								}

								// Both on-screen paths update the menu list; group previews are
								// prefixed with the sender name.
								mFrag.updateClientAdapter(
										(isGroup ? from_name + ": " + text : text), chat_id, from_name, avatar, from_id,
										"", time, "0", isGroup ? "1" : "0", "",
										"", "", "",
										true
								);

							}else {
								// The notification always uses id 1, so each new message replaces
								// the last one. Request code 0 with FLAG_UPDATE_CURRENT means the
								// pending intent carries the latest chat id, which MainActivity
								// receives as notify_text_from_id.
								Intent intent = new Intent(myContext, MainActivity.class);
								intent.putExtra("notify_text_from_id", chat_id);
								PendingIntent contentIntent = PendingIntent.getActivity(myContext, 0,
										intent, PendingIntent.FLAG_UPDATE_CURRENT);

								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(myContext)
										.setSmallIcon(R.drawable.logo_small)
										.setContentTitle(getString(R.string.message_from, from_name))
										.setContentText(text);
								mBuilder.setContentIntent(contentIntent);
								// The sound is the raw alarm resource, addressed through an
								// android.resource Uri built from the package name.
								Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
								mBuilder.setSound(sound);
								mBuilder.setAutoCancel(true);

								NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								mNotificationManager.notify(1, mBuilder.build());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void GardaFenDidCalledFrom(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JSONObject json;
				// Calls are only handled while appIsRunning is true. A busy app rejects the new
				// call at once, sending the user's own display name.
				if (data != null && !data.isNull("payload") && Chat2Application.appIsRunning) {
					try {
						json = data.getJSONObject("payload");
						if (Chat2Application.isChatBusy) {
							Chat2Application.signaling.rejectCall(data.getString("from"),
									CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));
						} else {
							final String fromName = json.getString("fromName");
							String fromAvatar = "";
							if (json.has("fromAvatar")) {
								fromAvatar = json.getString("fromAvatar");
							}
							final String fromEncryptId = json.getString("fromEncryptId");
							final String room = json.getString("room");

							// Skip calls from blocked users; only a call that is shown makes the app busy
							if (!getUserIsBlockedFromClientList(fromEncryptId).equals("1")) {
								Chat2Application.isChatBusy = true;

								String caller_type;
								// Type "audio" becomes a voice call; any other type is treated as
								// video.
								if (data.getString("type").equals("audio")) {
									caller_type = Configure.VOICE;
								} else {
									caller_type = Configure.VIDEO;
								}
								// The caller fields are static, so CallPopupActivity and
								// openConference can read them after this activity changes.
								Chat2Application.callType = caller_type;
								final String msg = caller_type + " Call from " + fromName;
								Chat2Application.callUserName = fromName;
								Chat2Application.callUserAvatar = fromAvatar;
								Chat2Application.callUserId = fromEncryptId;
								final String from = data.getString("from");

								if (!Chat2Application.appIsPaused) {
									// Run the loop play sound and waiting user to answer or not
									final int play = Chat2Application.soundPool.play(Chat2Application.kSoundRing, 1, 1, 1, 8, 1f);
									if (alert != null) {
										// Accept shows the waiting dialog and joins the room, and
										// the join callback then opens the conference. Reject
										// stops the ring, frees the app and sends the reject with
										// the user's display name.
										alert.showOptionsDialog(myContext,
												"",
												msg,
												getString(R.string.accept).toUpperCase(),
												getString(R.string.reject).toUpperCase(),
												new Callable<Void>() {
													public Void call() throws Exception {
														// Accept the call
														showAdProgress(false, getString(R.string.waiting_to_connect));
														Chat2Application.signaling.joinRoom(room);
														Chat2Application.soundPool.stop(play);
														stopAlertTimer();
														return null;
													}
												},
												new Callable<Void>() {
													public Void call() throws Exception {
														if (Chat2Application.soundPool != null) {
															Chat2Application.soundPool.stop(play);
														}
														stopAlertTimer();
														Chat2Application.isChatBusy = false;
														// Reject the call
														Chat2Application.signaling.rejectCall(from,
																CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));
														return null;
													}
												}
										);
									}

									// Stop the ring and show a missed call alert if no one answered
									if (alertTimer == null) {
										alertTimer = new Handler();
										alertRunnable = new Runnable() {
											@Override public void run() {
												if (Chat2Application.soundPool != null) {
													Chat2Application.soundPool.stop(play);
												}
												stopAlertTimer();
												Chat2Application.isChatBusy = false;
												runOnUiThread(new Runnable() {
													@Override public void run() {
														if (alert != null && !TextUtils.isEmpty(fromName)) {
															alert.showAlertDialog(myContext, "",
																	getString(R.string.miscalled_from, fromName),
																	true
															);
														}
													}
												});
											}
										};
										alertTimer.postDelayed(alertRunnable, Configure.CALL_TIMEOUT);
									}
								} else {

									// In the background the device is woken and CallPopupActivity
									// gets the caller data, room and session; no ring is played
									// from this path.
									CommonUtilities.wakeDevice(true);

									// Move to CallPopupActivity
									Intent intent = new Intent(Chat2Application.getInstance(), CallPopupActivity.class);
									intent.putExtra("callUserName", Chat2Application.callUserName);
									intent.putExtra("callUserAvatar", Chat2Application.callUserAvatar);
									intent.putExtra("callUserId", Chat2Application.callUserId);
									intent.putExtra("callType", Chat2Application.callType);
									intent.putExtra("room", room);
									intent.putExtra("from", from);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void GardaFenDidRejectCall(final String fromName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The callee declined, so the app is free for calls again and the user sees that
				// the other side did not respond.
				Chat2Application.isChatBusy = false;
				if (alert != null) {
					alert.showAlertDialog(myContext, "",
							getString(R.string.does_not_respond, fromName),
							true
					);
				}
			}
		});
	}

	@Override
	public void GardaFenDidCancelCall(final String fromName, final String room) {}

	@Override
	public void GardaFenCallTo(final GardaFenCallType callerType, final String toId, final String toName, final String room) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An outgoing call shows a waiting dialog; showAdProgress arms the timeout with an
				// empty message, so after CALL_TIMEOUT the dialog just closes.
				showAdProgress(false, getString(R.string.call_to,
								callerType.equals(GardaFenCallType.GardaFenCallTypeAUDIO) ? Configure.VOICE: Configure.VIDEO,
								toName
						)
				);
			}
		});
	}

	@Override
	public void GardaFenFileSent(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// Each event asks for one chunk index of a registered upload, and progress is
				// shown as chunk * CHUNK_SIZE bytes. Example with a CHUNK_SIZE of 1000 and a
				// 2500-byte file: chunks 0, 1 and 2 start at 0, 1000 and 2000 and are sent; chunk
				// 3 starts at 3000, at or past the length, and ends the upload.
				if (data != null && data.has("from") && data.has("elid")) {
					try {
						String fromSession = data.getString("from");
						String elid = data.getString("elid");
						if (chat_upload_files.containsKey(elid)) {
							int chunk = data.getInt("chunk");
							File file = chat_upload_files.get(elid);
							if (file != null) {
								int start = chunk * Configure.CHUNK_SIZE;
								chatUploadAdapter.update(elid, start, file.length());
								chatUploadAdapter.notifyDataSetChanged();

								// Past the last part (an empty file still has one, empty, part 0)
								if (chunk > 0 && start >= file.length()) {
									// The end of an upload: the file is passed to deletePath, the
									// entry is removed, and dataTransfer is called with null bytes
									// for that index.
									CommonUtilities.deletePath(file);
									chat_upload_files.remove(elid);
									Chat2Application.signaling.dataTransfer(fromSession, elid, chunk, null);
								} else {
									try {
										// Chunk 0 splits the file into parts; later chunks reuse
										// the parts listed by listOfFilesToMerge. The loop sends
										// only the part whose index equals the chunk, and an index
										// beyond the list sends nothing.
										if (start == 0) {
											CommonUtilities.splitFile(file);
										}
										List<File> list = CommonUtilities.listOfFilesToMerge(file);
										for (int i = 0; i < list.size(); i++) {
											if (i == chunk) {
												byte[] bytes = org.apache.commons.io.FileUtils.readFileToByteArray(list.get(i));
												Chat2Application.signaling.dataTransfer(fromSession, elid, chunk, bytes);
												break;
											}
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void GardaFenFileTransferError(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A failed transfer removes the upload entry and its row by element id, then
					// shows the error text.
					if (data.has("error") && data.has("elid")) {
						chat_upload_files.remove(data.getString("elid"));
						chatUploadAdapter.removeById(data.getString("elid"));
						alert.showAlertDialog(myContext, "", data.getString("error"), false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void GardaFenFileReceived(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each chunk is written to pathExternalStorage() plus the offered file name,
				// appended from chunk 1 on. The data value is cast to byte[], so it must be stored
				// in the JSON as a raw byte array.
				if (data != null && data.has("from") && data.has("elid")) {
					try {
						String fromSession = data.getString("from");
						String elid = data.getString("elid");
						if (chat_download_files.containsKey(elid)) {
							JSONObject json;
							int chunk = data.getInt("chunk");
							byte[] bytes = (byte[]) data.get("data");
							json = chat_download_files.get(elid);
							if (json != null) {
								File newFile = null;
								String path = CommonUtilities.pathExternalStorage();
								OutputStream output = null;
								try {
									newFile = new File(path + json.getString("filename"));
									// Chunk 0 starts the file afresh, so a leftover of an interrupted transfer is not kept
									output = new BufferedOutputStream(new FileOutputStream(newFile, chunk > 0));
									output.write(bytes);
									output.flush();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									if (output != null) {
										try {
											output.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}

								// "chunks" holds the last index, stored as a double and read as an
								// int. When that chunk arrives, the entry is removed and the file
								// is moved into the DOWNLOAD_PATH folder, which is created if
								// needed.
								if (chunk == json.getInt("chunks")) {
									chat_download_files.remove(elid);
									if (newFile.exists()) {
										path += Configure.DOWNLOAD_PATH;
										File dir = new File(path);
										if (!dir.exists()) {
											dir.mkdirs();
										}
										File newDownloadFile = new File(path + json.getString("filename"));
										newFile.renameTo(newDownloadFile);
									}
								}

								// A request for chunk + 1 goes out even after the last chunk; the
								// file-sent callback treats an index whose start is past the file
								// length as the end of an upload. Progress can exceed filesize on
								// the last chunk, for example 3 * 1000 against 2500.
								Chat2Application.signaling.requestTransfer(fromSession, elid, chunk + 1);
								chatUploadAdapter.update(elid, (chunk + 1) * Configure.CHUNK_SIZE, json.getLong("filesize"));
								chatUploadAdapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void GardaFenFileList(final JSONObject data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Offers are only taken when storage is granted; canAccessStorage also starts the
				// permission request, but the offer is not kept for later.
				if (data != null && canAccessStorage()) {
					try {
						if (data.has("from") && data.has("fname") && data.has("fsize") && data.has("ftype")) {
							JSONObject payload = data.getJSONObject("payload");
							long now = System.currentTimeMillis();
							String fromSession = data.getString("from");
							String elid = data.getString("elid");
							// getName keeps only the last path part, so a name like a/b/c.txt is
							// saved as c.txt inside the storage folder; an empty name, "." and
							// ".." are refused.
							String filename = new File(data.getString("fname")).getName();
							if (filename.length() == 0 || filename.equals(".") || filename.equals("..")) {
								return;
							}
							long filesize = data.getLong("fsize");
							String filetype = data.getString("ftype");
							// Size is shown in kilobytes rounded up: 2500 bytes gives 3.0.
							String message = getString(R.string.download_file_param,
									filename,
									"" + Math.ceil(filesize / 1000.0),
									payload.getString("fromName")
							);

							ChatUpload chatUpload = new ChatUpload();
							chatUpload.setId(elid);
							chatUpload.setAction("download");
							chatUpload.setMessage(message);
							chatUpload.setDateSent((int) Math.floor(now / 1000));
							displayUpload(chatUpload);

							// The last chunk index is ceil(filesize / CHUNK_SIZE) - 1, not below
							// 0. With a CHUNK_SIZE of 1000, 2500 bytes gives ceil(2.5) - 1 = 2,
							// and an empty file gives 0.
							JSONObject json = new JSONObject();
							double chunks = Math.max(0, Math.ceil((double) filesize / Configure.CHUNK_SIZE) - 1); // index of the last chunk
							json.put("chunks", chunks);
							json.put("filename", filename);
							json.put("filesize", filesize);
							json.put("filetype", filetype);
							chat_download_files.put(elid, json);

							// Asking for chunk 0 starts the pull; each received chunk then asks
							// for the next one.
							Chat2Application.signaling.requestTransfer(fromSession, elid, 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void displayMessage(ChatMessage message) {
		// Does nothing until initTextChatControls has set up the list and adapter. A new single
		// message always scrolls to the bottom.
		if (message == null || messagesContainer == null || chatAdapter == null) {
			return;
		}
		chatAdapter.add(message);
		chatAdapter.notifyDataSetChanged();
		scrollToBottom = true;
		scroll();
	}

	private void displayMessageAll(ArrayList<ChatMessage> messages, boolean isInserted) {
		if (messages != null && messagesContainer != null && chatAdapter != null) {
			// isInserted puts an older page at index 0; otherwise rows go at the end.
			if (isInserted) {
				chatAdapter.insertAll(0, messages);
			} else {
				chatAdapter.addAll(messages);
			}
			// Must be at last (for displaying correctly after change header)
			if (pageSize < chatAdapter.getItemCount() && isInserted) { // select more than one page
				chatAdapter.notifyItemRangeInserted(0, mLastItemCount);
				// Fix auto scroll on top after insert items on top
				messagesContainer.smoothScrollBy(0, -50, new Interpolator() {
					@Override
					public float getInterpolation(float input) {
						return 0;
					}
				});
			} else {
				chatAdapter.notifyDataSetChanged();
				scroll();
			}
		}
		// The list starts with alpha 0 from initTextChatControls and fades in over 800 ms the
		// first time data is shown.
		if (messagesContainer != null && messagesContainer.getAlpha() == 0f) {
			messagesContainer.animate().alpha(1f).setDuration(800);
		}
	}

	private void displayUpload(ChatUpload upload) {
		if (upload == null || uploadsContainer == null || chatUploadAdapter == null) {
			return;
		}
		// The row goes into the uploads list, but the scroll request is made on the messages list.
		chatUploadAdapter.add(upload);
		chatUploadAdapter.notifyDataSetChanged();
		scrollToBottom = true;
		scroll();
	}

	/**
	 * A one-shot layout listener. stackFromEnd is set only when the content is taller than the
	 * view, so a short chat stays at the top. A long chat jumps to the last item, and the listener
	 * then removes itself so each scroll() call adjusts once.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener scrollListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) messagesContainer.getLayoutManager();
			linearLayoutManager.setStackFromEnd(isRecyclerScrollable());
			messagesContainer.setLayoutManager(linearLayoutManager);
			if (isRecyclerScrollable()) {
				messagesContainer.scrollToPosition(chatAdapter.getItemCount() - 1);
			}
			messagesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	};

	// Scroll to the bottom once the next layout pass is done
	private void scroll() {
		// Nothing happens when scrollToBottom is false, for example when showMessages reopens the
		// chat already shown.
		if (messagesContainer != null && scrollToBottom) {
			messagesContainer.getViewTreeObserver().addOnGlobalLayoutListener(scrollListener);
		}
	}

	private boolean isRecyclerScrollable() {
		// Scrollable means the total content height is larger than the visible height of the list.
		return (messagesContainer != null &&
				messagesContainer.computeVerticalScrollRange() > messagesContainer.getHeight());
	}

	public void initTextChatControls(){

		// Needs a content view with these ids, and must run before showMessages or getMessages,
		// which use swipeContainer and chatAdapter without null checks.
		swipeContainer = findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh always asks for older messages (isMoreData true) after a
				// 1-second delay.
				getMessages(current_chat_id, 1, true);
			}
		});
		swipeContainer.setProgressBackgroundColorSchemeColor(Color.LTGRAY);
		swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light);

		uploadsContainer = findViewById(R.id.uploadsContainer);
		messagesContainer = findViewById(R.id.messagesContainer);
		// All item animations are set to zero duration, and change animations are turned off
		// below, so status updates do not flash the rows.
		messagesContainer.getItemAnimator().setChangeDuration(0);
		messagesContainer.getItemAnimator().setAddDuration(0);
		messagesContainer.getItemAnimator().setMoveDuration(0);
		messagesContainer.getItemAnimator().setRemoveDuration(0);

		// Hide item display on init (for display loading progress on the slide) - see displayMessageAll
		messagesContainer.setAlpha(0f);

		RecyclerView.ItemAnimator animator = messagesContainer.getItemAnimator();
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		messagesContainer.setLayoutManager(linearLayoutManager);

		txtPleaseWaitTC = findViewById(R.id.txtPleaseWait);
		if (isTablet) {
			txtPleaseWaitTC.setVisibility(View.INVISIBLE);
		}

		messageTC = findViewById(R.id.messageEdit);
		messageTC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the send action is handled and returns true. An empty message or a closed
				// connection consumes the action but sends nothing and keeps the text.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String message = messageTC.getText().toString().trim();
					if (!TextUtils.isEmpty(message)) {
						if (Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
							// Under this condition the text is converted with parseToAliases,
							// which writes emoji as their :alias: form; both the local row and the
							// server get the converted text.
							if (EmojiManager.isEmoji(message.toCharArray()).impossibleMatch() ||
									EmojiManager.isEmoji(message)
								) {
								message = EmojiParser.parseToAliases(message);
							}
							long now = System.currentTimeMillis();
							ChatMessage chatMessage = new ChatMessage();
							// The local copy is shown at once as undelivered and unread; the
							// delivered callback and the read-status poll flip those flags later.
							chatMessage.setIsDelivered("N"); // used for display message status
							chatMessage.setIsRead("N"); // used for display message status
							chatMessage.setMessage(message);
							chatMessage.setDateSent((int) Math.floor(now / 1000));
							chatMessage.setIsme(true);
							chatMessage.setFromId(my_id);
							chatMessage.setIsGroup(current_chat_is_group ? "Y" : "N");
							chatMessage.setFrom(CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));
							displayMessage(chatMessage);

							// One-to-one chats call joinChatRoom twice, once with each side first
							// and carrying the other side's profile; groups skip this step.
							if (!current_chat_is_group) {
								Chat2Application.signaling.joinChatRoom(
										current_chat_id,
										my_id,
										CommonUtilities.getString(Configure.DISPLAY_NAME, myContext),
										CommonUtilities.getString(Configure.USER_EMAIL, myContext),
										CommonUtilities.getString(Configure.AVATAR, myContext),
										message
								);
								Chat2Application.signaling.joinChatRoom(
										my_id,
										current_chat_id,
										current_chat_name,
										"",
										current_chat_avatar,
										message
								);
							}

							// A push request for the peer, sent only if the server says this user
							// is not blocked.
							sendRemoteNotification("text", message, "");

							int timestamp = (int) Math.floor(System.currentTimeMillis() / 1000);
							// The send time is Unix seconds as text, and current_chat_sess targets
							// the peer session last seen.
							Chat2Application.signaling.sendMessagesTo(
									current_chat_id,
									message,
									my_id,
									CommonUtilities.getString(Configure.DISPLAY_NAME, myContext),
									CommonUtilities.getString(Configure.AVATAR, myContext),
									current_chat_is_group,
									"" + timestamp,
									current_chat_sess
							);

							messageTC.setText("");
							// Clears the input and updates the chat's row in the menu list with
							// the sent text and time.
							mFrag.updateClientAdapter(
									message, current_chat_id, current_chat_name, current_chat_avatar, current_chat_id,
									"", Integer.toString((int) Math.floor(now / 1000)), "0", current_chat_is_group ? "1" : "0",
									"", "", "", "",
									true
							);
						}
					}
					handled = true;
				}
				return handled;
			}
		});

		btnPhotoTC = findViewById(R.id.btnPhoto);
		if (btnPhotoTC != null) {
			btnPhotoTC.setColorFilter(Color.argb(255, 49, 140, 210));
			btnPhotoTC.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Files can only be sent in one-to-one chats; the chooser result comes back as
					// REQUEST_CHOOSER.
					if (!current_chat_is_group) {
						Intent getContentIntent = FileUtils.createGetContentIntent();
						Intent intent = Intent.createChooser(getContentIntent, getString(R.string.select_a_file));
						startActivityForResult(intent, REQUEST_CHOOSER);
					} else {
						alert.showAlertDialog(myContext, "",
								getString(R.string.sorry_the_chat_group_does_not_support_file_sharing_for_this_moment),
								false
						);
					}
				}
			});
		}

	}

	private void getMessages(final String chat_id, int delayInSeconds, final boolean isMoreData) {

		boolean is_failed = false;
		// Any of these conditions fails the call: offline, a fetch already running, no chat id, or
		// no connected signaling.
		if (!cd.isConnectingToInternet()) {
			is_failed = true;
		}

		if (isRetrieveData) {
			is_failed = true;
		}

		if (TextUtils.isEmpty(chat_id)){
			is_failed = true;
		}

		if (Chat2Application.signaling == null || !Chat2Application.signaling.isConnected()){
			is_failed = true;
		}

		if (is_failed) {

			// On failure the requested chat still becomes current unless another fetch is running,
			// and the refresh spinner stops.
			if (!isRetrieveData) {
				current_chat_id = chat_id;
			}

			swipeContainer.setRefreshing(false);

		}else {

			isRetrieveData = true;

			// The fetch is posted after delayInSeconds * 1000 ms; a delay of 0 runs it on the next
			// pass of the UI thread's message queue.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					boolean isNewMessages = false;
					// The mode is newer messages from the upper limit when something is loaded and
					// isMoreData is false; otherwise older messages before the lower limit, which
					// is 0 on a first load.
					if (chat_time_lower_limit > 0 && chat_time_upper_limit >= chat_time_lower_limit) {
						if (!isMoreData) {
							isNewMessages = true;
						}
					}
					final boolean loadNewMessages = isNewMessages;

					current_chat_id = chat_id;

					Chat2Application.signaling.getMessages(
							my_id,
							current_chat_id,
							current_chat_is_group,
							isNewMessages ? chat_time_upper_limit : chat_time_lower_limit,
							time_offset_deleted,
							pageSize,
							isNewMessages,
							new GetMessagesCallback() {
						@Override
						public void onMessagesRetrieved(JSONArray data) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// The answer resets the paging count and the busy flag before
									// anything else, so a parse error cannot block later fetches.
									mLastItemCount = 0;
									isRetrieveData = false;

									if (txtPleaseWaitTC != null) {
										txtPleaseWaitTC.setVisibility(View.INVISIBLE);
									}

									String id = null;
									JSONArray ar = null;
									try {
										// The answer is an array whose first object holds "id" and
										// "data". An empty array throws, leaving id and ar null,
										// which counts as the current chat with nothing to add.
										JSONObject o = data.getJSONObject(0);
										if (o != null) {
											id = o.getString("id");
											ar = o.getJSONArray("data");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// Answers for a chat the user has since left are not shown.
									if (id == null || id.equals(current_chat_id)) {

										if (ar != null) {

											// The page is written to the message cache, with the
											// mode telling it whether these are newer messages.
											CommonUtilities.saveMessagesCache(current_chat_id, ar, loadNewMessages);
											ArrayList<ChatMessage> temp = new ArrayList<ChatMessage>();

											for (int i = 0; i < ar.length(); i++) {

												try {

													JSONObject row = ar.getJSONObject(i);
													String from_user_id = row.getString("from_user_id");
													String from_name = row.getString("from_user_name");
													String message = row.getString("message");
													String date_sent = row.getString("date_sent");
													String is_read = row.getString("is_read");

													ChatMessage msg = new ChatMessage();
													if (from_user_id.equals(my_id)) {
														msg.setIsme(true);
													} else {
														msg.setIsme(false);
													}
													msg.setFromId(from_user_id);
													msg.setMessage(message);
													msg.setDateSent(Integer.valueOf(date_sent));
													msg.setIsRead(is_read);
													msg.setFrom(from_name);
													msg.setIsGroup(current_chat_is_group ? "Y" : "N");
													temp.add(msg);

													// Rows are taken as ordered oldest to newest: the
													// first row can lower the lower limit and the last
													// can raise the upper one. Example: limits
													// 1000..2000 and a newer page with times 2100..2300
													// leave the lower limit at 1000 and set the upper
													// limit to 2300.
													if (i == 0 && (chat_time_lower_limit == 0 ||
															(msg.getDateSent() > 0 && msg.getDateSent() < chat_time_lower_limit))
													) {
														chat_time_lower_limit = msg.getDateSent();
													}

													if (i == ar.length() - 1 && (chat_time_upper_limit == 0 ||
															msg.getDateSent() > chat_time_upper_limit)
													) {
														chat_time_upper_limit = msg.getDateSent();
													}

												} catch (JSONException e) {
													e.printStackTrace();
												}

											}

											if (temp.size() > 0) {

												mLastItemCount = ar.length();

												// Newer messages are appended and scrolled into
												// view; older ones are prepended, which keeps the
												// reader's position.
												if (loadNewMessages) {
													scrollToBottom = true;
													displayMessageAll(temp, false);

												} else {

													displayMessageAll(temp, true);

												}
											}

										} // ar != null

										swipeContainer.setRefreshing(false);
									} else {
										// The answer belongs to another chat
										current_chat_sess = "";
										// Reset so the next fetch for the current chat starts as a
										// first load.
										chat_time_upper_limit = 0;
										chat_time_lower_limit = 0;
									}
								}
							});

						}
					});

					// Each fetch also marks the chat as read on the server; the answer is ignored.
					Chat2Application.signaling.updateMessageStatus(current_chat_id, my_id, current_chat_is_group, new GetMessagesCallback() {
						@Override
						public void onMessagesRetrieved(JSONArray data) {

						}
					});

				}
			}, delayInSeconds * 1000);
		}
	}

	public void showMessages(final String chat_id){

		// An empty chat id does nothing. Reopening the chat MainActivity already shows keeps the
		// scroll position; any other chat jumps to the bottom.
		if (!TextUtils.isEmpty(chat_id)) {

			if (myContext.getClass().getSimpleName().equals("MainActivity") &&
					current_chat_id.equals(chat_id)
			){
				scrollToBottom = false;
			}else{
				scrollToBottom = true;
			}

			// Limits are cleared first, then messagesFromCache sets them from the cached rows, so
			// the server fetch that follows asks only for messages newer than the cache.
			chat_time_upper_limit = 0;
			chat_time_lower_limit = 0;

			swipeContainer.setRefreshing(false);

			// Start messages to display from cache

			messagesFromCache(chat_id);

			// The wait text stays visible only when the cache gave no rows.
			if (txtPleaseWaitTC != null) {
				if (chatAdapter.getItemCount() > 0) {
					txtPleaseWaitTC.setVisibility(View.INVISIBLE);
				} else {
					txtPleaseWaitTC.setVisibility(View.VISIBLE);
				}
			}

			// Update messages from server

			if (myContext.getClass().getSimpleName().equals("MainActivity") &&
					current_chat_id.equals(chat_id)
			) {

				getMessages(chat_id, 0, false);

			} else {

				if (my_id.length() == 0) {
					my_id = CommonUtilities.generateParticipantId(CommonUtilities.getString(Configure.UID, myContext));
				}

				// Only one poll loop runs per activity. It first fires after 15 s and then every
				// 15 s, skipping the request while paused but always rescheduling itself. If a
				// capital Y appears anywhere in the answer's JSON text, all of the user's own
				// messages are marked read.
				if (handlerMsgStatus != null) {
					handlerMsgStatus.removeCallbacksAndMessages(null);
				}
				handlerMsgStatus = new Handler();
				handlerMsgStatus.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!Chat2Application.appIsPaused) {
							if (Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
								Chat2Application.signaling.getMessageStatus(my_id, chat_id, new GetMessagesCallback() {
									@Override public void onMessagesRetrieved(final JSONArray data) {
										runOnUiThread(new Runnable() {
											@Override public void run() {
												if (data.toString().contains("Y")) {
													for (int i = 0; i < chatAdapter.getItemCount(); i++) {
														ChatMessage message = chatAdapter.getItem(i);
														if (message.getIsme() && !message.getIsRead().equals("Y")) {
															message.setIsRead("Y");
															chatAdapter.notifyItemChanged(i);
														}
													}
												}
											}
										});
									}
								});
							}
							chatAdapter.notifyDataSetChanged();
						}
						handlerMsgStatus.postDelayed(this, 15000); // each 15 seconds
					}
				}, 15000); // wait for the first time

				// The first server fetch for a newly opened chat is queued on the UI thread.
				runOnUiThread(new Runnable() {
					@Override public void run() {
						getMessages(chat_id, 0, false);
					}
				});

			}

		}
	}

	private void messagesFromCache(String chat_id) {

		// The list is emptied before the cache is read, so a chat with no cache shows nothing.
		chatAdapter.clear();
		chatAdapter.notifyDataSetChanged();
		JSONArray ar = CommonUtilities.loadMessagesCache(chat_id);

		if (ar != null && ar.toString().length() > 0) {

			txtPleaseWaitTC.setVisibility(View.INVISIBLE);

			ArrayList<ChatMessage> temp = new ArrayList<ChatMessage>();
			for (int i = 0; i < ar.length(); i++) {

				try {

					JSONObject row = ar.getJSONObject(i);
					String from_user_id = row.getString("from_user_id");
					String from_name = row.getString("from_user_name");

					ChatMessage msg = new ChatMessage();
					if (from_user_id.equals(my_id)) {
						msg.setIsme(true);
					} else {
						msg.setIsme(false);
					}
					msg.setFromId(from_user_id);
					msg.setMessage(row.getString("message"));
					msg.setDateSent(Integer.valueOf(row.getString("date_sent")));
					msg.setIsRead(row.getString("is_read"));
					msg.setFrom(from_name);
					msg.setIsGroup(current_chat_is_group ? "Y" : "N");
					temp.add(msg);

					// Limits come straight from the first and last cached rows, without comparing
					// them to earlier values. Rows that fail to parse are skipped.
					if (i == 0) {
						chat_time_lower_limit = msg.getDateSent();
					}

					if (i == ar.length() - 1) {
						chat_time_upper_limit = msg.getDateSent();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (temp.size() > 0) {
				displayMessageAll(temp, false);
			}
		}

	}

	private void sendChatUpload(File file) {
		// Does nothing for a missing file or a closed connection.
		if (file.exists() && Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
			String filename = file.getName();
			String filetype = CommonUtilities.getMimeType(file.getAbsolutePath());
			// Images, except types containing "adobe", are decoded at a maximum size of 1600 and
			// saved as JPEG quality 80 under the same name in the cache folder; if that fails, the
			// original file is sent.
			if (filetype.contains("image") && !filetype.contains("adobe")) {
				Bitmap bm;
				try {
					bm = CommonUtilities.decodeSampledBitmapFromFile(file, 1600); // reduce size of file
					String tempPath = getCacheDir().getAbsolutePath() + "/" + filename;
					OutputStream os = new BufferedOutputStream(new FileOutputStream(tempPath));
					bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
					os.close();
					file = new File(tempPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			long now = System.currentTimeMillis();
			Random random = new Random();
			// The element id is the current milliseconds followed by a number from 1111 to 9998,
			// since nextInt(8888) gives 0..8887. The id is registered before sendFileInfo, so
			// chunk requests for it find the file.
			String elid = "" + now + (random.nextInt(8888) + 1111);
			chat_upload_files.put(elid, file);
			Chat2Application.signaling.sendFileInfo(
					current_chat_id,
					file,
					my_id,
					CommonUtilities.getString(Configure.UID, myContext),
					CommonUtilities.getString(Configure.DISPLAY_NAME, myContext),
					current_chat_sess,
					elid
			);
			// Size in kilobytes rounded up, like the download offer, addressed to the current
			// chat's name.
			String message = getString(R.string.upload_file_param,
					filename,
					"" + Math.ceil(file.length() / 1000.0),
					current_chat_name
			);
			ChatUpload chatUpload = new ChatUpload();
			chatUpload.setId(elid);
			chatUpload.setAction("upload");
			chatUpload.setMessage(message);
			chatUpload.setDateSent((int) Math.floor(now / 1000));
			displayUpload(chatUpload);
		}
	}

	private void stopAlertTimer() {
		if (alertTimer != null) {
			// Safe to call when no timer is running; clearing both fields lets the next incoming
			// call arm a new timer.
			alertTimer.removeCallbacks(alertRunnable);
		}
		alertRunnable = null;
		alertTimer = null;
	}

	private void openConference() {

		// Both permissions are needed. With &&, a missing microphone permission means the camera
		// one is not checked or asked for in the same pass, and the call state is reset.
		if (canAccessMic() && canAccessCamera()) {
			// For an outgoing call the caller fields may still be empty, so they are filled from
			// the open chat.
			if (Chat2Application.callUserAvatar == null || Chat2Application.callUserAvatar.equals("")) {
				Chat2Application.callUserAvatar = getUserAvatarFromClientList(current_chat_id);
			}
			if (Chat2Application.callUserId == null || Chat2Application.callUserId.equals("")) {
				Chat2Application.callUserId = current_chat_id;
			}
			if (Chat2Application.callUserName == null || Chat2Application.callUserName.equals("")) {
				Chat2Application.callUserName = current_chat_name;
			}
			Intent intent = new Intent(myContext, ConferenceActivity.class);
			intent.putExtra("callUserId", Chat2Application.callUserId);
			intent.putExtra("callUserName", Chat2Application.callUserName);
			intent.putExtra("callUserAvatar", Chat2Application.callUserAvatar);
			intent.putExtra("callType", Chat2Application.callType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// The login screen finishes so back does not return to it after the call.
			if (myContext.getClass().getSimpleName().equals("UserLoginActivity")) {
				finish();
			}

		} else {
			resetCalling();
		}

	}

	private String getUserAvatarFromClientList(String userId) {
		return mFrag.getUserAvatar(userId);
	}

	private String getUserIsBlockedFromClientList(String userId) {
		// An empty answer from the menu fragment counts as "0"; callers only compare the result
		// with "1".
		String is_blocked = mFrag.isBlockedUser(userId);
		if (is_blocked.length()==0) {
			is_blocked = "0";
		}
		return is_blocked;
	}

	@SuppressLint("NewApi")
	private void updateSize() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		// API 17 and later read the real size including system bars. After that, getMetrics
		// overwrites outMetrics, so density comes from the normal metrics.
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(outMetrics);
			layoutWidth = outMetrics.widthPixels;
			layoutHeight = outMetrics.heightPixels;
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		} else if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Trick to get screen with nav bar
			try {
				// On API 14 to 16 the hidden raw size getters are called by reflection; if they
				// fail, the sizes keep their previous values, which is 0 the first time.
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				try {
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					try {
						layoutWidth = (Integer) mGetRawW.invoke(display);
						layoutHeight = (Integer) mGetRawH.invoke(display);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						// Ignored
					} catch (InvocationTargetException e) {
						// Ignored
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		} else {
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			layoutHeight = outMetrics.heightPixels;
			layoutWidth = outMetrics.widthPixels;
		}

		density = outMetrics.density;
		densityDPI = outMetrics.densityDpi;

		// Status bar height comes from the system dimen when it exists; action bar height comes
		// from the theme's actionBarSize, and each stays at its old value when not found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusbarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}

	}

	public void sendRemoteNotification(final String act, final String msg, final String room) {
		// Nothing is sent if the server says this user is blocked by the chat; the request runs on
		// the UI thread and its answer is ignored.
		Chat2Application.signaling.isBlockedUser(current_chat_id, my_id, new UserBlockedCallback() {
			@Override
			public void onUserBlocked(Boolean isBlocked) {
				if (!isBlocked) { // user is not blocked
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ServerManager manager = new ServerManager();
							manager.setAction("mtapi_ios_remote_notification");
							manager.setUserId(current_chat_id);
							manager.setAct(act);
							manager.setChatMembers(current_chat_members);
							manager.setMessage(msg);
							// Send time as Unix seconds written as a double.
							manager.setTime(Double.toString(Math.floor(System.currentTimeMillis()/1000)));
							manager.setCallerType(Chat2Application.callType);
							manager.setRoom(room);
							manager.setFrom(my_id);
							manager.setFromName(CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));
							manager.setFromAvatar(CommonUtilities.getString(Configure.AVATAR, myContext));
							manager.serverRequest(null, new TextHttpResponseHandler() {
								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								}
								@Override
								public void onSuccess(int statusCode, Header[] headers, String responseString) {
								}
							});
						}
					});
				}
			}
		});
	}

	public void showAdProgress(boolean cancelable, String msg) {
		// Only one progress dialog exists app-wide; any earlier one is closed, and the new one
		// gets a silent timeout.
		dismissAdProgress();
		Chat2Application.adProgress = new ProgressDialog(myContext, R.style.MyCustomDialog);
		Chat2Application.adProgress.setIndeterminate(true);
		Chat2Application.adProgress.setCancelable(cancelable);
		Chat2Application.adProgress.setMessage(msg);
		Chat2Application.adProgress.show();
		addTimeoutTimer("", false); // Close progress if waiting times out
	}

	public void dismissAdProgress() {
		removeTimeoutTimer();
		if (Chat2Application.adProgress != null) {
			Chat2Application.adProgress.dismiss();
			Chat2Application.adProgress = null;
		}
	}

	public void addTimeoutTimer(final String msg, final boolean msgStatus) {
		// Replaces any earlier timeout. When it fires it closes the progress dialog, which also
		// clears the timer, and shows msg only when msg is not empty.
		removeTimeoutTimer();
		Chat2Application.timeoutTimer = new Handler();
		Chat2Application.timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				dismissAdProgress();
				if (msg.length() > 0 && alert != null) {
					alert.showAlertDialog(myContext, "", msg, msgStatus);
				}
			}
		};
		Chat2Application.timeoutTimer.postDelayed(Chat2Application.timeoutRunnable, Configure.CALL_TIMEOUT);
	}

	public void removeTimeoutTimer(){
		// Clears the timer only when both fields are set, and drops them, so a second call does
		// nothing.
		if (Chat2Application.timeoutTimer != null && Chat2Application.timeoutRunnable != null) {
			Chat2Application.timeoutTimer.removeCallbacks(Chat2Application.timeoutRunnable);
			Chat2Application.timeoutTimer = null;
			Chat2Application.timeoutRunnable = null;
		}
	}

	public void doLogoutWithConfirm() {
		// Confirm before logout
		alert.showConfirmDialog(myContext,
				getString(R.string.sign_out_chat2),
				getString(R.string.are_you_sure_you_want_to_log_out),
				new Callable<Void>() {
					public Void call() {
						doLogout();
						return null;
					}
				}
		);
	}

	public void doLogout(){
		showAdProgress(false, getString(R.string.logout_process));
		ServerManager manager = new ServerManager();
		manager.setAction("mtapi_logout");
		manager.setUid(CommonUtilities.getString(Configure.UID, myContext));
		manager.setDeviceId(CommonUtilities.getDeviceId());
		// Success needs status 200 and a body of exactly "success"; it then clears my_id and the
		// stored user, drops signaling unless a call is busy, and returns to MainActivity with
		// refresh=1. The progress dialog is closed on every path, and at once when no request
		// handle comes back.
		RequestHandle req = manager.serverRequest(cd, new TextHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissAdProgress();
			}
			@Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
				if (statusCode == 200 && responseString.equals("success")) {
					my_id = "";
					CommonUtilities.resetUserInfo();
					destroySignaling();
					gotoPage("MainActivity", true, "{\"refresh\":\"1\"}");
				}
				dismissAdProgress();
			}
		});
		if (req == null) {
			dismissAdProgress();
		}
	}

	public void unbindDrawables(View view) {
		// Detaches background callbacks and clears children depth-first. AdapterView is skipped
		// because it does not support removeAllViews.
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view != null && view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
			view.setBackgroundResource(0);
		}
	}

	public void gotoPage(String page_name, Boolean is_finish, String args) {
		// An empty name means MainActivity, and moving to the current screen never finishes it.
		if(page_name.equals("")) {
			page_name = "MainActivity";
		}
		if (myContext.getClass().getSimpleName().equals(page_name)) {
			is_finish = false;
		}

		try {

			// The target class is looked up as <package name>.<page_name>; an unknown name logs
			// the exception and goes nowhere.
			Class<?> pageClass = Class.forName(getApplicationContext().getPackageName() + "." + page_name);
			Intent intent = new Intent(myContext, pageClass);
			if (is_finish) { // is finish
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			// Each JSON key becomes a string extra, for example {"refresh":"1"} gives refresh="1";
			// invalid JSON adds no extras, but the page still opens.
			if (args != null) {
				try {
					JSONObject obj = new JSONObject(args);
					Iterator<String> iter = obj.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							intent.putExtra(key, obj.get(key).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			if (is_finish) { // is finish
				finish();
			}

		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SdCardPath")
	public void openCamera(boolean isCrop) {

		// Needs both camera and storage permission; with &&, the storage check is skipped while
		// the camera permission is missing.
		if (canAccessCamera() && canAccessStorage()) {

				String filePath = fileExternalStorage(photo_idx);
				if (!TextUtils.isEmpty(filePath)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(filePath);
					Uri fileUri;
					if (currentapiVersion < Build.VERSION_CODES.N){
						fileUri = Uri.fromFile(f);
					}else{
						fileUri = FileProvider.getUriForFile(this, "com.gardafen.chat2co.provider", f);
					}
					// The camera writes the full image to the fixed photo path, which
					// onActivityResult and renderUploadedPhoto read back.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					if (isCrop) {
						startActivityForResult(intent, SELECT_CAMERA_WITH_CROP);
					} else {
						startActivityForResult(intent, SELECT_CAMERA);
					}
				}

		}

	}

	public void openGallery(boolean isCrop){

		if (canAccessStorage()) {

				// The path is only built here to confirm that external storage exists;
				// fileExternalStorage shows an error and returns "" when it does not.
				String filePath = fileExternalStorage(photo_idx);
				if (!TextUtils.isEmpty(filePath)) {

					// One image only, filtered to image types, returned under "PHOTOS" with the
					// result code for the crop or no-crop path.
					GalleryConfig config = new GalleryConfig.Build()
							.limitPickPhoto(1)
							.singlePhoto(true)
							.hintOfPick("")
							.filterMimeTypes(new String[]{"image/*"})
							.photoGallery(true)
							.build();
					GalleryActivity.openActivity(CommonActivity.this, isCrop ? SELECT_PICTURE_WITH_CROP : SELECT_PICTURE, config);
				}

		}

	}

	public String fileExternalStorage(int idx){
		// Returns "" after showing an error when no storage path exists; callers check for an
		// empty result. Otherwise, for index 1 the name is photo_<deviceId>_1.jpg under that path.
		String filePath = CommonUtilities.pathExternalStorage();
		if (TextUtils.isEmpty(filePath)) {
			alert.showAlertDialog(myContext,
					getString(R.string.error),
					getString(R.string.sorry_the_device_not_have_external_storage),
					false
			);
		}else{
			filePath += "photo_" + CommonUtilities.getDeviceId() + "_" + idx + ".jpg";
		}
		return filePath;
	}

	public void deleteFilesExternalStorage(){
		String filePath = CommonUtilities.pathExternalStorage();
		// Removes the photo files for indexes 1 to 4, where they exist.
		for (int i=1; i<=4; i++){
			File f = new File(filePath + "photo_" + CommonUtilities.getDeviceId() + "_" + i + ".jpg");
			if(f.exists()){
				f.delete();
			}
		}
	}

	public void hideKeyboard() {
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public boolean app_update(String curVersion, String newVersion) {
		boolean isUpdate = false;
		// Returns true only when both versions are given and the new one scores higher. Score =
		// major*1000 + minor*100 + patch*10: "1.2.3" gives 1230 and "1.3" gives 1300, so the
		// update is offered.
		if (curVersion.length() != 0 && newVersion.length() != 0) {
			isUpdate = true;
			String[] arCurVersion = curVersion.split("\\.");
			int curVersionPoint = 0;
			if (arCurVersion[0] != null) {
				curVersionPoint += (Integer.valueOf(arCurVersion[0]) * 1000);
			}
			if (arCurVersion.length > 1 && arCurVersion[1] != null) {
				curVersionPoint += (Integer.valueOf(arCurVersion[1]) * 100);
			}
			if (arCurVersion.length > 2 && arCurVersion[2] != null) {
				curVersionPoint += (Integer.valueOf(arCurVersion[2]) * 10);
			}

			String[] arNewVersion = newVersion.split("\\.");
			int newVersionPoint = 0;
			if (arNewVersion[0] != null) {
				newVersionPoint += (Integer.valueOf(arNewVersion[0]) * 1000);
			}
			if (arNewVersion.length >= 2 && arNewVersion[1] != null) {
				newVersionPoint += (Integer.valueOf(arNewVersion[1]) * 100);
			}
			if (arNewVersion.length >= 3 && arNewVersion[2] != null) {
				newVersionPoint += (Integer.valueOf(arNewVersion[2]) * 10);
			}

			if (curVersionPoint >= newVersionPoint) {
				isUpdate = false;
			}
		}

		return isUpdate;
	}

	// Render uploaded photo

	public void renderUploadedPhoto(String stringUri, Boolean is_crop) {

		// An empty Uri means the camera or crop file at the fixed path, rotated by its EXIF tag; a
		// gallery Uri is read through the content resolver, with its orientation only when not
		// cropped.
		String filePath = fileExternalStorage(photo_idx);
		Bitmap bitmap = null;
		int rotate = 0;
		if (TextUtils.isEmpty(stringUri)) {
			File f = new File(filePath);
			if (f.exists()) {
				try {
					ExifInterface exif = new ExifInterface(f.getAbsolutePath());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					switch(orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						default:
							break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			}
		} else {

			Uri imageUri = Uri.parse(stringUri);
			try {
				if(!is_crop) {
					rotate = CommonUtilities.getImageOrientationFromUri(myContext, imageUri);
				}
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		// Landscape images fit 1024 by 768 and portrait or square ones 768 by 1024; crops go to
		// photo_crop_width by photo_crop_height. The result overwrites the fixed photo file as
		// JPEG quality 92.
		if (bitmap != null) {
			if (bitmap.getWidth() > bitmap.getHeight()) {
				if(!is_crop) {
					bitmap = CommonUtilities.getResizedBitmap(bitmap, 1024, 768, rotate, false);
				}else{
					bitmap = CommonUtilities.getResizedBitmap(bitmap, photo_crop_width, photo_crop_height, rotate, true);
				}

			} else {
				if(!is_crop) {
					bitmap = CommonUtilities.getResizedBitmap(bitmap, 768, 1024, rotate, false);
				}else{
					bitmap = CommonUtilities.getResizedBitmap(bitmap, photo_crop_width, photo_crop_height, rotate, true);
				}
			}

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (photo != null) {

				if (photo_idx == 1) {

					// A signature built from the current time gives each load a new cache key, so
					// Glide shows the rewritten file and not a cached copy of the same path.
					GlideApp.with(myContext)
							.load(filePath)
							.signature(new MediaStoreSignature("image", System.currentTimeMillis(), 0))
							.apply(RequestOptions.circleCropTransform())
							.into(photo);
					photo.setVisibility(View.VISIBLE);
				}

			} else {
				// Send as chat attachment
				if (chat_upload_files != null) {
					// With no preview view, the rendered file is sent as an attachment, but only
					// when the upload map exists.
					File file = new File(filePath);
					sendChatUpload(file);
				}
			}
		}

	}

	// Permissions:

	public boolean canAccessStorage() {

		// Only write access is checked. When it is missing, the storage group is requested and
		// false is returned at once, even if the user grants it right after.
		boolean allow = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!allow) {
			requestPermission(Manifest.permission_group.STORAGE);
		}
		return allow;
	}

	public boolean canAccessCamera() {
		boolean allow;
		// Below API 17 camera access is taken as given; from 17 on, a missing permission triggers
		// a request and returns false.
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1){ // API 17
			allow = true;
		}else{
			allow = hasPermission(Manifest.permission.CAMERA);
			if (!allow) {
				requestPermission(Manifest.permission_group.CAMERA);
			}
		}
		return allow;
	}

	public boolean canAccessContacts() {
		boolean allow;
		// Below API 23 contacts are taken as granted.
		if (currentapiVersion < Build.VERSION_CODES.M){ // API 23
			allow = true;
		}else{
			allow = hasPermission(Manifest.permission.READ_CONTACTS);
			if (!allow) {
				requestPermission(Manifest.permission_group.CONTACTS);
			}
		}
		return allow;
	}

	public boolean canAccessMic() {
		boolean allow;
		// Same rule as the camera: below API 17 the microphone counts as granted.
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1){ // API < 17
			allow = true;
		}else{
			allow = hasPermission(Manifest.permission.RECORD_AUDIO);
			if (!allow) {
				requestPermission(Manifest.permission_group.MICROPHONE);
			}
		}
		return allow;
	}

	public boolean requestAllPermissions(){
		boolean granted = true;
		// From API 23 all five permissions are asked for in one dialog and false is returned
		// whatever is already granted; below that it returns true.
		if (currentapiVersion >= Build.VERSION_CODES.M){ // API 23 and above
			requestPermissions(
					new String[]{
							Manifest.permission.READ_CONTACTS,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA,
							Manifest.permission.RECORD_AUDIO
					}
					, ASK_MULTIPLE_PERMISSION_REQUEST_CODE
			);
			granted = false;
		}
		return granted;
	}

	public void requestPermission(String permGroup){
		// Below API 23 nothing is asked for, and a group name not listed here is ignored.
		if (currentapiVersion >= Build.VERSION_CODES.M){
			if (permGroup.equals(Manifest.permission_group.CONTACTS)){
				requestPermissions(CONTACTS_PERMS, CONTACTS_REQUEST);
			}else if (permGroup.equals(Manifest.permission_group.STORAGE)){
				requestPermissions(STORAGE_PERMS, STORAGE_REQUEST);
			}else if (permGroup.equals(Manifest.permission_group.CAMERA)){
				requestPermissions(CAMERA_PERMS, CAMERA_REQUEST);
			}else if (permGroup.equals(Manifest.permission_group.MICROPHONE)){
				requestPermissions(MIC_PERMS, MIC_REQUEST);
			}
		}
	}

	private boolean hasPermission(String perm) {
		boolean granted = false;
		try {
			// A NullPointerException from the check, such as a null context, counts as not
			// granted.
			if (ContextCompat.checkSelfPermission(myContext, perm) == PackageManager.PERMISSION_GRANTED) {
				granted = true;
			}
		}catch (NullPointerException e){
			// Do nothing
		}
		return granted;
	}

}
