// Stands in for WebRTC's org.webrtc.EglBase: the shared rendering context of the video views (nothing is drawn).
package org.webrtc;

public class EglBase {
	public static class Context {
	}

	private Context context = new Context();

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}

	public void release() {
		// This only drops the context; the real release destroys EGL state.
		context = null;
	}
}
