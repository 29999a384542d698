/*
 * Shows a two-tab screen for signing in or starting registration, and sends either one to the
 * server through ServerManager. onCreate picks the opening tab from an "action" extra and wires
 * the tab buttons, the forgot-password button and the keyboard Go actions. doLogin and doRegister
 * check the input, show a progress indicator and post a request. The reply handler decrypts the
 * body with AESCrypt and parses it as JSON. A "success" status with a "data" key stores the user
 * info and opens the main screen or the registration form; any other status clears the user info
 * and shows the server's "data" text.
 */
package com.gardafen.chat2co;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.AESCrypt;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends CommonActivity {

    /**
     * Login and registration panels share the screen, and showLogin and showRegister switch which
     * one is visible.
     */
    private LinearLayout viewLogin, viewRegister;

    /**
     * Fields read by doLogin (username, password) and doRegister (email). Each clear icon is
     * hidden when the Go action sends a request, and shown again after a failed reply if the field
     * still has focus.
     */
    private ClearableEditText txtUsername, txtPassword, txtEmail2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

        // The login panel is the default. Only an "action" extra equal to "register" opens the
        // registration panel instead; a missing extra reads as "" and keeps login.
        boolean isShowLogin = true;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String action = bundle.getString("action", "");
            if (action.equals("register")) {
                isShowLogin = false;
            }
            // Removing the extra means the same intent, read again, no longer forces the
            // registration panel.
            this.getIntent().removeExtra("action");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        getSlidingMenu().setSlidingEnabled(false);

        viewLogin = (LinearLayout) findViewById(R.id.viewLogin);
        viewRegister = (LinearLayout) findViewById(R.id.viewRegister);
        // Both panel fields must be assigned before this choice, because showLogin and
        // showRegister set the visibility of both.
        if (isShowLogin) {
            showLogin();
        } else {
            showRegister();
        }

        final Button tab_login = (Button) findViewById(R.id.tab_login);
        final Button tab_register = (Button) findViewById(R.id.tab_register);

        tab_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin();
            }
        });
        tab_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegister();
            }
        });

        final Button btn_forgot = (Button) findViewById(R.id.btn_forgot);
        btn_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the forgot-password screen through gotoPage with no JSON payload; the
                // other gotoPage calls in this class pass one.
                gotoPage("UserForgotActivity", false, null);
            }
        });

        //*************LOGIN*****************//
        txtUsername = (ClearableEditText) findViewById(R.id.txtUsername);

        txtPassword = (ClearableEditText) findViewById(R.id.txtPassword);
        // The default typeface is set before masking, so the field keeps the normal font while
        // PasswordTransformationMethod shows typed characters as dots.
        txtPassword.setTypeface(Typeface.DEFAULT);
        txtPassword.setTransformationMethod(new PasswordTransformationMethod());

        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the keyboard's Go action starts a login. Returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    txtPassword.setClearIconVisible(false);
                    doLogin();
                    handled = true;
                }
                return handled;
            }
        });
        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is the new focus state: the forgot button is hidden while the password field
                // has focus and shown again when focus leaves it.
                if (b) {
                    btn_forgot.setVisibility(View.INVISIBLE);
                } else {
                    btn_forgot.setVisibility(View.VISIBLE);
                }
            }
        });

        //********REGISTER
        txtEmail2 = (ClearableEditText) findViewById(R.id.txtEmail2);

        txtEmail2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Same Go-key handling as the password field, but it starts the email check of
                // registration.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    txtEmail2.setClearIconVisible(false);
                    doRegister();
                    handled = true;
                }
                return handled;
            }
        });

        Button btn_next = (Button) findViewById(R.id.btn_next);
        // The Next button and the Go action on the email field both lead to doRegister.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegister();
            }
        });
	}

    /**
     * INVISIBLE rather than GONE keeps the hidden panel's space in the layout, so switching tabs
     * does not shift the visible panel.
     */
    private void showRegister() {
        viewRegister.setVisibility(View.VISIBLE);
        viewLogin.setVisibility(View.INVISIBLE);
    }

    private void showLogin() {
        viewRegister.setVisibility(View.INVISIBLE);
        viewLogin.setVisibility(View.VISIBLE);
    }

	/**
	 * Sends the trimmed username and password, together with the device id, the OS name and the
	 * value stored under Configure.REGID.
	 */
	public void doLogin() {
        String username = txtUsername.getText().toString().trim();
        String password = txtPassword.getText().toString().trim();

        // Either field empty after trimming (for example a password of three spaces) shows an
        // error, and no request is made.
        if (username.length() == 0 || password.length() == 0) {
            if (alert != null) {
                alert.showAlertDialog(UserLoginActivity.this.myContext, getString(R.string.error), getString(R.string.invalid_username_or_password), false);
            }
        } else {
            showAdProgress(false, getString(R.string.login_process));

            ServerManager serverManager = new ServerManager();
            serverManager.setAction("mtapi_login");
            serverManager.setUsername(username);
            serverManager.setPassword(password);

            serverManager.setDeviceId(CommonUtilities.getDeviceId());
            serverManager.setOS("android");
            serverManager.setRegID(CommonUtilities.getString(Configure.REGID,myContext));

            // A null handle is treated as no request sent, and the indicator is dismissed right
            // after this call.
            RequestHandle req = serverManager.serverRequest(cd, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // On a network or HTTP failure, only the clear icon hidden by the Go action is
                    // restored; no message is shown.
                    if (txtPassword.isFocused()) {
                        txtPassword.setClearIconVisible(true);
                    }
                    dismissAdProgress();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    dismissAdProgress();
                    // is_success stays false for a non-200 status, an empty body, failed
                    // decryption, unparsable JSON, or success without "data". In each of these
                    // cases the clear icon is restored at the end.
                    boolean is_success = false;
                    if (statusCode == 200) {
                        if (!TextUtils.isEmpty(responseString)) {
                            String s = "";
                            try {
                                AESCrypt aes = new AESCrypt();
                                // A decryption exception leaves s empty, so parsing is skipped.
                                s = aes.decrypt(responseString);
                            } catch (Exception e1) {
                            }
                            if (s.length() > 0) {
                                try {
                                    JSONObject row = new JSONObject(s);
                                    // A "success" status without a "data" key changes nothing and
                                    // shows nothing.
                                    if (row.has("status") && row.getString("status").equals("success")) {
                                        if (row.has("data")) {
                                            is_success = true;
                                            CommonUtilities.updateUserInfo(row);
                                            // Opens MainActivity with a payload whose "refresh"
                                            // value is "1".
                                            UserLoginActivity.this.gotoPage("MainActivity", true, "{\"refresh\":\"1\"}");

                                        }
                                    } else {
                                        // For any other status, stored user info is cleared and
                                        // the server's "data" string becomes the error text. If
                                        // "data" is absent, getString throws and the JSONException
                                        // is only printed.
                                        CommonUtilities.resetUserInfo();
                                        if (alert != null) {
                                            alert.showAlertDialog(UserLoginActivity.this.myContext, getString(R.string.error), row.getString("data"), false);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    if (!is_success) {
                        if (txtPassword.isFocused()) {
                            txtPassword.setClearIconVisible(true);
                        }
                    }
                }
            });
            if (req == null) {
                dismissAdProgress();
            }
        }
	}

    /**
     * An empty string after trimming returns false before any validator is built; otherwise
     * EmailValidator decides.
     */
    private boolean checkEmailValid(String email){
        String emailText = email.trim();
        if (emailText.length() == 0) {
            return false;
        }

        EmailValidator emailValid = new EmailValidator(myContext);
        return emailValid.isValid(emailText);
    }

    /**
     * First step of registration: the server checks the email, and only a successful reply opens
     * the full registration form.
     */
    public void doRegister() {
        final String email = txtEmail2.getText().toString().trim();
        if (!checkEmailValid(email)) {
            alert.showAlertDialog(myContext,getString(R.string.error),getResources().getString(R.string.invalid_email_address),false);
            return;
        }

        showAdProgress(false, getString(R.string.register_process));

        ServerManager serverManager = new ServerManager();
        serverManager.setAction("mtapi_register_check_email");
        serverManager.setEmail(email);

        RequestHandle req = serverManager.serverRequest(cd, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissAdProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dismissAdProgress();
                boolean is_success = false;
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
                                        is_success = true;
                                        CommonUtilities.updateUserInfo(row);
                                        // Passes the trimmed email as the "email" value, the key
                                        // UserRegisterActivity reads from its extras.
                                        UserLoginActivity.this.gotoPage("UserRegisterActivity", true, "{\"email\":\"" + email + "\"}");
                                    }
                                } else {
                                    // Same failure path as login: clear the stored user info and
                                    // show the server's "data" text.
                                    CommonUtilities.resetUserInfo();
                                    if (alert != null) {
                                        alert.showAlertDialog(UserLoginActivity.this.myContext, getString(R.string.error), row.getString("data"), false);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Any unsuccessful reply restores the email field's clear icon if the field still
                // has focus.
                if (!is_success) {
                    if (txtEmail2.isFocused()) {
                        txtEmail2.setClearIconVisible(true);
                    }
                }
            }
        });
        // With no request handle, no progress dismissal would otherwise be reached for this call,
        // so it is done here.
        if (req == null) {
            dismissAdProgress();
        }
    }
}
