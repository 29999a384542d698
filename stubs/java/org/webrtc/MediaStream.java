// Stands in for WebRTC's org.webrtc.MediaStream: a labelled set of audio and video tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
	final String id;
	public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<AudioTrack>();
	public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<VideoTrack>();

	/**
	 * Takes the label itself, where WebRTC's stream wraps a native stream handle.
	 */
	MediaStream(String id) {
		this.id = id;
	}

	public boolean addTrack(AudioTrack track) {
		return audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}

	public boolean removeTrack(AudioTrack track) {
		return audioTracks.remove(track);
	}

	public boolean removeTrack(VideoTrack track) {
		return videoTracks.remove(track);
	}

	public void dispose() {
		for (MediaStreamTrack track : audioTracks) track.dispose();
		for (MediaStreamTrack track : videoTracks) track.dispose();
		audioTracks.clear();
		videoTracks.clear();
	}
}
