/*
 * Runs a two-way sync for one entity type. Rows whose TwoWaySync flag column is 1 are read locally
 * and sent as FromClient, and the server's reply rows are written back. storeData works in one
 * transaction under IDatabaseHelper.lock: it saves each server row with its to-sync flag cleared,
 * calling any IChangeListener hooks around the save, then clears and saves the flag on each sent
 * row. After committing, it records the sync date and calls onSync. The SyncListener hears of
 * success only after that commit.
 */
package crystal.webservice.service;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import crystal.util.HeaderUtil;
import crystal.util.sqlite.IDatabaseHelper;
import crystal.webservice.HttpPost;
import crystal.webservice.RequestCompletedListener;
import crystal.webservice.WebServiceArray;
import crystal.webservice.beans.ITwoWaySync;
import crystal.webservice.beans.ResponseDataArray;
import crystal.webservice.beans.SyncResponse;
import crystal.webservice.service.annotation.TwoWaySync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class TwoWaySyncServiceHelper<T> extends ServiceHelper implements ISyncServiceHelper<T> {

	private SyncHelper<T> syncHelper;

	public TwoWaySyncServiceHelper(SyncHelper<T> syncHelper) {
		super(syncHelper.getContext());
		this.syncHelper = syncHelper;

	}

	@Override
	public void sync(final SyncListener callback) {
		final TwoSyncRequest syncRequest = createRequest();
		// The pending rows are read when the request is built. In storeData the sent copies are
		// saved again with the flag cleared, so a change made to them while the call is in flight
		// can be overwritten.
		syncRequest.FromClient = getToSyncArray();
		syncHelper.getService().callMethod(syncHelper.getSyncMethod(), 0, syncRequest, syncHelper.isSecure(), new RequestCompletedListener() {

			@Override
			public void onRequestCompleted(int requestCode, int httpStatusCode, String statusDescription, Object data, Header[] headers) {
				String message = getMessage(httpStatusCode, headers);
				// Only a 200 with a body that is stored counts as success. The data is stored before
				// the listener is told.
				if (httpStatusCode == 200 && data != null) {
					if (storeData(syncRequest.FromClient, data, headers))
						callback.onSyncCompleted();
					else
						callback.onSyncFailed(HttpPost.RESPONSE_ERROR, getMessage(HttpPost.RESPONSE_ERROR, headers));
				} else {
					callback.onSyncFailed(httpStatusCode, message);
				}
			}

		});
	}

	private List<ITwoWaySync> getToSyncArray() {
		TwoWaySync sync = getTwoWaySyncAnnotation();
		// Builds the filter from the annotation; a toSyncColumn of "ToSync" gives "ToSync = 1".
		// The raw double cast treats the entity rows as ITwoWaySync.
		return (List<ITwoWaySync>) (List) getList(sync.toSyncColumn() + " = 1", null, null, null);
	}

	private TwoWaySync getTwoWaySyncAnnotation() {
		return syncHelper.getObjectClass().getAnnotation(TwoWaySync.class);
	}

	private TwoSyncRequest createRequest() {
		return new TwoSyncRequest(syncHelper);
	}

	@Override
	public List<T> getList(String where, String[] args, String orderBy, String limit) {
		IDatabaseHelper<T> helper = null;
		boolean dbOpened = false;
		SQLiteDatabase db = null;
		try {
			helper = syncHelper.getDatabaseHelper();
			// Any error while reading yields an empty list, so no local rows are sent and the sync
			// still downloads.
			return helper.getList(where, args, orderBy, limit);
		} catch (Exception e) {
			return new ArrayList<T>();
		} finally {
			if (dbOpened) {
				db.close();
			}
			if (helper != null) {
				helper.close();
			}
		}
	}

	/**
	 * Returns false when the rows could not be stored, for example on a database error or a reply
	 * of another shape.
	 */
	protected boolean storeData(List<ITwoWaySync> fromClient, Object data, Header[] headers) {
		IDatabaseHelper<T> helper = null;
		SQLiteDatabase db = null;
		WebServiceArray array;

		Date syncDate;
		try {
			// Accepts two reply shapes: a SyncResponse wrapping a ResponseDataArray with its own
			// SyncDate, or a bare WebServiceArray with the date in the headers. Any other shape
			// fails the cast, and the method returns false.
			if (data instanceof SyncResponse) {
				SyncResponse syncResponse = (SyncResponse) data;
				ResponseDataArray responseArray = (ResponseDataArray) syncResponse.Data;
				array = responseArray.Array;
				syncDate = syncResponse.SyncDate;
			} else {
				array = (WebServiceArray) data;
				syncDate = HeaderUtil.getSyncDate(headers);
			}
			// Without a date, the stored sync date becomes the epoch.
			if (syncDate == null)
				syncDate = new Date(0);
			helper = syncHelper.getDatabaseHelper();
			synchronized (IDatabaseHelper.lock) {
				db = helper.getWritableDatabase();
				helper.beginTransaction(db);

				for (Object o : array) {
					T t = (T) o;
					// Server rows arrive already in sync, so their flag is cleared before saving;
					// otherwise they would be sent back next time.
					if (o instanceof ITwoWaySync) ((ITwoWaySync) o).setToSync(false);
					if (o instanceof IChangeListener) {
						// A failing listener hook is only logged; the row is still saved and the
						// transaction can still commit.
						try {
							Log.v("IChangeListener", "Called: onBeforeSave " + o.toString());
							((IChangeListener) o).onBeforeSave(getContext(), (IDatabaseHelper<IChangeListener>) helper, db);
						} catch (Exception e) {
							Log.e("IChangeListener", "Failed: onBeforeSave " + o.toString(), e);
						}
					}
					helper.insertOrUpdate(db, t);
					if (o instanceof IChangeListener) {
						try {
							Log.v("IChangeListener", "Called: " + o.toString());
							((IChangeListener) o).onChanged(getContext());
						} catch (Exception e) {
							Log.e("IChangeListener", "Failed: " + o.toString(), e);
						}
					}
				}
				// The rows this client sent are marked synced in the same transaction, so they are
				// not sent again.
				for (ITwoWaySync o : fromClient) {
					o.setToSync(false);
					((IDatabaseHelper) helper).insertOrUpdate(db, o);
				}
				helper.commitTransaction(db);
				// Reached only after the commit; an exception before it skips both the sync date
				// and onSync and returns false.
				syncHelper.setSyncDate(syncDate);
				syncHelper.onSync(helper, db, data, headers);
			}
			return true;
		} catch (Exception e) {
			Log.e("TwoWaySync", "Failed to store the server rows", e);
			return false;
		} finally {
			// endTransaction runs on success and failure alike, closing the transaction begun
			// above before the database is closed.
			if (db != null) {
				if (helper != null)
					helper.endTransaction(db);
				db.close();
			}
			if (helper != null)
				helper.close();
		}
	}

	public class TwoSyncRequest extends SyncHelper.SyncRequestBean {
		public List<ITwoWaySync> FromClient;

		public TwoSyncRequest(SyncHelper helper) {
			super(helper);
		}
	}
}
