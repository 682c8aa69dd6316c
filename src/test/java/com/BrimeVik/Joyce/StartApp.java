package com.BrimeVik.Joyce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import feedhost.FeedHost;

/**
 * Starts the app under Robolectric, as the host would: opens the launcher screen named by
 * -Dscreen (default Podcast34903), runs the services it starts, writes target/screen-NAME.png and
 * prints the texts on screen. Run: mvn -q test -Dtest=StartApp -Dscreen=Facebook66445
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Podcast34903");
		FeedHost host = FeedHost.start(8089, new File("stubs/feeds"));
		try {
			// Like the host, bind requests reach the app's services: each gets its binder registered.
			for (ServiceInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.BrimeVik.Joyce", PackageManager.GET_SERVICES).services) {
				service(new Intent().setClassName(RuntimeEnvironment.getApplication(), info.name));
			}
			Activity activity = Robolectric.buildActivity(Class.forName("com.BrimeVik.Joyce." + screen).asSubclass(Activity.class)).setup().visible().get();
			runHost(3000);
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen-" + screen + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
			printTexts(root);
		} finally {
			host.stop();
		}
	}

	/** Does the host's part for the given time: starts the services the app asks for, runs the main looper. */
	private void runHost(long millis) throws Exception {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + millis;
		int startId = 1;
		while (System.currentTimeMillis() < end) {
			Intent intent;
			while ((intent = application.getNextStartedService()) != null) {
				service(intent).withIntent(intent).startCommand(0, startId++);
			}
			while ((intent = application.getNextStartedActivity()) != null) {
				System.out.println("Started activity: " + intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private ServiceController<? extends Service> service(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, controller);
			IBinder binder = controller.get().onBind(intent);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), name), binder);
		}
		return controller;
	}

	private static void printTexts(View view) {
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
