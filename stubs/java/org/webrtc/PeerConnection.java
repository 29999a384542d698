// Stands in for WebRTC's org.webrtc.PeerConnection, without media or network: it writes and reads SDP text
// (audio opus/ISAC, video VP8/VP9/H264), walks the offer/answer signalling states, gathers one loopback host
// candidate per media line once its local description is set, reports ICE CHECKING then CONNECTED once both
// descriptions are set and a remote candidate was added, and hands the observer the remote side's stream once
// the remote description is set. Work and callbacks run in call order on the factory's signalling thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class PeerConnection {
	public enum TcpCandidatePolicy { DISABLED }

	public enum BundlePolicy { MAXBUNDLE }

	public enum RtcpMuxPolicy { REQUIRE }

	public enum KeyType { ECDSA }

	public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

	public enum IceConnectionState { CHECKING, CONNECTED, FAILED }

	public enum IceGatheringState { NEW, GATHERING, COMPLETE }

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	public static class RTCConfiguration {
		public final List<IceServer> iceServers;
		public TcpCandidatePolicy tcpCandidatePolicy;
		public BundlePolicy bundlePolicy;
		public RtcpMuxPolicy rtcpMuxPolicy;
		public KeyType keyType;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String AUDIO_FORMATS = " 9 UDP/TLS/RTP/SAVPF 111 103 104\r\n";
	private static final String AUDIO_CODECS = "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
			+ "a=rtpmap:103 ISAC/16000\r\na=rtpmap:104 ISAC/32000\r\n";
	private static final String VIDEO_FORMATS = " 9 UDP/TLS/RTP/SAVPF 96 98 100\r\n";
	private static final String VIDEO_CODECS = "a=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:100 H264/90000\r\n";

	private final Executor signalingThread;
	private final Observer observer;
	private final List<MediaStream> localStreams = new CopyOnWriteArrayList<MediaStream>();
	private final List<RtpSender> senders = new CopyOnWriteArrayList<RtpSender>();
	private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
	private final String ufrag = random(4, "");
	private final String pwd = random(12, "");
	private final String fingerprint = random(32, ":");
	private volatile SignalingState state = SignalingState.STABLE;
	private volatile SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private boolean gathered, streamAdded, remoteCandidate, connected;
	private volatile boolean closed;

	PeerConnection(Executor signalingThread, Observer observer) {
		this.signalingThread = signalingThread;
		this.observer = observer;
		post(() -> observer.onIceGatheringChange(IceGatheringState.NEW));
	}

	/**
	 * Adds one sender per track but never calls onRenegotiationNeeded, which WebRTC's connection
	 * fires after a stream is added.
	 */
	public boolean addStream(MediaStream stream) {
		localStreams.add(stream);
		for (MediaStreamTrack track : stream.audioTracks) senders.add(new RtpSender(track));
		for (MediaStreamTrack track : stream.videoTracks) senders.add(new RtpSender(track));
		return true;
	}

	public void removeStream(MediaStream stream) {
		if (stream == null) return;
		localStreams.remove(stream);
		senders.removeIf(s -> stream.audioTracks.contains(s.track()) || stream.videoTracks.contains(s.track()));
	}

	public List<RtpSender> getSenders() {
		return new ArrayList<RtpSender>(senders);
	}

	public SignalingState signalingState() {
		return state;
	}

	public SessionDescription getLocalDescription() {
		return localDescription;
	}

	/**
	 * Only the OfferToReceive constraints are read, and the codecs and payload types are fixed,
	 * where WebRTC's offer lists the codecs its engine supports.
	 */
	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		String audio = constraints.get("OfferToReceiveAudio"), video = constraints.get("OfferToReceiveVideo");
		post(() -> {
			List<String[]> sections = new ArrayList<String[]>();
			addOfferSection(sections, "audio", audio);
			addOfferSection(sections, "video", video);
			sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(sections, "actpass")));
		});
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		post(() -> {
			if (state != SignalingState.HAVE_REMOTE_OFFER) {
				sdpObserver.onCreateFailure("CreateAnswer called without a remote offer (state " + state + ")");
				return;
			}
			List<String[]> sections = new ArrayList<String[]>();
			for (String[] remote : sections(remoteDescription.description)) {
				if (!remote[0].equals("audio") && !remote[0].equals("video")) continue;
				boolean send = msid(remote[0]) != null && (remote[1].equals("sendrecv") || remote[1].equals("recvonly"));
				sections.add(new String[] { remote[0], direction(send, remote[1].startsWith("send")) });
			}
			sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(sections, "active")));
		});
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		post(() -> setDescription(sdpObserver, sdp, true));
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		post(() -> setDescription(sdpObserver, sdp, false));
	}

	public void addIceCandidate(IceCandidate candidate) {
		post(() -> {
			// As in the engine, a candidate that comes before the remote description is dropped.
			if (remoteDescription == null || candidate.sdp == null) return;
			remoteCandidate = true;
			checkConnected();
		});
	}

	/**
	 * This only stops queued and later work, where WebRTC's close also moves the connection to a
	 * closed state and tells the observer.
	 */
	public void close() {
		closed = true;
	}

	public void dispose() {
		close();
		localStreams.clear();
		senders.clear();
	}

	private void post(Runnable task) {
		if (!closed) signalingThread.execute(() -> {
			if (!closed) task.run();
		});
	}

	/**
	 * Only m=, direction and msid lines are read and nothing else is checked, where WebRTC's
	 * engine parses the whole SDP and rejects malformed text.
	 */
	private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
		boolean offer = sdp.type == SessionDescription.Type.OFFER;
		SignalingState mine = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
		SignalingState theirs = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
		// An offer is set when stable (or over one's own pending offer); an answer settles the other side's offer.
		if (offer ? state != SignalingState.STABLE && state != mine : state != theirs) {
			sdpObserver.onSetFailure("Failed to set " + (local ? "local " : "remote ") + sdp.type + " in state " + state);
			return;
		}
		if (local) localDescription = sdp;
		else remoteDescription = sdp;
		SignalingState next = offer ? mine : SignalingState.STABLE;
		if (next != state) {
			state = next;
			observer.onSignalingChange(next);
		}
		boolean gather = local && !gathered;
		if (gather) {
			gathered = true;
			observer.onIceGatheringChange(IceGatheringState.GATHERING);
		}
		if (!local && !streamAdded) addRemoteStream();
		sdpObserver.onSetSuccess();
		if (gather) {
			List<String[]> sections = sections(sdp.description);
			// There is one made-up loopback host candidate per section on a random port, where
			// WebRTC gathers candidates from the real interfaces and from STUN and TURN servers.
			int port = 49152 + RANDOM.nextInt(16384);
			for (int i = 0; i < sections.size(); i++) {
				observer.onIceCandidate(new IceCandidate(sections.get(i)[0], i, "candidate:1 1 udp 2122260223 127.0.0.1 "
						+ port + " typ host generation 0 ufrag " + ufrag));
			}
		}
		checkConnected();
	}

	/**
	 * onAddStream fires at most once per connection, and onAddTrack and onRemoveStream never fire,
	 * though WebRTC reports those too.
	 */
	private void addRemoteStream() {
		MediaStream stream = null;
		for (String[] section : sections(remoteDescription.description)) {
			boolean audio = section[0].equals("audio");
			if (!section[1].startsWith("send") || !audio && !section[0].equals("video")) continue;
			String[] ids = section[2] != null ? section[2].split(" ") : new String[] { "default", section[0] + "0" };
			if (stream == null) stream = new MediaStream(ids[0]);
			if (audio) stream.addTrack(new AudioTrack(ids[ids.length - 1]));
			else stream.addTrack(new VideoTrack(ids[ids.length - 1]));
		}
		if (stream == null) return;
		streamAdded = true;
		observer.onAddStream(stream);
	}

	/**
	 * Connected is reported without any connectivity checks, so FAILED is never reached, where
	 * WebRTC's ICE checks candidate pairs and can fail.
	 */
	private void checkConnected() {
		if (connected || localDescription == null || remoteDescription == null || !remoteCandidate) return;
		connected = true;
		observer.onIceConnectionChange(IceConnectionState.CHECKING);
		observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		observer.onIceGatheringChange(IceGatheringState.COMPLETE);
	}

	private void addOfferSection(List<String[]> sections, String kind, String offerToReceive) {
		boolean send = msid(kind) != null;
		boolean receive = offerToReceive == null ? send : offerToReceive.equals("true");
		if (send || receive) sections.add(new String[] { kind, direction(send, receive) });
	}

	/** "stream track" ids of the first local track of that kind, or null. */
	private String msid(String kind) {
		for (MediaStream stream : localStreams) {
			List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
			if (!tracks.isEmpty()) return stream.id + " " + tracks.get(0).id;
		}
		return null;
	}

	private static String direction(boolean send, boolean receive) {
		return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
	}

	/** Media sections of an SDP text as {kind, direction, msid}. */
	private static List<String[]> sections(String sdp) {
		List<String[]> sections = new ArrayList<String[]>();
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				sections.add(new String[] { line.substring(2).split(" ")[0], "sendrecv", null });
			} else if (!sections.isEmpty()) {
				String[] section = sections.get(sections.size() - 1);
				if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) section[1] = line.substring(2);
				else if (line.startsWith("a=msid:")) section[2] = line.substring(7);
			}
		}
		return sections;
	}

	/** Writes an SDP text for sections {kind, direction}. */
	private String sdp(List<String[]> sections, String setup) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		sdp.append("a=group:BUNDLE");
		for (String[] section : sections) sdp.append(' ').append(section[0]);
		sdp.append("\r\na=msid-semantic: WMS\r\n");
		for (String[] section : sections) {
			boolean audio = section[0].equals("audio");
			String msid = msid(section[0]);
			sdp.append("m=").append(section[0]).append(audio ? AUDIO_FORMATS : VIDEO_FORMATS)
					.append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n")
					.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
					.append("\r\na=fingerprint:sha-256 ").append(fingerprint)
					.append("\r\na=setup:").append(setup).append("\r\na=mid:").append(section[0])
					.append("\r\na=").append(section[1]).append("\r\na=rtcp-mux\r\n")
					.append(audio ? AUDIO_CODECS : VIDEO_CODECS);
			if (msid != null && section[1].startsWith("send")) sdp.append("a=msid:").append(msid).append("\r\n");
		}
		return sdp.toString();
	}

	private static String random(int bytes, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			if (i > 0) text.append(separator);
			text.append(String.format("%02X", RANDOM.nextInt(256)));
		}
		return text.toString();
	}
}
