/*
 * Edits an existing group named by the current_chat_id extra. onCreate checks the login and the id
 * and builds participant checkboxes from the cached room clients. getDetail then loads the group
 * over signaling: it fills the name, ticks and locks current members, shows the avatar and enables
 * submit. doSubmit runs three steps in order. It uploads the group avatar, then after a successful
 * decrypted reply it sends the group update over signaling with the returned avatar, then it mails
 * invitations using the group code saved by getDetail and finishes.
 */
package com.gardafen.chat2co;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.AESCrypt;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupEditActivity extends CommonActivity {
	private LinearLayout view_participants;
	private ClearableEditText txtGroupName;
	private ClearableEditText txtEmails;
	/**
	 * Kept as a field so getDetail can enable it once the group has loaded.
	 */
	private Button btnRight;
	/**
	 * Filled from the group detail reply; invitations go out only when it is non-empty.
	 */
	private String group_code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_edit);

		// finish() does not stop onCreate, so each finish here returns before the rest of setup.
		if ( ! CommonUtilities.isLogin() ) {
			finish();
			return;
		}
		
		// An absent extra gives an empty id, which closes the screen just below.
		current_chat_id = getIntent().getExtras().getString("current_chat_id", "");
		getIntent().removeExtra("current_chat_id");
		if ( current_chat_id.length() == 0 ) {
			finish();
			return;
		}
		
		if (getSupportActionBar() != null) {
			final View viewActionBar = View.inflate(myContext, R.layout.actionbar_normal, null);
			getSupportActionBar().setCustomView(viewActionBar);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			Button btnBack = (Button) viewActionBar.findViewById(R.id.btnBack);
			btnBack.setText(getString(R.string.cancel));
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			TextView lblTitle = (TextView) viewActionBar.findViewById(R.id.lblTitle);
			lblTitle.setText(getString(R.string.edit_group));

			btnRight = (Button) viewActionBar.findViewById(R.id.btnRight);
			btnRight.setVisibility(View.VISIBLE);
			// Left disabled until getDetail has filled the form and group_code, so submit waits
			// for the loaded group.
			btnRight.setEnabled(false);
			btnRight.setText(getString(R.string.submit));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSubmit();
				}
			});
		}

		// Starts empty so no invitation can be sent before the detail reply supplies a code.
		group_code = "";

		deleteFilesExternalStorage();

		photo = (ImageView) findViewById(R.id.photo);
		
		view_participants = (LinearLayout) findViewById(R.id.view_participants);
		txtGroupName = (ClearableEditText) findViewById(R.id.txtGroupName);
		txtEmails = (ClearableEditText) findViewById(R.id.txtEmails);

		JSONArray ar = CommonUtilities.loadRoomClientsCache();
		for (int i = 0; i < ar.length(); i++) {
			try {
				JSONObject o = ar.getJSONObject(i);
				if (o.getString("is_group").equals("0")) {
					CheckBox cb = new CheckBox(myContext);
					cb.setText(o.getString("user_name"));
					cb.setTag(o.getString("user_id"));
					cb.setTextColor(ContextCompat.getColor(myContext, R.color.contents_inputtext));
					cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_content_normal));
					view_participants.addView(cb);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		getDetail();
	}
	
	private void getDetail() {
		// Asks for this group on behalf of the current user. A reply holding exactly one group
		// fills the form. A non-null reply with zero or several entries, or one missing a key,
		// closes the activity. A null reply does nothing, leaving the form empty and submit
		// disabled.
		Chat2Application.signaling.getGroup(current_chat_id, my_id, new GardaFenSignaling.ChatGroupCallback() {
			@Override
			public void onChatGroup(Object data) {
				boolean isExist = false;
				if ( data != null ) {
					try {
						JSONArray ar = new JSONArray(data.toString());
						if ( ar.length() == 1 ) {
							JSONObject o = ar.getJSONObject(0);
							isExist = true;
							
							final String group_name = o.getString("group_name");
							final String user_room = o.getString("user_room");
							final String group_avatar  = o.getString("group_avatar");
							// Stored before the UI work is posted, so it is already set when
							// submit becomes enabled.
							group_code = o.getString("group_code");
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnRight.setEnabled(true);
									txtGroupName.setText(group_name);
									for (int i = 0; i < view_participants.getChildCount(); i++) {
										if (view_participants.getChildAt(i) instanceof CheckBox) {
											CheckBox cb = (CheckBox) view_participants.getChildAt(i);
											// user_room is a comma-separated id list; only a whole
											// id counts, so "1" does not match a room holding "12".
											if ( Arrays.asList(user_room.split(",")).contains(cb.getTag().toString()) ) {
												cb.setChecked(true);
												// Current members are ticked and made unclickable,
												// so this screen can add members but not remove
												// them.
												cb.setClickable(false);
											}
										}
									}
									
									// With an empty avatar value the image view keeps what it
									// already shows.
									if ( group_avatar.length() > 0 ) {
										Glide.with(myContext).load(CommonUtilities.getImageUrl(group_avatar, "thumbs")).apply(RequestOptions.circleCropTransform()).into(photo);
									}
									
									photo.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Hides the keyboard before the source dialog opens.
											if (getCurrentFocus() != null) {
												InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
											}
											// The first callback runs for the camera choice, the
											// second for the gallery.
											alert.showOptionsDialog(myContext, "", getString(R.string.select_source), getString(R.string.camera), getString(R.string.gallery), new Callable<Void>() {
												@Override
												public Void call() {
													openCamera(true);
													return null;
												}
											}, new Callable<Void>() {
												@Override
												public Void call() {
													openGallery(true);
													return null;
												}
											});
										}
									});
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if ( !isExist ) {
						finish();
					}
				}
			}
		});
	}
	
	/**
	 * Unlike creation, no participant count is required here, although locked current members stay
	 * checked and are always included.
	 */
	private void doSubmit() {
		final String groupName = txtGroupName.getText().toString().trim();
		if (groupName.length() == 0) {
			alert.showAlertDialog(myContext, getString(R.string.error), getString(R.string.group_name_is_required_field), false);
			return;
		}

		String user_ids = "";
		for (int i = 0; i < view_participants.getChildCount(); i++) {
			if (view_participants.getChildAt(i) instanceof CheckBox) {
				CheckBox cb = (CheckBox) view_participants.getChildAt(i);
				if (cb.isChecked()) {
					user_ids += cb.getTag() + ",";
				}
			}
		}
		
		// The trailing comma is cut only when at least one id was added; "3,7," becomes "3,7".
		if (user_ids.length() > 0) {
			user_ids = user_ids.substring(0, user_ids.length() - 1);
		}
		final String user_ids_final = user_ids;
		
		final String emails = txtEmails.getText().toString().trim();

		showAdProgress(false, getString(R.string.submitting_process));

		// Step one uploads the avatar image chosen by photo_idx, tied to this group by its chat
		// id.
		ServerManager manager = new ServerManager();
		manager.setAction("mtapi_group_avatar");
		manager.setUid(CommonUtilities.getString(Configure.UID, myContext));
		manager.setUserId(current_chat_id);
		String filePath = fileExternalStorage(photo_idx);
		manager.setImageFile(filePath, photo_idx);
		RequestHandle req = manager.serverRequest(cd, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissAdProgress();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The progress closes as soon as the upload answers, and the later steps run
				// without it.
				dismissAdProgress();
				
				// The reply is decrypted with AESCrypt. A decrypt failure leaves s empty, so
				// nothing further runs and the activity stays open.
				if (statusCode == 200 && ! TextUtils.isEmpty(responseString)) {
					String s = "";
					try {
						AESCrypt crypt = new AESCrypt();
						s = crypt.decrypt(responseString);
					} catch (Exception e) {}

					if ( s.length() > 0 ) {
						try {
							JSONObject row = new JSONObject(s);
							// Only a "success" status with a data object moves on; the avatar
							// stays empty when data has none.
							if (row.has("status") && row.has("data") && row.getString("status").equals("success")) {
								JSONObject data = row.getJSONObject("data");
								String avatar = "";
								if (data.has("avatar")) {
									avatar = data.getString("avatar");
								}
								// Step two updates the group over signaling with the new name,
								// avatar and member list. The callback's data is not checked, so
								// any reply moves on to step three.
								Chat2Application.signaling.updateGroup(current_chat_id, groupName, avatar, user_ids_final, CommonUtilities.getString(Configure.DISPLAY_NAME, myContext), new GardaFenSignaling.ChatGroupCallback() {
									@Override
									public void onChatGroup(Object data) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Step three runs only when both the emails and the
												// group code are present. The emails go out one per
												// line, joined with commas, and the activity closes
												// after the request either way. Otherwise it just
												// closes.
												if ( emails.length() > 0 && group_code.length() > 0 ) {
													String[] separated = emails.split("\n");
													String emails_join = TextUtils.join(",", separated);

													ServerManager manager = new ServerManager();
													manager.setAction("mtapi_group_invitation");
													manager.setEmails(emails_join);
													manager.setCode(group_code);
													manager.setFrom(CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));
													manager.serverRequest(null, new TextHttpResponseHandler() {
														@Override
														public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
															finish();
														}

														@Override
														public void onSuccess(int statusCode, Header[] headers, String responseString) {
															finish();
														}
													});
												} else {
													finish();
												}
											}
										});
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		if ( req == null ) {
			dismissAdProgress();
		}
	}
	
}
