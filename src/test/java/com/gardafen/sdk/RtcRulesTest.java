/*
 * Checks the SDK's signaling and WebRTC rules against the stub servers. A plain join fails until
 * someone has created the room. An incoming offer has its SDP rewritten before use, and candidates
 * that arrive before gathering starts are queued and applied later. An answer from a peer without
 * a connection creates none. Messages posted before tearDown do not make the looper throw once it
 * has run.
 */
package com.gardafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.os.Looper;

import com.gardafen.chat2co.AppTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;
import java.util.Map;

public class RtcRulesTest extends AppTest {
	/**
	 * A small offer with audio types 111 and 103, video types 96 and 100, and a data section, so
	 * the tests can see which codecs get moved first.
	 */
	private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10\r\n"
			+ "a=rtpmap:103 ISAC/16000\r\na=msid:s a0\r\n"
			+ "m=video 9 UDP/TLS/RTP/SAVPF 96 100\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:100 H264/90000\r\na=msid:s v0\r\n"
			+ "m=application 9 DTLS/SCTP 5000\r\n";

	/** What a peer's signaling hands to its WebRTC side. */
	static class Seen implements GardaFenSignaling.GardaFenSignalingDelegateRTC {
		/**
		 * volatile so that a write made by a signaling callback on another thread is seen by the
		 * test thread while it polls.
		 */
		volatile JSONObject answer;

		public void GardaFenSDPAnswer(JSONObject data) { answer = data; }
		public void GardaFenSDPOffer(JSONObject data) {}
		public void GardaFenRTCICECandidate(JSONObject data) {}
		public void GardaFenRemovePeerConnection(String peerId) {}
		public void GardaFenSetAudioVideoMuted(String peerId, String name, String type) {}
	}

	@Test
	public void aPlainJoinNeedsSomeoneInTheRoom() throws Exception {
		Peer anna = new Peer("anna1", "Anna"), ben = new Peer("benny", "Ben");
		Boolean[] ok = new Boolean[1];
		anna.signaling.joinRoom("room-1", b -> ok[0] = b);
		waitFor("the join", () -> ok[0] != null);
		// Nobody has created room-1 yet, so the join reports false and the failure event carries
		// the server's text.
		assertFalse(ok[0]);
		assertEquals("The room is not permitted.", anna.event("GardaFenDidFailedJoinRoom"));

		ben.signaling.createRoom("room-1");
		waitFor("Ben's room", () -> ben.event("GardaFenDidJoinRoom") != null);
		// Ben created the room and is its only member, so his peer list decrypts to an empty
		// object.
		assertEquals("{}", new Encrypt().decrypt(ben.signaling.peers()));
		ok[0] = null;
		anna.signaling.joinRoom("room-1", b -> ok[0] = b);
		waitFor("the join", () -> ok[0] != null);
		assertTrue(ok[0]);
		// Anna sees exactly one peer, keyed by Ben's socket id, and the decrypted turn data
		// includes a stunservers entry.
		JSONObject clients = new JSONObject(new Encrypt().decrypt(anna.signaling.peers()));
		assertEquals(1, clients.length());
		assertTrue(clients.has(ben.signaling.getSocketId()));
		assertTrue(new JSONObject(new Encrypt().decrypt(anna.signaling.turns())).has("stunservers"));
	}

