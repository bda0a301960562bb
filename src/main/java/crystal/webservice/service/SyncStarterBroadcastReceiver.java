/*
 * Receives the alarm broadcast set by SyncService and starts the service class named in its extra
 * with START_SYNC, holding a wake lock through WakefulBroadcastReceiver until the service
 * completes the intent. Any failure, such as a class name that does not resolve, is logged to
 * logcat and to WebLog instead of being thrown.
 */
package crystal.webservice.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import crystal.util.ClassHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class SyncStarterBroadcastReceiver extends WakefulBroadcastReceiver {

	public static final String ACTION_START_SERVICE = "crystal.Sync.StartService";
	public static final String SYNC_SERVICE_CLASS = "SyncServiceClass";

	@Override
	public void onReceive(Context context, Intent intent) {
		WebLog log = WebLog.getLog(context);
		try {
			Class<?> syncServiceClass = ClassHelper.getClass(intent.getStringExtra(SYNC_SERVICE_CLASS));
			Intent serviceIntent = new Intent(context, syncServiceClass);
			// IS_WAKEFUL tells onStartCommand to keep this intent, so its wake lock is released
			// when the sync ends.
			serviceIntent.putExtra(SyncService.IS_WAKEFUL, true);
			serviceIntent.setAction(SyncService.START_SYNC);
			startWakefulService(context, serviceIntent);
			log.write(new crystal.log.LogEntry(new Date(), "Sync", "starting SyncService", crystal.log.LogEntry.LogLevel.DEBUG));
		} catch (Exception e) {
			Log.e("Sync", "Failed to start SyncService", e);
			log.write(new crystal.log.LogEntry(new Date(), "Sync", "Failed to start SyncService", crystal.log.LogEntry.LogLevel.ERROR));
			if (e != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				log.write(new crystal.log.LogEntry(new Date(), "Sync", sw.toString(), crystal.log.LogEntry.LogLevel.ERROR));
			}
			WebLog.getLog(context).write(new crystal.log.LogEntry(new Date(), "Sync", "Failed to start SyncService", crystal.log.LogEntry.LogLevel.ERROR));
		}
	}

}
