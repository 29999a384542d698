/*
 * Creates a chat group from a name, participants picked from checkboxes built from the cached room
 * clients, and optional emails to invite. doCreate checks the name and the picks, shows a progress
 * dialog, then asks the signaling connection to create the group. When the reply carries a group
 * code, a non-empty email field is sent in an invitation request with that code, and the activity
 * closes when that request ends. With no emails it closes at once.
 */
package com.gardafen.chat2co;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends CommonActivity {
	/**
	 * Holds one checkbox per cached non-group contact, tagged with its user id; doCreate reads the
	 * tags back.
	 */
	private LinearLayout view_participants;
	private ClearableEditText txtGroupName;
	/**
	 * Emails to invite, one per line.
	 */
	private ClearableEditText txtEmails;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_create);
		getSlidingMenu().setSlidingEnabled(false);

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
			lblTitle.setText(getString(R.string.create_group));

			Button btnRight = (Button) viewActionBar.findViewById(R.id.btnRight);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(getString(R.string.submit));
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doCreate();
				}
			});
		}

		view_participants = (LinearLayout) findViewById(R.id.view_participants);
		txtGroupName = (ClearableEditText) findViewById(R.id.txtGroupName);
		txtEmails = (ClearableEditText) findViewById(R.id.txtEmails);

		// Only entries whose is_group is "0" become checkboxes, so a group cannot be picked as a
		// member. An entry missing a key it reads throws before its checkbox is added, and it is
		// skipped after the stack trace prints.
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
	}

	private void doCreate() {
		// The name is trimmed, so a name of only spaces counts as empty.
		String groupName = txtGroupName.getText().toString().trim();
		if (groupName.length() == 0) {
			alert.showAlertDialog(myContext, getString(R.string.error), getString(R.string.group_name_is_required_field), false);
			return;
		}
		
		// Each checked tag is followed by a comma; for example, checked ids 5 and 9 give "5,9,".
		String user_ids = "";
		for (int i = 0; i < view_participants.getChildCount(); i++) {
			if (view_participants.getChildAt(i) instanceof CheckBox) {
				CheckBox cb = (CheckBox) view_participants.getChildAt(i);
				if (cb.isChecked()) {
					user_ids += cb.getTag() + ",";
				}
			}
		}
		
		if (user_ids.length() == 0) {
			alert.showAlertDialog(myContext, getString(R.string.error), getString(R.string.at_least_1_participant_must_be_selected), false);
			return;
		}
		
		// The empty case has already returned, so a trailing comma is always there to cut: "5,9,"
		// becomes "5,9".
		user_ids = user_ids.substring(0, user_ids.length() - 1);

		showAdProgress(false, getString(R.string.submitting_process));
		// If signaling is missing or disconnected, nothing is sent; the progress closes at once and
		// the user is told to connect.
		if (Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
			// Sends the name, the default avatar link, the member ids, and the creator's id,
			// display name, email and avatar read from stored settings.
			Chat2Application.signaling.createGroup(groupName, Configure.DEFAULT_GROUP_AVATAR_LINK, user_ids, my_id, CommonUtilities.getString(Configure.DISPLAY_NAME, myContext), CommonUtilities.getString(Configure.USER_EMAIL, myContext), CommonUtilities.getString(Configure.AVATAR, myContext), "all", new GardaFenSignaling.ChatGroupCallback() {

				@Override
				public void onChatGroup(Object data) {
					dismissAdProgress();
					
					// With no group code in the reply, the progress closes but the activity stays
					// open with its input.
					if ( data == null || ((JSONObject) data).optString("group_code").length() <= 0 ) {
						return;
					}
					// The reply's group_code is the new group's code, and the invitation request below
					// sends it along with the emails.
					final String code = ((JSONObject) data).optString("group_code");
					// The rest runs on the UI thread because it reads the email field and finishes
					// the activity.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if ( txtEmails.getText().toString().trim().length() > 0 ) {
								// Lines become a comma list; lines "a" and "b" give "a,b". A blank
								// line between two addresses stays as an empty item between two
								// commas.
								String[] separated = txtEmails.getText().toString().trim().split("\n");
								String emails = TextUtils.join(",", separated);
								
								ServerManager manager = new ServerManager();
								manager.setAction("mtapi_group_invitation");
								manager.setEmails(emails);
								manager.setCode(code);
								manager.setFrom(CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));
								// The activity closes whether the invitation request succeeds or
								// fails.
								RequestHandle req = manager.serverRequest(cd, new TextHttpResponseHandler() {
									@Override
									public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
										finish();
									}
									
									@Override
									public void onSuccess(int statusCode, Header[] headers, String responseString) {
										finish();
									}
								});
								if ( req == null ) {
									dismissAdProgress();
								}
							} else {
								finish();
							}
						}
					});
					
					
				}
			});
		} else {
			dismissAdProgress();
			alert.showAlertDialog(myContext, getString(R.string.error), getString(R.string.please_connect_to_working_internet_connection), false);
		}
	}
}
