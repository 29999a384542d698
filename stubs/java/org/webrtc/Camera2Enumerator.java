// Stands in for WebRTC's org.webrtc.Camera2Enumerator: the same stand-in cameras as Camera1Enumerator.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
	public Camera2Enumerator(Context context) {
		// These are Camera1-style names, not the real Camera2 ids.
		super(true);
	}
}
