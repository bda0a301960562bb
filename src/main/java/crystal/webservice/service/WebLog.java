/*
 * Lazily creates one SqliteLogger named "WebLog" on the application context and returns that same
 * instance to every caller.
 */
package crystal.webservice.service;

import android.content.Context;

import crystal.log.impl.sqlite.SqliteLogger;

public class WebLog extends SqliteLogger {

	private static WebLog _Log;

	public WebLog(Context context) {
		super(context, "WebLog");
	}

	public static WebLog getLog(Context context) {
		if (_Log == null)
			_Log = new WebLog(context.getApplicationContext());
		return _Log;
	}
}
