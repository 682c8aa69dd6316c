/*
 * Launches one screen for a manual look rather than asserting anything. It starts the feed host on
 * port 8089, opens the activity chosen by name and runs the host loop for three seconds. It then
 * saves a PNG of the window and prints its visible texts. Native graphics mode is what makes
 * drawing the decor view produce real pixels for the PNG.
 */
package com.BrimeVik.Joyce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import feedhost.FeedHost;

/**
 * Starts the app under Robolectric, as the host would: opens the launcher screen named by
 * -Dscreen (default Podcast34903), runs the services it starts, writes target/screen-NAME.png and
 * prints the texts on screen. Run: mvn -q test -Dtest=StartApp -Dscreen=Facebook66445
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Podcast34903");
		FeedHost host = FeedHost.start(8089, new File("stubs/feeds"));
		AppHost appHost = new AppHost();
		try {
			// The app package is put in front of the given name. A class that is not an Activity
			// fails in asSubclass with a ClassCastException.
			Activity activity = Robolectric.buildActivity(Class.forName("com.BrimeVik.Joyce." + screen).asSubclass(Activity.class)).setup().visible().get();
			// The host's part for three seconds: it starts the services the app asks for, runs the main looper.
			long end = System.currentTimeMillis() + 3000;
			// The predicate drains started activities, printing each one instead of launching it,
			// and ends the loop once the three seconds are up.
			appHost.runUntil(() -> {
				Intent intent;
				while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					System.out.println("Started activity: " + intent);
				}
				return System.currentTimeMillis() >= end;
			});
			View root = activity.getWindow().getDecorView();
			// A window with zero width or height would make createBitmap throw before anything is
			// drawn.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen-" + screen + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the encoder ignores the quality value of 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
			printTexts(root);
		} finally {
			// The host is stopped in finally, so port 8089 is freed even when the screen fails to
			// start or draw.
			host.stop();
		}
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with its whole subtree. Output is
		// depth-first, in child order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
