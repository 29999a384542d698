/*
 * Collects email, username, full name and password for a new account and submits them in one
 * request. onCreate reads the "email" extra, fills the email field and suggests a username from
 * the part before "@". It also sets up an action bar whose Cancel button closes the screen and
 * whose Submit button calls doRegister. doRegister runs four checks that each return an error
 * message or an empty string, joins the messages into one dialog, and sends the request only when
 * all four are empty. The reply is decrypted and parsed as on the login screen.
 */
package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.AESCrypt;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.throrinstudio.android.common.libs.validator.ValidatorException;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.RegExpValidator;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends CommonActivity {


    /**
     * txtEmail is a plain EditText filled from the extra; the other three fields are typed by the
     * user.
     */
    private EditText txtEmail, txtFullname;

    private ClearableEditText txtUsername, txtPassword;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        getSlidingMenu().setSlidingEnabled(false);

        String email = "";
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            email = bundle.getString("email", "");

            this.getIntent().removeExtra("email");
        }

        if (TextUtils.isEmpty(email)) {
            finish();
        }

        String username = "";
        // A username is suggested only when the email splits into exactly two pieces: "abc@host"
        // gives "abc". "abc@" splits to just ["abc"] because split drops trailing empty strings,
        // so that field stays empty, as it does with no "@" or with two.
        String[] ar = email.split("@");
        if (ar.length == 2) {
            username = ar[0];
        }

        // All action bar controls, including Submit, exist only when a support action bar is
        // present.
        if (getSupportActionBar() != null) {
            View viewActionBar = View.inflate(myContext, R.layout.actionbar_normal, null);
            getSupportActionBar().setCustomView(viewActionBar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            Button btnBack = (Button)viewActionBar.findViewById(R.id.btnBack);
            btnBack.setText(getString(R.string.cancel));
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserRegisterActivity.this.finish();
                }
            });

            Button btnRight = (Button)viewActionBar.findViewById(R.id.btnRight);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(getString(R.string.submit));
            // This button is the only caller of doRegister in this class.
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRegister();
                }
            });

            TextView lblTitle = (TextView)viewActionBar.findViewById(R.id.lblTitle);
            lblTitle.setText(getString(R.string.register));
        }

        TextView tv_agree = (TextView) findViewById(R.id.tv_agree);
        // The agreement text is an HTML string resource rendered through CommonUtilities.fromHtml.
        tv_agree.setText(CommonUtilities.fromHtml(getString(R.string.by_clicking_submit_i_agree)));

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtEmail.setText(email);

        //******REGISTER****//
        txtUsername = (ClearableEditText) findViewById(R.id.txtUsername);
        txtUsername.setText(username);

        txtFullname = (ClearableEditText) findViewById(R.id.txtFullname);

        txtPassword = (ClearableEditText) findViewById(R.id.txtPassword);
    }

    /**
     * Returns an error message, or "" when the email is valid. Empty input gets the required-field
     * message rather than the invalid-address one.
     */
    private String checkEmailValid(String email){
        String emailText = email.trim();
        String msg = "";
        if (emailText.length() == 0) {
            msg = getResources().getString(R.string.the_email_is_required_field);
        } else {
            EmailValidator emailValid = new EmailValidator(myContext);
            if (!emailValid.isValid(emailText)) {
                msg = getResources().getString(R.string.invalid_email_address);
            }
        }
        return msg;
    }

    /**
     * Only emptiness is checked, so any non-blank name passes.
     */
    private String checkDisplayName(String display_name){
        String nameText = display_name.trim();
        String msg = "";
        if (nameText.length() == 0) {
            msg = getResources().getString(R.string.the_fullname_is_required_field);
        }
        return msg;
    }

    /**
     * Checks stop at the first failure: empty, under 5 characters, over 20, then the pattern. For
     * example, "abcd" gets the minimum-length message, and "abc de" (6 chars) passes the lengths
     * but fails the pattern because a space is not allowed.
     */
    private String checkUsername(String username){
        String usernameText = username.trim();
        String msg = "";
        if (usernameText.length() == 0) {
            msg = getResources().getString(R.string.the_username_is_required_field);
        } else if(usernameText.length() < 5){
            msg = getResources().getString(R.string.the_minimum_length_of_the_username_is_5);
        } else if(usernameText.length() > 20){
            msg = getResources().getString(R.string.the_maximum_length_of_the_username_is_20);
        } else {
            RegExpValidator regexValid = new RegExpValidator(myContext);
            // Allows only ASCII letters, digits and _ # $ @ ? . ! % -; the final hyphen in the
            // class is literal.
            regexValid.setPattern("^[a-zA-Z0-9_#$@?.!%-]*$");
            try {
                if (!regexValid.isValid(usernameText)) {
                    msg = getResources().getString(R.string.username_must_be_alphanumeric_combination);
                }
            } catch (ValidatorException e) {
                msg = getResources().getString(R.string.username_must_be_alphanumeric_combination);
            }
        }
        return msg;
    }

    /**
     * Same length limits and pattern as checkUsername, with password-specific messages. The value
     * is trimmed here and in doRegister, so leading or trailing spaces are never sent.
     */
    private String checkPasswordValid(String password){
        String passwordText = password.trim();
        String msg = "";
        if (passwordText.length() == 0) {
            msg = getResources().getString(R.string.password_is_required_field);
        } else if(passwordText.length() < 5){
            msg = getResources().getString(R.string.the_minimum_length_of_the_password_is_5);
        } else if(passwordText.length() > 20){
            msg = getResources().getString(R.string.the_maximum_length_of_the_password_is_20);
        } else {
            RegExpValidator regexValid = new RegExpValidator(myContext);
            regexValid.setPattern("^[a-zA-Z0-9_#$@?.!%-]*$");
            try {
                if (!regexValid.isValid(passwordText)) {
                    msg = getResources().getString(R.string.password_must_be_alphanumeric_combination);
                }
            } catch (ValidatorException e) {
                msg = getResources().getString(R.string.password_must_be_alphanumeric_combination);
            }
        }
        return msg;
    }

    private void doRegister() {
        final String email = txtEmail.getText().toString().trim();
        String username = txtUsername.getText().toString().trim();
        String password = txtPassword.getText().toString().trim();
        String display_name = txtFullname.getText().toString().trim();

        // Each check adds "\n" plus its message, and the final trim removes newlines at the ends.
        // If username and name fail but password passes, a blank line separates the two messages.
        // If all pass, msg becomes "".
        String msg = "";
        msg += "\n" + checkEmailValid(email);
        msg += "\n" + checkUsername(username);
        msg += "\n" + checkPasswordValid(password);
        msg += "\n" + checkDisplayName(display_name);

        msg = msg.trim();
        if(msg.length() > 0) {
            alert.showAlertDialog(myContext, getString(R.string.error), msg, false);
            return;
        }

        showAdProgress(false, getString(R.string.register_process));

        ServerManager serverManager = new ServerManager();
        // Sends all four fields, with the same device id, OS name and Configure.REGID value that
        // the login request uses.
        serverManager.setAction("mtapi_register");
        serverManager.setUsername(username);
        serverManager.setEmail(email);
        serverManager.setPassword(password);
        serverManager.setName(display_name);

        serverManager.setDeviceId(CommonUtilities.getDeviceId());
        serverManager.setOS("android");
        serverManager.setRegID(CommonUtilities.getString(Configure.REGID,myContext));

        RequestHandle req = serverManager.serverRequest(cd, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissAdProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissAdProgress();
                // A non-200 status, an empty body, failed decryption or a parse error ends with
                // only the indicator dismissed and no message.
                if (statusCode == 200) {
                    if (!TextUtils.isEmpty(responseString)) {
                        String s = "";
                        try {
                            AESCrypt aes = new AESCrypt();
                            s = aes.decrypt(responseString);
                        } catch (Exception e1) {
                        }
                        if (s.length() > 0) {
                            try {
                                JSONObject row = new JSONObject(s);
                                if (row.has("status") && row.getString("status").equals("success")) {
                                    if (row.has("data")) {
                                        CommonUtilities.updateUserInfo(row);
                                        // Opens MainActivity with the same refresh payload the
                                        // login screen uses.
                                        UserRegisterActivity.this.gotoPage("MainActivity", true, "{\"refresh\":\"1\"}");
                                    }
                                } else {
                                    // For any status other than "success", stored user info is
                                    // cleared and the server's "data" text is shown. A missing
                                    // "data" key throws and is only printed.
                                    CommonUtilities.resetUserInfo();
                                    if (alert != null) {
                                        alert.showAlertDialog(UserRegisterActivity.this.myContext, getString(R.string.error), row.getString("data"), false);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // A null handle means no callback will dismiss the indicator, so it is dismissed here.
        if (req == null) {
            dismissAdProgress();
        }
    }
}
