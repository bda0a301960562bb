/*
 * Extends SyncHelper so each request carries a ToDate. The server returns that date in a "ToDate"
 * header, and the client stores it in default preferences under the sync id plus "_ToDate". The
 * next request sends the stored date formatted as dd/MM/yyyy, and resetting the helper's
 * preferences removes it.
 */
package crystal.webservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import crystal.util.Constants;
import crystal.util.HeaderUtil;
import crystal.util.sqlite.IDatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

public class ToDateSyncHelper<T> extends SyncHelper<T> {

	public ToDateSyncHelper(Context context, Class<? extends AbstractWebService> webServiceClass, String syncMethod, Class<T> objectClass) {
		super(context, webServiceClass, syncMethod, objectClass);
	}

	public class ToDateSyncRequestBean extends SyncHelper.SyncRequestBean {
		public String ToDate;

		public ToDateSyncRequestBean() {
			super(ToDateSyncHelper.this);
			// With nothing stored, the date is the epoch, formatted in the device's time zone.
			ToDate = new SimpleDateFormat("dd/MM/yyyy").format(getToDate());
		}
	}

	@Override
	public Date getSyncDate() {
		// Reads the key "<id>_SyncDate" and falls back to the epoch when it is unset.
		String keyForSyncDate = getSyncID() + "_SyncDate";
		return new Date(PreferenceManager.getDefaultSharedPreferences(context).getLong(keyForSyncDate, 0));
	}

	@Override
	protected void resetSharedPreference(SharedPreferences.Editor e) {

		super.resetSharedPreference(e);
		e.remove(getSyncID() + "_ToDate");
	}

	@Override
	public SyncHelper.SyncRequestBean createRequest() {
		return new ToDateSyncRequestBean();
	}

	@Override
	public void onSync(IDatabaseHelper<T> helper, SQLiteDatabase db, Object Data, Header[] Headers) {
		super.onSync(helper, db, Data, Headers);
		String toDate = HeaderUtil.getValue(Headers, "ToDate");
		try {
			// An unparseable header value leaves the stored ToDate unchanged.
			setToDate(Constants.DATE_FORMAT.parse(toDate));
		} catch (ParseException e) {
			// ignore
		}

	}

	public Date getToDate() {
		final String keyForToDate = getSyncID() + "_ToDate";
		return new Date(PreferenceManager.getDefaultSharedPreferences(context).getLong(keyForToDate, 0));

	}

	public void setToDate(Date toDate) {
		final String keyForToDate = getSyncID() + "_ToDate";
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(keyForToDate, toDate.getTime()).commit();
	}
}
