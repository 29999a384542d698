/*
 * A runner, not a check: it starts the stub servers, builds MainActivity and runs the main
 * looper's pending work. It then prints every visible non-empty text of the first screen and saves
 * a picture of it to target/start.png. The finally block stops the servers even when a step
 * throws.
 */
package com.gardafen.chat2co;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.stubserver.TestServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start (not a test): runs the app's first screen against the server replacements. See README. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestServers.start();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs the main looper's pending tasks, so the screen shows what the activity posted
			// after setup.
			shadowOf(Looper.getMainLooper()).idle();
			View root = main.getWindow().getDecorView();
			System.out.println("First screen:");
			printTexts(root);
			// The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes draw
			// produce real pixels.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			// The path is relative to the working directory, and the target folder must already
			// exist there.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/start.png");
		} finally {
			TestServers.stop();
		}
	}

	/**
	 * Depth-first in child order; a view that is not VISIBLE is skipped together with everything
	 * under it, so texts in hidden containers never print.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
