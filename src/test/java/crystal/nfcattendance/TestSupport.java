/*
 * Helpers for Robolectric tests of the attendance app. They start an AttendanceServer on loopback
 * and remember its port for baseUrl, clear the Login singleton, drive a real login through
 * NFCLoginService, and pump the main looper until a condition holds. startServer must run before
 * baseUrl, because the port is a static set only there. login and every other asynchronous step
 * rely on waitFor, which runs posted callbacks while the app's worker threads finish.
 */
package crystal.nfcattendance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import crystal.nfcattendance.beans.Login;
import crystal.nfcattendance.service.NFCLoginService;
import crystal.webservice.service.LoginListener;

import java.io.File;
import java.util.concurrent.Callable;

import stub.server.AttendanceServer;

/** Shared by the app's tests: the server stand-in on loopback and waiting on the app's own threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the server stand-in on a free loopback port; returns it, its base URL via {@link #baseUrl}. */
	public static AttendanceServer startServer() throws Exception {
		AttendanceServer server = new AttendanceServer();
		// start is given 0 and returns the port in use, which is kept for baseUrl. Each call
		// overwrites the static port, so baseUrl always names the server started last.
		port = server.start(0, new File("stubs/server-data"));
		return server;
	}

	private static int port;

	/** The base URL the app stores after a successful connect. */
	public static String baseUrl() {
		return "http://127.0.0.1:" + port + "/WalletMobile";
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new process holds no login in memory; the static singleton outlives a test here. */
	public static void newProcess() {
		// Clears the private static field by name through reflection, so renaming _Singleton in
		// Login breaks this at run time, not at compile time.
		ReflectionHelpers.setStaticField(Login.class, "_Singleton", null);
	}

	/** Logs in through the app's login service at the stored base URL; answers "Successful" or the failure message. */
	public static String login(int companyId, String user, String password) throws Exception {
		// A one-element array, because the anonymous listener can only capture effectively final
		// locals. A null entry means no answer has come yet.
		final String[] result = new String[1];
		new NFCLoginService(context()).Authenticate(companyId, user, password, new LoginListener() {
			@Override
			public void onLoginComplete(String message, String userName) {
				result[0] = message;
			}

			@Override
			public void onLoginFailed(String message) {
				result[0] = message;
			}
		});
		// Both callbacks store the message, so the wait ends on success or failure. A null message
		// from either callback would leave it waiting until the 20-second timeout.
		waitFor("login answer", () -> result[0] != null);
		return result[0];
	}

	/** Gives the host an NFC reader, so NfcManager hands out an adapter. */
	public static void enableNfc() {
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/** Runs the main looper until the condition holds, while the app's worker threads do their part. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is twenty seconds of wall clock, checked between 20 ms sleeps. Each pass
		// idles the main looper first, so callbacks posted to it run before the condition is read.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(20);
		}
		// fail throws an AssertionError that names what was awaited, and this ends the test.
		fail("timed out waiting for " + what);
	}
}
