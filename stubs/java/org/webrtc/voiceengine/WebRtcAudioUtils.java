// Stands in for WebRTC's org.webrtc.voiceengine.WebRtcAudioUtils: keeps the audio-processing choices.
package org.webrtc.voiceengine;

/**
 * Only stores three audio-processing flags; nothing here reads them back.
 */
public final class WebRtcAudioUtils {
	private static boolean acousticEchoCanceler;
	private static boolean automaticGainControl;
	private static boolean noiseSuppressor;

	private WebRtcAudioUtils() {
	}

	public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
		acousticEchoCanceler = enable;
	}

	public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
		automaticGainControl = enable;
	}

	public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
		noiseSuppressor = enable;
	}
}
