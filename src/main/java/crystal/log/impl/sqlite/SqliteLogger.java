package crystal.log.impl.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import crystal.log.ILogger;
import crystal.log.LogEntry;
import crystal.log.LogEntry.LogLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Sqlite implementation of logger
 */
public class SqliteLogger implements ILogger {
	private static final int DEFAULT_BUFFER_SIZE = 10000;
	public static final String SQLITE_SEQUENCE = "SQLITE_SEQUENCE";
	public static Context context;
	/**
	 * Helper and database are static and shared by every logger instance. All loggers write to the
	 * one Log.db file, each in the table named by its logger name.
	 */
	private static volatile SqliteHelper helper;
	private static volatile SQLiteDatabase database;
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Random for each instance and not stored, so a logger with the same name gets a different ID
	 * each time it is constructed.
	 */
	private int LogID = new Random().nextInt();
	private String LogName;
	
	public SqliteLogger(Context context, String name, int bufferSize) {
		LogName = name;
		this.bufferSize = bufferSize;
		// Only the first context passed is kept. Later loggers reuse it for the shared helper.
		if(SqliteLogger.context == null)
		{
			SqliteLogger.context = context;
		}
		// init must run first so that database is open before the table is created.
		init(); 
		helper.createTable(name, database);
	}
	
