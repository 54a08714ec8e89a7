/*
 * Sets up each Robolectric test against a fresh EstateServer. startHost starts the server, points
 * the app's static Url.URL at it, resets static app and SMS state, and tees System.out so that
 * codes the server prints can be read back; stopHost undoes the tee and stops the server. The main
 * looper is driven by hand: idle runs what is due, waitFor moves the looper clock in step with
 * real time until a condition holds, and settle waits a fixed spell. On top of these, launch,
 * follow, type and click stand in for the user and for Android's activity start, and fillRegister,
 * newUser and login chain them into whole sign-up and login flows.
 */
package com.velvovex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.activity.LoginActivity;
import com.velvovex.activity.MainActivity;
import com.velvovex.activity.RegisterActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.util.MyApp;
import com.velvovex.util.Url;

import estate.EstateServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for the tests: a fresh estate server on a free loopback port for each test,
 * the app pointed at it, and the moves of a user and of Android that Robolectric leaves to us.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	/**
	 * PHONE and PASSWORD name an account the server accepts, since a login with them is expected
	 * to reach the main screen; NEW_PHONE is the number that newUser registers.
	 */
	protected static final String PHONE = "13800138000", PASSWORD = "123456", NEW_PHONE = "13900001111";
	/**
	 * Replaced before every test and stopped after it, so no server state carries from one test to
	 * the next.
	 */
	protected EstateServer server;
	protected Application app;
	/**
	 * The real standard output, kept so stopHost can put it back and so the tee can still echo to
	 * it.
	 */
	private PrintStream stdout;
	/**
	 * Collects every byte printed during the test; smsCode searches it.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void startHost() throws Exception {
		// Port 0 leaves the choice of a free port to the server, and url() reads it back.
		server = new EstateServer(0);
		server.start();
		// The app reads this static when it builds requests, so it must be set before any screen
		// is launched; tests that change it set it back.
		Url.URL = server.url();
		app = RuntimeEnvironment.getApplication();
		// Static flags survive from test to test, so this one is put back to false each time.
		MyApp.flag = false;
		// SMSSDK keeps its handlers in a static list. Clearing that list by reflection keeps
		// handlers registered by screens of earlier tests from getting this test's events.
		Field handlers = SMSSDK.class.getDeclaredField("handlers");
		handlers.setAccessible(true);
		((List<?>) handlers.get(null)).clear();
		// Every data source the app hands a media player reports a 100 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// a phone with Bluetooth LE
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		stdout = System.out;
		// Each byte goes both to the buffer and to the real stream; the true argument flushes on
		// each println.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				printed.write(b);
				stdout.write(b);
			}
		}, true));
	}

	@After
	public void stopHost() {
		// The real stream is put back before the server stops.
		System.setOut(stdout);
		server.stop();
	}

	/** The code that the SMS service "sent" to this phone last. */
	protected String smsCode(String phone) {
		// The phone is spliced into the pattern as written. The loop keeps the last match, so
		// after two sends printing codes 1111 and then 2222 it returns 2222; it returns null when
		// nothing matched.
		Matcher m = Pattern.compile(phone + ": verification code (\\d{4})").matcher(printed.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	protected static void idle() {
		// Runs every task on the main looper that is due at the looper's current time, without
		// moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as replies arrive from the server. */
	protected static void waitFor(BooleanSupplier condition) {
		// A 15-second real-time limit; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// the app's clock runs with the host's
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked only after the first step, so even a condition that already
			// holds costs one 20 ms step.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The real sleep gives the server's reply threads time to post their results
				// before the next step.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets every reply in flight arrive. */
	protected static void settle() {
		// Runs due tasks in 15 rounds of 40 ms, about 600 ms of real time, and then once more.
		// Unlike waitFor it never moves the looper clock, so delayed posts stay pending.
		for (int i = 0; i < 15; i++) {
			idle();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	protected <T extends Activity> T launch(Class<T> screen) {
		return launch(screen, new Intent(app, screen));
	}

	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start, resume and visible; the idle then runs
		// whatever those steps posted.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Builds the activity that the app started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> screen) {
		// peek leaves the intent queued and the get below removes it, so each started activity is
		// followed only once.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The actual class name is the failure message.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
		// The activity is built from the very intent the app sent, so its extras reach the new
		// screen.
		return launch(screen, intent);
	}

	protected void forgetStarted() {
		// Each call removes one started intent, so the empty loop drains the queue until it
		// returns null.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	protected RegisterActivity fillRegister() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.tv_register);
		RegisterActivity register = follow(RegisterActivity.class);
		type(register, R.id.et_phone, NEW_PHONE);
		type(register, R.id.et_password, "abcdef");
		type(register, R.id.et_passworded, "abcdef");
		click(register, R.id.bt_clickcode);
		// Returns only after the screen has made the send-code button unclickable following the
		// click.
		waitFor(() -> !register.findViewById(R.id.bt_clickcode).isClickable());
		return register;
	}

	/** Registers NEW_PHONE with the SMS code and logs in: a user with no address. */
	protected MainActivity newUser() {
		RegisterActivity register = fillRegister();
		// Uses the newest code printed for NEW_PHONE, or null if none was printed.
		type(register, R.id.et_code, smsCode(NEW_PHONE));
		click(register, R.id.bt_register);
		// Waits for the success toast; the register screen must then be closing.
		waitFor(() -> "注册成功".equals(toast()));
		assertTrue(register.isFinishing());
		return login(NEW_PHONE, "abcdef");
	}

	protected MainActivity login(String phone, String password) {
		LoginActivity login = launch(LoginActivity.class);
		// Launching the login screen can by itself start the main screen when a user was kept
		// (LoginTest shows this). Those starts are dropped, so follow below sees the one caused by
		// the login click.
		forgetStarted();
		type(login, R.id.et_user_name, phone);
		type(login, R.id.et_password, password);
		click(login, R.id.bt_login);
		return follow(MainActivity.class);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected static void click(View view) {
		// Fails when the view has no click listener, since performClick then returns false.
		assertTrue(view.performClick());
		idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The app's own adapter behind a list, without the pull-to-refresh header and footer. */
	protected static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// PullToRefreshListView wraps its list with header and footer views. Unwrapping keeps
		// positions equal to the app's own rows.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	protected static String row(ListView list, int position, int id) {
		return text(rows(list).getView(position, null, list), id);
	}

	protected static ListView list(PullToRefreshListView view) {
		return view.getRefreshableView();
	}

	/** What the user's pull down (true) or pull up (false) hands the list's listener. */
	@SuppressWarnings("unchecked")
	protected static void pull(PullToRefreshListView view, boolean down) throws Exception {
		// Reads PullToRefreshBase's private listener field and calls it directly, bypassing the
		// touch gesture. This needs the screen to have set an OnRefreshListener2.
		Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		field.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(view);
		if (down) {
			listener.onPullDownToRefresh(view);
		} else {
			listener.onPullUpToRefresh(view);
		}
	}

	protected static int count(Adapter adapter) {
		return adapter.getCount();
	}
}
