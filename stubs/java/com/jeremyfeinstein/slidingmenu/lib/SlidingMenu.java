// Stand-in for SlidingMenu's SlidingMenu view (no registry serves it): a frame holding the menu
// ("behind") under the activity's content ("above"); opening slides the content right by the menu width.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Keeps the menu under an opaque content frame that slides right by behindWidth, or by the whole
 * width while that is unset, and a mostly horizontal fling opens or closes it.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout behind, above;
	private final GestureDetector swipe;
	private boolean showing, slidingEnabled = true, fadeEnabled;
	private int behindWidth = -1, touchModeAbove = TOUCHMODE_FULLSCREEN, mode = LEFT, shadowWidthRes, shadowDrawable;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		// The content is opaque and takes the touches, so the menu below shows only where it slid away.
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
		above.setBackground(a.getDrawable(0));
		a.recycle();
		above.setClickable(true);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE || Math.abs(vx) < 2 * Math.abs(vy)) return false;
				if (vx > 0) showMenu(true); else showContent(true);
				return true;
			}
		});
	}

	public void setMenu(View v) {
		behind.removeAllViews();
		behind.addView(v);
	}

	public void setContent(View v) {
		above.removeAllViews();
		above.addView(v);
	}

	@Override public boolean dispatchTouchEvent(MotionEvent ev) {
		swipe.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (showing) slide(false);
	}

	public void setBehindWidth(int px) {
		behindWidth = px;
		behind.getLayoutParams().width = px;
		behind.requestLayout();
		if (showing) slide(false);
	}

	private void slide(boolean animate) {
		float x = showing ? (behindWidth >= 0 ? behindWidth : getWidth()) : 0;
		above.animate().cancel();
		if (animate) above.animate().translationX(x).setDuration(250);
		else above.setTranslationX(x);
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu(boolean animate) {
		if (showing) return;
		showing = true;
		slide(animate);
		if (openListener != null) openListener.onOpen();
	}

	public void showContent(boolean animate) {
		if (!showing) return;
		showing = false;
		slide(animate);
		if (closeListener != null) closeListener.onClose();
	}

	public void toggle() {
		if (showing) showContent(true); else showMenu(true);
	}

	public void setOnOpenListener(OnOpenListener l) {
		openListener = l;
	}

	public void setOnCloseListener(OnCloseListener l) {
		closeListener = l;
	}

	public void setSlidingEnabled(boolean b) {
		slidingEnabled = b;
	}

	public void setTouchModeAbove(int m) {
		touchModeAbove = m;
	}

	/**
	 * Mode, shadow and fade settings are only stored, so no shadow or fade is drawn and the
	 * content always slides right, unlike the library, which uses them.
	 */
	public void setMode(int m) {
		mode = m;
	}

	public void setShadowWidthRes(int res) {
		shadowWidthRes = res;
	}

	public void setShadowDrawable(int res) {
		shadowDrawable = res;
	}

	public void setFadeEnabled(boolean b) {
		fadeEnabled = b;
	}
}
