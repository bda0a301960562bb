/*
 * Reports whether ConnectivityManager has an active network that is available; any exception
 * thrown while checking yields false.
 */
package crystal.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class InternetHelper {
	
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return connectivityManager.getActiveNetworkInfo() != null &&
					connectivityManager.getActiveNetworkInfo().isAvailable();
		} catch (Exception e) {
			return false;
		}
    }
	
}
