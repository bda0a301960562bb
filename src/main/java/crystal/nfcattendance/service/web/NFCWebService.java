/*
 * Client for the remote "NFC" service, built on the same WebService base: it fetches the live
 * employee list, downloads an employee photo through downloadFile rather than callMethod, and
 * submits punch records. Every call passes request code 0 and true as the fourth argument.
 */
package crystal.nfcattendance.service.web;

import android.content.Context;

import crystal.util.Constants;
import crystal.webservice.EmptyJson;
import crystal.webservice.RequestCompletedListener;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class NFCWebService extends WebService {

	public NFCWebService(Context context) {
		super(context);
	}

	@Override
	public String getServiceName() {
		return "NFC";
	}

	public static final String METHOD_GET_ALL_LIVE_EMPLOYEES = "GetAllLiveEmployees";
	public static final String METHOD_DOWNLOAD_PHOTO = "DownloadPhoto";
	public static final String METHOD_INSERT_NFC_PUNCH = "InsertNFCPunch";

	public void GetAllLiveEmployees(final RequestCompletedListener listener) {
		callMethod(METHOD_GET_ALL_LIVE_EMPLOYEES, 0, new EmptyJson(), true,
				listener);
	}

	public void DownloadPhoto(String EmployeeCode,
			final RequestCompletedListener listener) {
		JSONObject data = new JSONObject();

		try {
			data.put("EmployeeCode", EmployeeCode);
		} catch (Exception e) {
		}

		downloadFile(METHOD_DOWNLOAD_PHOTO, 0, data, true, listener);
	}
	
	public void InsertNFCPunch(String data,
			final RequestCompletedListener listener) {
		
		JSONObject dataObject = new JSONObject();
		try {
			// If data is not valid JSON the constructor throws, the catch swallows it, and the
			// empty object created above is sent without a SubmitTime.
			dataObject = new JSONObject(data);
			dataObject.put("SubmitTime", Constants.FULL_DATE_TIME_FORMAT.format(new Date()));
		} catch (Exception e) {
		}

		callMethod(METHOD_INSERT_NFC_PUNCH, 0, dataObject, true,
				new RequestCompletedListener() {
					@Override
					public void onRequestCompleted(int RequestCode,
							int StatusCode, String StatusLine, Object Data,
							Header[] Headers) {
						
						listener.onRequestCompleted(RequestCode, StatusCode, StatusLine, Data, Headers);
					}
				});
	}
}
