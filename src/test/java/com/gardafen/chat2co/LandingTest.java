/*
 * Checks the screen a fresh install opens on: the login view with its version label, a pager of at
 * least four pages with a circle indicator, and login and register buttons that each start
 * UserLoginActivity with a matching action extra. The register intent is then run to confirm that
 * screen opens on its register view.
 */
package com.gardafen.chat2co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LandingTest extends AppTest {
	@Test
	public void freshInstallOpensOnLandingWithLoginAndRegister() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewLogin).getVisibility());
		assertEquals("Ver 1.0.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerLogin);
		assertTrue(pager.getAdapter().getCount() >= 4);
		assertTrue(activity.findViewById(R.id.indicator) instanceof CirclePageIndicator);

		activity.findViewById(R.id.btn_login).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so the next call after
		// the register click returns only the register intent.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("login", login.getStringExtra("action"));

		activity.findViewById(R.id.btn_register).performClick();
		Intent register = shadowOf(activity).getNextStartedActivity();
		assertEquals("register", register.getStringExtra("action"));
		// The screen is built from the very intent the button started, so its "register" action
		// extra picks the view shown.
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class, register).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.viewRegister).getVisibility());
		// The login view is INVISIBLE rather than GONE, so its space stays in the layout.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.viewLogin).getVisibility());
	}
}
