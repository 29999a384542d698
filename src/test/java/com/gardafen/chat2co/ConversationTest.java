/*
 * Robolectric tests that drive MainActivity against the test signaling server, with Peer objects
 * acting as other users who send texts, create groups and block Ann. Each test logs Ann in and has
 * peers act first; start then syncs those peers, builds the activity and waits for the app's
 * signaling connection. Helpers read state straight from the activity: the chat adapter's bubbles,
 * the side-list adapter's rows and the title view. They act through clicks, editor actions and
 * reflective access to the chat menu and swipe listener. Replies from asynchronous server calls
 * are caught in one-element arrays and polled with waitFor, and timed UI work is run by idling the
 * main looper.
 */
package com.gardafen.chat2co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;
import com.gardafen.stubserver.TestServers;
import com.shehabic.droppy.DroppyMenuPopup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ConversationTest extends AppTest {
	/**
	 * Controller of the current activity, used to deliver new intents and to drive pause, stop and
	 * destroy; tests that rebuild the activity reassign it together with main.
	 */
	ActivityController<MainActivity> ctl;
	MainActivity main;

	/** Starts MainActivity once the server has handled all the given peers sent. */
	void start(Intent intent, Peer... peers) {
		for (Peer p : peers) p.sync();
		// setup() runs the activity through create, start and resume in one call; intent may be
		// null for a plain launch.
		ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = ctl.get();
		// On tablets the main looper is advanced one second so that delayed posted tasks run
		// before the connection wait.
		if (main.isTablet) later(1);
		// Chat2Application.signaling stays null until the app creates it, hence the null check
		// before isConnected.
		waitFor("the app to connect", () -> Chat2Application.signaling != null && Chat2Application.signaling.isConnected());
	}

	void open(String chat, String text) {
		// Both conditions are needed: the id alone can match before the messages load, and the
		// text alone could belong to another chat.
		waitFor("chat " + chat + " with " + text, () -> chat.equals(main.current_chat_id) && bubbles().contains(text));
	}

	List<String> bubbles() {
		List<String> list = new ArrayList<>();
		// Collects only the message text of each item in adapter order, so index 0 is the topmost
		// bubble.
		for (int i = 0; i < main.chatAdapter.getItemCount(); i++) list.add(main.chatAdapter.getItem(i).getMessage());
		return list;
	}

	MenuListAdapter.MenuItemClient row(int i) {
		return main.mFrag.clientAdapter.getItem(i);
	}

	int rows() {
		return main.mFrag.clientAdapter.getItemCount();
	}

	String title() {
		return ((TextView) main.findViewById(R.id.actionbar_clienttitle)).getText().toString();
	}

	void send(String text) {
		main.messageTC.setText(text);
		main.messageTC.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	/** Taps a side-list row and hands the started intent to the running (singleTask) activity. */
	void tap(int i) {
		item(main.mFrag.mRecyclerView, i).performClick();
		// getNextStartedActivity takes the intent the click started, and newIntent delivers it to
		// the same activity instead of creating a second one.
		ctl.newIntent(shadowOf(main).getNextStartedActivity());
	}

	/** The laid-out view of a list's item i. */
	static View item(RecyclerView list, int i) {
		// Forces a measure and layout pass at 480 by 8000 pixels so the RecyclerView binds view
		// holders; without it findViewHolderForAdapterPosition finds no holder. The tall height
		// lets rows far down the list be bound.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return list.findViewHolderForAdapterPosition(i).itemView;
	}

	String info(int i) {
		// The txtInfo line of a bubble is where tests look for the sender name in groups or the
		// delivered and read labels.
		return ((TextView) item(main.messagesContainer, i).findViewById(R.id.txtInfo)).getText().toString();
	}

	void confirm() {
		// Presses the positive button of the newest dialog, which the delete, block and leave menu
		// actions show before acting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A round trip on the peer's socket, so the server has handled all it sent before. */

	/** The last message of a contact's row in a user's chat list on the server. */
	static String lastMsg(GardaFenSignaling s, String owner, String contact) throws Exception {
		// A one-element array lets the callback lambda store the reply, since captured locals must
		// be effectively final.
		JSONArray[] list = new JSONArray[1];
		s.getRoomClients(owner, 50, 0, data -> list[0] = data);
		waitFor("the list of " + owner, () -> list[0] != null);
		// Rows sit in the first inner array of the reply; null is returned when the owner's list
		// has no row for the contact.
		for (int i = 0; i < list[0].getJSONArray(0).length(); i++) {
			JSONObject row = list[0].getJSONArray(0).getJSONObject(i);
			if (row.getString("user_id").equals(contact)) return row.getString("last_msg");
		}
		return null;
	}

	static void later(int seconds) {
		// Runs the tasks posted on the main looper up to the given number of seconds ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Opens the chat menu and clicks its clickable item number id. */
	void menu(int id) throws Exception {
		main.findViewById(R.id.btn_client_menu).performClick();
		// clientMenu is private, so it is read by reflection after the click above has shown the
		// popup; id then picks a view inside the popup's menu view.
		Field f = MainActivity.class.getDeclaredField("clientMenu");
		f.setAccessible(true);
		((DroppyMenuPopup) f.get(main)).getMenuView().findViewById(id).performClick();
	}

	@Test
	public void conversationsListOpensSavedChatAndTappedRow() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob"), cat = new Peer("catty", "Cat");
		bob.say(me, "from bob", false);
		cat.say(me, "from cat", false);
		// Saving Cat as the current chat makes the app open Cat's chat on start rather than
		// another row.
		CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, cat.idHash, Chat2Application.getInstance());
		start(null, bob, cat);
		open(cat.idHash, "from cat");
		assertEquals(2, rows());
		assertEquals("Cat", title());
		// Both rows are also written to the room-clients cache.
		assertEquals(2, CommonUtilities.loadRoomClientsCache().length());

		// Row order is not fixed, so Bob's row is found by id before tapping.
		tap(row(0).user_id.equals(bob.idHash) ? 0 : 1);
		open(bob.idHash, "from bob");
		assertEquals("Bob", title());
		// Switching chats replaces the bubbles instead of appending to them.
		assertFalse(bubbles().contains("from cat"));
	}

	@Test
	public void sendToContactRelaysNotifiesAndMovesRowToTop() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob"), cat = new Peer("catty", "Cat");
		bob.say(me, "from bob", false);
		cat.say(me, "from cat", false);
		start(null, bob, cat);
		waitFor("both rows", () -> rows() == 2);
		// to is the contact in row 1 and first is the other one; the app first opens first, and
		// sending to to must then move its row to the top.
		Peer to = row(1).user_id.equals(bob.idHash) ? bob : cat, first = to == bob ? cat : bob;
		open(first.idHash, "from " + first.name.toLowerCase());
		tap(1);
		open(to.idHash, "from " + to.name.toLowerCase());
		int shown = bubbles().size();
		// A message of only spaces must add no bubble.
		send("   ");
		waitFor("nothing", () -> true);
		assertEquals(shown, bubbles().size());

		// The bubble keeps the emoji as typed, while the row, the relayed payload, the push and
		// both server-side last messages carry the :grinning: alias; the drawn row text shows the
		// emoji again.
		send("hi \uD83D\uDE00");
		assertEquals("hi \uD83D\uDE00", bubbles().get(shown));
		assertEquals("", main.messageTC.getText().toString());
		// The row moves to the top straight after send returns, before any server reply is
		// awaited.
		assertEquals(to.idHash, row(0).user_id);
		assertEquals("hi :grinning:", row(0).last_msg);
		waitFor("the text to arrive", () -> to.event("GardaFenDidReceivedMessage") != null);
		JSONObject got = ((JSONObject) to.event("GardaFenDidReceivedMessage")).getJSONObject("payload");
		assertEquals("hi :grinning:", got.getString("text"));
		assertEquals(me, got.getString("fromEncryptId"));
		// Exactly one push must be stored for the recipient.
		waitFor("the push", () -> TestServers.pushes(to.idHash).size() == 1);
		assertEquals("hi :grinning:", TestServers.pushes(to.idHash).get(0).get("message"));
		assertEquals("hi :grinning:", lastMsg(to.signaling, to.idHash, me));
		assertEquals("hi :grinning:", lastMsg(Chat2Application.signaling, me, to.idHash));
		assertEquals("hi \uD83D\uDE00", ((TextView) item(main.mFrag.mRecyclerView, 0).findViewById(R.id.row_last_msg)).getText().toString());
	}

	@Test
	public void sendToGroupReachesMembersAndShowsSenderName() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		String[] group = new String[1];
		// Bob creates a group named Team with Ann as a member, and the callback stores its
		// group_id.
		bob.signaling.createGroup("Team", "", me, bob.idHash, "Bob", "", "", "all", data -> group[0] = ((JSONObject) data).optString("group_id"));
		waitFor("the group", () -> group[0] != null);
		start(null, bob);
		// Ann has no other conversation here, so the group is the chat the app opens.
		waitFor("the group chat", () -> group[0].equals(main.current_chat_id) && main.current_chat_is_group);
		assertEquals("Team", title());

		send("hi team");
		waitFor("the text to reach Bob", () -> bob.event("GardaFenDidReceivedMessage") != null);
		JSONObject got = (JSONObject) bob.event("GardaFenDidReceivedMessage");
		// Group texts go out with type text-group and the group id as recipient.
		assertEquals("text-group", got.getString("type"));
		assertEquals(group[0], got.getString("to"));
		assertEquals("hi team", got.getJSONObject("payload").getString("text"));

		bob.say(group[0], "hello ann", true);
		open(group[0], "hello ann");
		// Incoming group bubbles put the sender's name on the first line of their info, and the
		// row's last message is prefixed with it.
		assertTrue(info(bubbles().size() - 1).startsWith("Bob\n"));
		assertEquals("Bob: hello ann", row(0).last_msg);
	}

	@Test
	public void receiveInOpenChatInAnotherChatAndWhilePaused() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob"), cat = new Peer("catty", "Cat");
		bob.say(me, "from bob", false);
		CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, bob.idHash, Chat2Application.getInstance());
		start(null, bob, cat);
		open(bob.idHash, "from bob");

		bob.say(me, "ping", false);
		open(bob.idHash, "ping");
		// In a one-to-one chat incoming bubbles carry no sender name.
		assertFalse(info(1).startsWith("Bob"));
		String[] read = new String[1];
		// Asking the server for the status of Bob's messages to Ann shows that viewing the open
		// chat marked them read ("Y").
		Chat2Application.signaling.getMessageStatus(bob.idHash, me, data -> read[0] = data.optString(0));
		waitFor("the read status", () -> read[0] != null);
		assertEquals("Y", read[0]);

		cat.say(me, "yo", false);
		// A message for a chat that is not open shows a dialog "Cat: yo" instead of switching
		// chats.
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Cat: yo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the negative button and an idle main looper Cat's row is on top; the intent the
		// app started next is delivered to open Cat's chat.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cat.idHash, row(0).user_id);
		ctl.newIntent(shadowOf(main).getNextStartedActivity());
		open(cat.idHash, "yo");

		// While paused, an incoming message becomes a notification; the saved intent of its
		// content PendingIntent, delivered on resume, opens Bob's chat.
		ctl.pause();
		bob.say(me, "while away", false);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).size() == 1);
		Intent intent = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ctl.newIntent(intent).resume();
		open(bob.idHash, "while away");
	}

	@Test
	public void pushWithAppClosedOpensChatOnceConnected() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob"), cat = new Peer("catty", "Cat");
		bob.say(me, "first", false);
		cat.say(me, "meow", false);
		CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, cat.idHash, Chat2Application.getInstance());
		start(null, bob, cat);
		open(cat.idHash, "meow");
		// The activity is fully destroyed before the push is delivered.
		ctl.pause().stop().destroy();

		bob.say(me, "are you up?", false);
		// The push is built by hand with the act, message, sender and time fields; time is in
		// whole seconds since the epoch, as a string.
		ServerManager push = new ServerManager();
		push.setAction("mtapi_ios_remote_notification");
		push.setUserId(me);
		push.setAct("text");
		push.setMessage("are you up?");
		push.setTime("" + System.currentTimeMillis() / 1000);
		push.setFrom(bob.idHash);
		push.setFromName("Bob");
		deliverPush(push, me);
		// The server stored one push for Ann, and the app turned it into a notification whose text
		// is the message.
		assertEquals(1, TestServers.pushes(me).size());
		NotificationManager nm = (NotificationManager) Chat2Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("are you up?", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

		List<Runnable> background = new ArrayList<>();
		// AsyncTasks started during setup are queued here and run only after main points at the
		// new activity.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ctl = Robolectric.buildActivity(MainActivity.class, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup();
		main = ctl.get();
		background.forEach(Runnable::run);
		open(bob.idHash, "are you up?");
	}

	@Test
	public void pullLoadsOlderPageAndReloadRedrawsFromServer() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		for (int i = 1; i <= 30; i++) bob.say(me, "m" + i, false);
		start(null, bob);
		open(bob.idHash, "m30");
		// Of 30 messages the first page holds the newest 25, m6 to m30.
		assertEquals(25, bubbles().size());
		assertEquals("m6", bubbles().get(0));

		// The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
		// called directly instead of simulating a swipe.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(main.findViewById(R.id.swipeContainer))).onRefresh();
		later(1);
		waitFor("the older page", () -> bubbles().size() == 30);
		// The older page adds m1 to m5 in front, giving all 30 in order.
		for (int i = 0; i < 30; i++) assertEquals("m" + (i + 1), bubbles().get(i));

		// Menu item 3 reloads the chat, which drops back to the newest 25 messages.
		menu(3);
		waitFor("the redrawn chat", () -> bubbles().size() == 25 && bubbles().get(0).equals("m6"));
		assertEquals("m30", bubbles().get(24));
	}

	@Test
	public void myBubblesShowDeliveredThenRead() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		bob.say(me, "hello", false);
		start(null, bob);
		open(bob.idHash, "hello");
		send("are you there \uD83D\uDE00");
		// Item 1 is Ann's bubble, after Bob's hello at index 0.
		waitFor("delivered", () -> main.chatAdapter.getItem(1).getIsDelivered().equals("Y"));
		assertTrue(info(1).startsWith(main.getString(R.string.delivered) + "\n"));

		boolean[] done = new boolean[1];
		// Bob marks Ann's messages to him as read on the server.
		bob.signaling.updateMessageStatus(me, bob.idHash, false, data -> done[0] = true);
		waitFor("bob to read", () -> done[0]);
		// The main looper is advanced 15 seconds so delayed tasks run before the read flag is
		// awaited.
		later(15);
		waitFor("read", () -> main.chatAdapter.getItem(1).getIsRead().equals("Y"));
		assertTrue(info(1).startsWith(main.getString(R.string.read) + "\n"));
	}

	@Test
	public void deleteConversationEmptiesTheChatAlsoAfterReload() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		bob.say(me, "one", false);
		bob.say(me, "two", false);
		start(null, bob);
		open(bob.idHash, "two");
		// Menu item 4 deletes the conversation after confirmation; the chat stays open and empty.
		menu(4);
		confirm();
		waitFor("the empty chat", () -> bubbles().isEmpty() && main.txtPleaseWaitTC.getVisibility() != View.VISIBLE && bob.idHash.equals(main.current_chat_id));
		// A reload from the server must still show no bubbles.
		menu(3);
		waitFor("the reload", () -> main.txtPleaseWaitTC.getVisibility() != View.VISIBLE && bob.idHash.equals(main.current_chat_id));
		assertTrue(bubbles().isEmpty());
	}

	@Test
	public void blockedUserIsListedUnderBlockedAndCannotReachMe() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		bob.say(me, "hi", false);
		start(null, bob);
		open(bob.idHash, "hi");
		// Menu item 2 blocks Bob after confirmation, which removes his row from the chat list.
		menu(2);
		confirm();
		waitFor("bob gone from chats", () -> rows() == 0);
		bob.say(me, "spam", false);
		// sync makes the server handle the spam text before the check that it never shows up.
		bob.sync();
		waitFor("a moment", () -> true);
		assertFalse(bubbles().contains("spam"));

		main.findViewById(R.id.btn_blocked_users).performClick();
		// The blocked list uses the same side adapter, with is_blocked set to "1".
		waitFor("the blocked list", () -> rows() == 1 && row(0).is_blocked.equals("1"));
		assertEquals(bob.idHash, row(0).user_id);
		// Opening Bob from the blocked list and choosing item 2 again unblocks him, after which
		// his texts arrive again.
		tap(0);
		menu(2);
		confirm();
		waitFor("bob unblocked", () -> rows() == 0);
		bob.say(me, "back", false);
		open(bob.idHash, "back");
	}

	@Test
	public void listOpensFirstRowWithoutSavedChatAndShowsCacheOffline() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		bob.say(me, "hi", false);
		start(null, bob);
		open(bob.idHash, "hi");
		// The opened chat id is saved as the current chat.
		assertEquals(bob.idHash, CommonUtilities.getString(Configure.CURRENT_CHAT_ID, main));
		ctl.pause().stop().destroy();

		// With the servers stopped, a fresh activity still opens the saved chat from cache, with
		// one row and the right title.
		TestServers.stop();
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		main = ctl.get();
		open(bob.idHash, "hi");
		assertEquals(1, rows());
		assertEquals("Bob", title());
		assertFalse(Chat2Application.signaling.isConnected());
	}

	@Test
	public void textToUserWhoBlockedMeGoesNowhereAndPushesNothing() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		bob.say(me, "hi", false);
		boolean[] done = new boolean[1];
		bob.signaling.blockUser(me, data -> done[0] = true);
		waitFor("bob to block me", () -> done[0]);
		start(null, bob);
		open(bob.idHash, "hi");
		send("let me in");
		// The bubble still appears locally although Bob has blocked Ann.
		assertTrue(bubbles().contains("let me in"));
		String[] status = new String[1];
		// A status round trip plus half a second of wall time give the server time to act before
		// checking that no push and no relayed text reach Bob.
		Chat2Application.signaling.getMessageStatus(me, bob.idHash, data -> status[0] = data.optString(0));
		waitFor("a round trip", () -> status[0] != null);
		long end = System.currentTimeMillis() + 500;
		waitFor("a settled push queue", () -> System.currentTimeMillis() > end);
		assertTrue(TestServers.pushes(bob.idHash).isEmpty());
		assertTrue(bob.event("GardaFenDidReceivedMessage") == null);
	}

	@Test
	public void pushIsDroppedWhileTheAppRunsOrNobodyIsLoggedIn() throws Exception {
		loginApp("annie", "Ann");
		Bundle data = new Bundle();
		data.putString("action", "text");
		data.putString("message", "hey");
		data.putString("from_id", "someone");
		start(null);
		// The first delivery happens while the activity runs, the second after it is destroyed and
		// resetUserInfo clears the login; neither may post a notification.
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm", data);
		ctl.pause().stop().destroy();
		CommonUtilities.resetUserInfo();
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm", data);
		NotificationManager nm = (NotificationManager) Chat2Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void closingTheScreenClosesTheAlertShownInPlaceOfAnother() throws Exception {
		loginApp("annie", "Ann");
		start(null);
		main.alert.showAlertDialog(main, "", "one", null);
		// The second dialog is shown in place of the first; stopping the screen must dismiss it.
		main.alert.showAlertDialog(main, "", "two", null);
		AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idle();
		ctl.pause().stop();
		assertFalse(two.isShowing());
	}

	@Test
	public void movedRowKeepsItsBlockedFlagAndARecycledRowShowsNoOldDate() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		bob.say(me, "hi", false);
		start(null, bob);
		open(bob.idHash, "hi");
		MenuListFragment f = main.mFrag;
		// The first call gives cat's row a blocked flag "1" and a date, the second adds a
		// dated-less row for dan.
		f.updateClientAdapter("yo", "", "Cat", "", "cat", "", "1700000000", "1", "0", "", "", "", "", false);
		f.updateClientAdapter("ho", "", "Dan", "", "dan", "", "", "0", "0", "", "", "", "", false);
		// This update moves cat to the top and passes empty strings for fields the first call set;
		// the row must keep is_blocked "1".
		f.updateClientAdapter("yo again", "", "", "", "cat", "", "1700000100", "", "0", "", "", "", "", true);
		assertEquals("cat", row(0).user_id);
		assertEquals("1", row(0).is_blocked);
		MenuListAdapter.MyItemHolder h = f.clientAdapter.onCreateViewHolder(f.mRecyclerView, 0);
		// One holder is bound to row 0 and then reused for row 2, which must leave no date text
		// from row 0.
		f.clientAdapter.onBindViewHolder(h, 0);
		f.clientAdapter.onBindViewHolder(h, 2);
		assertEquals("", ((TextView) h.itemView.findViewById(R.id.row_last_msg_date)).getText().toString());
	}

	@Test
	public void groupOpenedForAMissingSavedChatSharesItsCodeAndCanBeLeft() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob");
		JSONObject[] g = new JSONObject[1];
		bob.signaling.createGroup("Team", "", me, bob.idHash, "Bob", "", "", "all", data -> g[0] = (JSONObject) data);
		waitFor("the group", () -> g[0] != null);
		// A saved chat id that matches no conversation makes the app open the group instead.
		CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, "a deleted chat", Chat2Application.getInstance());
		start(null, bob);
		String id = g[0].getString("group_id");
		waitFor("the group chat", () -> id.equals(main.current_chat_id));
		menu(0);
		// Menu item 0 shares the group code through a chooser wrapping a text intent.
		Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.please_use_this_code, g[0].getString("group_code")), share.getStringExtra(Intent.EXTRA_TEXT));

		// The group chat intent is delivered again with is_group "1", then item 3 leaves the group
		// after confirmation.
		ctl.newIntent(new Intent().putExtra("chat_id", id).putExtra("chat_name", "Team").putExtra("chat_avatar", "").putExtra("is_group", "1"));
		menu(3);
		confirm();
		waitFor("the group left", () -> rows() == 0);
	}
}
