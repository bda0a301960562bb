/*
 * Adds a start-date filter to each sync request: the request's FromDate string is read from
 * default SharedPreferences under the sync ID plus "_FromDate" and formatted as dd/MM/yyyy. With
 * nothing stored, a default date applies, and resetting removes the key so the default applies
 * again.
 */
package crystal.webservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import crystal.util.DateTimeHelper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FromDateSyncHelper<T> extends SyncHelper<T> {

	public FromDateSyncHelper(Context context, Class<? extends AbstractWebService> serviceClass, String syncMethod, Class<T> objectClass) {
		super(context, serviceClass, syncMethod, objectClass);
	}
	
	@Override
	public SyncRequestBean createRequest() {
		return new FromDateSyncRequestBean();
	}
	
	public class FromDateSyncRequestBean extends SyncRequestBean { 
		public String FromDate;
		public FromDateSyncRequestBean() {
			super(FromDateSyncHelper.this);
			// The date is read and formatted once, when the request is built, so a later
			// setFromDate does not change it.
			FromDate = new SimpleDateFormat("dd/MM/yyyy").format(getFromDate());
		}
	}
	
	public Date getFromDate() {
		String key = getSyncID() + "_FromDate";
		return new Date(PreferenceManager.getDefaultSharedPreferences(context).getLong(key, getDefaultFromDate().getTime()));
	}
	
	public void setFromDate(Date fromDate) {
		String key = getSyncID() + "_FromDate";
		// commit() writes synchronously, so the next getFromDate sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, fromDate.getTime()).commit();
	}
	
	@Override
	protected void resetSharedPreference(SharedPreferences.Editor editor) {
		super.resetSharedPreference(editor);
		editor.remove(getSyncID() + "_FromDate");
	}
	
	// Uses the object class's static getDefaultFromDate() if present, otherwise the first day of the previous month
	protected Date getDefaultFromDate() {
		try {
			Class<?> c;
			c = getObjectClass();
			Method m = c.getMethod("getDefaultFromDate");
			// The null receiver only works for a static method; any failure, including a bad cast,
			// falls to the catch.
			return (Date) m.invoke(null);
		} catch (Exception e) {
			Calendar calendar = Calendar.getInstance();
			DateTimeHelper.getDatePart(calendar);
			calendar.add(Calendar.MONTH, -1);
			// For example, on 15 March the month step gives 15 February and this gives 1 February.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			return calendar.getTime();
		}
	}
}
