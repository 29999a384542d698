// Stand-in for SlidingMenu's SlidingFragmentActivity (no registry serves it): a support FragmentActivity with
// an AppCompat action bar whose window holds a SlidingMenu with the menu view behind the content, so
// findViewById finds views in both. It drives an AppCompatDelegate itself instead of extending
// AppCompatActivity, whose findViewById returns a plain View and would hide Activity's generic one.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity implements AppCompatCallback {
	private AppCompatDelegate delegate;
	private SlidingMenu menu;
	private int behindId;
	private boolean fixedMenu, slidingActionBar;

	private AppCompatDelegate delegate() {
		if (delegate == null) delegate = AppCompatDelegate.create(this, this);
		return delegate;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		delegate().installViewFactory();
		delegate().onCreate(savedInstanceState);
		// A restored menu fragment looks up the menu's views when super.onCreate recreates it, so the menu comes first.
		if (savedInstanceState != null && savedInstanceState.getInt("slidingmenu.behind") != 0) {
			setBehindContentView(savedInstanceState.getInt("slidingmenu.behind"));
		}
		super.onCreate(savedInstanceState);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("slidingmenu.behind", behindId);
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		delegate().onConfigurationChanged(newConfig);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		delegate().onDestroy();
	}

	public ActionBar getSupportActionBar() {
		return delegate().getSupportActionBar();
	}

	@Override public void onSupportActionModeStarted(ActionMode mode) {
	}

	@Override public void onSupportActionModeFinished(ActionMode mode) {
	}

	@Override public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		return null;
	}

	public SlidingMenu getSlidingMenu() {
		if (menu == null) {
			menu = new SlidingMenu(this);
			delegate().setContentView(menu);
		}
		return menu;
	}

	public void setBehindContentView(int layoutResID) {
		if (layoutResID == behindId) return;
		behindId = layoutResID;
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, menu, false));
	}

	@Override public void setContentView(int layoutResID) {
		getSlidingMenu().setContent(getLayoutInflater().inflate(layoutResID, menu, false));
	}

	public void showMenu() {
		getSlidingMenu().showMenu(true);
	}

	public void setFixedMenu(boolean b) {
		fixedMenu = b;
	}

	/**
	 * Stored only: the action bar never slides with the content, unlike SlidingMenu.
	 */
	public void setSlidingActionBarEnabled(boolean b) {
		slidingActionBar = b;
	}
}
