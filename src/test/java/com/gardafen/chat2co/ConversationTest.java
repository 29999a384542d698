package com.gardafen.chat2co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.stubserver.TestServers;
import com.shehabic.droppy.DroppyMenuPopup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ConversationTest extends AppTest {
	ActivityController<MainActivity> ctl;
	MainActivity main;

	void start(Intent intent) {
		ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = ctl.get();
		waitFor("the app to connect", () -> Chat2Application.signaling != null && Chat2Application.signaling.isConnected());
	}

	void open(String chat, String text) {
		waitFor("chat " + chat + " with " + text, () -> chat.equals(main.current_chat_id) && bubbles().contains(text));
	}

	List<String> bubbles() {
		List<String> list = new ArrayList<>();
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
		RecyclerView list = main.mFrag.mRecyclerView;
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(i).itemView.performClick();
		ctl.newIntent(shadowOf(main).getNextStartedActivity());
	}

	/** Opens the chat menu and clicks its clickable item number id. */
	void menu(int id) throws Exception {
		main.findViewById(R.id.btn_client_menu).performClick();
		Field f = MainActivity.class.getDeclaredField("clientMenu");
		f.setAccessible(true);
		((DroppyMenuPopup) f.get(main)).getMenuItemById(id).getView().performClick();
	}

	@Test
	public void conversationsListOpensSavedChatAndTappedRow() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob"), cat = new Peer("catty", "Cat");
		bob.say(me, "from bob", false);
		cat.say(me, "from cat", false);
		CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, cat.idHash, Chat2Application.getInstance());
		start(null);
		open(cat.idHash, "from cat");
		assertEquals(2, rows());
		assertEquals("Cat", title());
		assertEquals(2, CommonUtilities.loadRoomClientsCache().length());

		tap(row(0).user_id.equals(bob.idHash) ? 0 : 1);
		open(bob.idHash, "from bob");
		assertEquals("Bob", title());
		assertFalse(bubbles().contains("from cat"));
	}

	@Test
	public void sendToContactRelaysNotifiesAndMovesRowToTop() throws Exception {
		String me = loginApp("annie", "Ann");
		Peer bob = new Peer("bobby", "Bob"), cat = new Peer("catty", "Cat");
		bob.say(me, "from bob", false);
		cat.say(me, "from cat", false);
		start(null);
		waitFor("both rows", () -> rows() == 2);
		Peer to = row(1).user_id.equals(bob.idHash) ? bob : cat;
		tap(1);
		open(to.idHash, "from " + to.name.toLowerCase());
		int shown = bubbles().size();
		send("   ");
		waitFor("nothing", () -> true);
		assertEquals(shown, bubbles().size());

		send("hi \uD83D\uDE00");
		assertEquals("hi \uD83D\uDE00", bubbles().get(shown));
		assertEquals("", main.messageTC.getText().toString());
		assertEquals(to.idHash, row(0).user_id);
		assertEquals("hi :grinning:", row(0).last_msg);
		waitFor("the text to arrive", () -> to.event("GardaFenDidReceivedMessage") != null);
		JSONObject got = ((JSONObject) to.event("GardaFenDidReceivedMessage")).getJSONObject("payload");
		assertEquals("hi :grinning:", got.getString("text"));
		assertEquals(me, got.getString("fromEncryptId"));
		waitFor("the push", () -> TestServers.pushes(to.idHash).size() == 1);
		assertEquals("hi :grinning:", TestServers.pushes(to.idHash).get(0).get("message"));
		JSONArray[] list = new JSONArray[1];
		to.signaling.getRoomClients(to.idHash, 50, 0, data -> list[0] = data);
		waitFor("the other side's list", () -> list[0] != null);
		assertEquals("hi :grinning:", list[0].getJSONArray(0).getJSONObject(0).getString("last_msg"));
	}
}
