package crystal.webservice.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import crystal.util.sqlite.IDatabaseHelper;

/**
 * Hooks around storing synced objects of type X: one runs before the write, one after data
 * changes.
 */
public interface IChangeListener<X> {
	
	/**
	 * This method is triggered before saving the sync object to the database
	 */
	void onBeforeSave(Context context,IDatabaseHelper<X> database,SQLiteDatabase db);
	
	/**
	 * This method is triggered when the synced data has changed
	 */
	void onChanged(Context context);
}
