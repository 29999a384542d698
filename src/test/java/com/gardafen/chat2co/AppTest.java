package com.gardafen.chat2co;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.gardafen.chat2co.utils.AESCrypt;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;
import com.gardafen.stubserver.TestServers;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.Header;

/** Runs each test against fresh server replacements, with helpers for accounts and second users. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Every Peer's socket is added here so stopServers can close it, even when the Peer
	 * constructor fails while waiting to connect.
	 */
	private final List<GardaFenSignaling> peers = new ArrayList<>();

	@Before
	public void startServers() {
		TestServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServers() {
		// Sockets are closed before the stub servers stop, so no client is left talking to a
		// stopped server.
		for (GardaFenSignaling peer : peers) {
			peer.destroySocket();
		}
		if (Chat2Application.signaling != null) {
			Chat2Application.signaling.destroySocket();
			Chat2Application.signaling = null;
		}
		TestServers.stop();
		// Runs after the servers stop, so nothing still running can set the static state again
		// afterwards.
		resetProcessState();
	}

	/** Robolectric keeps static state between tests that a real process would start without. */
	private static void resetProcessState() {
		Glide.tearDown();
		// Set back to null so a test never starts with the previous test's running or busy flag.
		Chat2Application.appIsRunning = null;
		Chat2Application.isChatBusy = null;
		try {
			// ViewTarget keeps its tag id in a static field; it is cleared through reflection
			// because Glide.tearDown leaves it. A missing field fails the run instead of being
			// ignored.
			Field tagId = ViewTarget.class.getDeclaredField("tagId");
			tagId.setAccessible(true);
			tagId.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline uses wall-clock time because the stub servers and sockets run on real
		// threads, and idling the looper does not move that clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the main-looper work that socket and HTTP callbacks have posted, so the
			// condition can become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that holds is never
			// reported as a timeout.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// Gives background threads time to make progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the app to start an activity of that class name or action (dropping other started intents). */
	public static Intent started(String what) {
		Intent[] found = new Intent[1];
		waitFor(what + " to start", () -> {
			// Every started intent read here is removed from the queue, including ones that don't
			// match. A later started() call cannot find them.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				// && binds tighter than ||, so an intent matches either on its action or on its
				// component's class name.
				if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Sends a push request to the backend; the push it keeps for that user goes to MyGcmListenerService, as the push host would hand it. */
	public static void deliverPush(ServerManager push, String to) {
		// The count is taken before sending, so the wait below is for a new push to this user and
		// not an earlier one.
		int sent = TestServers.pushes(to).size();
		// There is no connection detector and both handlers are empty, because only the push the
		// backend keeps is used.
		push.serverRequest(null, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
			}
		});
		waitFor("the push", () -> TestServers.pushes(to).size() > sent);
		List<Map<String, String>> pushes = TestServers.pushes(to);
		Bundle data = new Bundle();
		// The newest push's fields become string extras, which is how the listener service reads
		// them.
		pushes.get(pushes.size() - 1).forEach(data::putString);
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm", data);
	}

	/** Sends a request through the app's ServerManager and returns the decrypted reply. */
	public static JSONObject request(ServerManager request) {
		final String[] reply = new String[1];
		request.serverRequest(new ConnectionDetector(Chat2Application.getInstance()), new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failure sets an empty reply so the wait ends. Any decrypt or parse error below
				// becomes an AssertionError that shows the reply.
				reply[0] = "";
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				reply[0] = responseString;
			}
		});
		waitFor("a reply to " + request, () -> reply[0] != null);
		try {
			return new JSONObject(new AESCrypt().decrypt(reply[0]));
		} catch (Exception e) {
			throw new AssertionError("no reply: " + reply[0], e);
		}
	}

	/** Registers an account through mtapi_register; returns the reply ({status, data}). */
	public static JSONObject register(String login, String name, String password) {
		ServerManager register = new ServerManager();
		register.setAction("mtapi_register");
		register.setUsername(login);
		register.setName(name);
		register.setPassword(password);
		register.setEmail(login + "@mail.test");
		register.setDeviceId("device-" + login);
		register.setOS("android");
		return request(register);
	}

	/** Registers an account and stores it as the app's logged-in user; returns its participant id. */
	public static String loginApp(String login, String name) throws Exception {
		JSONObject reply = register(login, name, "secret1");
		CommonUtilities.updateUserInfo(reply);
		return CommonUtilities.generateParticipantId(reply.getJSONObject("data").getString("uid"));
	}

	/** Starts MainActivity for the logged-in user and waits until it is connected to the realtime server. */
	public static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the app to connect", () -> Chat2Application.signaling != null && Chat2Application.signaling.isConnected());
		return main;
	}

	/** A second user: registered, with its own GardaFenSignaling connected; its delegate calls land in events. */
	public class Peer {
		public final String idHash;
		public final String uid;
		public final String name;
		public final GardaFenSignaling signaling = new GardaFenSignaling();
		public final List<Object[]> events = new ArrayList<>();

		public Peer(String login, String name) throws Exception {
			this.uid = register(login, name, "secret1").getJSONObject("data").getString("uid");
			this.idHash = CommonUtilities.generateParticipantId(uid);
			this.name = name;
			peers.add(signaling);
			// A dynamic proxy records every delegate call, so any callback can be waited on by
			// name without a hand-written delegate.
			signaling.setDelegate((GardaFenSignaling.GardaFenSignalingDelegate) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[]{GardaFenSignaling.GardaFenSignalingDelegate.class},
					(proxy, method, args) -> {
						// Object methods such as equals, hashCode and toString go to the Peer
						// itself and are not recorded.
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(this, args);
						}
						// Delegate calls can arrive on socket threads while the test thread reads
						// events, so both sides lock the list.
						synchronized (events) {
							// Only the first argument is kept; a call with no arguments is stored
							// with null.
							events.add(new Object[]{method.getName(), args == null ? null : args[0]});
						}
						return null;
					}));
			signaling.connectToServer(idHash, Configure.DOMAIN_NAME);
			waitFor(name + " to connect", () -> event("GardaFenDidConnected") != null);
		}

		/** The argument of the last delegate call of that name, or null. */
		public Object event(String name) {
			synchronized (events) {
				for (int i = events.size() - 1; i >= 0; i--) {
					if (events.get(i)[0].equals(name)) {
						// A call with no argument is returned as "", so null always means the call
						// never happened.
						return events.get(i)[1] == null ? "" : events.get(i)[1];
					}
				}
			}
			return null;
		}

		/** Waits until this user is connected and one round trip through the server has come back. */
		public void sync() {
			boolean[] done = new boolean[1];
			waitFor(name + " to be connected", () -> signaling.isConnected());
			// The status asked for is only a probe; its answer is ignored, and its arrival shows
			// the server has handled everything sent before it.
			signaling.getMessageStatus(idHash, "x", data -> done[0] = true);
			waitFor("a round trip", () -> done[0]);
		}

		/** Sends a text to a user's participant id (or a group), as the app does. */
		public void say(String to, String text, boolean isGroup) {
			String now = "" + System.currentTimeMillis() / 1000;
			// For a one-to-one text, the room is joined in both directions before the message is
			// sent.
			if (!isGroup) {
				signaling.joinChatRoom(to, idHash, name, "", "", text);
				signaling.joinChatRoom(idHash, to, "", "", "", text);
			}
			signaling.sendMessagesTo(to, text, idHash, name, "", isGroup, now, "");
		}
	}
}
