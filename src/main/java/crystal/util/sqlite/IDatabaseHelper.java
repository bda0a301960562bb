/*
 * Contract for storing objects in a table. The transaction steps are split so a caller can group
 * writes on one open database: beginTransaction, commitTransaction on success, then endTransaction
 * in a finally block.
 */
package crystal.util.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stores and reads objects of type X in SQLite. Methods taking a database open and close one of
 * their own when it is null.
 */
public interface IDatabaseHelper<X> {

	/**
	 * Shared by every writer that must run one at a time, such as the sync that stores server rows.
	 */
	Object lock = new Object();

	SQLiteDatabase getWritableDatabase();

	void beginTransaction(SQLiteDatabase db);

	/**
	 * Marks the open transaction successful; endTransaction then commits it.
	 */
	void commitTransaction(SQLiteDatabase db);

	void endTransaction(SQLiteDatabase db);

	/**
	 * Updates the row with the object's id, or inserts it when there is none, and returns the id.
	 */
	int insertOrUpdate(SQLiteDatabase db, X object);

	List<X> getList(String where, String[] args, String orderBy, String limit);

	int delete(SQLiteDatabase db, String where, String[] args);

	void close();
}
