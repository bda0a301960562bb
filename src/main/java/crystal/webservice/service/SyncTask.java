/*
 * Base for one unit of sync work run on the executor. run checks the network first, then calls
 * doSync if the task is expired (or expiry is not checked), and otherwise completes at once.
 * Completion stores a new expiry time in default preferences under getSyncID and calls the
 * callback's nextSync. A failure or a missing network calls stopSync, which ends the whole sync.
 * onSyncCompleted and onSyncFailed are the listener hooks that move the queue on after doSync.
 */
package crystal.webservice.service;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import crystal.util.InternetHelper;

import java.util.Date;

public abstract class SyncTask implements Runnable, SyncListener {

	private static final String TAG = "Sync";
	protected Context service;
	protected ISyncCallBack callback;
	public static final String LAST_SYNC = "_LastSync";
	/**
	 * When false, run skips the expiry test and always calls doSync.
	 */
	protected boolean checkExpiry;

	public SyncTask(Context context, ISyncCallBack callBack) {
		this(context, callBack, true);
	}

	public SyncTask(Context context, ISyncCallBack callback, boolean checkExpiry) {
		this.service = context;
		this.callback = callback;
		this.checkExpiry = checkExpiry;
	}

	public Context getContext() {
		return service;
	}

	@Override
	public void run() {
		if (!InternetHelper.isNetworkAvailable(service)) {
			Log.v(TAG, "Network unavailable");
			WebLog.getLog(service).write(new crystal.log.LogEntry(new Date(), TAG, "Network unavailable", crystal.log.LogEntry.LogLevel.ERROR));
			callback.stopSync();
		} else if ((checkExpiry && isExpired()) || !checkExpiry) {
			Log.v(TAG, "Synchronizing " + toString());
			WebLog.getLog(service).write(new crystal.log.LogEntry(new Date(), TAG, "Synchronizing: " + toString(), crystal.log.LogEntry.LogLevel.DEBUG));
			doSync();
		} else {
			Log.v(TAG, "SyncTask not exipred. " + toString());
			taskCompleted();
		}
	}

	/**
	 * A task never completed has no stored expiry, so it reads as the epoch and counts as expired.
	 */
	public boolean isExpired() {
		return getExpiryDate().before(new Date());
	}

	protected void taskCompleted() {
		WebLog.getLog(service).write(new crystal.log.LogEntry(new Date(), TAG, "Task Completed: " + toString(), crystal.log.LogEntry.LogLevel.DEBUG));
		// Next expiry is now plus getSyncAgainIn; for example, with 3600000 ms the task stays
		// unexpired for one hour.
		setExpiryDate(new Date(System.currentTimeMillis() + getSyncAgainIn()));
		callback.nextSync();
	}

	protected void setExpiryDate(Date date) {
		try {
			PreferenceManager.getDefaultSharedPreferences(service).edit().putLong(getSyncID(), date.getTime()).commit();
			// Also records the completion time under the sync id plus "_LastSync".
			PreferenceManager.getDefaultSharedPreferences(service).edit().putLong(getSyncID() + LAST_SYNC, System.currentTimeMillis()).commit();
		} catch (Exception e) {
		}
	}

	public Date getExpiryDate() {
		Date lastModified;
		try {
			lastModified = new Date(PreferenceManager.getDefaultSharedPreferences(service).getLong(getSyncID(), 0));
		} catch (Exception e) {
			lastModified = new Date(0);
		}
		return lastModified;
	}

	@Override
	public void onSyncCompleted() {
		taskCompleted();
	}

	@Override
	public void onSyncFailed(int statusCode, String message) {
		WebLog.getLog(service).write(new crystal.log.LogEntry(new Date(), TAG, "onSyncFailed: " + toString(), crystal.log.LogEntry.LogLevel.ERROR));
		WebLog.getLog(service).write(new crystal.log.LogEntry(new Date(), TAG, statusCode + ": " + message, crystal.log.LogEntry.LogLevel.ERROR));
		Log.e(getSyncID(), message);
		callback.stopSync();
	}

	public abstract boolean doSync();

	public abstract long getSyncAgainIn();

	public abstract String getSyncID();

	@Override
	public String toString() {
		return this.getSyncID();
	}
}
