/*
 * Screen for requesting a password reset by email. The reset button and the keyboard's Go action
 * both call doForgot, which posts the trimmed address with action mtapi_forgot through
 * ServerManager. The reply is decrypted with AESCrypt and read as JSON with status and data
 * fields. On success, data is shown in an alert whose callback finishes the activity; on any other
 * status, data is shown in a failure alert and the screen stays open.
 */
package com.gardafen.chat2co;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.AESCrypt;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserForgotActivity extends CommonActivity {

    private ClearableEditText txtEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot);
        getSlidingMenu().setSlidingEnabled(false);

        if (getSupportActionBar() != null) {

            // A custom action bar replaces the default title, and its back button, relabelled
            // Cancel, just closes the screen.
            View viewActionBar = View.inflate(this.myContext, R.layout.actionbar_normal, null);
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
            lblTitle.setText(getString(R.string.help_page));

        }

        txtEmail = (ClearableEditText) findViewById(R.id.txtEmail);
        txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action is handled here; returning false for other actions leaves
                // them to the default handling. The clear icon is hidden before the request
                // starts.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    txtEmail.setClearIconVisible(false);
                    doForgot();
                    return true;
                }
                return false;
            }
        });

        Button btn_reset = (Button) findViewById(R.id.btn_reset);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doForgot();
            }
        });

    }

    private void doForgot() {

        final String email = txtEmail.getText().toString().trim();

        // Empty or whitespace-only input does nothing: no progress dialog and no request.
        if (TextUtils.isEmpty(email)) return;

        hideKeyboard();

        showAdProgress(false, getString(R.string.sending_process));

        ServerManager sManager = new ServerManager();
        sManager.setAction("mtapi_forgot");
        sManager.setEmail(email);
        // cd is not declared here, so it comes from CommonActivity. When cd reports no connection,
        // no request is made and neither callback runs.
        RequestHandle req = sManager.serverRequest(cd, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissAdProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // A non-200 code or an empty body skips straight to dismissing the progress
                // dialog, with no message to the user.
                if (statusCode == 200 && !TextUtils.isEmpty(responseString)) {

                    String jsonTxt = "";

                    try {
                        AESCrypt aes = new AESCrypt();
                        jsonTxt = aes.decrypt(responseString);
                    } catch (Exception e) {
                        // an undecryptable response leaves the text empty
                    }

                    if (jsonTxt.length() > 0) {
                        try {

                            JSONObject rData = new JSONObject(jsonTxt);

                            // Success requires status to equal "success" exactly; a missing status
                            // or any other value shows the failure alert. getString throws
                            // JSONException when data is absent, and the catch below only logs it.
                            if (rData.has("status") && rData.getString("status").equals("success")) {
                                alert.showAlertDialogWithCallback(myContext, getString(R.string.success), rData.getString("data"), true, new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        finish();
                                        return null;
                                    }
                                });
                            } else {
                                alert.showAlertDialog(myContext, getString(R.string.failed), rData.getString("data"), false);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on every onSuccess path, including decryption and parse failures, so the
                // dialog is always cleared.
                dismissAdProgress();
            }
        });

        // serverRequest returns null when offline, and then no handler runs, so the progress
        // dialog shown above must be cleared here.
        if (req == null) {
            dismissAdProgress();
        }
    }

}
