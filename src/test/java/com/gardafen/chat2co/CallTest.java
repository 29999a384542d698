/*
 * Drives the app's call flows end to end under Robolectric. The app's user is registered and
 * logged in through the AppTest helpers, while other users are Peer objects with their own
 * signaling sockets, all talking to the stub servers. The tests cover outgoing calls from the chat
 * menu, incoming call dialogs, the popup shown when paused or reached by push, blocking,
 * missed-call timeouts, in-call controls and chat, call links and a three-party room. Most tests
 * call login() first, since openChat, menu and the dialog checks need its fields; each test gets
 * its own instance, so these fields start empty every time.
 */
package com.gardafen.chat2co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.gardafen.sdk.GardaFenRTC;
import com.gardafen.sdk.GardaFenSignaling;
import com.gardafen.sdk.GardaFenSignaling.GardaFenCallType;
import com.gardafen.stubserver.TestServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


public class CallTest extends AppTest {
	/**
	 * Used for granting permissions, reading the shadowed notification and audio services, and
	 * sending headset broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app user's participant id, the target of every call and push the peers make.
	 */
	private String me;
	private Peer bob;
	/**
	 * The peer's WebRTC side for the current call; streams() and the hang-up checks poll its
	 * fields.
	 */
	private Side side;
	/**
	 * Kept so tests can pause, stop or destroy MainActivity and hand it new intents the way the
	 * system would.
	 */
	private ActivityController<MainActivity> mc;
	private MainActivity main;

	/** The other party's WebRTC side, set up as ConferenceActivity sets up its own. */
	static class Side implements GardaFenRTC.GardaFenRTCDelegate {
		/**
		 * Volatile so that values written by the RTC delegate callbacks are seen by the test
		 * thread that polls them in waitFor, whatever thread the callbacks run on.
		 */
		volatile MediaStream remote;
		volatile String removed;

		Side(GardaFenSignaling signaling, boolean video) {
			// An EGL context is only created for video; an audio-only side passes null and no
			// video flag.
			GardaFenRTC rtc = new GardaFenRTC(RuntimeEnvironment.getApplication(), video ? EglBase.create().getEglBaseContext() : null, video,
					GardaFenRTC.GardaFenCameraQuality.MEDIUM, GardaFenRTC.GardaFenVideoCodec.H264, GardaFenRTC.GardaFenAudioCodec.DEFAULT,
					GardaFenRTC.GardaFenVideoBitRate.MEDIUM, GardaFenRTC.GardaFenAudioBitRate.MEDIUM);
			rtc.setDelegate(this);
			// Attaching the peer's signaling means this side's WebRTC exchange runs over the same
			// socket as the peer's delegate events.
			rtc.setSignaling(signaling);
		}

		public void GardaFenAddedLocalStream(MediaStream lMS) {}
		/**
		 * streams() waits for this to become non-null; the three-party test clears it so it can
		 * wait for the next stream.
		 */
		public void GardaFenAddedRemoteStream(MediaStream rMS) { remote = rMS; }
		/**
		 * Holds the id of the dropped peer, which tests compare with that peer's socket id.
		 */
		public void GardaFenRemovedConnection(String peerID) { removed = peerID; }
		public void GardaFenDidRTCError(String err) {}
	}

	@Before
	public void grant() {
		// Granting camera and microphone up front means the call screens do not stop at a
		// permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// Robolectric keeps statics between tests, so the pool and the ring sound id are cleared;
		// the app then builds them again and soundPool checks see only this test's sounds.
		Chat2Application.soundPool = null;
		Chat2Application.kSoundRing = 0;
	}

	/** Alice (the app) logged in with Bob in her chat list, MainActivity up and connected. */
	private void login() throws Exception {
		me = loginApp("alice1", "Alice");
		bob = new Peer("bobby", "Bob");
		// Bob joins a chat room with the app user and sends "hi", which puts him in her chat list;
		// sync() makes sure the server has handled this before the list loads.
		bob.signaling.joinChatRoom(me, bob.idHash, "Bob", "", "", "hi");
		bob.sync();
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		main = mc.get();
		waitFor("the app to connect", () -> Chat2Application.signaling != null && Chat2Application.signaling.isConnected());
		// openChat clicks position 0, so the list must already hold Bob.
		waitFor("Bob in the list", () -> main.mFrag.clientAdapter.getItemCount() > 0);
	}

	/** Waits for a round trip on the peer's socket, so the server has handled all it sent before. */

