/*
 * Drives the app's employee and punch data: it pulls the list of live employees from NFCWebService
 * into the local NFCUser table, fetches employee photos into per-user files, and hands NFC punch
 * records to Post for submission. Each web call gets a fresh NFCWebService, while the local
 * DataSetHelper is created lazily and then reused for the life of this object. Results of the
 * asynchronous calls go back through IRequestListener callbacks.
 */
package crystal.nfcattendance.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import crystal.nfcattendance.beans.NFCDatabase;
import crystal.nfcattendance.beans.NFCUser;
import crystal.nfcattendance.service.web.NFCWebService;
import crystal.util.CollectionUtil;
import crystal.util.Constants;
import crystal.util.Util;
import crystal.util.sqlite.DataSetHelper;
import crystal.util.sqlite.TableHelper;
import crystal.webservice.IRequestListener;
import crystal.webservice.RequestCompletedListener;
import crystal.webservice.beans.Post;
import crystal.webservice.service.ServiceHelper;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCService {
	private Context context;
	public NFCService(Context context) {
		this.context = context;
	}
	public NFCWebService getWebService() {
		return new NFCWebService(context);
	}
	public static final String FILE_NOT_FOUND = "File not found";
	private DataSetHelper<NFCDatabase> dataSet;
	/**
	 * Created on first use and cached, so every table helper from one NFCService shares the same
	 * data set.
	 */
	public DataSetHelper<NFCDatabase> getDatabase() {
		if (dataSet == null) {
			dataSet = DataSetHelper.createDataSet(context, NFCDatabase.class);
		}
		return dataSet;
	}
	public TableHelper<NFCUser> getNFCUserTable() {
		return getDatabase().getTableHelper(NFCUser.class);
	}

	public void GetAllLiveEmployees(final IRequestListener<List<NFCUser>> listener) {
		
		getWebService().GetAllLiveEmployees(new RequestCompletedListener() {
			@Override
			public void onRequestCompleted(int RequestCode, int StatusCode,
					String StatusLine, Object Data, Header[] Headers) {
				String Message = ServiceHelper.getMessage(StatusCode, Headers);
				if (StatusCode == 200 && Data != null) {
					List<NFCUser> users = (List<NFCUser>)Data;
					TableHelper<NFCUser> helper = getNFCUserTable();
					SQLiteDatabase db = null;
					try {
						db = helper.getWritableDatabase();
						for (NFCUser nfcUser : users) {
							// The id returned by insertOrUpdate is written back into each user,
							// because the cleanup below matches rows on those ids.
							nfcUser.setId(helper.insertOrUpdate(db, nfcUser));	
						}
						// remove stored employees that are no longer live
						if (users.size() > 0) {
							// For users with ids 3 and 7 the clause becomes "_id not in (3, 7)",
							// deleting every stored employee absent from the server's list; an
							// empty list deletes nothing.
							String liveRecords = CollectionUtil.join(users, ", ", new CollectionUtil.ToString<NFCUser>() {

								@Override
								public String getString(NFCUser t) {
									return String.valueOf(t.getId());
								}
							});
							if (liveRecords.length() > 0) {
								helper.delete(db, "_id not in (" + liveRecords + ")", null);
							}
						}
					} catch (Exception e) {
						Log.e("GetAllLiveEmployees", "Error", e);
						listener.onRequestFailed("Unable to Process Request");
						// Returning here stops the success callback below, so listener hears
						// exactly one outcome.
						return;
					} finally {
						if (db != null)
							db.close();
					}
					// Called only after finally has closed the database.
					listener.onRequestCompleted(users);
				} else {
					listener.onRequestFailed(Message);
				}
			}
		});
		
	}
	
	/**
	 * Returns false when the photo file already exists and listener was called before returning,
	 * true when a download was started.
	 */
	public boolean DownloadPhoto(final NFCUser user, final IRequestListener<File> listener) {
		final File file = user.getPhoto(context);
		if (file.exists()) {
			listener.onRequestCompleted(file);
			return false;
		} else {
			getWebService().DownloadPhoto(user.getEmployeeCode(), new RequestCompletedListener() {
				@Override
				public void onRequestCompleted(int RequestCode, int StatusCode,
						String StatusLine, Object Data, Header[] Headers) {
					String Message = ServiceHelper.getMessage(StatusCode, Headers);
					// A 404 reply is reported with the FILE_NOT_FOUND text, so callers can match
					// it against that constant.
					if (StatusCode == 404) {
						Message = FILE_NOT_FOUND;
					}
					if (StatusCode == 200 && Data != null) {
						File temp = (File)Data;
						// The downloaded temporary file is copied to the user's photo path, which
						// makes the exists() check above succeed on later calls.
						Util.copyFile(temp, file);
						listener.onRequestCompleted(file);
					} else {
						listener.onRequestFailed(Message);
					}
				}
			});
			return true;
		}
	}
	
	/**
	 * The punch time is sent in Constants.FULL_DATE_TIME_FORMAT, and its millisecond value also
	 * goes into the submission id.
	 */
	public void submitNFCPunch(Date datetime, String employeeCode, String tagId, Double latitude, Double longitude, Float accuracy) {
		try {
			JSONObject request = new JSONObject();
			request.put("InOutDateTime", Constants.FULL_DATE_TIME_FORMAT.format(datetime));
			request.put("EmployeeCode", employeeCode);
			request.put("TagId", tagId);
			request.put("Latitude", latitude);
			request.put("Longitude", longitude);
			request.put("Accuracy", accuracy);
			Post.submitPost(context, NFCWebService.class, "InsertNFCPunch", "nfcPunch_" + datetime.getTime(), request);
		} catch (JSONException e) {
			Log.e("submitWifiPunch", "error", e);
		}

	}
}
