// Stands in for WebRTC's org.webrtc.PeerConnectionFactory: makes streams, sources, tracks and peer connections.
// Each factory has one signalling thread on which its peer connections run their work and callbacks.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
	public static class Options {
		public int networkIgnoreMask;
		public boolean disableNetworkMonitor;
	}

	private static String fieldTrials = "";
	private final Options options;
	private EglBase.Context localEglContext;
	private EglBase.Context remoteEglContext;
	private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "webrtc-signaling");
		thread.setDaemon(true);
		return thread;
	});

	public static synchronized void initializeFieldTrials(String fieldTrialsInitString) {
		fieldTrials = fieldTrialsInitString;
	}

	/**
	 * Returns true for any non-null context and sets up nothing, where WebRTC's prepares the
	 * engine's Android globals.
	 */
	public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
			boolean videoHwAcceleration) {
		return context != null;
	}

	public PeerConnectionFactory(Options options) {
		this.options = options;
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	public VideoSource createVideoSource(VideoCapturer capturer) {
		return new VideoSource(capturer);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id);
	}

	public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
		this.localEglContext = localEglContext;
		this.remoteEglContext = remoteEglContext;
	}

	/**
	 * The configuration and constraints are ignored, so ICE servers play no part here.
	 */
	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
			PeerConnection.Observer observer) {
		return new PeerConnection(signalingThread, observer);
	}

	public void dispose() {
		signalingThread.shutdown();
	}
}
