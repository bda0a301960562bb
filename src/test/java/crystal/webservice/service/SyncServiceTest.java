/*
 * Robolectric tests of the sync service's alarm-driven rounds against a stub attendance server
 * that is started fresh for each test. setUp points WebService at that server and creates
 * NFCSyncService without starting it, so each test chooses the start intents and their order. A
 * test queues a punch while offline and starts the service so that it schedules its repeating
 * alarm. fireAlarm then pushes that alarm through the receiver into the service. The receiver's
 * wake lock is the signal that a round is over, and drainSyncThread serves where no lock is taken.
 */
package crystal.webservice.service;

import static crystal.nfcattendance.TestSupport.context;
import static crystal.nfcattendance.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import crystal.nfcattendance.NFCSyncService;
import crystal.nfcattendance.TestSupport;
import crystal.nfcattendance.service.NFCLoginService;
import crystal.nfcattendance.service.NFCService;
import crystal.nfcattendance.service.web.WebService;
import crystal.webservice.SynchronizationThread;
import crystal.webservice.beans.Post;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import stub.server.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private AttendanceServer server;
	private ServiceController<NFCSyncService> controller;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		WebService.setBaseURL(context(), TestSupport.baseUrl());
		prefs = PreferenceManager.getDefaultSharedPreferences(context());
		controller = Robolectric.buildService(NFCSyncService.class).create();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The first call saves the device's active NetworkInfo, so switching back on restores that
	 * same object after it was cleared to null.
	 */
	private void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	private NetworkInfo network;

	/** A punch the app queues while offline, so it waits for the sync service. */
	private void queuePunch(String employeeCode) {
		setNetwork(false);
		new NFCService(context()).submitNFCPunch(new Date(), employeeCode, "04A1", null, null, null);
		// The network comes back on only after the submit, so the punch stays queued for a later
		// round.
		setNetwork(true);
	}

	/** The alarm's broadcast through the receiver to the service; returns the receiver's wake lock. */
	private PowerManager.WakeLock fireAlarm(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		// Idling the main looper lets the receiver handle the broadcast. Robolectric records the
		// service start instead of running it, so the intent is fed to the controller below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NFCSyncService.class.getName(), start.getComponent().getClassName());
		assertEquals(SyncService.START_SYNC, start.getAction());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The lock must be held before the service runs; the caller then waits for its release.
		assertTrue(lock.isHeld());
		controller.withIntent(start).startCommand(0, 2);
		return lock;
	}

	@Test
	public void alarmStartsWakefulRoundThatRunsDueTasksAndStopCancelsIt() throws Exception {
		assertEquals("Successful", TestSupport.login(1, "admin", "admin@123"));
		queuePunch("E1001");
		// A start without START_SYNC leaves the repeating alarm that is read next.
		controller.startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Ten minutes: 10 * 60 * 1000 = 600000 ms.
		assertEquals(10 * 60 * 1000, alarm.interval);
		long start = System.currentTimeMillis();
		PowerManager.WakeLock lock = fireAlarm(alarm);
		waitFor("round ends", () -> !lock.isHeld());
		assertEquals(1, server.getPunches().size());
		assertTrue(Post.getSyncTasks(context(), controller.get()).isEmpty());
		assertEquals(7, new NFCService(context()).getNFCUserTable().getList(null, null, null, null).size());
		// Within the same round, Post's last sync is no later than UserSyncTask's.
		assertTrue(prefs.getLong("Post" + SyncTask.LAST_SYNC, 0) <= prefs.getLong("UserSyncTask" + SyncTask.LAST_SYNC, 0));
		// Each task's name holds a time at least its interval past start: 60000 ms (one minute)
		// for Post, 18000000 ms (five hours) for UserSyncTask.
		assertTrue(prefs.getLong("Post", 0) >= start + 60000);
		assertTrue(prefs.getLong("UserSyncTask", 0) >= start + 5 * 60 * 60 * 1000);

		controller.withIntent(new Intent(SyncService.STOP_SYNC)).startCommand(0, 3);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	/** Waits until the sync thread has run everything queued before this call. */
	private void drainSyncThread() throws Exception {
		final boolean[] reached = new boolean[1];
		// This runs behind any round the service queued; the one-element array lets the lambda set
		// the flag.
		SynchronizationThread.connect().submit(() -> reached[0] = true);
		waitFor("sync thread", () -> reached[0]);
	}

	@Test
	public void noRoundWithoutUserOrWhenLoginRequiredAndRoundStopsOfflineOrOnFailure() throws Exception {
		assertEquals("Successful", TestSupport.login(1, "admin", "admin@123"));
		queuePunch("E1001");
		// Without a stored user name this START_SYNC must not upload. It is started directly
		// rather than through the receiver, so there is no wake lock to wait on and the sync
		// thread is drained instead.
		prefs.edit().remove(NFCLoginService.USER_NAME).commit();
		controller.withIntent(new Intent(SyncService.START_SYNC)).startCommand(0, 1);
		drainSyncThread();
		prefs.edit().putString(NFCLoginService.USER_NAME, "admin").commit();
		// The user is restored but login is required, so again nothing may be uploaded, as checked
		// below.
		new NFCLoginService(context()).setRequiredLogin(true);
		controller.withIntent(new Intent(SyncService.START_SYNC)).startCommand(0, 2);
		drainSyncThread();
		assertEquals(0, server.getPunches().size());
		new NFCLoginService(context()).setRequiredLogin(false);

		// A start with a plain intent schedules the alarm again for the alarm-driven cases.
		controller.withIntent(new Intent()).startCommand(0, 3);
		ScheduledAlarm alarm = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		new NFCLoginService(context()).setRequiredLogin(true);
		assertFalse("no round, so the wake lock goes at once", fireAlarm(alarm).isHeld());
		new NFCLoginService(context()).setRequiredLogin(false);
		// Offline, and then with the server stopped, a round still ends and releases its lock but
		// uploads nothing.
		setNetwork(false);
		PowerManager.WakeLock offline = fireAlarm(alarm);
		waitFor("offline round ends", () -> !offline.isHeld());
		setNetwork(true);
		server.stop();
		PowerManager.WakeLock failed = fireAlarm(alarm);
		waitFor("failed round ends", () -> !failed.isHeld());
		assertEquals(0, server.getPunches().size());
		// The punch stays queued and, unlike after a successful round, no task's time is stored.
		assertEquals(1, Post.getSyncTasks(context(), controller.get()).size());
		assertFalse(prefs.contains("Post"));
		assertFalse(prefs.contains("UserSyncTask"));
	}
}
