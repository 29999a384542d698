// Stands in for WebRTC's org.webrtc.CameraVideoCapturer: a camera capturer that can switch between front and back.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
	/** Camera events; no events are reported by the stand-in camera. */
	interface CameraEventsHandler {
	}

	interface CameraSwitchHandler {
		void onCameraSwitchDone(boolean isFrontCamera);

		void onCameraSwitchError(String errorDescription);
	}

	void switchCamera(CameraSwitchHandler switchEventsHandler);
}