	@Test
	public void anOfferIsEditedAndEarlyCandidatesWaitForGathering() throws Exception {
		Peer anna = new Peer("anna1", "Anna"), ben = new Peer("benny", "Ben");
		Seen seen = new Seen();
		ben.signaling.setDelegateRTC(seen);
		// With an activity's context the RTC side runs each delivered message at once on this (the main) thread,
		// while the engine's answers wait in the main looper: the candidate below surely comes before gathering.
		GardaFenRTC rtc = new GardaFenRTC(Robolectric.buildActivity(Activity.class).setup().get(), EglBase.create().getEglBaseContext(), true,
				GardaFenRTC.GardaFenCameraQuality.MEDIUM, GardaFenRTC.GardaFenVideoCodec.H264, GardaFenRTC.GardaFenAudioCodec.ISAC,
				GardaFenRTC.GardaFenVideoBitRate.MEDIUM, GardaFenRTC.GardaFenAudioBitRate.MEDIUM);
		rtc.setSignaling(anna.signaling);
		String from = ben.signaling.getSocketId();
		rtc.GardaFenSDPOffer(new JSONObject().put("from", from).put("payload", new JSONObject().put("type", "offer").put("sdp", OFFER)));
		Map<String, PeerConnection.IceGatheringState> gathering = getField(rtc, "peerToIceGathering");
		// Polls for at most 400 × 5 ms = 2 s for the new connection's gathering entry.
		for (int i = 0; gathering.get(from) == null && i < 400; i++) Thread.sleep(5);
		// Gathering is still NEW when the candidate arrives, so it is queued: the map then holds
		// one entry for Ben.
		assertEquals(PeerConnection.IceGatheringState.NEW, gathering.get(from));
		JSONObject candidate = new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", "0")
				.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0");
		rtc.GardaFenRTCICECandidate(new JSONObject().put("from", from).put("payload", new JSONObject().put("candidate", candidate)));
		assertEquals(1, ((Map<String, List<?>>) getField(rtc, "peerToICEMap")).get(from).size());

		waitFor("the answer", () -> seen.answer != null);
		PeerConnection pc = ((Map<String, PeerConnection>) getField(rtc, "peerConnections")).get(from);
		// After the answer, the queued candidate reaches the connection, which reports it as
		// connected, and Ben's queue is removed from the map.
		waitFor("the queued candidate to be applied", () -> getField(pc, "connected"));
		assertNull(((Map<?, ?>) getField(rtc, "peerToICEMap")).get(from));

		String remote = ((SessionDescription) getField(pc, "remoteDescription")).description;
		// H264 was chosen, so 100 moves ahead of 96, and ISAC puts 103 ahead of 111. Opus gets a
		// maxaveragebitrate of 64000 for the MEDIUM audio rate, each video codec gets a start
		// bitrate of 1000, and the data section's port becomes 0.
		assertTrue(remote.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));
		assertTrue(remote.contains("a=fmtp:111 minptime=10; maxaveragebitrate=64000\r\n"));
		assertTrue(remote.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 96\r\n"));
		assertTrue(remote.contains("a=rtpmap:96 VP8/90000\r\na=fmtp:96 x-google-start-bitrate=1000\r\n"));
		assertTrue(remote.contains("a=rtpmap:100 H264/90000\r\na=fmtp:100 x-google-start-bitrate=1000\r\n"));
		assertTrue(remote.contains("m=application 0 DTLS/SCTP 5000"));
		String answer = seen.answer.getJSONObject("payload").getString("sdp");
		// The answer keeps the preferred types first in each section, followed by one more type.
		assertTrue(answer.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111 104\r\n"));
		assertTrue(answer.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 96 98\r\n"));
		// The answer goes out under Anna's socket id, as the reply to Ben.
		assertEquals(anna.signaling.getSocketId(), seen.answer.getString("from"));
	}

	@Test
	public void anAnswerFromAPeerWithNoConnectionIsIgnored() throws Exception {
		Peer anna = new Peer("anna1", "Anna");
		GardaFenRTC rtc = new GardaFenRTC(Robolectric.buildActivity(Activity.class).setup().get(), null, false,
				GardaFenRTC.GardaFenCameraQuality.MEDIUM, GardaFenRTC.GardaFenVideoCodec.DEFAULT, GardaFenRTC.GardaFenAudioCodec.DEFAULT,
				GardaFenRTC.GardaFenVideoBitRate.MEDIUM, GardaFenRTC.GardaFenAudioBitRate.MEDIUM);
		rtc.setSignaling(anna.signaling);
		// Handled at once on this thread: a peer that has left (or never got a connection) answers late.
		rtc.GardaFenSDPAnswer(new JSONObject().put("from", "gone").put("payload", new JSONObject().put("type", "answer").put("sdp", OFFER)));
		// No connection is made for the unknown peer; the late answer is dropped.
		assertTrue(((Map<?, ?>) getField(rtc, "peerConnections")).isEmpty());
	}

	@Test
	public void messagesQueuedBeforeTearDownStopThere() throws Exception {
		GardaFenRTC rtc = new GardaFenRTC(Robolectric.buildActivity(Activity.class).setup().get(), null, false,
				GardaFenRTC.GardaFenCameraQuality.MEDIUM, GardaFenRTC.GardaFenVideoCodec.DEFAULT, GardaFenRTC.GardaFenAudioCodec.DEFAULT,
				GardaFenRTC.GardaFenVideoBitRate.MEDIUM, GardaFenRTC.GardaFenAudioBitRate.MEDIUM);
		JSONObject candidate = new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", "0")
				.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0");
		// From the socket's thread, so each message waits in the main looper while the user hangs up.
		Thread socket = new Thread(() -> {
			try {
				rtc.GardaFenRTCICECandidate(new JSONObject().put("from", "ben").put("payload", new JSONObject().put("candidate", candidate)));
				rtc.GardaFenSDPAnswer(new JSONObject().put("from", "ben").put("payload", new JSONObject().put("type", "answer").put("sdp", OFFER)));
				rtc.GardaFenSDPOffer(new JSONObject().put("from", "ben").put("payload", new JSONObject().put("type", "offer").put("sdp", OFFER)));
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		});
		// join makes sure all three messages are queued in the main looper before tearDown runs.
		socket.start();
		socket.join();
		rtc.tearDown();
		// Idling rethrows what a queued task throws.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
