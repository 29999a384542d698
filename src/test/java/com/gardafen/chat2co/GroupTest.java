/*
 * Tests the chat app's group features end to end under Robolectric against the stub servers:
 * creating, joining, sharing, listing members, editing and leaving a group. Most tests log in
 * through loginApp and seed state first, with Peer messages or with groups made over a separate
 * signaling socket. They then start MainActivity and work its screens by tapping views found by
 * their text. Results are checked in the app's own room list (rows), in a peer's list as the
 * server returns it (listed), and in mails captured by TestServers. start sets ctl and main, and
 * open, menu, rows and shared read them, so start has to run before any of those.
 */
package com.gardafen.chat2co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;
import com.gardafen.stubserver.TestServers;
import com.tangxiaolv.telegramgallery.GalleryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GroupTest extends AppTest {
	/**
	 * Controller of the running MainActivity; open and the alert test send new intents through it
	 * so the same activity instance receives the chat chosen.
	 */
	private ActivityController<MainActivity> ctl;
	private MainActivity main;

	/** Starts the app (logged in) and waits until its room list shows that name. */
	private void start(String shows) {
		// setup() takes the activity through create, start and resume, so the list fragment and
		// its adapter exist before rows reads them.
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		main = ctl.get();
		// The list fills from the server after the screen is up, so the name is polled for; opened
		// then waits for whatever chat the app selected by itself.
		waitFor(shows + " in my list", () -> rows().contains(shows));
		opened();
	}

	/** Waits until the chat the app opened has loaded (a chat tapped while another loads does not take). */
	private void opened() {
		waitFor("the chat to open", () -> {
			try {
				// isRetrieveData is a private field of CommonActivity and is read by reflection;
				// if it cannot be found, the AssertionError fails the test instead of letting it
				// poll.
				Field loading = CommonActivity.class.getDeclaredField("isRetrieveData");
				loading.setAccessible(true);
				// Two conditions must hold: loading has finished, and the activity's current chat
				// equals the id saved under CURRENT_CHAT_ID, so a chat that is still switching
				// does not count as open.
				return !loading.getBoolean(main) && main.current_chat_id.equals(CommonUtilities.getString(Configure.CURRENT_CHAT_ID, main));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Taps a chat in the list; the app hands the chat to its running MainActivity (singleTask). */
	private void open(String name) {
		tap(main.mFrag.mRecyclerView, name);
		// The intent the row click started for MainActivity is delivered to the existing activity
		// as a new intent, the way the system hands a singleTask activity its next launch.
		ctl.newIntent(started(MainActivity.class.getName()));
		opened();
	}

	/**
	 * Names in adapter order: group_name for rows whose is_group is "1", user_name for the others;
	 * an adapter that is not set yet gives an empty list, so a waitFor that polls this keeps
	 * polling.
	 */
	private List<String> rows() {
		List<String> names = new ArrayList<>();
		MenuListAdapter list = main.mFrag.clientAdapter;
		for (int i = 0; list != null && i < list.getItemCount(); i++) {
			names.add(list.getItem(i).is_group.equals("1") ? list.getItem(i).group_name : list.getItem(i).user_name);
		}
		return names;
	}

	/** Clicks the view showing that text (or its clickable parent), as a finger does. */
	private static void tap(View root, String text) {
		View v = find(root, text);
		assertNotNull("no " + text, v);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		// The condition holds at once, so this call waits for no state; it only runs the click's
		// aftermath through waitFor before the caller goes on.
		waitFor("the click", () -> true);
	}

	/**
	 * Depth-first search that visits children from last to first, so when two shown views carry
	 * the same text, the later child in each group is found first; a CheckBox is a TextView and
	 * can be matched by its label; returns null when nothing matches.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
		// For a view that is not a ViewGroup the index starts at -1, so the loop body never runs.
		for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			View hit = find(((ViewGroup) v).getChildAt(i), text);
			if (hit != null) return hit;
		}
		return null;
	}

	/** Opens a popup menu from its anchor and clicks one of its items. */
	private void menu(int anchor, int item) {
		main.findViewById(anchor).performClick();
		// The item is looked up in the activity window by its localized text, after the anchor's
		// click has opened the popup.
		tap(main.getWindow().getDecorView(), main.getString(item));
	}

	private <T extends Activity> T screen(Class<T> type) {
		// The activity is built from the exact intent that the previous click started, so every
		// extra it carries (such as the chat id) reaches the new screen.
		return Robolectric.buildActivity(type, started(type.getName())).setup().get();
	}

	private static void submit(CommonActivity screen) {
		// The submit button is btnRight in the action bar's custom view, not in the activity's
		// layout.
		screen.getSupportActionBar().getCustomView().findViewById(R.id.btnRight).performClick();
	}

	private static String alertText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null both when no dialog was made and when the latest one is no longer showing, so
		// assertNull and a text comparison can tell "no alert" apart from "this alert".
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** The text the app hands to the system share sheet. */
	private String shared() {
		Intent chooser = started(Intent.ACTION_CHOOSER);
		// The app starts ACTION_CHOOSER, which wraps the real send intent in EXTRA_INTENT; the
		// shared text sits in that inner intent.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Creates a group through the realtime server as its owner (a socket of the owner's own); returns the ack. */
	private static JSONObject group(String owner, String name, String members) {
		// A signaling instance of its own, so the group is created as the given owner regardless
		// of who is logged into the app; its socket is destroyed once the ack has arrived.
		GardaFenSignaling s = new GardaFenSignaling();
		s.connectToServer(owner, Configure.DOMAIN_NAME);
		waitFor("the owner to connect", s::isConnected);
		// A one-slot array lets the callback lambda store the ack while the local stays
		// effectively final.
		JSONObject[] ack = new JSONObject[1];
		// members is passed as a plain string: empty for no members or a single id in these tests.
		// The avatar name "owner.jpg" is what the members test expects as the owner row's avatar
		// tag.
		s.createGroup(name, "", members, owner, "", "", "owner.jpg", "", data -> ack[0] = (JSONObject) data);
		waitFor("the group", () -> ack[0] != null);
		s.destroySocket();
		return ack[0];
	}

	/** The row of a user's room list for that group name, as the server gives it, or null. */
	private static JSONObject listed(Peer p, String name) throws Exception {
		JSONArray[] got = new JSONArray[1];
		// Asks the server for the peer's room list under the room name generated from its uid, the
		// first page of at most 50 rows starting at offset 0.
		p.signaling.getRoomClients(CommonUtilities.generateRoomName(p.uid), 50, 0, data -> got[0] = data);
		waitFor("the list of " + p.name, () -> got[0] != null);
		// The rows sit in the first element of the array the callback gets; a match needs
		// group_name to equal name exactly.
		JSONArray rows = got[0].getJSONArray(0);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("group_name").equals(name)) return rows.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void createGroupFromMyMenu() throws Exception {
		String me = loginApp("olga01", "Olga");
		Peer bob = new Peer("bobby1", "Bob");
		// Bob's message makes him a contact, so he is offered as a participant and his chat gives
		// start a row to wait for.
		bob.say(me, "hi", false);
		start("Bob");
		menu(R.id.header_left, R.string.create_group);
		GroupCreateActivity create = screen(GroupCreateActivity.class);
		((TextView) create.findViewById(R.id.txtGroupName)).setText("Hikers");
		tap(create.findViewById(R.id.view_participants), "Bob");
		((TextView) create.findViewById(R.id.txtEmails)).setText("carol@mail.test\ndan@mail.test");
		submit(create);
		waitFor("the screen to close", create::isFinishing);
		waitFor("the group in my list", () -> rows().contains("Hikers"));
		JSONObject row = listed(bob, "Hikers");
		// user_room lists member ids separated by commas, creator first: the logged-in id, then
		// Bob's idHash.
		assertEquals(me + "," + bob.idHash, row.getString("user_room"));
		// The invitation mail ends with a space and then the group's code.
		assertTrue(TestServers.mails("dan@mail.test").get(0).endsWith(" " + row.getString("group_code")));
	}

	@Test
	public void createGroupNeedsNameAndParticipant() throws Exception {
		loginApp("olga01", "Olga");
		GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
		// The form is submitted empty first: the name is checked before the participants.
		submit(create);
		assertEquals(create.getString(R.string.group_name_is_required_field), alertText());
		((TextView) create.findViewById(R.id.txtGroupName)).setText("Hikers");
		submit(create);
		assertEquals(create.getString(R.string.at_least_1_participant_must_be_selected), alertText());
	}

	@Test
	public void joinGroupByCode() throws Exception {
		String me = loginApp("olga01", "Olga");
		Peer bob = new Peer("bobby1", "Bob");
		bob.say(me, "hi", false);
		// Bob creates the group with no members; only its code is used, so Olga can join by typing
		// it.
		String code = group(bob.idHash, "Hikers", "").getString("group_code");
		start("Bob");
		menu(R.id.header_left, R.string.join_group);
		GroupJoinActivity join = screen(GroupJoinActivity.class);
		((TextView) join.findViewById(R.id.txtCode)).setText(code);
		join.findViewById(R.id.btn_submit).performClick();
		waitFor("the screen to close", join::isFinishing);
		waitFor("the group in my list", () -> rows().contains("Hikers"));
	}

	@Test
	public void joinIgnoresBlankCodeAndShowsTheServersAnswer() throws Exception {
		loginApp("olga01", "Olga");
		startMain();
		GroupJoinActivity join = Robolectric.buildActivity(GroupJoinActivity.class).setup().get();
		TextView code = join.findViewById(R.id.txtCode);
		code.setText("  ");
		join.findViewById(R.id.btn_submit).performClick();
		// No progress dialog means the blank code was rejected before any request went out.
		assertNull(Chat2Application.adProgress);
		code.setText("NOPE42");
		// The keyboard's Go action submits the code just as the button does.
		code.onEditorAction(EditorInfo.IME_ACTION_GO);
		waitFor("the server's answer", () -> "Invalid group code".equals(alertText()));
		// The screen stays open after the server rejects the code, so the user can correct it.
		assertFalse(join.isFinishing());
	}

	@Test
	public void shareGroupCodeFromGroupMenu() throws Exception {
		String me = loginApp("olga01", "Olga");
		Peer bob = new Peer("bobby1", "Bob");
		// Olga is made a member of Bob's group, so Hikers appears in her list for start to wait
		// for.
		String code = group(bob.idHash, "Hikers", me).getString("group_code");
		start("Hikers");
		menu(R.id.btn_client_menu, R.string.share_group_code);
		assertEquals(main.getString(R.string.please_use_this_code, code), shared());
	}

	@Test
	public void groupOpenedFromAMessageAlertSharesItsCode() throws Exception {
		String me = loginApp("olga01", "Olga");
		Peer bob = new Peer("bobby1", "Bob");
		JSONObject g = group(bob.idHash, "Hikers", me);
		bob.say(me, "hi", false);
		start("Hikers");
		// The second argument is the group's id, so this is a group message; Olga is looking at a
		// chat, so it arrives as an alert that names the sender.
		bob.say(g.getString("group_id"), "hello all", true);
		waitFor("the message alert", () -> "Bob: hello all".equals(alertText()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ctl.newIntent(started(MainActivity.class.getName()));
		opened();
		menu(R.id.btn_client_menu, R.string.share_group_code);
		assertEquals(main.getString(R.string.please_use_this_code, g.getString("group_code")), shared());
	}

	@Test
	public void membersOfGroupFromGroupMenu() throws Exception {
		String me = loginApp("olga01", "Olga");
		Peer bob = new Peer("bobby1", "Bob");
		group(bob.idHash, "Hikers", me);
		start("Hikers");
		main.findViewById(R.id.btn_client_menu).performClick();
		// Bob owns the group, so Edit group is missing from Olga's menu; the popup stays open for
		// the next tap.
		assertNull(find(main.getWindow().getDecorView(), main.getString(R.string.edit_group)));
		tap(main.getWindow().getDecorView(), main.getString(R.string.members_of_group));
		GroupMembersActivity members = screen(GroupMembersActivity.class);
		ListView list = members.findViewById(R.id.listListing);
		// Two members, owner Bob and Olga, in that order in the adapter.
		waitFor("the members", () -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.row_username)).getText().toString());
		// The owner row's avatar view is tagged with the avatar name given when the group was
		// made.
		assertEquals("owner.jpg", row.findViewById(R.id.row_avatar).getTag());
		row = list.getAdapter().getView(1, null, list);
		assertEquals("Olga", ((TextView) row.findViewById(R.id.row_username)).getText().toString());

		// A chat id with no group behind it on the server ends in the no-members message instead
		// of a list.
		GroupMembersActivity none = Robolectric.buildActivity(GroupMembersActivity.class,
				new Intent().putExtra("current_chat_id", "grp-none")).setup().get();
		TextView info = none.findViewById(R.id.txtListingInfo);
		waitFor("no members", () -> info.getText().toString().equals(none.getString(R.string.no_members_found)));
	}

	/** A group I own with Bob in it, opened from my list; Carol is a contact outside it. */
	private JSONObject myGroupOpen(Peer bob, Peer carol) throws Exception {
		String me = loginApp("olga01", "Olga");
		bob.say(me, "hi", false);
		carol.say(me, "hi", false);
		JSONObject g = group(me, "Hikers", bob.idHash);
		start("Hikers");
		open("Hikers");
		return g;
	}

	@Test
	public void editGroupAsOwner() throws Exception {
		Peer bob = new Peer("bobby1", "Bob"), carol = new Peer("carol1", "Carol");
		JSONObject g = myGroupOpen(bob, carol);
		menu(R.id.btn_client_menu, R.string.edit_group);
		GroupEditActivity edit = screen(GroupEditActivity.class);
		TextView name = edit.findViewById(R.id.txtGroupName);
		waitFor("the group", () -> name.getText().toString().equals("Hikers"));
		CheckBox member = (CheckBox) find(edit.findViewById(R.id.view_participants), "Bob");
		// An existing member is shown checked and cannot be unticked; Carol's box, which is not
		// checked, is tapped to add her.
		assertTrue(member.isChecked() && !member.isClickable());
		tap(edit.findViewById(R.id.view_participants), "Carol");
		name.setText("Trekkers");
		((TextView) edit.findViewById(R.id.txtEmails)).setText("dan@mail.test");

		// The storage permission is granted in advance, so the photo click goes straight on to the
		// source dialog without asking for it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		edit.findViewById(R.id.photo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		File picked = new File(CommonUtilities.pathExternalStorage(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A real 400 by 300 JPEG gives the cropper an image it can decode.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent gallery = started(GalleryActivity.class.getName());
		// The gallery result returns the file's path in the PHOTOS list; the edit screen then
		// starts CropImage, which is built from that intent and whose own result is fed back.
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("PHOTOS", new ArrayList<>(List.of(picked.getPath()))));
		Intent crop = started(CropImage.class.getName());
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		submit(edit);
		waitFor("the screen to close", edit::isFinishing);
		JSONObject row = listed(bob, "Trekkers");
		// Carol is appended after the existing members, and Bob's list already shows the new name.
		assertEquals(main.my_id + "," + bob.idHash + "," + carol.idHash, row.getString("user_room"));
		assertFalse(row.getString("group_avatar").isEmpty());
		// Dan's invitation carries the group's unchanged code.
		assertTrue(TestServers.mails("dan@mail.test").get(0).endsWith(" " + g.getString("group_code")));
	}

	@Test
	public void editNeedsAName() throws Exception {
		myGroupOpen(new Peer("bobby1", "Bob"), new Peer("carol1", "Carol"));
		menu(R.id.btn_client_menu, R.string.edit_group);
		GroupEditActivity edit = screen(GroupEditActivity.class);
		TextView name = edit.findViewById(R.id.txtGroupName);
		waitFor("the group", () -> name.getText().toString().equals("Hikers"));
		// A name of only a space counts as missing.
		name.setText(" ");
		submit(edit);
		assertEquals(edit.getString(R.string.group_name_is_required_field), alertText());
		// No progress dialog appears, so the rejected edit never reached the server.
		assertNull(Chat2Application.adProgress);
	}

	@Test
	public void leaveGroupHandsAdminToTheNextMember() throws Exception {
		Peer bob = new Peer("bobby1", "Bob");
		myGroupOpen(bob, new Peer("carol1", "Carol"));
		menu(R.id.btn_client_menu, R.string.exit_group);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaving removes Hikers from Olga's list while her direct chat with Bob stays.
		waitFor("my list without the group", () -> !rows().contains("Hikers") && rows().contains("Bob"));
		JSONObject row = listed(bob, "Hikers");
		// Both user_id and user_room become Bob's idHash: he is the admin now and the only member
		// left.
		assertEquals(bob.idHash, row.getString("user_id"));
		assertEquals(bob.idHash, row.getString("user_room"));
	}

	@Test
	public void editChecksWholeMemberIdsOnly() throws Exception {
		String me = loginApp("olga01", "Olga");
		Peer bob = new Peer("bobby1", "Bob");
		bob.say(me, "hi", false);
		// The only member's id is Bob's id with "0" appended, so Bob's id is a prefix of it; Bob's
		// box has to stay unchecked and clickable.
		group(me, "Hikers", bob.idHash + "0");
		start("Hikers");
		open("Hikers");
		menu(R.id.btn_client_menu, R.string.edit_group);
		GroupEditActivity edit = screen(GroupEditActivity.class);
		waitFor("the group", () -> ((TextView) edit.findViewById(R.id.txtGroupName)).getText().toString().equals("Hikers"));
		CheckBox notMember = (CheckBox) find(edit.findViewById(R.id.view_participants), "Bob");
		assertTrue(!notMember.isChecked() && notMember.isClickable());
	}

	@Test
	public void joinAndCreateWhileDisconnectedSayWhy() throws Exception {
		loginApp("olga01", "Olga");
		// Seeds the cached room list with Bob, so the create screen can offer him as a participant
		// although the app never connected.
		CommonUtilities.saveRoomClientsCache(new JSONArray("[{\"is_group\":\"0\",\"user_id\":\"mt_bob\",\"user_name\":\"Bob\"}]"));
		GroupJoinActivity join = Robolectric.buildActivity(GroupJoinActivity.class).setup().get();
		String why = join.getString(R.string.please_connect_to_working_internet_connection);
		((TextView) join.findViewById(R.id.txtCode)).setText("ABC123");
		join.findViewById(R.id.btn_submit).performClick();
		// Neither screen shows a progress dialog; both show the connection alert instead.
		assertNull(Chat2Application.adProgress);
		assertEquals(why, alertText());
		GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();
		((TextView) create.findViewById(R.id.txtGroupName)).setText("Hikers");
		tap(create.findViewById(R.id.view_participants), "Bob");
		submit(create);
		assertNull(Chat2Application.adProgress);
		assertEquals(why, alertText());
	}
}
