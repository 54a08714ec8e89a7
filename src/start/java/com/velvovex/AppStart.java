package com.velvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import estate.EstateServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app as Android would, with Robolectric as its host. It starts the estate
 * server's stand-in on loopback (port: -Destate.port, 8080 by default), points the app at it,
 * launches the launcher activity, follows the activities that it starts and prints the screen the
 * user is on with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) throws Exception {
		EstateServer server = new EstateServer(Integer.getInteger("estate.port", 8080));
		server.start();
		System.setProperty("keyless.url", server.url());
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			settle();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets replies from the server and posted work arrive. */
	private static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
