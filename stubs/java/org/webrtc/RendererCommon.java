// Stands in for WebRTC's org.webrtc.RendererCommon: renderer scaling types and renderer events.
package org.webrtc;

public class RendererCommon {
	/** Frame events; never reported, as no frames are drawn. */
	public interface RendererEvents {
	}

	/**
	 * There is no SCALE_ASPECT_BALANCED, which the real enum has.
	 */
	public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
