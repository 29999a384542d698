// Stands in for WebRTC's org.webrtc.VideoRenderer: binds a video track to the view it would draw into.
package org.webrtc;

public class VideoRenderer {
	final SurfaceViewRenderer target;

	public VideoRenderer(SurfaceViewRenderer target) {
		this.target = target;
	}
}
