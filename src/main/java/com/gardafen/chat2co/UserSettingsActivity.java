/*
 * Shows the logged-in user's profile in an editable form and sends changes to the server. onCreate
 * sets up the action bar, buttons and avatar. It fills the form from the cached profile right
 * away, then calls getDetail to fetch a fresh copy. getDetail caches the encrypted server response
 * and renders it through renderDetail, the same path the cached copy takes. doSaveAccount checks
 * the input, posts the fields and a photo file, stores the returned avatar, name and email
 * locally, and restarts the activity so the screen reloads from that stored state.
 */
package com.gardafen.chat2co;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.AESCrypt;
import com.gardafen.chat2co.utils.CommonUtilities;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingsActivity  extends CommonActivity {
    /**
     * Filled only by renderDetail and read by doSaveAccount; the two password fields are never
     * filled from server data, so they start empty.
     */
    private EditText txtDisplayName;
    private EditText txtEmail;
    private EditText txtAbout;
    private EditText txtOldPassword;
    private EditText txtNewPassword;
    private EditText txtWebsite;

    /**
     * Read once in onCreate and used by getDetail; doSaveAccount reads the UID from storage again
     * instead of using this field.
     */
    private String uid;

    // Standard Android on create method that gets called when the activity initialized.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usersettings);

        // finish only schedules the close; onCreate keeps running, so the setup and the server
        // request below still happen for a logged-out user.
        if (!CommonUtilities.isLogin()) finish();

        deleteFilesExternalStorage();

        getSlidingMenu().setSlidingEnabled(false);

        uid = CommonUtilities.getString(Configure.UID,myContext);

        // Setup actionbar layout - Title & Back button
        if(getSupportActionBar() != null) {
            final View viewActionBar = View.inflate(myContext, R.layout.actionbar_normal, null);
            getSupportActionBar().setCustomView(viewActionBar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            // The custom back button just closes the screen, the same as Cancel and the home item.
            final Button btnBack = (Button) viewActionBar.findViewById(R.id.btnBack);
            btnBack.setText(getString(R.string.back));
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            Button btnRight = (Button) viewActionBar.findViewById(R.id.btnRight);
            // This screen has no right-hand action, so that button is hidden.
            btnRight.setVisibility(View.GONE);

            TextView lblTitle = (TextView) viewActionBar.findViewById(R.id.lblTitle);
            lblTitle.setText(getString(R.string.edit_my_account));
        }

        photo = (ImageView)findViewById(R.id.photo);
        final TextView lblDisplayName = (TextView) findViewById(R.id.lblDisplayName);
        txtDisplayName = (EditText)findViewById(R.id.txtDisplayName);
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtAbout = (EditText)findViewById(R.id.txtAbout);
        txtWebsite = (EditText)findViewById(R.id.txtWebsite);
        txtOldPassword = (EditText)findViewById(R.id.txtOldPassword);
        txtNewPassword = (EditText)findViewById(R.id.txtNewPassword);

        final Button btnSave =  (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSaveAccount();
            }
        });

        final Button btnCancel =  (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The avatar is loaded only when a stored value is non-empty; it uses the "thumbs" image
        // URL with a circle crop.
        if(CommonUtilities.getString(Configure.AVATAR,myContext).length()>0)
            Glide.with(myContext)
                    .load(CommonUtilities.getImageUrl(CommonUtilities.getString(Configure.AVATAR,myContext),"thumbs"))
                    .apply(RequestOptions.circleCropTransform())
                    .into(photo);

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Closes the soft keyboard before the source dialog opens, so it doesn't stay over
                // the dialog.
                if (getCurrentFocus() != null) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                // The first callable runs for the camera option and the second for the gallery.
                alert.showOptionsDialog(myContext,"",getString(R.string.select_source),getString(R.string.camera),getString(R.string.gallery),new Callable<Void>() {
                    public Void call() {
                        openCamera(true);
                        return null;
                    }
                },new Callable<Void>() {
                    public Void call() {
                        openGallery(true);
                        return null;
                    }
                });
            }
        });

        // The header label comes from the stored display name, not from the profile data, so it
        // stays as it is until the activity restarts after a save.
        lblDisplayName.setText(CommonUtilities.getString(Configure.DISPLAY_NAME,myContext));
        // Passing null makes renderDetail use the cache, so the form shows known values before
        // getDetail's response arrives.
        renderDetail(null);

        getDetail();
    }

    /**
     * Whether the string comes from the cache or from getDetail, it is encrypted and is decrypted
     * here. If decryption throws, the string becomes empty and the form is left as it is.
     */
    private void renderDetail(String dataStr) {
        if(dataStr==null) {
            final Object data = Chat2Application.getCache(Configure.IAM_CACHE);
            if (data != null)
                dataStr = data.toString();
        }

        try {
            AESCrypt crypt = new AESCrypt();
            dataStr = crypt.decrypt(dataStr);
        } catch (Exception e) {
            dataStr = "";
        }
        if(dataStr.length()>0) {
            try {
                // Fields are set in order and getString throws on a missing key, so a response
                // without "about" still sets name and email but leaves about and website
                // unchanged.
                final JSONObject data = new JSONObject(dataStr);

                /* fill the form fields of this page */
                txtDisplayName.setText(data.getString("display_name"));
                txtEmail.setText( data.getString("user_email"));
                txtAbout.setText( data.getString("about"));
                txtWebsite.setText( data.getString("website"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Method send request to server to get the details of the user which is logged in
    private void getDetail() {
        // Asks for action "mtapi_user" for this uid. A failed request is ignored, and the form
        // keeps whatever renderDetail showed from the cache.
        final ServerManager manager = new ServerManager();
        manager.setAction("mtapi_user");
        manager.setUid(uid);
        final RequestHandle req = manager.serverRequest(cd,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
                if (statusCode == 200 && !TextUtils.isEmpty(responseString) ) {

                    // Stores the still-encrypted response with an expiry, so a later
                    // renderDetail(null) decrypts it the same way.
                    Chat2Application.setCache(Configure.IAM_CACHE, responseString,Configure.CACHE_EXPIRE);

                    /* Render iam detail from the response */
                    renderDetail(responseString);

                }
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {

            }
        });
        // When serverRequest returns no handle, the progress indicator is dismissed.
        if(req==null) {
            dismissAdProgress();
        }
    }

    // Action methods
    private void doSaveAccount() {
        if (getCurrentFocus() != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // Messages build up, each ending in a newline, and all problems are shown together in one
        // dialog.
        String error = "";

        // get values from controls & validate the input data
        final String displayName = txtDisplayName.getText().toString().trim();
        final String email = txtEmail.getText().toString().trim();
        final String about = txtAbout.getText().toString().trim();
        final String website = txtWebsite.getText().toString().trim();
        final String old_pass = txtOldPassword.getText().toString().trim();
        final String new_pass = txtNewPassword.getText().toString().trim();

        if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(email))
            error = getString(R.string.display_name_email_are_required_fields) + "\n";
        if (displayName.length() < 6)
            error += getString(R.string.the_minimum_length_of_the_display_name_is_6) + "\n";
        if (!email.contains("@"))
            error += getString(R.string.invalid_email_address) + "\n";
        // Password rules apply only when a new password is typed. For example, a new password
        // "abcd" with the old one left blank adds both the length message and the old-password
        // message.
        if (!new_pass.equals("") && new_pass.length() < 5)
            error += getString(R.string.the_minimum_length_of_the_new_password_is_5) + "\n";
        if (!new_pass.equals("") && old_pass.length() == 0)
            error += getString(R.string.old_password_is_required) + "\n";

        // Any message blocks the request; nothing is sent until all checks pass.
        if (error.length() > 0) alert.showAlertDialog(myContext, "", error, false);
        else {
            // show progress bar
            showAdProgress(false, getString(R.string.updating_account));

            final ServerManager manager = new ServerManager();
            manager.setAction("mtapi_save_account");
            manager.setUid(CommonUtilities.getString(Configure.UID,myContext));
            manager.setDisplayName(displayName);
            manager.setEmail(email);
            manager.setAbout(about);
            manager.setWebsite(website);
            manager.setPassword(old_pass);
            manager.setNewPassword(new_pass);

            // The file path for photo_idx is attached to the request together with that index.
            final String filePath = fileExternalStorage(photo_idx);
            manager.setImageFile(filePath, photo_idx);

            // Progress is dismissed first, so it closes whatever the response holds. A decryption
            // failure leaves res empty and nothing further happens.
            final RequestHandle req = manager.serverRequest(cd, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
                    dismissAdProgress();
                    if (statusCode == 200 && !TextUtils.isEmpty(responseString)) {

                        String res = "";
                        try {
                            AESCrypt crypt = new AESCrypt();
                            res = crypt.decrypt(responseString);
                        } catch (Exception e) {
                        }

                        if (res.length() > 0) {
                            try {
                                final JSONObject row = new JSONObject(res);

                                // Success needs both "status" and "data". The avatar is saved only
                                // if present, but a missing display_name or user_email throws
                                // before the restart, leaving the earlier values saved.
                                if (row.has("status") && row.has("data") && row.getString("status").equals("success")) {
                                    final JSONObject data = row.getJSONObject("data");

                                    if (data.has("avatar")) CommonUtilities.saveString(Configure.AVATAR,data.getString("avatar"),myContext);
                                    CommonUtilities.saveString(Configure.DISPLAY_NAME,data.getString("display_name"),myContext);
                                    CommonUtilities.saveString(Configure.USER_EMAIL,data.getString("user_email"),myContext);
                                    // Refresh Current Activity
                                    final Intent newIntent = new Intent(myContext, UserSettingsActivity.class);
                                    startActivity(newIntent);
                                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                    finish();
                                } else if (row.has("status") && row.getString("status").equals("error")) {
                                    alert.showAlertDialog(myContext, "", row.getString("data"), false);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
                    // A network failure only hides the progress; no message is shown.
                    dismissAdProgress();
                }
            });
            // Hides the progress shown above when serverRequest returns no handle.
            if (req == null) {
                dismissAdProgress();
            }
        }
    }

    // Method which executes when user clicks on top back button
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home item closes the screen, but true is returned for every item, so all are
        // treated as handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
