// Stands in for WebRTC's org.webrtc.RtpReceiver: only a parameter type of PeerConnection.Observer.onAddTrack (never called here).
package org.webrtc;

public class RtpReceiver {
	private RtpReceiver() {
	}
}
