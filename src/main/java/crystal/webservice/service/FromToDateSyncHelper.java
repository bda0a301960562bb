/*
 * Extends the sync helper so each request also carries a date range, as dd/MM/yyyy strings, beside
 * the sync date. Both ends are kept in default shared preferences under the sync ID plus
 * "_FromDate" or "_ToDate". When a key is unset, the object class's static getDefaultFromDate or
 * getDefaultToDate is used if it can be called. Otherwise the range runs from the first of last
 * month to the first of next month. Reset removes both keys along with the base keys.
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

public class FromToDateSyncHelper<T> extends SyncHelper<T> {

	@Override
	public SyncRequestBean createRequest() {
		return new FromDateSyncRequestBean();
	}
	
	public class FromDateSyncRequestBean extends SyncRequestBean
	{
		public FromDateSyncRequestBean() {
			super(FromToDateSyncHelper.this);
			// The range is read when the bean is built, so a later setFromDate or setToDate does
			// not change a bean that already exists.
			FromDate = new SimpleDateFormat("dd/MM/yyyy").format(getFromDate());
			ToDate = new SimpleDateFormat("dd/MM/yyyy").format(getToDate());		
		}
		public String FromDate;
		public String ToDate;
	}
	
	public Date getFromDate() {

		String key = getSyncID() + "_FromDate";
		return new Date(PreferenceManager.getDefaultSharedPreferences(context).getLong(key, getDefaultFromDate().getTime()));
	}
	
	public void setFromDate(Date date) {
		String key = getSyncID() + "_FromDate";
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, date.getTime()).commit();
	}

	public Date getToDate() {
		String key = getSyncID() + "_ToDate";

		return new Date(PreferenceManager.getDefaultSharedPreferences(context).getLong(key, getDefaultToDate().getTime()));
	}
	
	public void setToDate(Date date) {
		String key = getSyncID() + "_ToDate";
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, date.getTime()).commit();
	} 

	

	@Override
	protected void resetSharedPreference(SharedPreferences.Editor editor) {
		super.resetSharedPreference(editor);
		editor.remove(getSyncID() + "_FromDate");
		editor.remove(getSyncID() + "_ToDate");
	}
	
	public FromToDateSyncHelper(Context context,
			Class<? extends AbstractWebService> serviceClass, String syncMethod,Class<T> c) 
	{
		super(context, serviceClass, syncMethod, c);
	}
	
	protected Date getDefaultFromDate()
	{
		try
		{
			Class<T> c = getObjectClass();
			Method m = c.getMethod("getDefaultFromDate");
			// Invoking with a null target works only for a public static method with no arguments.
			// A missing method, an instance method or a thrown error all fall to the calendar
			// default.
			return (Date)m.invoke(null);
		}catch(Exception e)
		{
			Calendar c = Calendar.getInstance();
			DateTimeHelper.getDatePart(c);
			
			c.add(Calendar.MONTH, -1);
			// For example, on 15 March, going back a month gives 15 February, and setting the day
			// gives 1 February.
			c.set(Calendar.DAY_OF_MONTH, 1);
			return c.getTime();
		}
	}

	protected Date getDefaultToDate() {
		try {
			Class<T> c = getObjectClass();
			Method m = c.getMethod("getDefaultToDate");
			return (Date) m.invoke(null);
		} catch (Exception e) {
			Calendar c = Calendar.getInstance();
			DateTimeHelper.getDatePart(c);
			c.add(Calendar.MONTH, +1);
			// On 31 January, adding a month clamps to the end of February, then setting the day
			// gives 1 February.
			c.set(Calendar.DAY_OF_MONTH, 1);
			return c.getTime();
		}
	}
}