	public SqliteLogger(Context context, String name) {
		this(context, name, DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * Creates the helper and database lazily and reopens the database if it was closed.
	 */
	private void init(){
		if(helper == null) helper = new SqliteHelper(context);
		if(database == null) database = helper.getWritableDatabase();
		if(!database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * Write log to Database
	 */
	@Override
	public synchronized void write(LogEntry log) {
		// Trims before inserting, making room for the new row: the table holds at most bufferSize
		// rows after a write.
		init();
		//Trim down records if necessary
		long RecordToDelete = DatabaseUtils.queryNumEntries(database,
				LogName) - bufferSize + 1;
		if (RecordToDelete > 0) {
			// The lowest _ID values are the oldest rows, because the key is autoincrement.
			database.execSQL("DELETE FROM " + LogName + " WHERE " + SqliteHelper._ID
					+ " IN (SELECT " + SqliteHelper._ID
					+ " FROM " + LogName + " ORDER BY "
					+ SqliteHelper._ID + " LIMIT " + RecordToDelete + ")");
		}

		//Construct the content values
		ContentValues values = new ContentValues();
		// Stored as epoch milliseconds. Date filters compare against this same value.
		values.put(SqliteHelper.LOG_DATE, log.getLogDate().getTime());
		values.put(SqliteHelper.TAG, log.getTag());
		values.put(SqliteHelper.MESSAGE, log.getText());
		values.put(SqliteHelper.LEVEL, log.getLevel().getID());
		
		//Insert to database
		database.insert(LogName, null, values);
	}

	/**
	 * Clear all records in log
	 */
	@Override
	public void clear() {
		init();
		database.delete(LogName, null, null);
		// Removing the SQLITE_SEQUENCE row for this table makes the next autoincrement ID start
		// again from 1.
		database.delete(SQLITE_SEQUENCE, "NAME = ?", new String[]{LogName});
	}

	/**
	 * Get all logs of verbose level
	 */
	@Override
	public LogEntry[] getLogs() {
		// VERBOSE and above: every log, as ILogger.getLogs promises.
		return getLogsFromLevel(null, LogLevel.VERBOSE);
	}

	/**
	 * Get the Log ID
	 */
	@Override
	public int getLogID() {
		return LogID;
	}

	/**
	 * Get Log name
	 */
	@Override
	public String getLogName() {
		return LogName;
	}

	/**
	 * Whether the log entry can be persisted or not
	 * based on log 
	 */
	@Override
	public boolean canLog(LogEntry log) {
		return true;
	}

	/**
	 * Select all logs of specific level
	 */
	@Override
	public LogEntry[] getLogs(LogLevel level) {
		return getLogs(null, level);
	}

	/**
	 * Select all logs from the given date time
	 * at every level
	 * @param LogDate Log date
	 */
	@Override
	public LogEntry[] getLogs(Date LogDate) {
		return getLogsFromLevel(LogDate, LogLevel.VERBOSE);
	}

	/**
	 * Select all logs with equal or greater than
	 * the level
	 * 
	 * @param level Log Level
	 */
	@Override
	public LogEntry[] getLogsFromLevel(LogLevel level) {
		return getLogsFromLevel(null, level);
	}

	/**
	 * Select all logs from the given date time
	 * with exactly the given level
	 * 
	 * @param LogDate Log date
	 * @param level Log Level
	 */
	@Override
	public LogEntry[] getLogs(Date LogDate, LogLevel level) {
		init();
		//Construct selection query and args
		String Selections = "",
			Args[];
		ArrayList<String> args = new ArrayList<String>();
		// The date filter is optional and the level filter is always applied. Args are added in
		// placeholder order, for example "LogDate >= ? AND Level = ?".
		if (LogDate != null) {
			Selections += SqliteHelper.LOG_DATE + " >= ?";
			args.add(Long.toString(LogDate.getTime()));
		}
		if (Selections.length() > 0)
			Selections += " AND ";
		Selections += SqliteHelper.LEVEL + " = ?";
		args.add(Integer.toString(level.getID()));
		
		//Run query and get cursor
		Cursor cursor = database.query(LogName, null, Selections,
				args.toArray(Args = new String[args.size()]), null,
				null, SqliteHelper.LOG_DATE);
		// The cursor is closed even if the conversion throws. Results are ordered by LogDate
		// ascending.
		try {
			return getLogsFromCursor(cursor);
		} finally {
			cursor.close();
		}
	}
	
	

	/**
	 * Select all logs with equal or greater than
	 * the given date time and level
	 * 
	 * @param LogDate Log date
	 * @param level Log Level
	 */
	@Override
	public LogEntry[] getLogsFromLevel(Date LogDate, LogLevel level) {
		init();
		//Construct selection query and args
		String Selections = "",
			Args[];
		ArrayList<String> args = new ArrayList<String>();
		if (LogDate != null) {
			Selections += SqliteHelper.LOG_DATE + " >= ?";
			args.add(Long.toString(LogDate.getTime()));
		}
		if (Selections.length() > 0)
			Selections += " AND ";
		// Relies on level IDs increasing with severity for "at or above" to hold.
		Selections += SqliteHelper.LEVEL + " >= ?";
		args.add(Integer.toString(level.getID()));
		
		//Run query and get cursor
		Cursor cursor = database.query(LogName, null, Selections,
				args.toArray(Args = new String[args.size()]), null,
				null, SqliteHelper.LOG_DATE);
		try {
			return getLogsFromCursor(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Transform the cursor into array of logs
	 */
	private LogEntry[] getLogsFromCursor(Cursor cursor) {
		LogEntry[] logs;
		// An empty result gives a zero-length array, never null.
		if (cursor.getCount() == 0) {
			logs = new LogEntry[0];
		} else {
			int i = 0;
			logs = new LogEntry[cursor.getCount()];
			Date LogDate;
			String Tag,
				Text;
			LogLevel level;
			// The cursor starts before the first row, so the first moveToNext lands on row 0.
			while (cursor.moveToNext()) {
				LogDate = new Date(cursor.getLong(cursor
						.getColumnIndex(SqliteHelper.LOG_DATE)));
				Tag = cursor.getString(cursor
						.getColumnIndex(SqliteHelper.TAG));
				Text = cursor.getString(cursor
						.getColumnIndex(SqliteHelper.MESSAGE));
				level = LogLevel.getLevel(cursor.getInt(cursor
						.getColumnIndex(SqliteHelper.LEVEL)));
				logs[i++] = new LogEntry(LogDate, Tag, Text, level);
			}
		}
		return logs;
	}
	
	
}
