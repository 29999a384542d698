// Stands in for WebRTC's org.webrtc.VideoSource: the source fed by a camera capturer; it holds the capturer until disposed.
package org.webrtc;

public class VideoSource {
	private VideoCapturer capturer;

	VideoSource(VideoCapturer capturer) {
		this.capturer = capturer;
	}

	/**
	 * Only drops the capturer reference, unlike WebRTC, whose dispose frees the native source.
	 */
	public void dispose() {
		capturer = null;
	}
}
