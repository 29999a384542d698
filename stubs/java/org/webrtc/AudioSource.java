// Stands in for WebRTC's org.webrtc.AudioSource: the microphone source of an audio track; nothing is captured.
package org.webrtc;

public class AudioSource {
	AudioSource() {
	}

	/**
	 * This is empty; the real one frees native memory.
	 */
	public void dispose() {
	}
}
