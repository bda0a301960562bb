/*
 * Links one synced object class to a web service and a sync method, and keeps that class's sync
 * bookkeeping. The sync ID comes from the nearest Sync annotation on the class or its
 * superclasses. It prefixes the preference keys for the sync date and the last sync. A sync task
 * built here hands the work to a two-way or one-way service helper, chosen by the TwoWaySync
 * annotation. Reset wipes the class's table and its preference keys.
 */
package crystal.webservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import crystal.util.ClassHelper;
import crystal.util.Constants;
import crystal.util.sqlite.DatabaseHelperFactory;
import crystal.util.sqlite.IDatabaseHelper;
import crystal.webservice.service.annotation.Sync;
import crystal.webservice.service.annotation.TwoWaySync;

import java.util.Date;

import org.apache.http.Header;

public class SyncHelper<T> {

	public static class SyncRequestBean extends SessionIDJson {
		/**
		 * If no sync date is stored, the date is the epoch (time 0).
		 */
		public SyncRequestBean(SyncHelper helper) {
			SyncDate = Constants.FULL_DATE_TIME_FORMAT.format(helper
					.getSyncDate());
		}

		public String SyncDate;
	}

	private Class<T> objectClass;
	private Sync sync;
	private TwoWaySync twoWaySync;
	Context context;
	private AbstractWebService service;
	private String syncMethod;

	public SyncHelper(Context context,
			Class<? extends AbstractWebService> serviceClass, String syncMethod,
			Class<T> c) {
		this.context = context;
		this.syncMethod = syncMethod;
		this.objectClass = c;
		// TwoWaySync is read only from the class itself, not from its superclasses as Sync is.
		this.twoWaySync = c.getAnnotation(TwoWaySync.class);

		try {
			// Any failure to build the service is rethrown unchecked, so a bad service class makes
			// the constructor fail.
			service = (AbstractWebService) ClassHelper.getObject(serviceClass,
					context);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static class SyncTask<T> extends
			crystal.webservice.service.SyncTask {
		private SyncHelper<T> helper;

		public SyncTask(Context context, ISyncCallBack callback,
				boolean checkExpiry, SyncHelper<T> helper) {
			super(context, callback, checkExpiry);
			this.helper = helper;
		}

		public SyncTask(Context context, ISyncCallBack callback,
				SyncHelper<T> helper) {
			super(context, callback);
			this.helper = helper;
		}

		@Override
		public long getSyncAgainIn() {
			return helper.getSyncEvery();
		}

		@Override
		public String getSyncID() {
			return helper.getSyncID();
		}

		@Override
		public boolean doSync() {
			// Returns true as soon as the work is handed off. The result comes back through this
			// task, passed as the SyncListener.
			helper.getServiceHelper().sync(this);
			return true;
		}
	}

	public ISyncServiceHelper<T> getServiceHelper() {
		// A new service helper is built on every call.
		if (twoWaySync != null)
			return new TwoWaySyncServiceHelper<T>(this);
		else
			return new SyncServiceHelper<T>(this);
	}

	public IDatabaseHelper<T> getDatabaseHelper() {
		return DatabaseHelperFactory.createInstance(context, objectClass);
	}

	/**
	 * Hook that does nothing here. Subclasses override it to act on each synced object.
	 */
	public void onSync(IDatabaseHelper<T> database, SQLiteDatabase db,
			Object object, Header[] headers) {

	}

	public SyncTask<T> getSyncTask(SyncService syncService) {
		// The service serves as both context and callback, and expiry checking is turned on.
		return new SyncTask<T>(syncService, syncService, true, this);
	}

	public SyncTask<T> getSyncTask(Context context, ISyncCallBack callback,
			boolean checkExpiry) {
		return new SyncTask<T>(context, callback, checkExpiry, this);
	}

	public SyncTask<T> getSyncTask(Context context, ISyncCallBack callback) {
		return new SyncTask<T>(context, callback, this);
	}

	public Class<T> getObjectClass() {
		return objectClass;
	}

	public Context getContext() {
		return context;
	}

	public AbstractWebService getService() {
		return service;
	}

	public String getSyncMethod() {
		return syncMethod;
	}

	public boolean isSecure() {
		return getSyncAnnotation().isSecure();
	}

	protected Sync getSyncAnnotation() {

		if (sync == null) {
			Class<?> clazz = getObjectClass();
			// Walks up from the object class and stops before Object. The first class with the
			// annotation wins. If none has it, the method throws, so getSyncID, isSecure and
			// getSyncEvery throw too.
			do {
				if (clazz.isAnnotationPresent(Sync.class)) {

					try {
						return clazz.getAnnotation(Sync.class);
					} catch (Exception ex) {

					}
				}

				clazz = clazz.getSuperclass();
			} while (clazz != null && !clazz.equals(Object.class));

			throw new IllegalArgumentException("Sync not supplied");

		} else
			return sync;
	}

	public Date getSyncDate() {
		String key = getSyncID() + "_SyncDate";
		return new Date(PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(key, 0));
	}

	public String getSyncID() {
		return getSyncAnnotation().syncID();
	}

	public void setSyncDate(Date date) {
		String key = getSyncID() + "_SyncDate";
		Log.v("SyncDate", key + " = " + date.toString());
		// commit writes synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(key, date.getTime()).commit();
	}

	public void reset() {
		// The table is cleared first. The preference removals, including any added by subclasses,
		// then go out in one commit.
		resetDB();

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();

		resetSharedPreference(editor);

		editor.commit();
	}

	protected void resetSharedPreference(SharedPreferences.Editor editor) {
		editor.remove(getSyncID() + "_SyncDate");
		editor.remove(getSyncID() + "_LastSync");
	}

	protected void resetDB() {
		try {
			// A failure here is only logged, so the preference keys are still reset.
			getDatabaseHelper().delete(null, null, null);
		} catch (Exception ex) {
			Log.e("Error", "Error", ex);
		}
	}

	public SyncRequestBean createRequest() {
		return new SyncRequestBean(this);
	}

	public long getSyncEvery() {
		return getSyncAnnotation().syncEvery();
	}

	public Date getLastSync() {
		String key = getSyncID() + "_LastSync";
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Checking contains tells an unset key apart from a stored 0, so "never synced" returns
		// null.
		if (!sharedPref.contains(key))
			return null;
		else
			return new Date(sharedPref.getLong(key, 0));
	}

}
