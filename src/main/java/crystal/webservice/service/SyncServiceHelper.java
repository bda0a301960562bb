/*
 * Overrides the two-way sync so that only the download half runs. It calls the helper's sync
 * method with the helper's request and hands the reply to the inherited storeData with an empty
 * upload list. The listener hears success only for status 200 with data that stores.
 */
package crystal.webservice.service;

import crystal.webservice.HttpPost;
import crystal.webservice.RequestCompletedListener;
import crystal.webservice.beans.ITwoWaySync;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * One-way sync: the two-way sync without the upload. The helper's own request is sent and the
 * rows the server returns are stored.
 */
public class SyncServiceHelper<T> extends TwoWaySyncServiceHelper<T> {

	private SyncHelper<T> syncHelper;

	public SyncServiceHelper(SyncHelper<T> syncHelper) {
		super(syncHelper);
		this.syncHelper = syncHelper;
	}

	@Override
	public void sync(final SyncListener callback) {
		// Request code 0 is sent, and the reply handler does not check it.
		syncHelper.getService().callMethod(syncHelper.getSyncMethod(), 0, syncHelper.createRequest(), syncHelper.isSecure(), new RequestCompletedListener() {

			@Override
			public void onRequestCompleted(int requestCode, int httpStatusCode, String statusDescription, Object data, Header[] headers) {
				String message = getMessage(httpStatusCode, headers);
				if (httpStatusCode == 200 && data != null) {
					// A 200 reply whose data fails to store is reported as RESPONSE_ERROR rather
					// than as its HTTP status.
					if (storeData(new ArrayList<ITwoWaySync>(), data, headers))
						callback.onSyncCompleted();
					else
						callback.onSyncFailed(HttpPost.RESPONSE_ERROR, getMessage(HttpPost.RESPONSE_ERROR, headers));
				} else {
					callback.onSyncFailed(httpStatusCode, message);
				}
			}
		});
	}
}
