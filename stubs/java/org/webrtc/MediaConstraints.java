// Stands in for WebRTC's org.webrtc.MediaConstraints: mandatory key/value constraints (the offer reads OfferToReceive*).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
	public static class KeyValuePair {
		final String key;
		final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * There is no optional list, unlike the real class.
	 */
	public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();

	String get(String key) {
		String value = null;
		for (KeyValuePair pair : mandatory) {
			if (pair.key.equals(key)) value = pair.value;
		}
		return value;
	}
}
