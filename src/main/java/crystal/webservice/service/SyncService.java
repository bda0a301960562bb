/*
 * Runs a background sync loop: an alarm or a timer thread starts a sync, the subclass supplies
 * SyncTask objects, and only the expired ones are queued and handed one at a time to a shared
 * SynchronizationThread. Each task reports back through nextSync or stopSync, so the queue drains
 * task by task. When the queue is empty, the task list is scanned again until a scan finds nothing
 * expired or the retry cap is hit. Intents that arrived holding a wake lock are kept in
 * wakefulIntents and released when the sync ends. The repeating alarm always restarts syncing; the
 * static ScheduleThread does so only while battery optimization is off.
 */
package crystal.webservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import crystal.android.library.R;
import crystal.webservice.SynchronizationThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SyncService extends Service implements ISyncCallBack {

	/**
	 * Holds the expired tasks of the current round. continueSync returns at once while it is
	 * non-empty, and the timer thread skips starting a sync then, so a non-empty queue marks a
	 * sync in progress.
	 */
	protected Queue<SyncTask> syncQueue = new ConcurrentLinkedQueue<SyncTask>();
	/**
	 * Caps scan rounds per sync: retry starts at 0 and is tested with <=, so a sync can scan the
	 * task list up to six times (retry 0 through 5) before stopSync ends it.
	 */
	protected static int MAX_RETRY = 5;
	public static final String START_SYNC = "crystal.olms.START_SYNC";
	public static final String STOP_SYNC = "crystal.olms.STOP_SYNC";
	public static final String SYNC_EVERY = "SyncEvery";
	public static final String IS_WAKEFUL = "IsWakeful";
	public static final long DEFAULT_SYNC_EVERY = 5 * 60 * 1000l;
	/**
	 * Added to the interval for the timer thread. With a 5 minute interval (300000 ms) the thread
	 * sleeps 360000 ms, one minute past the alarm.
	 */
	public static final long SYNC_EVERY_MIN = 60 * 1000l;
	/**
	 * setupAlarm and stopAlarm build their PendingIntent with the same request code, action and
	 * extra, so cancel matches the alarm that was set.
	 */
	protected static final int SYNC_START_REQUEST = 0x1303;
	protected static final String TAG = "Sync";
	/**
	 * Start intents delivered by the wakeful receiver; each keeps its wake lock until
	 * clearWakefulTask passes it to completeWakefulIntent.
	 */
	protected LinkedList<Intent> wakefulIntents = new LinkedList<Intent>();

	public static final String OPTIMIZE_BATTERY = "sync_optimize_battery";

	public class ServiceBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "SyncService Started");
		log(TAG, "SyncService Started");
		// START_SYNC begins a sync and STOP_SYNC cancels the alarm. Any other start, including a
		// restart with a null intent, re-arms the alarm.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(START_SYNC)) {
			if (intent.getBooleanExtra(IS_WAKEFUL, false))
				wakefulIntents.add(intent);
			startSync();
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(STOP_SYNC)) {
			stopAlarm();
		} else {
			setupAlarm();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	protected void setupAlarm() {
		setupAlarm(getSyncEvery());
	}

	protected void log(String tag, String msg) {
		WebLog log = WebLog.getLog(SyncService.this);
		log.write(new crystal.log.LogEntry(new Date(), tag, msg, crystal.log.LogEntry.LogLevel.DEBUG));
	}

	protected void error(String tag, String msg, Exception e) {
		WebLog log = WebLog.getLog(SyncService.this);
		log.write(new crystal.log.LogEntry(new Date(), tag, msg, crystal.log.LogEntry.LogLevel.ERROR));
		if (e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.write(new crystal.log.LogEntry(new Date(), tag, sw.toString(), crystal.log.LogEntry.LogLevel.ERROR));
		}
	}

	protected void setupAlarm(long syncTime) {
		Log.v(TAG, "Settingup Alarm");
		log(TAG, "Settingup Alarm");
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(SyncService.this, SyncStarterBroadcastReceiver.class);
		serviceIntent.setAction(SyncStarterBroadcastReceiver.ACTION_START_SERVICE);
		serviceIntent.putExtra(SyncStarterBroadcastReceiver.SYNC_SERVICE_CLASS, getClass().getName());
		PendingIntent alarmIntent = PendingIntent.getBroadcast(SyncService.this, SYNC_START_REQUEST, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The first trigger is the current time, so arming the alarm also sets off a sync almost
		// at once through the receiver. FLAG_CANCEL_CURRENT replaces any earlier pending
		// broadcast.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), syncTime, alarmIntent);
		Log.v(TAG, "Alarm set for " + syncTime);
		log(TAG, "Alarm set for " + syncTime);
		scheduleNextSync();
	}

	private static ScheduleThread scheduleThread;

	/**
	 * Keeps a single timer thread. A live thread whose sleep still equals the current interval
	 * plus SYNC_EVERY_MIN is left running; otherwise it is interrupted and, unless battery
	 * optimization is on, replaced.
	 */
	private void scheduleNextSync() {
		long syncTime = getSyncEvery();
		if (scheduleThread == null || !scheduleThread.isAlive() || scheduleThread.syncTime != syncTime + SYNC_EVERY_MIN) {
			if (scheduleThread != null && scheduleThread.isAlive()) {
				scheduleThread.interrupt();
			}
			scheduleThread = null;
			if (!isOptimizeBattery(this)) {
				scheduleThread = new ScheduleThread(this);
				scheduleThread.start();
			}
		}
	}

	/**
	 * Sleeps one interval plus a minute, then starts a sync on the UI thread if no round is under
	 * way. An interrupt ends it without syncing.
	 */
	public static class ScheduleThread extends Thread {
		SyncService service;

		public ScheduleThread(SyncService service) {
			this.service = service;
			syncTime = service.getSyncEvery() + SYNC_EVERY_MIN;
		}

		private long syncTime;

		@Override
		public void run() {
			setName("Sync Scheduler");
			try {
				Thread.sleep(syncTime);
			} catch (InterruptedException e) {
				return;
			}
			// Cleared before the sync is posted, so the timer that sync schedules is not dropped.
			if (scheduleThread == this)
				scheduleThread = null;
			// If a round is running, nothing is posted; that round ends in onSyncComplete, which
			// schedules a fresh timer.
			if (this.service.syncQueue.size() == 0) {
				service.log(TAG, "Starting Sync by Timer");
				SynchronizationThread.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						service.startSync();
					}
				});
			}
		}
	}

	protected void stopAlarm() {
		Log.v(TAG, "Stopping Alarm");
		log(TAG, "Stopping Alarm");
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(SyncService.this, SyncStarterBroadcastReceiver.class);
		serviceIntent.setAction(SyncStarterBroadcastReceiver.ACTION_START_SERVICE);
		serviceIntent.putExtra(SyncStarterBroadcastReceiver.SYNC_SERVICE_CLASS, getClass().getName());
		PendingIntent alarmIntent = PendingIntent.getBroadcast(SyncService.this, SYNC_START_REQUEST, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(alarmIntent);
	}

	public long getSyncEvery() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int time = getResources().getInteger(R.integer.default_sync_time);
		long syncTime = time;
		// The value may be stored as a string such as "600000" or as a long, in milliseconds. A
		// string that fails to parse leaves the resource default.
		String sTime = preferences.getString(SYNC_EVERY, null);
		if (sTime == null)
			syncTime = preferences.getLong(SYNC_EVERY, syncTime);
		else
			try {
				syncTime = Long.valueOf(sTime);
			} catch (Exception e) {
			}
		return syncTime;
	}

	public static String getPreference(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(key, null);
	}

	public static boolean getPreferenceBoolean(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(key, false);
	}

	public static int getPreferenceInt(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt(key, -1);
	}

	public static void setPreference(Context context, String key, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(key, value).commit();
	}

	public static void setPreference(Context context, String key, Boolean value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * Static, so every subclass instance submits its tasks to the same SynchronizationThread.
	 */
	protected static SynchronizationThread syncExecutor = SynchronizationThread.connect();

	/**
	 * Counts the scan rounds of the current sync; startSync, onSyncComplete and stopSync reset it.
	 */
	protected int retry = 0;

	/**
	 * Nothing syncs without a user name or while a login is required; the wake locks are then
	 * released at once. The retry count restarts for each new sync.
	 */
	protected void startSync() {
		if (getUserName() == null || getPreferenceBoolean(this, "RequiredLogin")) {
			clearWakefulTask();
			return;
		}
		retry = 0;
		Log.v(TAG, "Sync Started");
		log(TAG, "Sync Started");
		continueSync();
	}

	/**
	 * Returns while a round is still draining. Otherwise it queues the expired tasks; a task whose
	 * expiry check throws is skipped. A scan that queues nothing ends the sync normally.
	 */
	private void continueSync() {
		if (syncQueue.size() > 0)
			return;
		if (retry <= MAX_RETRY) {
			retry++;
			Log.v(TAG, "Retry : " + retry);
			for (SyncTask task : this.getSyncTasks())
				try {
					if (task.isExpired()) {
						Log.v(TAG, "SyncTask " + task.toString() + " added to Queue");
						syncQueue.add(task);
					}
				} catch (Exception e) {
					// ignore
				}
			if (syncQueue.size() > 0)
				nextSync();
			else
				onSyncComplete();
		} else {
			Log.v(TAG, "Retry exceeds MAX_RETRY");
			stopSync();
		}
	}

	/**
	 * Ends a sync: resets the round count, re-arms the timer thread for the current interval, and
	 * releases every held wake lock.
	 */
	protected void onSyncComplete() {
		retry = 0;
		scheduleNextSync();
		clearWakefulTask();
	}

	protected void clearWakefulTask() {
		synchronized (wakefulIntents) {
			while (wakefulIntents.size() > 0) {
				SyncStarterBroadcastReceiver.completeWakefulIntent(wakefulIntents.remove());
			}
		}
	}

	/**
	 * Each task calls this when it finishes. It submits the next queued task, or starts another
	 * scan round when none is left. Locking on syncQueue keeps a poll from interleaving with
	 * stopSync clearing the queue.
	 */
	@Override
	public synchronized void nextSync() {
		synchronized (syncQueue) {
			if (syncQueue.size() > 0) {
				SyncTask task = syncQueue.poll();
				Log.v(TAG, "SyncTask " + task.toString() + " submitted to ThreadPool");
				syncExecutor.submit(task);
			} else {
				Log.v(TAG, "Queue is empty. Retry again");
				continueSync();
			}
		}
	}

	@Override
	public void addAllTask(List<SyncTask> newTasks) {
		this.syncQueue.addAll(newTasks);
	}

	public abstract String getUserName();

	public abstract List<SyncTask> getSyncTasks();

	public abstract String getServerURL();

	public static boolean isOptimizeBattery(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPTIMIZE_BATTERY, false);
	}

	@Override
	public synchronized void stopSync() {
		synchronized (syncQueue) {
			retry = 0;
			syncQueue.clear();

			onSyncComplete();
		}
	}
}
