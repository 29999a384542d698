package com.gardafen.chat2co;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows a Unix time in seconds (digits, or a number like "1.7E+9") as a relative
 * label ("5 minutes ago", "Yesterday"); any other text is shown as it is.
 */
public class CustomTextViewTimer extends TextView {

	public CustomTextViewTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text != null && text.length() > 0) {
			try {
				// The cast applies before the multiply, so "1.7E+9" becomes 1700000000 s and then
				// ms. Any fraction of a second is dropped.
				long ms = (long) Double.parseDouble(text.toString()) * 1000L;
				long now = System.currentTimeMillis();
				// Zero or negative shows an empty label. Future times are clamped to now, so they
				// never read as ahead.
				text = ms <= 0 ? "" : DateUtils.getRelativeTimeSpanString(Math.min(ms, now), now, DateUtils.MINUTE_IN_MILLIS);
			} catch (NumberFormatException e) {
				// not a time: shown as given
			}
		}
		super.setText(text, type);
	}
}
