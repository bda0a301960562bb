/*
 * Registers a SQLite log listener when the application starts, then hands uncaught exceptions to
 * the logger. Both steps run before any activity of the process is created.
 */
package crystal.android.actionbar;

import android.app.Application;
import android.util.Log;

import crystal.log.ListenerAlreadyAddedException;
import crystal.log.Logger;
import crystal.log.impl.sqlite.SqliteLogger;

/**
 * Application that turns logging on at start: logs go to the "AppLog" table of Log.db, and
 * uncaught exceptions are logged before the previous handler gets them.
 */
public class LogEnabledApplication extends Application {

	public static final String LOG_NAME = "AppLog";

	@Override
	public void onCreate() {
		super.onCreate();
		// A second registration throws. The exception is written to logcat under the AppLog tag,
		// and startup still goes on to install the exception hook.
		try {
			Logger.addListener(new SqliteLogger(this, LOG_NAME));
		} catch (ListenerAlreadyAddedException e) {
			Log.e(LOG_NAME, "Logger already added", e);
		}
		Logger.setUncatchExceptions(this);
	}
}
