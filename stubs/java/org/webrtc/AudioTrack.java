// Stands in for WebRTC's org.webrtc.AudioTrack: an audio track (no sound is captured or played).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	AudioTrack(String id) {
		super(id, "audio");
	}
}
