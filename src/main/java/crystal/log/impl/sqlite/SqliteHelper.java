/*
 * Opens the Log.db database at version 1 and leaves table creation to createTable, which callers
 * run with a table name so each log gets its own table. The table holds an autoincrement id, a
 * millisecond date, a tag, a message and an integer level. onCreate and onUpgrade do nothing, so a
 * table exists only once createTable has run for its name.
 */
package crystal.log.impl.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Sqlite Helper that helps to create tables for logging
 * 
 */
public class SqliteHelper extends SQLiteOpenHelper {
	
	public static final String _ID = BaseColumns._ID;
	public static final String LOG_DATE = "LogDate";
	public static final String TAG = "Tag";
	public static final String MESSAGE = "Message";
	public static final String LEVEL = "Level";
	
	public static final int VERSION = 1;
	public static final String DATABASE_NAME = "Log.db";
	
	public SqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
    /**
     * The "if not exists" clause makes repeated calls for the same name harmless. The
     * autoincrement key keeps ids from being reused, so ordering by id follows insertion order.
     */
    public void createTable(String LogTag, SQLiteDatabase database) {
    	String sql = "create table if not exists " + LogTag + " (";
    	sql += _ID + " integer primary key autoincrement";
    	sql += ", " + LOG_DATE + " integer ";
    	sql += ", " + TAG + " text ";
    	sql += ", " + MESSAGE + " text ";
    	sql += ", " + LEVEL + " integer ";
    	sql += " )";
    	database.execSQL(sql);
    }
}
