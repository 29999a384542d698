// Stands in for WebRTC's org.webrtc.RtpSender: sends one local track; its parameters are read as a copy and set back.
package org.webrtc;

public class RtpSender {
	private final MediaStreamTrack track;
	private RtpParameters parameters = new RtpParameters();

	RtpSender(MediaStreamTrack track) {
		this.track = track;
		parameters.encodings.add(new RtpParameters.Encoding(null));
	}

	public MediaStreamTrack track() {
		return track;
	}

	public synchronized RtpParameters getParameters() {
		return parameters.copy();
	}

	/**
	 * Any parameters are accepted; the real sender may return false.
	 */
	public synchronized boolean setParameters(RtpParameters parameters) {
		this.parameters = parameters.copy();
		return true;
	}
}
