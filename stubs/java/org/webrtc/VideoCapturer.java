// Stands in for WebRTC's org.webrtc.VideoCapturer: a frame source that starts, stops and is disposed.
package org.webrtc;

public interface VideoCapturer {
	void startCapture(int width, int height, int framerate);

	void stopCapture() throws InterruptedException;

	void dispose();
}
