// Stands in for WebRTC's org.webrtc.VideoTrack: a video track that keeps its renderers (no frames are drawn).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
	private final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

	VideoTrack(String id) {
		super(id, "video");
	}

	public void addRenderer(VideoRenderer renderer) {
		renderers.add(renderer);
	}

	@Override
	public void dispose() {
		// Only empties the list, unlike WebRTC, which also removes and disposes each renderer.
		renderers.clear();
		super.dispose();
	}
}
