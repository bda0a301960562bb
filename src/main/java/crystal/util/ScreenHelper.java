/*
 * Gives the display metrics of the context's resources, for sizing in pixels and density.
 */
package crystal.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenHelper {

	/**
	 * The size and density of the display the context shows on.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
