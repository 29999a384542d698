/*
 * Robolectric tests that drive the account screens end to end against the stub servers: they build
 * activities, type into fields, click, and read the alert that follows. Helpers chain screens
 * through the next started activity, press alert buttons while idling the main looper, and run the
 * photo picker and crop round trip. register, loginApp, startMain, request, started and waitFor
 * are inherited. TestServers exposes the stored push ids, the mails sent and the advertised app
 * version.
 */
package com.gardafen.chat2co;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.stubserver.TestServers;
import com.shehabic.droppy.views.DroppyMenuItemView;
import com.tangxiaolv.telegramgallery.GalleryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountTest extends AppTest {
	/**
	 * The Robolectric application, used for string resources and preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static <T extends Activity> T build(Class<T> cls, Intent intent) {
		// setup runs the activity through create, start, resume and visible, so its views are
		// ready to click.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the app to start an activity of that class and sets it up. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// started supplies the intent the app launched for that class name, and a fresh controller
		// builds the activity from it.
		return build(cls, started(cls.getName()));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText skips the keyboard, so only the text watchers see the change.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A progress dialog is an AlertDialog subclass, so it is treated as no alert and the waits
		// go past the spinner.
		return d instanceof ProgressDialog ? null : d;
	}

	/** Presses a button of the latest alert and lets its click run. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action and returns the message of the alert it leads to. */
	private static String alertAfter(Runnable action) {
		// Reset first, so an alert from an earlier step cannot satisfy the wait.
		ShadowAlertDialog.reset();
		action.run();
		// waitFor polls until the condition holds, so alerts that appear after a server reply are
		// caught too.
		waitFor("an alert", () -> dialog() != null && dialog().isShowing());
		return shadowOf(dialog()).getMessage().toString();
	}

	private String s(int id) {
		return app.getString(id);
	}

	private static void connected() {
		// The session counts as ready once the signaling client exists and reports that it is
		// connected.
		waitFor("the app to connect", () -> Chat2Application.signaling != null && Chat2Application.signaling.isConnected());
	}

	/** Opens "my menu" from the action bar and clicks the item with that title. */
	private static void myMenu(MainActivity main, int title) {
		// Menu items are found by their visible text, and the click goes to the DroppyMenuItemView
		// that holds the matching view.
		main.findViewById(R.id.header_left).performClick();
		ArrayList<View> found = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, main.getString(title), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.getParent() instanceof DroppyMenuItemView) ((View) v.getParent()).performClick();
		}
	}

	private static UserLoginActivity loginScreen(String action) {
		return build(UserLoginActivity.class, new Intent().putExtra("action", action));
	}

	private static UserSettingsActivity settings() {
		UserSettingsActivity s = build(UserSettingsActivity.class, null);
		// The email field filling in marks the profile as loaded.
		waitFor("the profile", () -> text(s, R.id.txtEmail).length() > 0);
		return s;
	}

	private static void jpeg(OutputStream out) {
		// A blank 400 x 300 landscape JPEG, so a crop to a square shows in the result.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	/** The photo as the app keeps it after the crop: 200 x 200. */
	private static void assertSquare(Bitmap photo) {
		assertEquals(200, photo.getWidth());
		assertEquals(200, photo.getHeight());
	}

	/** Taps the photo and picks a source (the camera or gallery button); returns the picker's intent. */
	private static Intent photoSource(UserSettingsActivity s, int button) throws Exception {
		// FileProvider keeps its path mappings in a static map; clearing it makes the provider
		// build them again for this test's file system.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// Granted up front so the source picker starts without a runtime permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		s.findViewById(R.id.photo).performClick();
		// In the photo alert, the positive button is the camera and the negative one is the
		// gallery, as the callers use them.
		press(button);
		return shadowOf(s).getNextStartedActivityForResult().intent;
	}

	/** Feeds the picker's result back, runs the crop screen that follows and feeds its result back. */
	private static void cropAfter(UserSettingsActivity s, Intent picker, Intent result) {
		// The picker's result makes the activity start the crop screen for a result; that screen
		// runs for real, and its code and data are passed back.
		shadowOf(s).receiveResult(picker, Activity.RESULT_OK, result);
		Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
		CropImage cropper = build(CropImage.class, crop);
		shadowOf(s).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	@Test
	public void registerFromLanding() {
		MainActivity landing = build(MainActivity.class, null);
		landing.findViewById(R.id.btn_register).performClick();
		UserLoginActivity login = next(landing, UserLoginActivity.class);
		type(login, R.id.txtEmail2, "david@mail.test");
		login.findViewById(R.id.btn_next).performClick();
		UserRegisterActivity register = next(login, UserRegisterActivity.class);
		// The username is filled in from the part of the email before "@".
		assertEquals("david", text(register, R.id.txtUsername));
		type(register, R.id.txtFullname, "David Smith");
		type(register, R.id.txtPassword, "secret1");
		// The submit button sits in the action bar's custom view, not in the layout.
		register.getSupportActionBar().getCustomView().findViewById(R.id.btnRight).performClick();
		MainActivity main = next(register, MainActivity.class);
		connected();
		// After registering, the main screen shows its signed-in view with the full name as the
		// title.
		assertEquals(View.VISIBLE, main.findViewById(R.id.viewMain).getVisibility());
		assertEquals("David Smith", text(main, R.id.actionbar_mytitle));
		// The chosen login is kept in preferences.
		assertEquals("david", CommonUtilities.getString(Configure.USER_LOGIN, app));
	}

	@Test
	public void registerRefusesBadInputAndUsedEmailOrUsername() {
		// An existing account is what makes the used-email and used-username cases possible.
		register("erika", "Erika", "secret1");
		UserLoginActivity login = loginScreen("register");
		View next = login.findViewById(R.id.btn_next);
		// A blank email and one without "@" both fail the app's own check before any request is
		// made.
		for (String email : new String[]{" ", "erika.mail.test"}) {
			type(login, R.id.txtEmail2, email);
			assertEquals(s(R.string.invalid_email_address), alertAfter(next::performClick));
		}
		// The match ignores case: the registered address in other letter case still counts as
		// taken.
		type(login, R.id.txtEmail2, "Erika@mail.test");
		assertEquals("This email address is already registered.", alertAfter(next::performClick));
		assertNull(shadowOf(login).getNextStartedActivity());

		UserRegisterActivity register = build(UserRegisterActivity.class, new Intent().putExtra("email", "frank@mail.test"));
		View submit = register.getSupportActionBar().getCustomView().findViewById(R.id.btnRight);
		// Each case is the username, password, full name and expected alert; several failures are
		// joined with newlines in the order username, password, full name.
		String[][] cases = {
				{"", "", "", s(R.string.the_username_is_required_field) + "\n" + s(R.string.password_is_required_field) + "\n" + s(R.string.the_fullname_is_required_field)},
				{"abcd", "abcdefghijklmnopqrstu", "Frank", s(R.string.the_minimum_length_of_the_username_is_5) + "\n" + s(R.string.the_maximum_length_of_the_password_is_20)},
				{"abcdefghijklmnopqrstu", "abcd", "Frank", s(R.string.the_maximum_length_of_the_username_is_20) + "\n" + s(R.string.the_minimum_length_of_the_password_is_5)},
				{"frank smith", "sec*ret", "Frank", s(R.string.username_must_be_alphanumeric_combination) + "\n" + s(R.string.password_must_be_alphanumeric_combination)},
				{"erika", "secret1", "Frank", "This username is already taken."}};
		for (String[] c : cases) {
			type(register, R.id.txtUsername, c[0]);
			type(register, R.id.txtPassword, c[1]);
			type(register, R.id.txtFullname, c[2]);
			assertEquals(c[3], alertAfter(submit::performClick));
		}
		// No case may open another screen or sign the user in.
		assertNull(shadowOf(register).getNextStartedActivity());
		assertFalse(CommonUtilities.isLogin());
	}

	@Test
	public void loginFromLandingSendsThePushToken() {
		register("grace", "Grace Hopper", "secret1");
		MainActivity landing = build(MainActivity.class, null);
		// Opening the landing screen starts the push registration service, which the test then
		// runs by hand to get a token.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
		String regid = CommonUtilities.getString(Configure.REGID, app);
		assertFalse(regid.isEmpty());

		landing.findViewById(R.id.btn_login).performClick();
		UserLoginActivity login = next(landing, UserLoginActivity.class);
		type(login, R.id.txtUsername, "grace");
		type(login, R.id.txtPassword, "secret1");
		((TextView) login.findViewById(R.id.txtPassword)).onEditorAction(EditorInfo.IME_ACTION_GO);
		// The Go action on the password field above submits the login without a button click.
		MainActivity main = next(login, MainActivity.class);
		connected();
		assertEquals("Grace Hopper", text(main, R.id.actionbar_mytitle));
		// The token saved on the device reached the server with the login.
		assertEquals(regid, TestServers.regid("grace"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheServersError() {
		register("henry", "Henry Ford", "secret1");
		UserLoginActivity login = loginScreen("login");
		TextView password = (TextView) login.findViewById(R.id.txtPassword);
		type(login, R.id.txtUsername, "henry");
		// A blank password fails locally with the app's string; the wrong password after it
		// reaches the server and shows the server's message.
		type(login, R.id.txtPassword, "  ");
		assertEquals(s(R.string.invalid_username_or_password), alertAfter(() -> password.onEditorAction(EditorInfo.IME_ACTION_GO)));
		type(login, R.id.txtPassword, "secret2");
		assertEquals("Wrong username or password.", alertAfter(() -> password.onEditorAction(EditorInfo.IME_ACTION_GO)));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(CommonUtilities.isLogin());
	}

	@Test
	public void forgotPasswordSendsANewOne() {
		register("irene", "Irene Adler", "secret1");
		UserLoginActivity login = loginScreen("login");
		login.findViewById(R.id.btn_forgot).performClick();
		UserForgotActivity forgot = next(login, UserForgotActivity.class);
		type(forgot, R.id.txtEmail, "irene@mail.test");
		assertEquals("A new password has been sent to irene@mail.test.", alertAfter(forgot.findViewById(R.id.btn_reset)::performClick));
		// Exactly one mail went to the account's address.
		assertEquals(1, TestServers.mails("irene@mail.test").size());
		// Closing the success alert also finishes the forgot screen.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void forgotPasswordWithUnknownOrEmptyEmail() {
		UserForgotActivity forgot = build(UserForgotActivity.class, null);
		View reset = forgot.findViewById(R.id.btn_reset);
		type(forgot, R.id.txtEmail, "nobody@mail.test");
		assertEquals("No account is registered with this email address.", alertAfter(reset::performClick));
		assertEquals(s(R.string.failed), shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		// A failed reset leaves the screen open for another try.
		assertFalse(forgot.isFinishing());
		ShadowAlertDialog.reset();
		type(forgot, R.id.txtEmail, " ");
		// A blank email shows no alert at all.
		reset.performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void profileSavesFieldsAndAPhotoFromTheGallery() throws Exception {
		loginApp("jackie", "Jackie Chan");
		MainActivity main = startMain();
		myMenu(main, R.string.edit_my_account);
		UserSettingsActivity s = next(main, UserSettingsActivity.class);
		waitFor("the profile", () -> text(s, R.id.txtEmail).equals("jackie@mail.test"));
		type(s, R.id.txtDisplayName, "Jackie Robinson");
		type(s, R.id.txtEmail, "jr@mail.test");
		type(s, R.id.txtAbout, "Baseball");
		type(s, R.id.txtWebsite, "http://jr.test");
		// The test writes the picked image into the app's external folder before the gallery is
		// opened.
		File picked = new File(CommonUtilities.pathExternalStorage(), "picked.jpg");
		try (OutputStream out = new FileOutputStream(picked)) {
			jpeg(out);
		}
		Intent gallery = photoSource(s, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery returns its picks as a list of paths under "PHOTOS".
		cropAfter(s, gallery, new Intent().putExtra("PHOTOS", new ArrayList<>(List.of(picked.getPath()))));
		// fileExternalStorage(1) is where the cropped photo is written; its bytes are kept to
		// compare with the upload.
		byte[] photo = Files.readAllBytes(new File(s.fileExternalStorage(1)).toPath());

		s.findViewById(R.id.btnSave).performClick();
		// Saving opens the settings screen again, which then reloads the profile.
		UserSettingsActivity again = next(s, UserSettingsActivity.class);
		waitFor("the saved profile", () -> text(again, R.id.txtAbout).equals("Baseball"));
		assertEquals("Jackie Robinson", text(again, R.id.txtDisplayName));
		assertEquals("Jackie Robinson", text(again, R.id.lblDisplayName));
		assertEquals("jr@mail.test", text(again, R.id.txtEmail));
		assertEquals("http://jr.test", text(again, R.id.txtWebsite));
		// The stored avatar URL serves exactly the cropped bytes.
		try (InputStream in = new URL(CommonUtilities.getString(Configure.AVATAR, app)).openStream()) {
			assertArrayEquals(photo, in.readAllBytes());
		}
		assertSquare(BitmapFactory.decodeByteArray(photo, 0, photo.length));
	}

	@Test
	public void profilePhotoFromTheCamera() throws Exception {
		loginApp("nina1", "Nina Simone");
		UserSettingsActivity s = settings();
		Intent camera = photoSource(s, AlertDialog.BUTTON_POSITIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a JPEG where the capture intent's EXTRA_OUTPUT points, as a camera would.
		try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			jpeg(out);
		}
		// The camera returns no data, so the app reads its own output file.
		cropAfter(s, camera, null);
		assertSquare(BitmapFactory.decodeFile(s.fileExternalStorage(1)));
	}

	@Test
	public void profileSaveRefusesBadFieldsAndAWrongOldPassword() throws Exception {
		loginApp("kevin", "Kevin Bacon");
		UserSettingsActivity s = settings();
		View save = s.findViewById(R.id.btnSave);
		String required = s(R.string.display_name_email_are_required_fields) + "\n", shortName = s(R.string.the_minimum_length_of_the_display_name_is_6) + "\n",
				badEmail = s(R.string.invalid_email_address) + "\n";
		// Each case is the display name, email, old password, new password and expected message;
		// local failures each end in a newline, while the server's wrong-old-password reply has
		// none.
		String[][] cases = {
				{"", "kevin@mail.test", "", "", required + shortName},
				{"Kevin Bacon", "", "", "", required + badEmail},
				{"Kevin", "kevin.mail.test", "", "", shortName + badEmail},
				{"Kevin Bacon", "kevin@mail.test", "secret1", "abcd", s(R.string.the_minimum_length_of_the_new_password_is_5) + "\n"},
				{"Kevin Bacon", "kevin@mail.test", "", "secret2", s(R.string.old_password_is_required) + "\n"},
				{"Kevin Bacon", "kevin@mail.test", "secret9", "secret2", "The old password is incorrect."}};
		for (String[] c : cases) {
			type(s, R.id.txtDisplayName, c[0]);
			type(s, R.id.txtEmail, c[1]);
			type(s, R.id.txtOldPassword, c[2]);
			type(s, R.id.txtNewPassword, c[3]);
			assertEquals(c[4], alertAfter(save::performClick));
		}
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() throws Exception {
		loginApp("laura", "Laura Palmer");
		UserSettingsActivity s = settings();
		type(s, R.id.txtOldPassword, "secret1");
		type(s, R.id.txtNewPassword, "secret2");
		s.findViewById(R.id.btnSave).performClick();
		next(s, UserSettingsActivity.class);
		// Direct login requests show that only the new password works after the change.
		for (String password : new String[]{"secret1", "secret2"}) {
			ServerManager login = new ServerManager();
			login.setAction("mtapi_login");
			login.setUsername("laura");
			login.setPassword(password);
			assertEquals(password.equals("secret2"), request(login).getString("status").equals("success"));
		}
	}

	@Test
	public void logoutFromMyMenu() throws Exception {
		loginApp("mike1", "Mike Ross");
		MainActivity main = startMain();
		myMenu(main, R.string.sign_out_chat2);
		// Signing out asks for confirmation first.
		assertEquals(s(R.string.are_you_sure_you_want_to_log_out), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		MainActivity landing = next(main, MainActivity.class);
		assertFalse(CommonUtilities.isLogin());
		// The user keys are cleared, the signaling client is dropped, and the landing screen shows
		// its login view.
		assertEquals("", CommonUtilities.getString(Configure.DISPLAY_NAME, app));
		assertNull(Chat2Application.signaling);
		assertEquals(View.VISIBLE, landing.findViewById(R.id.viewLogin).getVisibility());
	}

	@Test
	public void everyStartChecksForANewerVersion() {
		build(MainActivity.class, null);
		// The test takes TALK_TIME becoming "0" as the sign that the version check has finished.
		waitFor("the version check", () -> CommonUtilities.getString(Configure.TALK_TIME, app).equals("0"));
		assertNull(dialog());
		// Raising the server's advertised version makes the next start offer an update.
		TestServers.android_version = "1.0.1";
		MainActivity main = build(MainActivity.class, null);
		waitFor("the update offer", () -> dialog() != null);
		assertEquals(s(R.string.download_new_version_of_the_app), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		// The neutral button opens the app's store page.
		assertEquals("market://details?id=com.gardafen.chat2co", shadowOf(main).getNextStartedActivity().getData().toString());
	}
}