	/** Opens the chat with Bob from the list. */
	private void openChat() {
		// A RecyclerView creates no view holders until measured and laid out; without this
		// findViewHolderForAdapterPosition returns null.
		main.mFrag.mRecyclerView.measure(0, 0);
		main.mFrag.mRecyclerView.layout(0, 0, 480, 800);
		main.mFrag.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		// The click starts MainActivity again; the intent has to be delivered to the running
		// instance for the chat to open.
		deliver(started(MainActivity.class.getName()));
	}

	/** Clicks the chat menu's item (its index among the clickable items), as a tap does. */
	private void menu(int item) {
		main.findViewById(R.id.btn_client_menu).performClick();
		main.getWindow().getDecorView().findViewById(item).performClick();
	}

	/** A peer calls the app the way callTo does it from the app; once in its room it sets up its WebRTC side. */
	private Side call(Peer caller, boolean video) {
		// The call's room is the caller's own participant id, and the type chooses video or audio.
		caller.signaling.callTo(me, "Alice", caller.idHash, caller.uid, caller.name, "",
				video ? GardaFenCallType.GardaFenCallTypeVIDEO : GardaFenCallType.GardaFenCallTypeAUDIO, caller.idHash, null);
		// The caller's RTC side is built only after its own delegate reports the call went out.
		waitFor(caller.name + "'s call", () -> caller.event("GardaFenCallTo") != null);
		return new Side(caller.signaling, video);
	}

