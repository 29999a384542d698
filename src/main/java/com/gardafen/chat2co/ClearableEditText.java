/*
 * Puts a clear icon in the right compound-drawable slot, sized at one and a half times the text
 * size. The icon is switched on and off by text changes while focused and by focus changes.
 * Whether it shows is read back from the compound drawables. A touch in the icon's column is
 * consumed, and the text is cleared when the finger lifts.
 */
package com.gardafen.chat2co;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its end: shown while focused and not empty, a tap on it clears
 * the text. Focus is followed through onFocusChanged, so the caller's own focus listener still works.
 */
public class ClearableEditText extends EditText {
	private Drawable clearIcon;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setCompoundDrawables draws with the bounds already set, so the icon needs the explicit
		// bounds given below.
		clearIcon = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
		// For example, a text size of 32 px gives a 48 px square icon.
		int size = Math.round(getTextSize() * 1.5f);
		clearIcon.setBounds(0, 0, size, size);
		setClearIconVisible(false);
		addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This only runs while focused, so a setText from code on an unfocused field
				// leaves the icon hidden.
				if (isFocused()) setClearIconVisible(s.length() > 0);
			}
			@Override public void afterTextChanged(Editable s) { }
		});
	}

	public void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Keeps the left, top and bottom drawables; only the right slot changes.
		setCompoundDrawables(d[0], d[1], visible ? clearIcon : null, d[3]);
	}

	private boolean isClearIconVisible() {
		return getCompoundDrawables()[2] != null;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getTotalPaddingRight includes the icon's width, so this test covers the icon's whole
		// column.
		if (isClearIconVisible() && event.getX() >= getWidth() - getTotalPaddingRight()) {
			if (event.getAction() == MotionEvent.ACTION_UP) setText("");
			// Down and move events in that column are consumed too, so they never reach the
			// EditText's own touch handling.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
