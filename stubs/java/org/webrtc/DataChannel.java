// Stands in for WebRTC's org.webrtc.DataChannel: only a parameter type of PeerConnection.Observer.onDataChannel (never called here).
package org.webrtc;

public class DataChannel {
	private DataChannel() {
	}
}