	private static AlertDialog dialog(String text) {
		// Only a showing dialog whose message matches exactly counts, so an older dialog with
		// other text does not end the wait.
		waitFor("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Hands an intent to the running MainActivity (singleTask) as the system does. */
	private void deliver(Intent intent) {
		// A singleTask activity receives a new intent paused, then resumes, so the same sequence
		// is played here.
		mc.pause().newIntent(intent).resume();
	}

	/** The ConferenceActivity the app started, created from its intent. */
	private ConferenceActivity conference() {
		// started() drops intents it passes over, so this consumes everything up to the conference
		// intent.
		return Robolectric.buildActivity(ConferenceActivity.class, started(ConferenceActivity.class.getName())).setup().get();
	}

	private void streams(ConferenceActivity conf) {
		// Both conditions are needed: the peer has the app's stream, and the app has hidden its
		// waiting view.
		waitFor("both streams", () -> side.remote != null && conf.findViewById(R.id.viewWait).getVisibility() == View.GONE);
	}

	/** Bob calls, the app rings and accepts; returns the conference once both sides have the other's stream. */
	private ConferenceActivity answer() throws Exception {
		login();
		side = call(bob, true);
		// The positive button accepts the call.
		dialog("Video Call from Bob").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ConferenceActivity conf = conference();
		streams(conf);
		return conf;
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock and runs what was posted for that span, such as
		// call timeouts and delayed tap handling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View v) {
		// Down and up at the same point, 10 ms apart, make a single tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A call push from Bob, sent to the backend as the app's sendRemoteNotification sends it; its data goes to MyGcmListenerService. */
	private void push(long sentSecondsAgo) {
		ServerManager m = new ServerManager();
		m.setAction("mtapi_ios_remote_notification");
		m.setUserId(me);
		m.setAct("call");
		m.setMessage("Video call from Bob");
		// The time is in whole seconds minus the given age; with a clock at 1000 s and 120 s ago,
		// the string is "880.0", because Double.toString is applied.
		m.setTime(Double.toString(Math.floor(System.currentTimeMillis() / 1000 - sentSecondsAgo)));
		m.setCallerType(Configure.VIDEO);
		m.setRoom(bob.idHash);
		m.setFrom(bob.idHash);
		m.setFromName("Bob");
		m.setFromAvatar("");
		deliverPush(m, me);
	}

	private String notification() {
		List<Notification> list = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Reads the content text of the first posted notification, or null when none is posted.
		return list.isEmpty() ? null : shadowOf(list.get(0)).getContentText().toString();
	}

	@Test
	public void videoCallFromTheChatMenu() throws Exception {
		login();
		openChat();
		// The first menu entry starts a video call.
		menu(0);
		waitFor("the call to reach Bob", () -> bob.event("GardaFenDidCalledFrom") != null);
		JSONObject call = (JSONObject) bob.event("GardaFenDidCalledFrom");
		assertEquals("video", call.getString("type"));
		// An outgoing call's room is the caller's own participant id.
		assertEquals(me, call.getJSONObject("payload").getString("room"));
		ConferenceActivity conf = conference();
		// The waiting view stays up until the callee joins.
		assertEquals(View.VISIBLE, conf.findViewById(R.id.viewWait).getVisibility());
		// Besides the realtime call, a push of action "call" for that room is stored for Bob.
		waitFor("the push", () -> !TestServers.pushes(bob.idHash).isEmpty());
		assertEquals("call", TestServers.pushes(bob.idHash).get(0).get("action"));
		assertEquals(me, TestServers.pushes(bob.idHash).get(0).get("room"));

		// Bob answers by joining the room named in the call, then sets up his side.
		bob.signaling.joinRoom(me);
		waitFor("Bob in the room", () -> bob.event("GardaFenDidJoinRoom") != null);
		side = new Side(bob.signaling, true);
		streams(conf);
		assertEquals(1, side.remote.videoTracks.size());
	}

	@Test
	public void voiceCallFromTheChatMenuAndDisconnect() throws Exception {
		login();
		openChat();
		// The second menu entry starts a voice call.
		menu(1);
		waitFor("the call to reach Bob", () -> bob.event("GardaFenDidCalledFrom") != null);
		assertEquals("audio", ((JSONObject) bob.event("GardaFenDidCalledFrom")).getString("type"));
		ConferenceActivity conf = conference();
		// In a voice call the camera button is disabled and the switch camera button is hidden.
		assertFalse(conf.findViewById(R.id.btnCamera).isEnabled());
		assertEquals(View.GONE, conf.findViewById(R.id.btnSwitchCamera).getVisibility());
		bob.signaling.joinRoom(me);
		waitFor("Bob in the room", () -> bob.event("GardaFenDidJoinRoom") != null);
		side = new Side(bob.signaling, false);
		streams(conf);
		assertEquals(0, side.remote.videoTracks.size());
		assertEquals(1, side.remote.audioTracks.size());

		// Hanging up drops Bob's peer connection and returns to MainActivity with refresh set to
		// "1".
		conf.findViewById(R.id.btnDisconnect).performClick();
		waitFor("Bob's side to drop the connection", () -> side.removed != null);
		assertEquals("1", started(MainActivity.class.getName()).getStringExtra("refresh"));
	}

	@Test
	public void answerAnIncomingCallInTheApp() throws Exception {
		ConferenceActivity conf = answer();
		// The ring sound was played while the incoming call dialog was up.
		assertTrue(shadowOf(Chat2Application.soundPool).wasResourcePlayed(R.raw.ring));
		assertEquals(1, side.remote.videoTracks.size());
		assertEquals(View.VISIBLE, conf.findViewById(R.id.btnSwitchCamera).getVisibility());
	}

	@Test
	public void rejectAnIncomingCallAndBusyAndNoResponse() throws Exception {
		login();
		Peer carol = new Peer("carol1", "Carol");
		call(bob, true);
		AlertDialog ring = dialog("Video Call from Bob");
		// Carol calls while Bob's call is still ringing; the app turns her away with its user's
		// name.
		call(carol, false);
		waitFor("Carol to be turned away while busy", () -> "Alice".equals(carol.event("GardaFenDidRejectCall")));
		// Rejecting sends the rejection to Bob and clears the busy flag.
		ring.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("Bob to be told", () -> "Alice".equals(bob.event("GardaFenDidRejectCall")));
		assertFalse(Chat2Application.isChatBusy);

		// Now the app calls Bob and Bob rejects, which the caller shows as no response.
		openChat();
		menu(0);
		waitFor("the call to reach Bob", () -> bob.event("GardaFenDidCalledFrom") != null);
		bob.signaling.rejectCall(((JSONObject) bob.event("GardaFenDidCalledFrom")).getString("from"), "Bob");
		dialog("Bob does not respond.");
	}

	@Test
	public void blockedCallerIsIgnored() throws Exception {
		login();
		Peer carol = new Peer("carol1", "Carol");
		boolean[] blocked = new boolean[1];
		// Blocking goes through the app's own signaling; the callback marks when the server has
		// answered.
		Chat2Application.signaling.blockUser(bob.idHash, data -> blocked[0] = true);
		waitFor("Bob blocked", () -> blocked[0]);
		call(bob, true);
		// sync() makes sure the server has handled Bob's call before Carol calls. Carol's dialog
		// then shows that Bob's call left no ring or busy state behind, and Bob got no rejection.
		bob.sync();
		call(carol, true);
		dialog("Video Call from Carol");
		assertNull(bob.event("GardaFenDidRejectCall"));
	}

	@Test
	public void incomingCallWhilePausedShowsThePopup() throws Exception {
		login();
		Peer carol = new Peer("carol1", "Carol");
		// With MainActivity paused, an incoming call starts CallPopupActivity instead of showing a
		// dialog.
		mc.pause();
		call(carol, false);
		Intent intent = started(CallPopupActivity.class.getName());
		// The popup's "from" extra is the caller's socket id.
		assertEquals(carol.signaling.getSocketId(), intent.getStringExtra("from"));
		CallPopupActivity popup = Robolectric.buildActivity(CallPopupActivity.class, intent).setup().get();
		assertEquals("Voice call from Carol", ((TextView) popup.findViewById(R.id.txt_dia)).getText().toString());
		// The popup window sets FLAG_SHOW_WHEN_LOCKED.
		assertTrue((popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		popup.findViewById(R.id.btn_reject).performClick();
		assertTrue(popup.isFinishing());
		waitFor("Carol to be told", () -> "Alice".equals(carol.event("GardaFenDidRejectCall")));

		// A second call, from Bob, is accepted from a new popup. MainActivity is still paused, so
		// it takes the resulting intent and resumes, then starts the conference.
		side = call(bob, true);
		popup = Robolectric.buildActivity(CallPopupActivity.class, started(CallPopupActivity.class.getName())).setup().get();
		popup.findViewById(R.id.btn_accept).performClick();
		mc.newIntent(started(MainActivity.class.getName())).resume();
		streams(conference());
	}

	@Test
	public void controlsInTheConference() throws Exception {
		ConferenceActivity conf = answer();
		MediaStream seen = side.remote;
		// The first pass mutes and the second unmutes; the remote copies of the tracks follow each
		// change.
		for (boolean on : new boolean[]{false, true}) {
			conf.findViewById(R.id.btnMic).performClick();
			waitFor("the mic " + on, () -> seen.audioTracks.get(0).enabled() == on);
			conf.findViewById(R.id.btnCamera).performClick();
			waitFor("the camera " + on, () -> seen.videoTracks.get(0).enabled() == on);
		}
		// The capturer's private "front" field is read by reflection to see that the switch button
		// flips the camera.
		Object camera = getField(getField(conf, "rtc"), "videoCapturer");
		boolean front = getField(camera, "front");
		conf.findViewById(R.id.btnSwitchCamera).performClick();
		assertNotEquals(front, getField(camera, "front"));

		View buttons = conf.findViewById(R.id.viewButtons), info = conf.findViewById(R.id.viewInfo);
		int shown = buttons.getVisibility();
		// A single tap toggles the button bar only once the 500 ms idle has passed, and a second
		// tap toggles it back.
		tap(info);
		idle(500);
		assertNotEquals(shown, buttons.getVisibility());
		tap(info);
		idle(500);
		assertEquals(shown, buttons.getVisibility());
		// Two taps 100 ms apart count as a double tap: the scaling becomes aspect-fit and the
		// button bar is left as it was.
		tap(info);
		idle(100);
		tap(info);
		idle(500);
		assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, getField(conf, "aspect_model"));
		assertEquals(shown, buttons.getVisibility());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// With a headset plugged in ("state" 1) the speakerphone is turned off; unplugging
		// ("state" 0) turns it back on.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle(0);
		assertFalse(audio.isSpeakerphoneOn());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle(0);
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void textChatDuringACall() throws Exception {
		ConferenceActivity conf = answer();
		// The text chat button shows the in-call chat layout; the IME send action sends the typed
		// text to Bob.
		conf.findViewById(R.id.btnTextChat).performClick();
		assertEquals(View.VISIBLE, conf.findViewById(R.id.text_chat_layout).getVisibility());
		EditText edit = conf.findViewById(R.id.messageEdit);
		edit.setText("can you hear me?");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor("Bob to get the text", () -> bob.event("GardaFenDidReceivedMessage") != null);
		assertEquals("can you hear me?", ((JSONObject) bob.event("GardaFenDidReceivedMessage")).getJSONObject("payload").getString("text"));
		bob.say(me, "loud and clear", false);
		// Bob's reply must be the last item in the conference's own chat adapter.
		waitFor("Bob's reply in the call's chat", () -> conf.chatAdapter.getItemCount() > 0
				&& "loud and clear".equals(conf.chatAdapter.getItem(conf.chatAdapter.getItemCount() - 1).getMessage()));
	}

	@Test
	public void endACallWithBackAndConfirm() throws Exception {
		ConferenceActivity conf = answer();
		// Back is handled, returning true, and asks for confirmation instead of leaving.
		assertTrue(conf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		dialog(conf.getString(R.string.are_you_sure_you_want_to_exit_a_conversation)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("Bob's side to drop the connection", () -> side.removed != null);
		// Confirming releases the RTC object, clears the busy flag and returns to MainActivity
		// with refresh "1".
		assertNull(getField(conf, "rtc"));
		assertFalse(Chat2Application.isChatBusy);
		assertEquals("1", started(MainActivity.class.getName()).getStringExtra("refresh"));
		assertTrue(conf.isFinishing());
	}

	@Test
	public void missedCalls() throws Exception {
		login();
		call(bob, true);
		dialog("Video Call from Bob");
		// Leaving the ringing dialog for CALL_TIMEOUT turns it into a missed-call dialog and frees
		// the app.
		idle(Configure.CALL_TIMEOUT);
		dialog("Missed call from Bob");
		assertFalse(Chat2Application.isChatBusy);

		// Once MainActivity is destroyed, the call can only arrive as a push.
		mc.pause().stop().destroy();
		push(0);
		CallPopupActivity popup = Robolectric.buildActivity(CallPopupActivity.class, started(CallPopupActivity.class.getName())).setup().get();
		// Reports the ring sound as loaded, as the sound pool would once loading finishes.
		shadowOf(Chat2Application.soundPool).notifyResourceLoaded(R.raw.ring, true);
		assertEquals("Video call from Bob", ((TextView) popup.findViewById(R.id.txt_dia)).getText().toString());
		// An unanswered popup finishes after CALL_TIMEOUT and leaves a "Miscalled" notification.
		idle(Configure.CALL_TIMEOUT);
		assertEquals("Miscalled from Bob", notification());
		assertTrue(popup.isFinishing());

		// A push sent 120 seconds earlier produces a "Missed call" notification.
		push(120);
		assertEquals("Missed call from Bob", notification());
	}

	@Test
	public void acceptACallPushWithTheAppClosed() throws Exception {
		me = loginApp("alice1", "Alice");
		bob = new Peer("bobby", "Bob");
		// Bob waits in his own room, the room the push names, so the app can join it once the call
		// is accepted.
		bob.signaling.createRoom(bob.idHash);
		waitFor("Bob in the room", () -> bob.event("GardaFenDidJoinRoom") != null);
		side = new Side(bob.signaling, true);
		push(0);
		CallPopupActivity popup = Robolectric.buildActivity(CallPopupActivity.class, started(CallPopupActivity.class.getName())).setup().get();
		shadowOf(Chat2Application.soundPool).notifyResourceLoaded(R.raw.ring, true);
		popup.findViewById(R.id.btn_accept).performClick();
		List<Runnable> held = new ArrayList<>();
		// Holds every task submitted to the AsyncTask executor. That signaling is still null shows
		// the app does not connect until those tasks run; each held task is then run on a thread
		// of its own.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Robolectric.buildActivity(MainActivity.class, started(MainActivity.class.getName())).setup();
		assertNull(Chat2Application.signaling);
		held.forEach(connect -> new Thread(connect).start());
		streams(conference());
	}

	@Test
	public void joinFromALink() throws Exception {
		login();
		bob.signaling.createRoom("room-link");
		waitFor("Bob in the room", () -> bob.event("GardaFenDidJoinRoom") != null);
		side = new Side(bob.signaling, true);
		// The link carries the room in q1, the caller in q2, the call type in q4 and the intended
		// recipient in q3, which is appended below.
		String link = "https://messenger.example/call?q1=room-link&q2=" + bob.idHash + "&q4=video&q3=";
		// A link meant for another user is ignored, so no progress dialog appears.
		deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "mt_someone_else")));
		assertNull(Chat2Application.adProgress);
		deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link + me)));
		streams(conference());
	}

	@Test
	public void threePartyCallOffersToEachPeerAndOnePeerLeaves() throws Exception {
		// Only peers take part here; the app user is never logged in.
		bob = new Peer("bobby", "Bob");
		Peer carol = new Peer("carol1", "Carol"), dave = new Peer("dave01", "Dave");
		bob.signaling.createRoom("room-3");
		waitFor("Bob in the room", () -> bob.event("GardaFenDidJoinRoom") != null);
		side = new Side(bob.signaling, true);
		carol.signaling.joinRoom("room-3");
		waitFor("Carol in the room", () -> carol.event("GardaFenDidJoinRoom") != null);
		Side carolSide = new Side(carol.signaling, true);
		waitFor("Bob's and Carol's streams", () -> side.remote != null && carolSide.remote != null);
		// Cleared so the next wait only passes on the streams from Dave.
		side.remote = carolSide.remote = null;
		// Dave finds two peers in the room and makes his offers to both in one go.
		dave.signaling.joinRoom("room-3");
		waitFor("Dave in the room", () -> dave.event("GardaFenDidJoinRoom") != null);
		new Side(dave.signaling, true);
		waitFor("Dave's stream at Bob and at Carol", () -> side.remote != null && carolSide.remote != null);

		String daveId = dave.signaling.getSocketId();
		// Leaving the room drops Dave's connection at both Bob and Carol, and each side reports
		// his socket id.
		dave.signaling.leaveRoom();
		waitFor("Dave's connection dropped", () -> side.removed != null && carolSide.removed != null);
		bob.sync();
		carol.sync();
		assertEquals(daveId, side.removed);
		assertEquals(daveId, carolSide.removed);
		// Bob and Carol are still in the call, so Dave can join it again.
		Boolean[] ok = new Boolean[1];
		// The join callback reports true when Dave can rejoin the room the others are still in.
		dave.signaling.joinRoom("room-3", b -> ok[0] = b);
		waitFor("Dave's second join", () -> ok[0] != null);
		assertTrue(ok[0]);
	}

	@Test
	public void conferenceGoesOnWhenRecreated() throws Exception {
		login();
		side = call(bob, true);
		dialog("Video Call from Bob").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActivityController<ConferenceActivity> cc = Robolectric.buildActivity(ConferenceActivity.class, started(ConferenceActivity.class.getName())).setup();
		streams(cc.get());
		// Switching to night mode recreates the conference activity, which keeps the caller's name
		// and video controls.
		Configuration night = new Configuration(cc.get().getResources().getConfiguration());
		night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
		cc.configurationChange(night);
		assertEquals("Bob", ((TextView) cc.get().findViewById(R.id.lblDisplayName)).getText().toString());
		assertTrue(cc.get().findViewById(R.id.btnCamera).isEnabled());
	}

	@Test
	public void popupLeftWithHomeStillEndsAsMissed() throws Exception {
		me = loginApp("alice1", "Alice");
		bob = new Peer("bobby", "Bob");
		push(0);
		ActivityController<CallPopupActivity> pc = Robolectric.buildActivity(CallPopupActivity.class, started(CallPopupActivity.class.getName())).setup();
		shadowOf(Chat2Application.soundPool).notifyResourceLoaded(R.raw.ring, true);
		// Pausing and stopping the popup, as Home does, still lets it time out into a missed call
		// and clears the busy flag.
		pc.pause().stop();
		idle(Configure.CALL_TIMEOUT);
		assertEquals("Miscalled from Bob", notification());
		assertFalse(Chat2Application.isChatBusy);
	}

	@Test
	public void callFromAUserOnMyBlockListLeavesMeFreeForTheNextCall() throws Exception {
		login();
		Peer carol = new Peer("carol1", "Carol");
		boolean[] blocked = new boolean[1];
		Chat2Application.signaling.blockUser(bob.idHash, data -> blocked[0] = true);
		waitFor("Bob blocked", () -> blocked[0]);
		// The blocked-users view lists Bob alone, marked with is_blocked "1".
		main.findViewById(R.id.btn_blocked_users).performClick();
		waitFor("Bob on my block list", () -> main.mFrag.clientAdapter.getItemCount() == 1 && main.mFrag.clientAdapter.getItem(0).is_blocked.equals("1"));
		// Bob's call as the signaling hands it over when a realtime server relays it
		main.GardaFenDidCalledFrom(new JSONObject().put("type", "video").put("from", "bob-session")
				.put("payload", new JSONObject().put("fromName", "Bob").put("fromEncryptId", bob.idHash).put("room", bob.idHash)));
		// After the blocked user's call, Carol's call still rings, so that call did not leave the
		// app busy.
		call(carol, true);
		dialog("Video Call from Carol");
	}
}
