// Stands in for WebRTC's org.webrtc.MediaStreamTrack: a track of one kind ("audio" or "video") with its enabled flag; no media flows.
package org.webrtc;

public class MediaStreamTrack {
	final String id;
	private final String kind;
	private volatile boolean enabled = true;

	MediaStreamTrack(String id, String kind) {
		this.id = id;
		this.kind = kind;
	}

	public String kind() {
		return kind;
	}

	public boolean enabled() {
		return enabled;
	}

	public void setEnabled(boolean enable) {
		enabled = enable;
	}

	/**
	 * This only disables the track; the real dispose frees the native track.
	 */
	public void dispose() {
		enabled = false;
	}
}
