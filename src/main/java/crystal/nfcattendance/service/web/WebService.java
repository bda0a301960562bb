/*
 * Shared base for the app's web service clients: it passes the base URL, the R.raw.bean_map
 * resource and a new NFCLoginService to AbstractWebService. The base URL is kept in a preference
 * under BASE_URL, so the one-argument constructor uses whatever setBaseURL stored last.
 */
package crystal.nfcattendance.service.web;

import android.content.Context;

import crystal.nfcattendance.R;
import crystal.nfcattendance.service.NFCLoginService;
import crystal.webservice.service.AbstractWebService;
import crystal.webservice.service.SyncService;

public abstract class WebService extends AbstractWebService {
	public static final String URL_SUFFIX = "WalletMobile";

	public static final String BASE_URL = "BaseURL";

	public WebService(Context context, String BaseURL) {
		super(context, BaseURL, R.raw.bean_map, new NFCLoginService(context));
	}

	public WebService(Context context) {
		this(context, getBaseURL(context));
	}

	public static String getBaseURL(Context context) {
		return SyncService.getPreference(context, BASE_URL);
	}

	public static void setBaseURL(Context context, String URL) {
		SyncService.setPreference(context, BASE_URL, URL);
	}
}
