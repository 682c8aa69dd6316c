package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {

	private static void assertStartsWithTitle(Class<? extends Activity> screen) {
		Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
		ShadowLooper.idleMainLooper();
		int title = activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string",
				activity.getPackageName());
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		assertNotNull(screen.getName(), toolbar);
		assertEquals(activity.getString(title), String.valueOf(toolbar.getTitle()));
	}

	@Test
	public void podcast34903StartsWithTitle() {
		assertStartsWithTitle(Podcast34903.class);
	}

	@Test
	public void podcast34904StartsWithTitle() {
		assertStartsWithTitle(Podcast34904.class);
	}

	@Test
	public void podcast34905StartsWithTitle() {
		assertStartsWithTitle(Podcast34905.class);
	}

	@Test
	public void facebook66445StartsWithTitle() {
		assertStartsWithTitle(Facebook66445.class);
	}
}
