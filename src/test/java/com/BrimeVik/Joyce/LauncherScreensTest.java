/*
 * Finds every launcher activity in the app's own package, starts each, and checks its toolbar
 * shows the string resource named after the class with "_activity_title" appended; finally the set
 * of launchers must be exactly the four expected screens.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {

	/** Each launcher entry of the manifest starts and shows its title in its toolbar. */
	@Test
	public void eachLauncherEntryStartsWithItsTitle() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> entries = new ArrayList<>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			entries.add(screen.getSimpleName());
			Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
			ShadowLooper.idleMainLooper();
			// getIdentifier returns 0 when no such string exists, and getString(0) then throws.
			int title = activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string",
					activity.getPackageName());
			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			assertNotNull(screen.getName(), toolbar);
			assertEquals(activity.getString(title), String.valueOf(toolbar.getTitle()));
		}
		// Sorted so the comparison does not depend on the order queryIntentActivities returns.
		Collections.sort(entries);
		assertEquals(Arrays.asList("Facebook66445", "Podcast34903", "Podcast34904", "Podcast34905"), entries);
	}
}
