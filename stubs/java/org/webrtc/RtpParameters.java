// Stands in for WebRTC's org.webrtc.RtpParameters: a sender's encodings with their bitrate caps.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
	public static class Encoding {
		public Integer maxBitrateBps;

		Encoding(Integer maxBitrateBps) {
			this.maxBitrateBps = maxBitrateBps;
		}
	}

	/**
	 * There is no codecs list, unlike the real class.
	 */
	public final List<Encoding> encodings = new ArrayList<Encoding>();

	RtpParameters copy() {
		RtpParameters copy = new RtpParameters();
		for (Encoding e : encodings) copy.encodings.add(new Encoding(e.maxBitrateBps));
		return copy;
	}
}
