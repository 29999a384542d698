// Stands in for WebRTC's org.webrtc.Camera1Enumerator: a device with one back and one front camera. Its capturers
// keep their state (capturing, facing) and switch cameras; no frames are produced.
package org.webrtc;

import java.util.Arrays;

public class Camera1Enumerator implements CameraEnumerator {
	private static final String[] NAMES = { "Camera 0, Facing back", "Camera 1, Facing front" };

	public Camera1Enumerator(boolean captureToTexture) {
	}

	@Override
	public String[] getDeviceNames() {
		// A fixed pair of names, where WebRTC's enumerator lists the cameras the device really
		// has.
		return NAMES.clone();
	}

	@Override
	public boolean isFrontFacing(String deviceName) {
		return deviceName.endsWith("front");
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		return Arrays.asList(NAMES).contains(deviceName) ? new Capturer(isFrontFacing(deviceName)) : null;
	}

	private static class Capturer implements CameraVideoCapturer {
		private boolean front;
		private boolean capturing;

		Capturer(boolean front) {
			this.front = front;
		}

		@Override
		public synchronized void startCapture(int width, int height, int framerate) {
			// This only sets a flag, where WebRTC's capturer opens the camera and delivers frames.
			capturing = true;
		}

		@Override
		public synchronized void stopCapture() {
			capturing = false;
		}

		@Override
		public synchronized void dispose() {
			capturing = false;
		}

		@Override
		public synchronized void switchCamera(CameraSwitchHandler handler) {
			if (!capturing) {
				if (handler != null) handler.onCameraSwitchError("Camera is not running.");
				return;
			}
			front = !front;
			if (handler != null) handler.onCameraSwitchDone(front);
		}
	}
}
