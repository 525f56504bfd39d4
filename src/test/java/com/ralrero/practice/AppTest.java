/*
 * Gives each screen test a running server on loopback and a clean login state before any screen
 * starts. Every AsyncTask the app hands to the executor goes through one background thread and a
 * shared counter. Tests build screens through login, next and tab. They wait with waitFor and
 * waitForTasks, which run the main looper while that thread exchanges requests with the server.
 * Teardown stops the push service and waits for the counter to reach zero before the server stops,
 * so no request of this test outlives it.
 */
package com.ralrero.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableLogin;
import com.ralrero.practice.db.WebServiceDB;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/**
 * Screens under Robolectric against the stand-in server on loopback; the app is pointed there
 * through its own server setting (sp_practice server/port, as LoginSetServer saves it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The port StubServer.start returned for this test. It is written into both the saved server
	 * setting and WebServiceDB.
	 */
	protected int port;
	/** AsyncTasks handed to the executor and not yet done. */
	private static final AtomicInteger TASKS = new AtomicInteger();
	/**
	 * One static thread for all tests. Tasks run strictly in the order they were handed over,
	 * never two at once.
	 */
	private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

	@Before
	public void startServer() throws Exception {
		// start(0) returns the port the server listens on, and every address below is built from
		// it.
		port = StubServer.start(0);
		// The app's AsyncTasks run one after another, as AsyncTask.execute does, and are counted.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before the task is queued, so waitForTasks cannot see zero between the
			// hand-off and the run.
			TASKS.incrementAndGet();
			SERIAL.execute(() -> {
				try {
					task.run();
				} finally {
					// Decremented in finally, so a task that throws still lets the count return to
					// zero and waitForTasks end.
					TASKS.decrementAndGet();
				}
			});
		});
		// No user is current before the login screen runs, so the login in each test decides it.
		CommonDBO.currentId = null;
		TableLogin.getInstance().clear(); // no earlier login on this device: a login opens Welcome first
		// commit writes at once rather than in the background, so the setting is in place before
		// any screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("sp_practice", 0).edit()
				.putString("server", "127.0.0.1").putString("port", "" + port).commit();
		// The web service layer gets the same loopback address and port as the saved setting.
		WebServiceDB.initAll("127.0.0.1", "" + port);
	}

	/**
	 * Nothing of this test reaches the next one: the push stand-in stops and the queued tasks end
	 * while this test's files are still the app's (a late task would keep them for the next test).
	 */
	@After
	public void stopServer() {
		MessageManager.getInstance().stopService(RuntimeEnvironment.getApplication());
		// Waiting before the server stops lets queued tasks still get their replies.
		waitForTasks();
		StubServer.stop();
	}

	/** Runs the main looper until the condition holds: the background tasks talk to the server meanwhile. */
	protected static void waitFor(BooleanSupplier condition) {
		// A 15-second limit measured in real time. The loop fails the test once it is passed.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Each round runs 50 ms of main-looper time, including delayed messages, then sleeps
			// 20 ms of real time so the background thread can advance.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs whatever the round that met the condition had posted, so the UI is up to date when
		// waitFor returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until no AsyncTask is left running or waiting (e.g. the push client id is bound). */
	protected static void waitForTasks() {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			// Idling first lets results of finished tasks post their UI work. The condition then
			// needs both no counted task and nothing due on the main looper.
			return TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** Waits for the screen that the activity starts next, checks its class and starts it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// A one-element array lets the lambda hand the found intent back out.
		Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so successive calls of next walk
		// the started screens in order.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		// The screen is built from the very intent that was started, so its extras arrive, and
		// setup takes it up to resumed.
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** Starts a tab of MainActivity with its intent, checking its class (Robolectric's TabHost only keeps the intent). */
	protected static <T extends Activity> T tab(MainActivity main, String tag, Class<T> cls) {
		// The tab's content intent comes from the spec with that tag, as MainActivity registered
		// it.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Built like next builds a screen, so each call gives a fresh instance of the tab that
		// reloads its data.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Logs in through the login screen; returns the screen it opens (Welcome on a first login, else MainActivity). */
	protected static Activity login(String id, String password, Class<? extends Activity> expected) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_usernum, id);
		type(login, R.id.et_login_pwd, password);
		// The click starts the login request as a task; next then waits until the login screen
		// starts its follower.
		login.findViewById(R.id.btn_login_loginbtn).performClick();
		return next(login, expected);
	}
}
