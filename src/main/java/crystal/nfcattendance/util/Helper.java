/*
 * Static UI helpers that format an elapsed time span and a last-sync label, and that leave the app
 * by starting LoginActivity with EXTRA_EXIT set to true. exitApplication chooses one of two exit
 * paths by platform version.
 */
package crystal.nfcattendance.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.format.DateUtils;

import crystal.nfcattendance.LoginActivity;
import crystal.util.Constants;

import java.util.Date;

@SuppressLint("DefaultLocale")
public class Helper {
	public static final String EXTRA_EXIT = "Exit";
	public static String getHours(Date FromTime, Date ToTime) {
		String TimeSpent = null;
		if (FromTime != null && ToTime != null) {
			// Whole minutes, truncated: 09:00 to 17:45 gives 525 minutes, which becomes 8 hours
			// and 45 minutes, formatted as "08:45". Null is returned if either time is null.
			long minutes = ((ToTime.getTime() - FromTime.getTime()) / 1000/ 60);
			long hours = minutes / 60;

			minutes = minutes % 60;
			TimeSpent = String.format("%02d:%02d", hours, minutes);
		}
		return TimeSpent;
	}
	
	public static CharSequence formatLastSync(Date lastSync) {
		String syncDate = Constants.MMM_DD_YYYY_HH_MM_12_HOURS
				.format(lastSync);
		// The relative phrase has minute resolution and goes after a bold label, followed by the
		// absolute time in italics.
		CharSequence syncTime = DateUtils.getRelativeTimeSpanString(
				lastSync.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS);

		return Html.fromHtml("<b>Last Sync: </b>" + syncTime + " <i>("
				+ syncDate + ")</i>");
	}

	
	public static void exitApplication(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			exitApplicationHC(context);
		} else {
			exitApplicationPreHC(context);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void exitApplicationPreHC(Context context) {

		Intent i = new Intent(context, LoginActivity.class);
		i.putExtra(EXTRA_EXIT, true);

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		// FLAG_ACTIVITY_CLEAR_TASK is not used on this path, so the calling activity is finished
		// by hand when the context is one.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void exitApplicationHC(Context context) {

		Intent i = new Intent(context, LoginActivity.class);
		i.putExtra(EXTRA_EXIT, true);

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(i);
	}
}
