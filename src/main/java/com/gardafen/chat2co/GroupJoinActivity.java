package com.gardafen.chat2co;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;

/**
 * Lets the user join a group by typing its code. The join can be started from the keyboard's Go
 * action or from the submit button.
 */
public class GroupJoinActivity extends CommonActivity {
    private ClearableEditText txtCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_join);
        getSlidingMenu().setSlidingEnabled(false);

        if (getSupportActionBar() != null) {

            View viewActionBar = View.inflate(myContext, R.layout.actionbar_normal, null);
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

            TextView lblTitle;
            lblTitle = (TextView) viewActionBar.findViewById(R.id.lblTitle);
            lblTitle.setText(getString(R.string.join_group));
        }

        txtCode = (ClearableEditText) findViewById(R.id.txtCode);
        txtCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action is consumed. Any other editor action returns false, so
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Hides the clear icon before submitting.
                    txtCode.setClearIconVisible(false);
                    doJoin();
                    return true;
                }
                return false;
            }
        });

        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doJoin();
            }
        });
    }

    private void doJoin() {
        // A blank or whitespace-only code does nothing. The trimmed text is what gets sent.
        if (txtCode.getText().toString().trim().length() != 0) {
            showAdProgress(false, getString(R.string.submitting_process));

            // The join request is sent only when a signaling instance exists and reports it is
            // connected; otherwise the progress closes at once and the user is told to connect.
            if (Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
                Chat2Application.signaling.joinGroup(txtCode.getText().toString().trim(), my_id,
                        CommonUtilities.getString(Configure.DISPLAY_NAME, myContext),
                        new GardaFenSignaling.ChatGroupCallback() {
                            @Override
                            public void onChatGroup(final Object data) {
                                // Switches to the UI thread before dismissing progress or showing
                                // dialogs.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissAdProgress();
                                        // Only the exact reply text "success" closes the screen.
                                        // Any other reply is shown to the user as the alert
                                        // message.
                                        if (data.toString().equals("success")) {
                                            finish();
                                        } else if (data.toString() != null) {
                                            alert.showAlertDialog(myContext, "", data.toString(), false);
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
}
